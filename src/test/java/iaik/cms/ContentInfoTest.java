/*
 * Checks that ContentInfo and ContentInfoStream wrap and unwrap Data and CompressedData contents,
 * and that a content set on a parsed ContentInfoStream is written instead of the one read. It also
 * checks that create gives an instance of the class registered for a content type and throws
 * CMSException for a type with no registration.
 */
package iaik.cms;

import static iaik.cms.DataTest.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ObjectID;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ContentInfoTest {

  static final byte[] TEXT = "ContentInfo wraps a content of any registered type."
      .getBytes(StandardCharsets.US_ASCII);

  /** A content class with a non-public constructor, as the library's own have. */
  static class OwnData extends Data {
    private OwnData() {
    }
  }

  @Test
  void wrapsDataAndCompressedData() throws Exception {
    // The inner ContentInfo is turned into its ASN.1 form and parsed from that, not from bytes.
    ContentInfo data = new ContentInfo(new ContentInfo(new Data(TEXT)).toASN1Object());
    assertArrayEquals(TEXT, ((Data) data.getContent()).getData());

    CompressedData compressed = new CompressedData(TEXT, CMSAlgorithmID.zlib_compress,
        CompressedDataStream.IMPLICIT);
    ContentInfo parsed = new ContentInfo(in(new ContentInfo(compressed).getEncoded()));
    assertEquals(CompressedDataStream.contentType, parsed.getContentType());
    assertArrayEquals(TEXT, ((CompressedData) parsed.getContent()).getContent());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(new CompressedDataStream(in(TEXT), CMSAlgorithmID.zlib_compress,
        CompressedDataStream.IMPLICIT)).writeTo(out);
    // getContent gives the streamed class registered for the content type, which the cast below
    // depends on.
    ContentStream stream = new ContentInfoStream(in(out.toByteArray())).getContent();
    assertArrayEquals(TEXT, ((CompressedDataStream) stream).getInputStream().readAllBytes());

    // content set on a parsed ContentInfoStream replaces the one read
    ContentInfoStream replaced = new ContentInfoStream(in(out.toByteArray()));
    replaced.setContent(new DataStream(in(TEXT), 16));
    // The buffer is reused for the rewritten message.
    out.reset();
    replaced.writeTo(out);
    stream = new ContentInfoStream(in(out.toByteArray())).getContent();
    assertArrayEquals(TEXT, ((DataStream) stream).getInputStream().readAllBytes());
  }

  @Test
  void createGivesRegisteredClassAndFailsForUnknownType() throws Exception {
    assertInstanceOf(Data.class, ContentInfo.create(ObjectID.cms_data));
    assertInstanceOf(DataStream.class, ContentInfoStream.create(ObjectID.cms_data));

    ObjectID own = new ObjectID("1.3.6.1.4.1.99999.1", "own content");
    // An OID with nothing registered makes create fail.
    assertThrows(CMSException.class, () -> ContentInfo.create(own));
    ContentInfo.register(own, OwnData.class);
    // Both classes get the registration, since create is called on each below.
    ContentInfoStream.register(own, OwnData.class);
    assertInstanceOf(OwnData.class, ContentInfo.create(own));
    assertInstanceOf(OwnData.class, ContentInfoStream.create(own));
  }
}
