/*
 * Models an otherName pair: an object identifier naming the type, and a value under an explicit
 * tag. It is parsed from a two-element SEQUENCE, given directly or through a tagged object, or
 * built from the two parts. toASN1Object just returns the encoding from getDERObject.
 */
package cn.com.belnovio.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

public class OtherName extends ASN1Encodable
{

  private DERObjectIdentifier typeID = null;

  private DEREncodable value = null;

  public OtherName(ASN1Sequence seq)
  {
    this.typeID = DERObjectIdentifier.getInstance(seq.getObjectAt(0));

    // The second element must be a DERTaggedObject. Its tag number is not checked, and only the
    // inner object is kept.
    this.value = ((DERTaggedObject)seq.getObjectAt(1)).getObject();
  }
  public OtherName(DERObjectIdentifier typeId, DEREncodable val) {
    this.typeID = typeId;
    this.value = val;
  }

  public static OtherName getInstance(ASN1TaggedObject tagged, boolean explicit)
  {
    return new OtherName(ASN1Sequence.getInstance(tagged, explicit));
  }

  public static OtherName getInstance(Object obj)
  {
    if ((obj == null) || (obj instanceof OtherName))
    {
      return (OtherName)obj;
    }
    if (obj instanceof ASN1TaggedObject)
    {
      // A tagged argument is read as implicitly tagging the SEQUENCE, so its content is taken as
      // the sequence itself.
      return getInstance((ASN1TaggedObject)obj, false);
    }
    if (obj instanceof ASN1Sequence)
      return new OtherName(ASN1Sequence.getInstance(obj));
    throw new IllegalArgumentException("unknown object in factory:" + obj.getClass().getName());
    }

  public DERObjectIdentifier getTypeID()
  {
    return this.typeID;
  }

  public DEREncodable getValue()
  {
    return this.value;
  }

  /**
   * typeID then value, under the explicit tag 0 that the sequence constructor removes.
   */
  public DERObject getDERObject()
  {
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(this.typeID);
    v.add(new DERTaggedObject(0, this.value));
    return new DERSequence(v);
  }

  public DERObject toASN1Object()
  {
    return getDERObject();
  }
}
