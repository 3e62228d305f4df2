/*
 * A BMPString subtype that adds no behaviour, built from a Java string or from raw bytes.
 */
package cn.com.belnovio.pki.asn1.x509;

import org.bouncycastle.asn1.DERBMPString;

public class MSCertificateTemplate   
     extends DERBMPString
   {
     public MSCertificateTemplate(String string)
     {
         super(string);
     }
   
     public MSCertificateTemplate(byte[] string)
     {
         super(string);
     }
   }
