/*
 * Models a logotype record of three optional context-tagged fields: a DigestInfo under implicit
 * tag 0, an IA5String image type under explicit tag 1, and an octet-string image under tag 2. It
 * is parsed from a SEQUENCE or built from the three values. Its encoding is rebuilt from the
 * fields each time rather than taken from the parsed sequence.
 */
package cn.com.belnovio.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.DigestInfo;

public class LogotypeInfo implements DEREncodable
{
  private DigestInfo fileInfo = null;
  private DERIA5String imageType;
  private DEROctetString imageInfo = null;
	/**
	 * Set only by the sequence constructor; the encoding never reads it.
	 */
	private ASN1Sequence seq;

  public LogotypeInfo(DigestInfo fileInfo, DERIA5String imageType, DEROctetString imageInfo)
  {
    this.imageInfo = imageInfo;
    this.imageType = imageType;
    this.fileInfo = fileInfo;
  }

  public LogotypeInfo(ASN1Sequence seq) {
    this.seq = seq;
    for (int i = 0; i < seq.size(); i++) {
      // Each element must be a tagged object. Any tag number other than 0, 1 or 2 throws
      // IllegalArgumentException, and a repeated tag keeps its last value.
      ASN1TaggedObject obj = (ASN1TaggedObject)seq.getObjectAt(i);
      switch (obj.getTagNo())
      {
      case 0:
        this.fileInfo = DigestInfo.getInstance(obj, false);
        break;
      case 1:
        this.imageType = DERIA5String.getInstance(obj, true);
        break;
      case 2:
        this.imageInfo = (DEROctetString)ASN1OctetString.getInstance(obj); break;
      default:
        throw new IllegalArgumentException("illegal tag");
      }
    }
  }

  public DigestInfo getFileInfo()
  {
    return this.fileInfo;
  }

  public DEROctetString getImageInfo()
  {
    return this.imageInfo;
  }

  /**
   * Fields are added in the order fileInfo [0] implicit, imageType [1] and imageInfo [2], as the
   * sequence constructor reads them. Null fields are left out.
   */
  public DERObject getDERObject()
  {
    ASN1EncodableVector v = new ASN1EncodableVector();
    if (this.fileInfo != null)
      v.add(new DERTaggedObject(false, 0, this.fileInfo));
    if (this.imageType != null)
      v.add(new DERTaggedObject(1, this.imageType));
    if (this.imageInfo != null)
      v.add(new DERTaggedObject(2, this.imageInfo));
    return new DERSequence(v);
  }
}
