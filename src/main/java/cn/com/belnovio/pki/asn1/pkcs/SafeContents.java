/*
 * Holds an ordered array of PKCS#12 SafeBag entries, built either from an array or by parsing an
 * ASN.1 SEQUENCE, and encodes them back as a BER SEQUENCE in the same order.
 */
package cn.com.belnovio.pki.asn1.pkcs;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERSequence;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.pkcs.SafeBag;

public class SafeContents 
  implements DEREncodable
{
	private SafeBag[] safeBag;
	public static SafeContents getInstance(Object o)
    {
        // A null argument yields null, and an existing instance is returned as it is.
        if ((o == null) || (o instanceof SafeContents))
        {
            return (SafeContents)o;
        }

        if (o instanceof ASN1Sequence)
        {
            return new SafeContents((ASN1Sequence) o);
        }

        throw new IllegalArgumentException("unknown object in factory " + o.getClass().getName());
    }

	public SafeContents(SafeBag[] safeBag)
	{
		this.safeBag = safeBag;
	}

	public SafeContents(ASN1Sequence seq) 
	{
		this.safeBag = new SafeBag[seq.size()];
		for (int i = 0; i < this.safeBag.length; i++) 
		{
			// Each element must itself be a SEQUENCE; anything else makes the cast throw
			// ClassCastException.
			this.safeBag[i] = new SafeBag((ASN1Sequence) seq.getObjectAt(i));
		}
	}

	public SafeBag[] getSafeBag() 
	{
		// Returns the held array itself, so changes the caller makes show up in later encodings.
		return this.safeBag;
	}

	public DERObject getDERObject() 
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < this.safeBag.length; i++) 
		{
			v.add(this.safeBag[i]);
		}
		return new BERSequence(v);
	}
}
