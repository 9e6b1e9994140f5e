// Stand-in for outside code that can't be had: the ASN.1 GeneralizedTime.
// Written on plain Java (hands on to nothing else).
package iaik.asn1;

/**
 * ASN.1 GeneralizedTime (value YYYYMMDDhhmmssZ).
 */
public class GeneralizedTime extends ASN1String {

  public GeneralizedTime(String value) {
    super(ASN.GeneralizedTime, value);
  }

  GeneralizedTime(byte[] content) {
    super(ASN.GeneralizedTime, content);
  }
}
