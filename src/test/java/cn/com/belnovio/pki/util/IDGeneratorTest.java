/*
 * Checks the certificate serial, authorisation code and unique ids that IDGenerator produces
 * against the length and seed read from PKIConfig, and how SerialNumberGenerator applies a prefix.
 */
package cn.com.belnovio.pki.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.com.belnovio.pki.PKIConfig;

import java.util.UUID;

import org.junit.Test;

/**
 * Reads the shipped settings file, conf/pki/pkiconfig.properties.
 */
public class IDGeneratorTest {

	@Test
	public void certificateSerialFromTheSettings() {
		String serial = IDGenerator.getCertSeroStr();
		assertEquals(PKIConfig.getCertSerialNumberLength(), serial.length());
		// A first hex digit of 1 to 7 keeps the top bit clear and rules out a leading zero, so the
		// serial has its full length and reads as a positive number, which getCertSero16 also
		// checks.
		assertTrue(serial, serial.matches("[1-7][0-9A-F]*"));
		assertTrue(IDGenerator.getCertSero16().signum() > 0);
	}

	@Test
	public void authorisationCodeFromTheSettings() {
		String code = IDGenerator.getAuthCodeStr();
		assertEquals(PKIConfig.getAuthCodeLength(), code.length());
		String seed = PKIConfig.getAuthCodeSeed();
		// Only the characters after the first are checked against the seed; the first one is
		// exempt from this test.
		for (char c : code.substring(1).toCharArray())
			assertTrue(code, seed.indexOf(c) != -1);
		// This test also asserts that the shipped settings turn DN reverse order off.
		assertFalse(PKIConfig.getDNReverseOrder());
	}

	@Test
	public void uniqueIds() {
		String id = IDGenerator.getID();
		assertEquals(id, UUID.fromString(id).toString());
		// The id must round-trip through UUID parsing unchanged, and two calls in a row must
		// differ.
		assertFalse(id.equals(IDGenerator.getID()));
	}

	@Test
	public void prefixStartsTheSerial() {
		SerialNumberGenerator generator = new SerialNumberGenerator(8);
		// The prefix counts toward the length: with length 8 and prefix AB, six characters follow
		// the prefix.
		generator.setPrefix("AB".toCharArray());
		String serial = generator.getSernoStr();
		assertEquals(8, serial.length());
		assertTrue(serial.startsWith("AB"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void prefixLongerThanTheLengthFails() {
		SerialNumberGenerator generator = new SerialNumberGenerator(2);
		// A three-character prefix cannot fit in two characters; the test accepts the exception
		// from either setPrefix or getSernoStr.
		generator.setPrefix("ABC".toCharArray());
		generator.getSernoStr();
	}
}
