/*
 * Round-trip tests for the library's ASN.1 types and for GeneralNameUtil's text form of general
 * names. Each value is encoded to DER and parsed back through reparse before its fields are
 * checked, so encoding and decoding are tested together.
 */
package cn.com.belnovio.pki.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.belnovio.pki.asn1.china.ChinaObjectIdentifiers;
import cn.com.belnovio.pki.asn1.pkcs.SafeContents;
import cn.com.belnovio.pki.asn1.x509.IdentifyCode;
import cn.com.belnovio.pki.asn1.x509.LogotypeInfo;
import cn.com.belnovio.pki.asn1.x509.MSCertificateTemplate;
import cn.com.belnovio.pki.asn1.x509.OtherName;
import cn.com.belnovio.pki.util.GeneralNameUtil;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Test;

public class Asn1Test {

	/**
	 * Encoding to DER and parsing back yields the generic ASN.1 object a decoder would see, not
	 * the original instance.
	 */
	private static ASN1Object reparse(org.bouncycastle.asn1.DEREncodable value) throws Exception {
		return ASN1Object.fromByteArray(value.getDERObject().getEncoded());
	}

	@Test
	public void identifyCodeEncodesAndParsesBack() throws Exception {
		IdentifyCode code = new IdentifyCode(new DERPrintableString("110101199001011234"), new DERUTF8String("军字第001号"),
				new DERPrintableString("E12345678"));
		// IdentifyCode is encoded as a SET, hence the cast before getInstance; the Chinese UTF8
		// text must come back unchanged.
		IdentifyCode read = IdentifyCode.getInstance((ASN1Set) reparse(code));
		assertEquals("110101199001011234", read.getResidenterCardNumber().getString());
		assertEquals("军字第001号", read.getMilitaryOfficerCardNumber().getString());
		assertEquals("E12345678", read.getPassportNumber().getString());
		assertEquals("1.2.156.10260.4.1.1", ChinaObjectIdentifiers.IdentifyCode.getId());
	}

	@Test
	public void logotypeInfoEncodesAndParsesBack() throws Exception {
		// Twenty zero bytes fill a SHA-1-sized digest; after the field checks the test compares
		// the whole DER object.
		DigestInfo digest = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, new DERNull()), new byte[20]);
		LogotypeInfo logo = new LogotypeInfo(digest, new DERIA5String("image/png"), new DEROctetString(new byte[] { 1, 2, 3 }));
		LogotypeInfo read = new LogotypeInfo((ASN1Sequence) reparse(logo));
		assertEquals(digest, read.getFileInfo());
		assertArrayEquals(new byte[] { 1, 2, 3 }, read.getImageInfo().getOctets());
		assertEquals(logo.getDERObject(), read.getDERObject());
	}

	@Test
	public void otherNameEncodesAndParsesBack() throws Exception {
		OtherName name = new OtherName(new DERObjectIdentifier(GeneralNameUtil.OTHER_NAME_UPN_OID), new DERUTF8String("user@example.cn"));
		OtherName read = OtherName.getInstance(reparse(name));
		assertEquals(GeneralNameUtil.OTHER_NAME_UPN_OID, read.getTypeID().getId());
		assertEquals("user@example.cn", ((DERUTF8String) read.getValue()).getString());
	}

	@Test
	public void safeContentsEncodesAndParsesBack() throws Exception {
		SafeBag bag = new SafeBag(PKCSObjectIdentifiers.certBag, new DEROctetString(new byte[] { 7 }));
		// The same bag is added twice and the count read back is 2, so duplicates stay separate
		// elements.
		SafeContents contents = new SafeContents(new SafeBag[] { bag, bag });
		SafeContents read = SafeContents.getInstance(reparse(contents));
		assertEquals(2, read.getSafeBag().length);
		assertEquals(PKCSObjectIdentifiers.certBag, read.getSafeBag()[1].getBagId());
		// MSCertificateTemplate encodes as nothing more than a BMPString of the template name.
		assertEquals(new DERBMPString("WebServer"), reparse(new MSCertificateTemplate("WebServer")));
	}

	private static String text(GeneralName name) throws Exception {
		// The parsed GeneralName is a tagged object, and GeneralNameToString chooses its text form
		// by the tag.
		return GeneralNameUtil.GeneralNameToString((ASN1TaggedObject) reparse(name));
	}

	@Test
	public void generalNameAsTextForEachTag() throws Exception {
		// Tag 0 other names print their value: with the UPN OID the UTF8 string itself, with
		// another OID the octet string as lower-case hex, bytes 10 and 11 giving "0a0b".
		assertEquals("user@example.cn", text(new GeneralName(0, new OtherName(
				new DERObjectIdentifier(GeneralNameUtil.OTHER_NAME_UPN_OID), new DERUTF8String("user@example.cn")))));
		assertEquals("0a0b", text(new GeneralName(0, new OtherName(new DERObjectIdentifier("1.2.3.4"),
				new DEROctetString(new byte[] { 10, 11 })))));
		assertEquals("a@example.cn", text(new GeneralName(GeneralName.rfc822Name, "a@example.cn")));
		assertEquals("www.example.cn", text(new GeneralName(GeneralName.dNSName, "www.example.cn")));
		assertEquals("C=CN,CN=Dir", text(new GeneralName(new X509Name("C=CN,CN=Dir"))));
		assertEquals("http://example.cn/", text(new GeneralName(GeneralName.uniformResourceIdentifier, "http://example.cn/")));
		// An IPv4 entry with a mask prints address and mask in dotted form, separated by a slash.
		assertEquals("192.168.1.0/255.255.255.0", text(new GeneralName(GeneralName.iPAddress, "192.168.1.0/255.255.255.0")));
		// IPv6 prints all eight groups in lower-case hex with :: expanded: "2001:db8::1" becomes
		// 2001:db8:0:0:0:0:0:1, and the /32 prefix becomes a mask of two ffff groups followed by
		// six zeros.
		assertEquals("2001:db8:0:0:0:0:0:1", text(new GeneralName(GeneralName.iPAddress, "2001:db8::1")));
		assertEquals("2001:db8:0:0:0:0:0:0/ffff:ffff:0:0:0:0:0:0", text(new GeneralName(GeneralName.iPAddress, "2001:db8::/32")));
		assertEquals("1.2.3.4", text(new GeneralName(GeneralName.registeredID, "1.2.3.4")));
		// Tag 3, the X.400 address, has no text form and gives null.
		assertNull(text(new GeneralName(3, new DERNull())));
	}
}
