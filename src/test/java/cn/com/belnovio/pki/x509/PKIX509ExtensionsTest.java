/*
 * Checks that PKIX509Extensions keeps extensions in the order they were added, removes them by OID
 * alone, empties on reset and refuses a second extension with an OID it already holds.
 */
package cn.com.belnovio.pki.x509;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.junit.Test;

public class PKIX509ExtensionsTest {

	/**
	 * Used as a second, non-critical extension next to BasicConstraints; its value here is a few
	 * raw bytes.
	 */
	private static final DERObjectIdentifier OTHER = new DERObjectIdentifier("1.2.156.10260.4.1.1");

	@Test
	public void keepsTheOrderAndRemovesByOid() throws Exception {
		PKIX509Extensions extensions = new PKIX509Extensions();
		// One form takes the OID as a string and an ASN.1 object; the other takes a
		// DERObjectIdentifier and raw bytes.
		PKIX509Extension basic = new PKIX509Extension(X509Extensions.BasicConstraints.getId(), true, new BasicConstraints(true));
		PKIX509Extension other = new PKIX509Extension(OTHER, false, new byte[] { 4, 1, 0 });
		extensions.addExtension(other);
		extensions.addExtension(basic);
		// The extension with the other OID was added first and stays first, so order follows
		// insertion, not OID.
		assertSame(other, extensions.getX509Extensions().get(0));
		assertSame(basic, extensions.getX509Extensions().get(1));
		// The octets stored for the ASN.1 form decode back to the BasicConstraints DER, so that
		// object's DER encoding becomes the extension value.
		assertEquals(new BasicConstraints(true).getDERObject(),
				org.bouncycastle.asn1.ASN1Object.fromByteArray(basic.getExtension().getValue().getOctets()));

		// A new instance with the same OID but an empty value removes the stored one, so removal
		// matches by OID, not by value or identity.
		extensions.removeExtension(new PKIX509Extension(OTHER, false, new byte[0]));
		assertEquals(1, extensions.getX509Extensions().size());
		assertSame(basic, extensions.getX509Extensions().get(0));
		extensions.reset();
		assertTrue(extensions.isEmpty());
	}

	@Test(expected = IllegalArgumentException.class)
	public void secondExtensionWithTheSameOidFails() {
		PKIX509Extensions extensions = new PKIX509Extensions();
		extensions.addExtension(new PKIX509Extension(OTHER, false, new byte[] { 1 }));
		// Same OID, given as a string with a different criticality and value, is still a
		// duplicate: the check compares OIDs across both constructor forms.
		extensions.addExtension(new PKIX509Extension(OTHER.getId(), true, new byte[] { 2 }));
	}
}
