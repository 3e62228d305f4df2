/*
 * Writes each of four KeyType constants through Java serialisation and reads it back; assertSame
 * demands the very same instance, not an equal copy, so identity checks on KeyType stay valid
 * after a round trip.
 */
package cn.com.belnovio.pki;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class KeyTypeTest {

	@Test
	public void constantsSurviveSerialisation() throws Exception {
		for (KeyType type : new KeyType[] { KeyType.RSA_PRIVATE_KEY, KeyType.RSA_PUBLIC_KEY, KeyType.ECDSA_PRIVATE_KEY,
				KeyType.ECDSA_PUBLIC_KEY }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(type);
			out.close();
			assertSame(type, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
		}
	}
}
