// Stand-in for outside code that can't be had: the ASN.1 PrintableString.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 PrintableString.
 */
public class PrintableString extends ASN1String {

  public PrintableString(String value) {
    super(ASN.PrintableString, value);
  }

  PrintableString(byte[] content) {
    super(ASN.PrintableString, content);
  }
}
