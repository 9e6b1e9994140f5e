/*
 * Writes a Data content in three writes through a DataOutputStream chained onto a
 * ContentInfoOutputStream. It then decodes the result as plain ASN.1 to check that the content
 * type and the whole text come out as one ContentInfo.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ContentInfoOutputStreamTest {

  @Test
  void dataWrittenInSeveralWritesReadsBack() throws Exception {
    ByteArrayOutputStream encoded = new ByteArrayOutputStream();
    ContentInfoOutputStream contentInfo = new ContentInfoOutputStream(ObjectID.cms_data, encoded);
    DataOutputStream data = new DataOutputStream(contentInfo);
    byte[] text = "several writes, one content".getBytes(StandardCharsets.US_ASCII);
    data.write(text, 0, 8);
    data.write(text[8]);
    data.write(text, 9, text.length - 9);
    data.close();

    ASN1Object contentInfoAsn1 = DerCoder.decode(encoded.toByteArray());
    assertEquals(ObjectID.cms_data, contentInfoAsn1.getComponentAt(0));
    // Component 1 is the explicitly tagged content, and its value is the OCTET STRING holding the
    // data.
    OCTET_STRING octets = (OCTET_STRING) contentInfoAsn1.getComponentAt(1).getValue();
    assertArrayEquals(text, octets.getWholeValue());
  }
}
