/*
 * Holds a certificate identifier of one of two kinds, issuer and serial number or recipient key
 * identifier, and converts between it and its ASN.1 form. decode chooses the kind by whether the
 * value is context-specific, and toASN1Object writes the matching form, untagged or as context tag
 * 0. Key type, name, equality, hash, text and certificate matching delegate to the wrapped
 * identifier, so decode or the validating constructor must have set it first.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Internal representation of signerIdentifier, wrapping either an
 * IssuerAndSerialNumber or a RecipientKeyIdentifier.
 *
 */
class SignerIdentifierImpl implements CertificateIdentifier {

   private CertificateIdentifier identifier;

   /**
    * Leaves the identifier null until decode is called.
    */
   public SignerIdentifierImpl() { }

   public SignerIdentifierImpl(ASN1Object asn1) throws CodingException {
      decode(asn1);
   }

   public SignerIdentifierImpl(CertificateIdentifier certId) {
      int keyIdType = certId.getKeyIdType();
      // Other key ID types are refused, so toASN1Object only ever sees the two kinds it can
      // encode.
      if (keyIdType == ISSUER_AND_SERIALNUMBER || keyIdType == RECIPIENT_KEY_IDENTIFIER) {
         identifier = certId;
      }
      else {
         throw new IllegalArgumentException("Invalid signerIdentifier! Expected RecipientKeyIdentifier " +
               "or IssuerAndSerialNumber!");
      }
   }

   /* (non-Javadoc)
    * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
    */
   public void decode(ASN1Object asn1Object) throws CodingException {

      if (!asn1Object.isA(ASN.CON_SPEC)) {
         identifier = new IssuerAndSerialNumber(asn1Object);
         if (identifier == null) {
            throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. " +
                  "Missing IssuerAndSerialNumber!");
         }
      }
      else {
         // Any context-specific value, whatever its tag number, is retagged as an implicit
         // SEQUENCE and decoded as a recipient key identifier.
         CON_SPEC conSpec = (CON_SPEC)asn1Object;
         conSpec.forceImplicitlyTagged(ASN.SEQUENCE);
         identifier = new RecipientKeyIdentifier((ASN1Object)conSpec.getValue());
         if (identifier == null) {
            throw new CodingException("Cannot create KeyAgreeRecipientIdentifier. " +
                  "Missing RecipientKeyIdentifier!");
         }
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof SignerIdentifierImpl)) {
         return false;
      }
      SignerIdentifierImpl other = (SignerIdentifierImpl)obj;
      // The type check comes first, so identifiers of different kinds are unequal without
      // comparing their contents.
      if (getKeyIdType() != other.getKeyIdType()) {
         return false;
      }
      return identifier.equals(other.getIdentifier());
   }

   /**
    * @return the identifier
    */
   public CertificateIdentifier getIdentifier() {
      return identifier;
   }

   /* (non-Javadoc)
    * @see iaik.cms.KeyIdentifier#getKeyIdType()
    */
   public int getKeyIdType() {
      return identifier.getKeyIdType();
   }

   /* (non-Javadoc)
    * @see iaik.cms.KeyIdentifier#getKeyIdTypeName()
    */
   public String getKeyIdTypeName() {
      return identifier.getKeyIdTypeName();
   }

   /* (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      return identifier.hashCode();
   }

   /**
    * Checks if this instance identifies the certificate given as an argument.
    */
   public boolean identifiesCert(X509Certificate cert) {
      // Delegates entirely to the wrapped identifier's own matching rule.
      return identifier.identifiesCert(cert);
   }

   /* (non-Javadoc)
    * @see iaik.asn1.ASN1Type#toASN1Object()
    */
   public ASN1Object toASN1Object() {
      ASN1Object asn1Object = null;
      try {
         asn1Object = identifier.toASN1Object();
      }
      catch (CodingException ex) {
         // Encoding failures become an unchecked InternalErrorException, so this method declares
         // no CodingException, unlike OriginatorIdentifierImpl.
         throw new InternalErrorException("Error encoding certificate identifier: " +
               ex.getMessage(), ex);
      }
      // An issuer and serial number is written as is; a recipient key identifier is wrapped as
      // implicit context tag 0, the form decode reads back.
      if (identifier.getKeyIdType() == ISSUER_AND_SERIALNUMBER){
         return asn1Object;
      }
      else {
         return new CON_SPEC(0, asn1Object, true);
      }
   }

   /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString() {
      return getKeyIdTypeName() + ": " + identifier.toString();
   }
}
