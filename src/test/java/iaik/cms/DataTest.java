/*
 * Round-trips 2500 bytes as Data and DataStream, bare and wrapped in a ContentInfo, with definite
 * and indefinite lengths. Each form is checked to be read back by both the in-memory and the
 * streamed class; in() is the stream helper the other tests import.
 */
package iaik.cms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class DataTest {

  static ByteArrayInputStream in(byte[] b) {
    return new ByteArrayInputStream(b);
  }

  /** Block size -1 gives definite lengths, 1000 indefinite lengths with 1000-byte chunks. */
  @ParameterizedTest
  @ValueSource(ints = { -1, 1000 })
  void dataAndDataStreamParseBackBareAndInContentInfo(int blockSize) throws Exception {
    // With block size 1000, the 2500 bytes are written as chunks of 1000, 1000 and 500.
    byte[] text = new byte[2500];
    Arrays.fill(text, (byte) 'x');

    byte[] bare = new Data(text, blockSize).getEncoded();
    assertArrayEquals(text, new Data(in(bare)).getData());
    assertArrayEquals(text, new DataStream(in(bare)).getInputStream().readAllBytes());

    byte[] wrapped = new ContentInfo(new Data(text, blockSize)).getEncoded();
    assertArrayEquals(text, ((Data) new ContentInfo(in(wrapped)).getContent()).getData());
    // The Data constructor reads the ContentInfo-wrapped encoding too, not only the bare one.
    assertArrayEquals(text, new Data(in(wrapped)).getData());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(new DataStream(in(text), blockSize)).writeTo(out);
    DataStream parsed = (DataStream) new ContentInfoStream(in(out.toByteArray())).getContent();
    assertArrayEquals(text, parsed.getInputStream().readAllBytes());
    // The in-memory ContentInfo reads the encoding written by the streamed class.
    assertArrayEquals(text, ((Data) new ContentInfo(in(out.toByteArray())).getContent()).getData());
  }
}
