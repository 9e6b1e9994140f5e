/*
 * Round-trips CompressedData with zlib in implicit and explicit mode: in memory, streamed, and
 * through CompressedDataOutputStream. Every encoding is parsed back and must yield the original
 * 5000 bytes, and re-encoding a parsed message must reproduce the same bytes. A custom
 * SecurityProvider must be asked to compress exactly once, and an algorithm that is not a
 * compression algorithm must be refused.
 */
package iaik.cms;

import static iaik.cms.DataTest.in;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CompressedDataTest {

  static final AlgorithmID ZLIB = CMSAlgorithmID.zlib_compress;

  /**
   * Each call returns a fresh 5000-byte run of 'z', and callers compare arrays from separate
   * calls.
   */
  static byte[] text() {
    byte[] text = new byte[5000];
    Arrays.fill(text, (byte) 'z');
    return text;
  }

  @Test
  void implicitCompressedDataParsesAndReencodesUnchanged() throws Exception {
    byte[] encoded = new CompressedData(text(), ZLIB, CompressedDataStream.IMPLICIT).getEncoded();
    // re-encoding a parsed CompressedData keeps the compressed content as it is
    assertArrayEquals(encoded, new CompressedData(in(encoded)).getEncoded());
    CompressedData read = new CompressedData(in(encoded));
    assertArrayEquals(text(), read.getContent());
    assertArrayEquals(encoded, read.getEncoded());
    // a given security provider does the compression
    int[] calls = {0};
    new CompressedData(ObjectID.cms_data, text(), ZLIB, CompressedDataStream.IMPLICIT, new SecurityProvider() {
      public byte[] compress(AlgorithmID alg, byte[] data, int mode) throws NoSuchAlgorithmException, IOException {
        calls[0]++;
        // super.compress does the real work, so the message is still built; only the call count is
        // checked.
        return super.compress(alg, data, mode);
      }
    });
    assertEquals(1, calls[0]);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The same second argument, 1000, is passed to both writeTo calls, so the two encodings are
    // made alike.
    new CompressedDataStream(in(text()), ZLIB, CompressedDataStream.IMPLICIT).writeTo(out, 1000);
    ByteArrayOutputStream again = new ByteArrayOutputStream();
    new CompressedDataStream(in(out.toByteArray())).writeTo(again, 1000);
    // Parsing and writing again must reproduce the streamed encoding byte for byte.
    assertArrayEquals(out.toByteArray(), again.toByteArray());
    CompressedDataStream parsed = new CompressedDataStream(in(out.toByteArray()));
    assertArrayEquals(text(), parsed.getInputStream().readAllBytes());
    // The in-memory class also reads the streamed encoding.
    assertArrayEquals(text(), new CompressedData(in(out.toByteArray())).getContent());
  }

  @Test
  void explicitCompressedDataCarriesOnlyTheContentType() throws Exception {
    CompressedData data = new CompressedData(text(), ZLIB, CompressedDataStream.EXPLICIT);
    // These are the bytes a created explicit CompressedData returns; set on the parsed copy below,
    // they decompress to the text.
    byte[] compressed = data.getContent();
    CompressedData parsed = new CompressedData(in(data.getEncoded()));
    assertEquals(CompressedDataStream.EXPLICIT, parsed.getMode());
    // The explicit encoding carries no content, so the parsed object has none until setContent.
    assertNull(parsed.getContent());
    parsed.setContent(compressed);
    assertArrayEquals(text(), parsed.getContent());

    CompressedDataStream stream = new CompressedDataStream(in(data.getEncoded()));
    // The streamed class takes the detached compressed content as an input stream instead.
    stream.setInputStream(in(compressed));
    assertArrayEquals(text(), stream.getInputStream().readAllBytes());
  }

  @Test
  void outputStreamWritesWhatTheParsersRead() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CompressedDataOutputStream stream = new CompressedDataOutputStream(out, ZLIB);
    // Two writes, of 10 and 4990 bytes, cover the whole 5000-byte text.
    stream.write(text(), 0, 10);
    stream.write(text(), 10, 4990);
    stream.close();
    assertArrayEquals(text(), new CompressedData(in(out.toByteArray())).getContent());
    assertArrayEquals(text(), new CompressedDataStream(in(out.toByteArray())).getInputStream()
        .readAllBytes());
  }

  @Test
  void unknownCompressionAlgorithmIsRejected() {
    // SHA-256 is a digest, not a compression algorithm, so no compressor is found for it.
    assertThrows(NoSuchAlgorithmException.class,
        () -> new CompressedData(text(), AlgorithmID.sha256, CompressedDataStream.IMPLICIT));
  }
}
