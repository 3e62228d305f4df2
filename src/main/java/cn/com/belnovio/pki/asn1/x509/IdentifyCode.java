/*
 * Models a set of up to three identity numbers, each under its own context tag: 0 for a residenter
 * card number as a PrintableString, 1 for a military officer card number as a UTF8String, and 2
 * for a passport number as a PrintableString. It is parsed from an ASN.1 SET or built from the
 * three values. Either way the SET is kept and returned unchanged as the encoding, so the getters
 * and the encoding come from the same data.
 */
package cn.com.belnovio.pki.asn1.x509;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;

public class IdentifyCode implements DEREncodable
{
  private ASN1Set set = null;

  private DERPrintableString residenterCardNumber = null;

  private DERUTF8String militaryOfficerCardNumber = null;

  private DERPrintableString passportNumber = null;

  public IdentifyCode(ASN1Set set)
  {
    this.set = set;
    for (int i = 0; i < set.size(); i++) {
      // Every element must be a tagged object or the cast throws. Tag numbers other than 0, 1 and
      // 2 are skipped, and a repeated tag keeps its last value.
      ASN1TaggedObject tagObj = (ASN1TaggedObject)set.getObjectAt(i);
      switch (tagObj.getTagNo()) {
		case 0:
			this.residenterCardNumber = DERPrintableString
					.getInstance(tagObj, true);
			break;
		case 1:
			this.militaryOfficerCardNumber = DERUTF8String
					.getInstance(tagObj, true);
			break;
		case 2:
			this.passportNumber = DERPrintableString
					.getInstance(tagObj, true);
			break;
		}
      }
    }

  public IdentifyCode(DERPrintableString residenterCardNumber, DERUTF8String militaryOfficerCardNumber, DERPrintableString passportNumber)
  {
    this.residenterCardNumber = residenterCardNumber;
    this.militaryOfficerCardNumber = militaryOfficerCardNumber;
    this.passportNumber = passportNumber;
    ASN1EncodableVector v = new ASN1EncodableVector();
    // A null value, or one whose string is null, is left out of the set, so passing only a
    // passport number gives a set that holds just tag 2.
    if ((residenterCardNumber != null) && (residenterCardNumber.getString() != null))
      v.add(new DERTaggedObject(0, residenterCardNumber));
    if ((militaryOfficerCardNumber != null) && (militaryOfficerCardNumber.getString() != null))
      v.add(new DERTaggedObject(1, militaryOfficerCardNumber));
    if ((passportNumber != null) && (passportNumber.getString() != null))
      v.add(new DERTaggedObject(2, passportNumber));
    this.set = new DERSet(v);
    }

  public static IdentifyCode getInstance(Object obj)
  {
    if ((obj == null) || (obj instanceof IdentifyCode))
      return (IdentifyCode)obj;
    // Only a SET is parsed; null returns null, and any other type throws IllegalArgumentException.
    if (obj instanceof ASN1Set) {
      return new IdentifyCode((ASN1Set)obj);
    }
    throw new IllegalArgumentException("Invalid JITIdentifyCode: " + obj.getClass().getName());
    }

  public DERPrintableString getResidenterCardNumber()
  {
    if (this.residenterCardNumber != null) {
      return this.residenterCardNumber;
    }
    return null;
    }

  public DERUTF8String getMilitaryOfficerCardNumber()
  {
    if (this.militaryOfficerCardNumber != null) {
      return this.militaryOfficerCardNumber;
    }
    return null;
    }

  public DERPrintableString getPassportNumber()
  {
    if (this.passportNumber != null) {
      return this.passportNumber;
    }
    return null;
    }

  public DERObject getDERObject()
  {
    return this.set;
  }
}
