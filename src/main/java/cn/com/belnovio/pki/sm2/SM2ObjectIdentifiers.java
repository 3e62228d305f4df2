/*
 * Builds the SM OIDs as branches of one root arc; for example sm3withsm2 is 1.2.156.10197.1.501,
 * the OID X509CertGenerator maps SIGN_SM3_SM2 to.
 */
package cn.com.belnovio.pki.sm2;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of SM2 and SM3 (GB/T 33560).
 */
public interface SM2ObjectIdentifiers {
	ASN1ObjectIdentifier sm = new ASN1ObjectIdentifier("1.2.156.10197.1");
	ASN1ObjectIdentifier sm2 = sm.branch("301");
	ASN1ObjectIdentifier sm2_1 = sm2.branch("1");
	ASN1ObjectIdentifier sm2_2 = sm2.branch("2");
	ASN1ObjectIdentifier sm2_3 = sm2.branch("3");
	ASN1ObjectIdentifier sm3 = sm.branch("401");
	ASN1ObjectIdentifier sm3withsm2 = sm.branch("501");
}
