/*
 * Turns one tagged GeneralName entry from an X.509 name list into a display string, using the tag
 * number to decide how the tagged content is decoded. All the logic sits in a single static method
 * with no shared state, so calls need no set order. Tags with no case below, such as 3 and 5, give
 * null.
 */
package cn.com.belnovio.pki.util;

import cn.com.belnovio.pki.asn1.x509.OtherName;

import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Hex;

public class GeneralNameUtil
{

    public final static String OTHER_NAME_UPN_OID = "1.3.6.1.4.1.311.20.2.3";

    public static String GeneralNameToString(ASN1TaggedObject generalName)
    {
        // Stays null for any tag not handled below, so callers must be ready for a null result.
        String retString = null;
        switch (generalName.getTagNo())
        {
            case 0:
                // Tag 0 is an otherName: when its type OID equals OTHER_NAME_UPN_OID the value is
                // read as a UTF-8 string, and for any other type the value is hex-encoded, e.g.
                // bytes 0x0A 0xFF give "0aff".
                if (OTHER_NAME_UPN_OID.equals(OtherName.getInstance(generalName.getObject()).getTypeID().getId()))
                {
                    retString = ((DERUTF8String)OtherName.getInstance(generalName.getObject()).getValue()).getString();
                }
                else
                {
                    // The value must encode as an octet string here, otherwise the cast throws
                    // ClassCastException.
                    retString = new String(Hex.encode(((DEROctetString)OtherName.getInstance(generalName.getObject()).getValue().getDERObject()).getOctets()));
                }
                break;
            case 1:
            case 2:
            case 6:
                // Tags 1, 2 and 6 (rfc822Name, dNSName, uniformResourceIdentifier) hold implicitly
                // tagged IA5Strings, hence explicit=false.
                retString = DERIA5String.getInstance(generalName, false).getString();

                break;
            case 4:
                retString = X500Name.getInstance(generalName.getObject()).toString();
                break;
            case 7:
                StringBuffer text = new StringBuffer();
                byte[] address = ((DEROctetString)(generalName.getObject())).getOctets();
                int octet = 0;
                // Sixteen bytes are an IPv6 address and thirty-two are an address followed by its
                // mask; each two-byte group is printed in hex without leading zeros or "::"
                // shortening, so bytes 20 01 0D B8 start the text as "2001:db8".
                if (address.length == 16 || address.length == 32)
                {
                    // IP版本6，16字节IP地址部分，含有掩码时后随16字节掩码，每2字节一组十六进制
                    for (int i = 0; i < address.length; i += 2)
                    {
                        // Offset 16 is where the mask starts, so it gets a slash instead of a
                        // colon.
                        if (i == 16)
                            text.append("/");
                        else if (i > 0)
                            text.append(":");
                        text.append(Integer.toHexString(((0xFF & address[i]) << 8) | (0xFF & address[i + 1])));
                    }
                    retString = text.toString();
                    break;
                }
                // Any other length is read as IPv4, with the first four bytes in dotted decimal,
                // which needs at least four bytes.
                for (int i = 0; i < 4; i++)
                {
                    // IP版本4，4字节IP地址部分
                    octet = 0xFF & address[i];
                    text.append(String.valueOf(octet));
                    if (i < 3)
                        text.append(".");
                }
                if (address.length > 4)
                {
                    // 含有掩码
                    text.append("/");
                    for (int i = 4; i < address.length; i++)
                    {
                        // IP版本4，4字节子网掩码部分
                        octet = 0xFF & address[i];
                        text.append(String.valueOf(octet));
                        if (i < address.length - 1)
                            text.append(".");
                    }
                }
                retString = text.toString();

                break;
            case 8:
                // Tag 8 is a registeredID, an implicitly tagged OID returned in dotted form.
                retString = DERObjectIdentifier.getInstance(generalName, false).getId();
                break;
            default:
                break;
        }
        return retString;
    }

}
