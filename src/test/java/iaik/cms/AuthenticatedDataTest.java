/*
 * Round-trips AuthenticatedData with HMAC-SHA256 for RSA key-transport recipients: in memory,
 * through an output stream and through the streamed class, with and without authenticated
 * attributes, in implicit and in explicit mode. Each test parses the encoding, recovers the mac
 * key with the recipient's private key through setupMac, and calls verifyMac. flipped, also used
 * by AuthEnvelopedDataTest, makes one-bit changes. A changed mac, or a changed content without
 * attributes, makes verifyMac return false, while content that no longer matches the message
 * digest attribute makes it throw CMSMacException.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class AuthenticatedDataTest {

  private static final byte[] TEXT = "Authenticated for the recipient.".getBytes(StandardCharsets.US_ASCII);

  private static RecipientInfo recipient() throws Exception {
    return new KeyTransRecipientInfo(TestKeys.cert("rsa1"), AlgorithmID.rsaEncryption);
  }

  private static Attribute[] attributes() throws Exception {
    return new Attribute[] {new Attribute(new CMSContentType(ObjectID.cms_data))};
  }

  /** HMAC-SHA256 AuthenticatedData of TEXT for rsa1, with attributes (and SHA-256) or without. */
  private static byte[] encode(int mode, boolean withAttributes) throws Exception {
    // The digest algorithm is given only together with attributes; it is null exactly when no
    // attributes are set.
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, TEXT, AlgorithmID.hMAC_SHA256,
        -1, null, withAttributes ? AlgorithmID.sha256 : null, mode);
    ad.setRecipientInfos(new RecipientInfo[] {recipient()});
    if (withAttributes) {
      ad.setAuthenticatedAttributes(attributes());
    }
    return ad.getEncoded();
  }

  /** Parses the encoding and recovers the mac key with rsa1. */
  private static AuthenticatedData parse(byte[] encoding) throws Exception {
    AuthenticatedData parsed = new AuthenticatedData(new ByteArrayInputStream(encoding));
    // Messages from encode have a single recipient info, at index 0, so the rsa1 key unwraps the
    // mac key there.
    parsed.setupMac(TestKeys.key("rsa1"), 0);
    return parsed;
  }

  /** The encoding with the last byte of the given part flipped, or null if it has no such part. */
  static byte[] flipped(byte[] encoding, byte[] part) {
    // The search runs backwards from the last possible start, so the last occurrence of part is
    // the one changed. For a 100-byte encoding and a 12-byte part, the first start tried is 88. A
    // part longer than the encoding skips the loop and gives null.
    for (int i = encoding.length - part.length; i >= 0; i--) {
      int j = 0;
      while (j < part.length && encoding[i + j] == part[j]) {
        j++;
      }
      if (j == part.length) {
        // The clone leaves the caller's encoding intact, so the same array can be flipped in
        // different places.
        byte[] tampered = encoding.clone();
        // i + j - 1 is the last byte of the match, since j equals part.length here; XOR with 1
        // changes only its lowest bit.
        tampered[i + j - 1] ^= 1;
        return tampered;
      }
    }
    return null;
  }

  @Test
  void hmacSha256WithAndWithoutAuthenticatedAttributes() throws Exception {
    for (boolean withAttributes : new boolean[] {true, false}) {
      byte[] encoding = encode(AuthenticatedData.IMPLICIT, withAttributes);
      AuthenticatedData parsed = parse(encoding);
      assertTrue(parsed.verifyMac());
      assertArrayEquals(TEXT, parsed.getContent());
      // the class adds the message digest attribute
      assertEquals(withAttributes, parsed.getAuthenticatedAttributes().length == 2);

      // Flipping the mac itself makes verification report false rather than throw.
      assertFalse(parse(flipped(encoding, parsed.getMac())).verifyMac());
      // TEXT lies in the implicit encoding as the content, so flipping it changes what the mac was
      // computed over.
      AuthenticatedData changedContent = parse(flipped(encoding, TEXT));
      if (withAttributes) {
        // the content no longer matches the message digest attribute
        assertThrows(CMSMacException.class, changedContent::verifyMac);
      } else {
        // Without attributes the change only shows up as a failed comparison, not as an exception.
        assertFalse(changedContent.verifyMac());
      }
    }
  }

  @Test
  void eachRecipientFindsItsOwnRecipientInfo() throws Exception {
    AuthenticatedData ad = new AuthenticatedData(ObjectID.cms_data, TEXT, AlgorithmID.hMAC_SHA256,
        -1, null, null, AuthenticatedData.IMPLICIT);
    ad.setRecipientInfos(new RecipientInfo[] {recipient(),
        new KeyTransRecipientInfo(TestKeys.cert("rsa2"), AlgorithmID.rsaEncryption)});
    byte[] encoding = ad.getEncoded();
    for (String alias : new String[] {"rsa1", "rsa2"}) {
      AuthenticatedData parsed = new AuthenticatedData(new ByteArrayInputStream(encoding));
      RecipientInfo[] infos = parsed.getRecipientInfos();
      // The order of the recipient infos read back is not assumed: whichever entry
      // isRecipientInfoFor matches the alias's certificate gives the index for setupMac.
      int index = infos[0].isRecipientInfoFor(TestKeys.cert(alias)) != null ? 0 : 1;
      assertTrue(infos[index].isRecipientInfoFor(TestKeys.cert(alias)) != null);
      parsed.setupMac(TestKeys.key(alias), index);
      assertTrue(parsed.verifyMac());
    }
  }

  @Test
  void detachedContentIsGivenBackWithSetContent() throws Exception {
    byte[] encoding = encode(AuthenticatedData.EXPLICIT, true);
    // In explicit mode the content is left out of the encoding, so no copy of TEXT is found in it.
    assertNull(flipped(encoding, TEXT));

    AuthenticatedData parsed = parse(encoding);
    // The parsed message has no content until setContent supplies it, and verifyMac then runs over
    // what was given.
    assertNull(parsed.getContent());
    parsed.setContent(TEXT);
    assertTrue(parsed.verifyMac());
    parsed.setContent("Another text.".getBytes(StandardCharsets.US_ASCII));
    // Different content no longer matches the message digest attribute, and this is reported as
    // CMSMacException.
    assertThrows(CMSMacException.class, parsed::verifyMac);
  }

  @Test
  void outputStreamWrittenInSeveralWritesIsVerified() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    AuthenticatedDataOutputStream stream = new AuthenticatedDataOutputStream(ObjectID.cms_data, out,
        AlgorithmID.hMAC_SHA256, -1, null, AlgorithmID.sha256, AuthenticatedDataOutputStream.IMPLICIT);
    stream.addRecipientInfo(recipient());
    stream.setAuthenticatedAttributes(attributes());
    // Three writes of 10 bytes, 1 byte and the rest check that splitting the content across write
    // calls yields the same mac as the parsed message.
    stream.write(TEXT, 0, 10);
    stream.write(TEXT[10]);
    stream.write(TEXT, 11, TEXT.length - 11);
    // The output is parsed only after close has finished the encoding.
    stream.close();

    AuthenticatedData parsed = parse(out.toByteArray());
    assertTrue(parsed.verifyMac());
    assertArrayEquals(TEXT, parsed.getContent());
    // The mac computed while writing equals the one read from the encoding.
    assertArrayEquals(stream.getMac(), parsed.getMac());
  }

  @Test
  void streamClassEncodesAndVerifiesWhileStreaming() throws Exception {
    // A null digest algorithm means no authenticated attributes; that is the second case covered.
    for (AlgorithmID digestAlgorithm : new AlgorithmID[] {AlgorithmID.sha256, null}) {
      AuthenticatedDataStream ads = new AuthenticatedDataStream(ObjectID.cms_data,
          new ByteArrayInputStream(TEXT), AlgorithmID.hMAC_SHA256, -1, null, digestAlgorithm,
          AuthenticatedDataStream.IMPLICIT);
      ads.setRecipientInfos(new RecipientInfo[] {recipient()});
      if (digestAlgorithm != null) {
        ads.setAuthenticatedAttributes(attributes());
      }
      // A block size of 8 splits the content into small chunks in the streamed encoding.
      ads.setBlockSize(8);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      new ContentInfoStream(ads).writeTo(out);
      byte[] encoding = out.toByteArray();
      assertTrue(parse(encoding).verifyMac());

      // created by name from the ContentInfo, verified while the content is read
      AuthenticatedDataStream parsed = (AuthenticatedDataStream)
          new ContentInfoStream(new ByteArrayInputStream(encoding)).getContent();
      parsed.setupMac(TestKeys.key("rsa1"), 0);
      // The content is read to its end before verifyMac is called.
      assertArrayEquals(TEXT, parsed.getInputStream().readAllBytes());
      assertTrue(parsed.verifyMac());
      assertArrayEquals(ads.getMac(), parsed.getMac());
    }
  }
}
