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

    /**
     * Maps a GeneralName to text by its context tag. Tags 3 and 5, and any other tag, return null.
     * A value that does not match the type the tag implies fails with a cast or getInstance
     * exception.
     */
    public static String GeneralNameToString(ASN1TaggedObject tempGeneralName)
    {
        String retString = null;
        switch (tempGeneralName.getTagNo())
        {
            case 0:
                // An otherName whose type is OTHER_NAME_UPN_OID must hold a UTF8String and is
                // returned as that text.
                if (OTHER_NAME_UPN_OID.equals(OtherName.getInstance(tempGeneralName.getObject()).getTypeID().getId()))
                {
                    retString = ((DERUTF8String)OtherName.getInstance(tempGeneralName.getObject()).getValue()).getString();
                }
                else
                {
                    // Any other otherName must hold an OCTET STRING, which is returned as
                    // lowercase hex.
                    retString = new String(Hex.encode(((DEROctetString)OtherName.getInstance(tempGeneralName.getObject()).getValue().getDERObject()).getOctets()));
                }
                break;
            case 1:
            case 2:
            case 6:
                retString = DERIA5String.getInstance(tempGeneralName, false).getString();

                break;
            case 4:
                retString = X500Name.getInstance(tempGeneralName.getObject()).toString();
                break;
            case 7:
                StringBuffer tempSB = new StringBuffer();
                byte[] tempByte = ((DEROctetString)(tempGeneralName.getObject())).getOctets();
                int tempInt = 0;
                if (tempByte.length == 16 || tempByte.length == 32)
                {
                    // IP版本6，16字节IP地址部分，含有掩码时后随16字节掩码，每2字节一组十六进制
                    for (int i = 0; i < tempByte.length; i += 2)
                    {
                        if (i == 16)
                            tempSB.append("/");
                        else if (i > 0)
                            tempSB.append(":");
                        tempSB.append(Integer.toHexString(((0xFF & tempByte[i]) << 8) | (0xFF & tempByte[i + 1])));
                    }
                    retString = tempSB.toString();
                    break;
                }
                for (int i = 0; i < 4; i++)
                {
                    // IP版本4，4字节IP地址部分
                    tempInt = 0xFF & tempByte[i];
                    tempSB.append(String.valueOf(tempInt));
                    if (i < 3)
                        tempSB.append(".");
                }
                if (tempByte.length > 4)
                {
                    // 含有掩码
                    tempSB.append("/");
                    for (int i = 4; i < tempByte.length; i++)
                    {
                        // IP版本4，4字节子网掩码部分
                        tempInt = 0xFF & tempByte[i];
                        tempSB.append(String.valueOf(tempInt));
                        if (i < tempByte.length - 1)
                            tempSB.append(".");
                    }
                }
                retString = tempSB.toString();

                break;
            case 8:
                retString = DERObjectIdentifier.getInstance(tempGeneralName, false).getId();
                break;
            default:
                break;
        }
        return retString;
    }

}
