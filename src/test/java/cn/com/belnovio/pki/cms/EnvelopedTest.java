/*
 * Checks a whole envelope round trip for one recipient. A session key encrypts the content and is
 * wrapped for the recipient's certificate. The private key then unwraps it, and the unwrapped key
 * decrypts. The two tests run the same helper on the soft token with RSA and AES and on the SM
 * token with SM2 and triple DES, and pin the content cipher identifier each session key leads to.
 */
package cn.com.belnovio.pki.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import cn.com.belnovio.pki.TestCerts;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.CryptoTokenManager;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyPairParams;
import cn.com.belnovio.pki.crypto.params.GeneratorKeyParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.security.KeyPair;

import javax.crypto.SecretKey;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.EncryptedContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.KeyTransRecipientInfo;
import org.bouncycastle.asn1.cms.RecipientInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;

public class EnvelopedTest {

	private static final byte[] CONTENT = "enveloped content".getBytes();

	private static final String RECIPIENT = "CN=Recipient,O=Belnovio,C=CN";

	private static final String ISSUER = "CN=Issuer,O=Belnovio,C=CN";

	/**
	 * Encrypts with a session key, whose cipher the content names, wrapped for the certificate, named
	 * by its issuer and serial number, then unwraps it with the private key and decrypts.
	 */
	private static void assertRoundTrip(CryptoToken token, KeyPair keys, String sigAlg, GeneratorKeyParams keyParams,
			DERObjectIdentifier cipher) throws Exception {
		// The certificate names ISSUER but is signed with the recipient's own key. The recipient
		// info uses only its issuer name, serial number and public key.
		X509Cert cert = TestCerts.issue(token, sigAlg, RECIPIENT, ISSUER, keys.getPublic(), keys.getPrivate());
		SecretKey sessionKey = token.generatorKey(keyParams);
		EncryptedContentInfo encrypted = new EnvelopedContentCipher(token, sessionKey).encryptedContentInfo(CONTENT);
		// The content cipher identifier follows the session key: a 128-bit AES key gives
		// id_aes128_ECB and a 192-bit DESede key gives desEDE in the two tests.
		assertEquals(cipher, encrypted.getContentEncryptionAlgorithm().getAlgorithm());
		RecipientInfo recipient = new EnvelopedRecipientCipher(token).toRecipientInfo(cert, sessionKey);
		// The cast expects a key transport recipient; its identifier must be in issuer-and-serial
		// form, whose name is then compared with ISSUER.
		IssuerAndSerialNumber rid = IssuerAndSerialNumber.getInstance(
				((KeyTransRecipientInfo) recipient.getInfo()).getRecipientIdentifier().getId());
		assertEquals(new X500Name(ISSUER), rid.getName());

		// Unwrapping gets the private key and the session key's algorithm name, and the key it
		// returns must encode the same as the original.
		SecretKey unwrapped = new EnvelopedRecipientCipher(token).getSecretKey(recipient, keys.getPrivate(),
				sessionKey.getAlgorithm());
		assertArrayEquals(sessionKey.getEncoded(), unwrapped.getEncoded());
		assertArrayEquals(CONTENT, new EnvelopedContentCipher(token, unwrapped).decryptedContentInfo(encrypted));
	}

	@Test
	public void rsaRecipient() throws Exception {
		CryptoToken soft = CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT);
		assertRoundTrip(soft, soft.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.RSA_KEY, 1024)),
				SignParams.SIGN_SHA1_RSA, GeneratorKeyParams.getInstance(GeneratorKeyParams.AES_KEY, 128),
				NISTObjectIdentifiers.id_aes128_ECB);
	}

	@Test
	public void sm2Recipient() throws Exception {
		CryptoToken sm = CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT);
		assertRoundTrip(sm, sm.generatorKeyPair(GeneratorKeyPairParams.getInstance(GeneratorKeyPairParams.SM2_KEY, 256)),
				SignParams.SIGN_SM3_SM2, GeneratorKeyParams.getInstance(GeneratorKeyParams.DESEDE_KEY, 192),
				OIWObjectIdentifiers.desEDE);
	}
}
