package iaik.cms;

import iaik.asn1.DerInputStream;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Internal helper methods.
 */
public class Utils {

  /**
   * The version of the ASN.1 provider the library works with. 3.16 means: a content decoder
   * consumes the end-of-contents octets of its own indefinite SEQUENCE (EnvelopedData), but not
   * those of the enclosing [0] (Data; ContentInfo and the parent levels of DerInputStream take
   * care of these), and the default content factory {@link c} and cipher factory {@link u} are
   * used.
   */
  private static final double PROVIDER_VERSION = 3.16;

  /**
   * Only static helpers; no instances.
   */
  private Utils() {
  }

  /**
   * Returns the version of the ASN.1 provider, which selects some decoding details.
   *
   * @return the provider version
   */
  public static double getIaikProviderVersion() {
    // A constant, so callers that branch on the provider version always take the 3.16 path.
    return PROVIDER_VERSION;
  }

  /**
   * Returns a lazy stream over the value of the (primitive or constructed) OCTET STRING that
   * comes next in the given stream. The given stream must stay open until the value has been
   * read.
   *
   * @param in the stream positioned at the OCTET STRING
   * @return a stream over the octets
   * @exception IOException if no OCTET STRING comes next
   */
  public static InputStream getOctetStringStream(DerInputStream in) throws IOException {
    return in.readOctetStringStream();
  }

  /**
   * Copies all data from the input stream to the output stream.
   *
   * @param in the stream to read from
   * @param out the stream to write to
   * @param buffer the buffer to use, or null for a new one
   * @exception IOException if reading or writing fails
   */
  public static void copyStream(InputStream in, OutputStream out, byte[] buffer)
      throws IOException {
    Util.copyStream(in, out, buffer);
  }

  /**
   * Appends the given text to the buffer, every line indented by two blanks.
   *
   * @param text the text to append
   * @param indentFirstLine whether the first line is indented, too
   * @param buf the buffer to append to
   */
  public static void printIndented(String text, boolean indentFirstLine, StringBuffer buf) {
    if (indentFirstLine) {
      buf.append("  ");
    }
    // Only "\n" is matched. Each one gets two blanks after it, so "a\nb" becomes "a\n  b", or "
    // a\n  b" with indentFirstLine. A trailing newline leaves two trailing blanks.
    buf.append(text.replace("\n", "\n  "));
  }

  /**
   * Sets the message digest attribute of the given attributes to the given digest, replacing
   * one that is already there.
   *
   * @param attributes the attributes to change
   * @param digest the digest value
   * @exception Exception if the attribute cannot be created
   */
  public static void setMessageDigestAttribute(AttributeContainer attributes, byte[] digest)
      throws Exception {
    // Removal comes first so that an earlier digest is replaced instead of kept next to the new
    // one.
    attributes.removeAttribute(ObjectID.messageDigest);
    attributes.addAttribute(new Attribute(new CMSMessageDigest(digest)));
  }
}
