/*
 * Holds one of three key identifier kinds, issuer and serial number, subject key ID or originator
 * public key, and converts between it and its ASN.1 choice form. decode picks the kind from the
 * encoding: an untagged value becomes an issuer and serial number, context tag 0 a subject key ID
 * and tag 1 an originator public key, and toASN1Object writes the same forms back. Key type, name,
 * equality, hash and text all delegate to the wrapped identifier, which decode or a constructor
 * must set first.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;

/**
 * Internal representation of originatorIdentifier.
 *
 */
class OriginatorIdentifierImpl implements KeyIdentifier { 
   
   private static boolean debug = false;
   
   static {
      debug = (DebugCMS.getDebugMode()) && debug;
   }
   
   private KeyIdentifier identifier;
   
   private SecurityProvider provider;

   /**
    * Leaves the identifier null; decode must be called before any delegating method.
    */
   public OriginatorIdentifierImpl() { }

   public OriginatorIdentifierImpl(ASN1Object asn1, SecurityProvider provider)
   throws CodingException
   {
      // The provider is stored before decoding because a tag 1 value needs it to build the
      // originator public key.
      this.provider = provider;
      decode(asn1);
   }

   public OriginatorIdentifierImpl(KeyIdentifier keyID) {
      int keyIdType = keyID.getKeyIdType();
      // Any other key ID type is rejected with IllegalArgumentException, so the wrapped identifier
      // always has one of the three types toASN1Object can encode.
      if (keyIdType == ISSUER_AND_SERIALNUMBER ||
          keyIdType == SUBJECT_KEY_IDENTIFIER ||
          keyIdType == ORIGINATOR_PUBLIC_KEY) {
         identifier = keyID;
      }
      else {
         throw new IllegalArgumentException(
               "Invalid originatorIdentifier! Expected IssuerAndSerialNumber, " +
               "SubjectKeyID, or OriginatorPublicKey");
      }
   }

   /*
    * (non-Javadoc)
    * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
    */
   public void decode(ASN1Object asn1Object) throws CodingException {

      if (!asn1Object.isA(ASN.CON_SPEC)) {
         identifier = new IssuerAndSerialNumber(asn1Object);
      }
      else {
         CON_SPEC conSpec = (CON_SPEC)asn1Object;
         // The context tags are implicit: [0] holds an OCTET STRING and [1] a SEQUENCE.
         conSpec.forceImplicitlyTagged(conSpec.getAsnType().getTag() == 0 ? ASN.OCTET_STRING : ASN.SEQUENCE);
         int tagValue = conSpec.getAsnType().getTag();
         // Tags other than 0 and 1 were retagged as SEQUENCE above but are rejected here with a
         // CodingException.
         switch (tagValue){
            case 0:
               identifier = new SubjectKeyID((ASN1Object)conSpec.getValue());
               break;

            case 1:
               identifier =
                  new OriginatorPublicKey((ASN1Object)conSpec.getValue(), provider);
               break;

            default:
               throw new CodingException("Invalid tag (" + tagValue +
                  ") in OriginatorIdentifierOrKey engoding!");
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   public boolean equals(Object obj) {

      if (this == obj) {
         return true;
      }
      if (!(obj instanceof OriginatorIdentifierImpl)) {
         return false;
      }
      OriginatorIdentifierImpl other = (OriginatorIdentifierImpl)obj;
      // Different key ID types make two objects unequal before the wrapped identifiers are
      // compared.
      if (this.getKeyIdType() != other.getKeyIdType()) {
         return false;
      }
      return identifier.equals(other.getIdentifier());
   }

   /*
    * (non-Javadoc)
    * @see iaik.cms.KeyIdentifier#getKeyIdType()
    */
   public int getKeyIdType() {
      return identifier.getKeyIdType();
   }

   /*
    * (non-Javadoc)
    * @see iaik.cms.KeyIdentifier#getKeyIdTypeName()
    */
   public String getKeyIdTypeName() {
      return identifier.getKeyIdTypeName();
   }

   /**
    * @return the identifier
    */
   public KeyIdentifier getIdentifier() {
      return identifier;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   public int hashCode() {
      return identifier.hashCode();
   }

   /*
    * (non-Javadoc)
    * @see iaik.asn1.ASN1Type#toASN1Object()
    */
   public ASN1Object toASN1Object() throws CodingException{

      // Subject key IDs are written as context tag 0 and the remaining type, originator public
      // key, as tag 1, both implicitly tagged to match what decode reads back; an issuer and
      // serial number stays untagged.
      if(identifier.getKeyIdType() == ISSUER_AND_SERIALNUMBER){
         return identifier.toASN1Object();
      }
      if(identifier.getKeyIdType() == SUBJECT_KEY_IDENTIFIER){
         return new CON_SPEC(0, identifier.toASN1Object(), true);
      }
      // OriginatorPublicKey:
      else{
         return new CON_SPEC(1, identifier.toASN1Object(), true);
      }
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#toString()
    */
   public String toString() {
      return getKeyIdTypeName() + ": " + identifier.toString();
   }
}
