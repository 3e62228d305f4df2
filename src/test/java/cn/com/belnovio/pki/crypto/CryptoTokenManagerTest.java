/*
 * Checks token lookup by name. The two soft names return their token classes, and after these
 * calls both providers are registered. An unknown name, or the hardware name with no device
 * configured, throws NoSuchCryptoTypeException.
 */
package cn.com.belnovio.pki.crypto;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import org.junit.Test;

public class CryptoTokenManagerTest {

	@Test
	public void picksEachSoftTokenByName() throws Exception {
		assertTrue(CryptoTokenManager.getCryptoToken(CryptoToken.BC_SOFT_CRYPT) instanceof BCSoftCryptoToken);
		assertTrue(CryptoTokenManager.getCryptoToken(CryptoToken.SM_SOFT_CRYPT) instanceof SMSoftCryptoToken);
		assertNotNull(Security.getProvider(CryptoToken.SM_PROVDER));
		assertNotNull(Security.getProvider(CryptoToken.SOFT_PROVDER));
	}

	@Test(expected = NoSuchCryptoTypeException.class)
	public void unknownNameFails() throws Exception {
		CryptoTokenManager.getCryptoToken("NoSuchToken");
	}

	/**
	 * The shipped settings name no PKCS#11 device.
	 */
	@Test(expected = NoSuchCryptoTypeException.class)
	public void hardTokenWithNoDeviceFails() throws Exception {
		CryptoTokenManager.getCryptoToken(CryptoToken.P11_HARD_CRYPT);
	}
}
