/*
 * Constant object identifiers: the arc 1.2.156, its branch 10260, and six leaves 4.1.1 to 4.1.6
 * under that branch, so IdentifyCode resolves to 1.2.156.10260.4.1.1 and StationCode to
 * 1.2.156.10260.4.1.6.
 */
package cn.com.belnovio.pki.asn1.china;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface ChinaObjectIdentifiers {
	ASN1ObjectIdentifier china = new ASN1ObjectIdentifier("1.2.156");
	ASN1ObjectIdentifier tc260 = china.branch("10260");
	ASN1ObjectIdentifier IdentifyCode = tc260.branch("4.1.1");
	ASN1ObjectIdentifier InsuranceNumber = tc260.branch("4.1.2");
	ASN1ObjectIdentifier ICRegistrationNumber = tc260.branch("4.1.3");
	ASN1ObjectIdentifier OrganizationCode = tc260.branch("4.1.4");
	ASN1ObjectIdentifier TaxationNumber = tc260.branch("4.1.5");
	ASN1ObjectIdentifier StationCode = tc260.branch("4.1.6");
}
