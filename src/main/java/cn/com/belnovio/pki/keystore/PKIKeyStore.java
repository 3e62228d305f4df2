/*
 * Wraps a java.security KeyStore that is either created empty or loaded from a file, and keeps one
 * password that every later key read and write uses. For PKCS12, BKS and UBER stores, the provider
 * depends on whether a PKCS#11 device is in use; other types use the platform default. A key pair
 * gets a self-signed certificate built through the crypto token last passed to generate, and is
 * stored as a key entry. installCertificate later swaps in an issued chain by matching the chain's
 * leaf public key against the stored certificates. Loading, generating, saving and setPassword all
 * overwrite the password field, so the call order decides which password a key operation sees.
 */
package cn.com.belnovio.pki.keystore;

import cn.com.belnovio.pki.crypto.BCSoftCryptoToken;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.jce.provider.SMCryptoProvider;
import cn.com.belnovio.pki.pkcs11.PKCS11Device;
import cn.com.belnovio.pki.sm2.SM2ObjectIdentifiers;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;
import cn.com.belnovio.pki.x509.cert.X509CertGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKIKeyStore 
{
	/**
	 * Subject DN and alias of the self-signed entry when generate gets no subject; also the alias
	 * that installCertificate compares chain names against when the store is empty.
	 */
	private static final String SELF_SIGN_CERT = "CN=SelfCert, O=ExampleOrg, C=CN";
	/**
	 * Validity in days for certificates made by the public generate; signSelfCertificate adds it
	 * to the current date.
	 */
	private static final int SELF_SIGN_CERT_VALIDITY = 365;
	/**
	 * Null after the empty-store constructor until generate, saveKeyStore or setPassword sets it.
	 */
	private char[] password = null;
	private KeyStore store = null;

	static
	{
		// Registers Bouncy Castle, and the "SM" provider the key stores come from when no PKCS#11
		// device is in use, each only if not installed yet, so loading this class never adds a
		// second instance.
		if(Security.getProvider(CryptoToken.SOFT_PROVDER) == null)
			Security.addProvider(new BouncyCastleProvider());
		if(Security.getProvider(CryptoToken.SM_PROVDER) == null)
			Security.addProvider(new SMCryptoProvider());
	}
	
	/**
	 * Starts an empty store with the password still null, so key reads and writes use a null
	 * password until one of the setters runs.
	 */
	public PKIKeyStore(KeyStoreType keyStoreType) throws CryptoException, IOException
	{
		createKeyStore(keyStoreType);
	}

	public PKIKeyStore(File fKeyStore, char[] cPassword, KeyStoreType keyStoreType) throws FileNotFoundException, CryptoException
	{
		// The password is kept even if loading then fails, because loadKeyStore stores it before
		// opening the file.
		loadKeyStore(fKeyStore, cPassword, keyStoreType);
	}

	private void createKeyStore(KeyStoreType keyStoreType) throws CryptoException, IOException 
	{
		KeyStore keyStore = null;
		try 
		{
			// Only these three types are bound to an explicit provider, and the Bouncy Castle
			// provider must be registered for them even when the SM provider is the one picked.
			if (keyStoreType == KeyStoreType.PKCS12 || keyStoreType == KeyStoreType.BKS || keyStoreType == KeyStoreType.UBER)
			{
				if(Security.getProvider(CryptoToken.SOFT_PROVDER) == null)
					throw new CryptoException("BC Provider is not present");
				
				// No device name from PKCS11Device (null or empty) picks the SM provider; any
				// named device picks Bouncy Castle.
				if (StringUtils.isEmpty(PKCS11Device.getInstance().getP11DeviceUsed()))
					keyStore = KeyStore.getInstance(keyStoreType.toString(), CryptoToken.SM_PROVDER);
				else
					keyStore = KeyStore.getInstance(keyStoreType.toString(), CryptoToken.SOFT_PROVDER);
				
			} 
			else
				keyStore = KeyStore.getInstance(keyStoreType.toString());

			// Loading from a null stream initialises an empty store; without it, KeyStore would
			// reject every later operation as uninitialised.
			keyStore.load(null, null);

		} catch (KeyStoreException ex) {
			// Each checked failure becomes the same CryptoException, and the original exception is
			// not attached as its cause.
			throw new CryptoException("Could not generate a keystore.");
		} catch (CertificateException ex) {
			throw new CryptoException("Could not generate a keystore.");
		} catch (NoSuchProviderException ex) {
			throw new CryptoException("Could not generate a keystore.");
		} catch (NoSuchAlgorithmException ex) {
			throw new CryptoException("Could not generate a keystore.");
		}
		store = keyStore;
	}

	private void loadKeyStore(File fKeyStore, char[] cPassword,	KeyStoreType keyStoreType) throws CryptoException, FileNotFoundException 
	{
		this.password = cPassword;
		KeyStore keyStore = null;
		try 
		{
			if (keyStoreType == KeyStoreType.PKCS12 || keyStoreType == KeyStoreType.BKS	|| keyStoreType == KeyStoreType.UBER)
			{
				if(Security.getProvider(CryptoToken.SOFT_PROVDER) == null)
					throw new CryptoException("BC Provider is not present");
				
				if (StringUtils.isEmpty(PKCS11Device.getInstance().getP11DeviceUsed()))
					keyStore = KeyStore.getInstance(keyStoreType.toString(), CryptoToken.SM_PROVDER);
				else
					keyStore = KeyStore.getInstance(keyStoreType.toString(), CryptoToken.SOFT_PROVDER);
			}
			else
				keyStore = KeyStore.getInstance(keyStoreType.toString());
			
		} catch (KeyStoreException ex) {
			throw new CryptoException("Could not load keystore");
		} catch (NoSuchProviderException ex) {
			throw new CryptoException("Could not load keystore");
		}
		
		// Opened once the key store type is found, and closed however loading ends.
		FileInputStream fis = new FileInputStream(fKeyStore);
		try {
			keyStore.load(fis, cPassword);
		} catch (CertificateException ex) {
			ex.printStackTrace();
			throw new CryptoException("Could not load keystore");
		} catch (NoSuchAlgorithmException ex) {
			throw new CryptoException("Could not load keystore");
		} catch (FileNotFoundException ex) {
			throw ex;
		} catch (IOException ex) {
			ex.printStackTrace();
			throw new CryptoException("Could not load keystore");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new CryptoException("Could not load keystore");
		} finally {
			try {
				fis.close();
			} catch (IOException e) {}
		}
		
		// The store is replaced only after a successful load; on any failure the previous value,
		// null when called from the constructor, remains.
		store = keyStore;
	}

	/**
	 * Token passed by the last call to the public generate; signSelfCertificate hands it to
	 * X509CertGenerator, and it stays null until that call.
	 */
	CryptoToken token = null;
	/**
	 * Sets password and token first, whatever the token type, but makes and stores a certificate
	 * only for a BCSoftCryptoToken; for other tokens nothing is added. The key entry's alias is
	 * the subject string, for example SELF_SIGN_CERT when subject is null.
	 */
	public void generate(KeyPair keyPair, String sigAlg, String subject, char[] cPassword, CryptoToken token)
			throws Exception 
	{
		this.password = cPassword;
		this.token = token;
		if (token instanceof BCSoftCryptoToken) 
		{
			X509Certificate[] chain = new X509Certificate[1];

			if (subject == null)
				subject = SELF_SIGN_CERT;

			chain[0] = signSelfCertificate(subject, SELF_SIGN_CERT_VALIDITY, sigAlg, keyPair);
			if (this.token instanceof BCSoftCryptoToken)
				setKeyEntry(subject, keyPair.getPrivate(), chain);
		}
	}

	//gen cert
	private void generate(KeyPair keyPair, String sigAlg, String subject, int validity) throws Exception 
	{
		// Unlike the public generate, this uses the caller's validity and the token field as it
		// stands, without checking the token's type.
		X509Certificate[] chain = new X509Certificate[1];

		chain[0] = signSelfCertificate(subject, validity, sigAlg, keyPair);
		setKeyEntry(subject, keyPair.getPrivate(), chain);
	}

	/**
	 * Unwraps each X509Cert into its JDK certificate in the same order, so chain[0] stays the leaf
	 * that the next overload matches on.
	 */
	public void installCertificate(X509Cert[] chain) throws KeyStoreException,NoSuchAlgorithmException, NoMatchPublicKeyException 
	{
		X509Certificate[] temp = new X509Certificate[chain.length];

		for (int i = 0; i < chain.length; i++)
			temp[i] = chain[i].getX509Certificate();

		installCertificate(temp);
	}

	public void installCertificate(X509Certificate[] chain) throws NoMatchPublicKeyException, KeyStoreException, NoSuchAlgorithmException 
	{
		Enumeration<String> eAlias = store.aliases();
		boolean notFound = true;
		String alias = null;
		// The store is searched for a matching key whenever it has entries, whatever the leaf's
		// signature algorithm. Only in an empty store is no key entry touched, and the alias used
		// below is SELF_SIGN_CERT.
		if (eAlias != null && eAlias.hasMoreElements()) 
		{
			while (eAlias.hasMoreElements() && notFound) 
			{
				alias = eAlias.nextElement();
				// The key pair is found by comparing the leaf's public key with each stored
				// certificate's key; the first alias in enumeration order that matches gets the
				// new chain together with its existing private key.
				PublicKey hsmPublicKey = getCertificate(alias).getPublicKey();
				PublicKey importPublicKey = chain[0].getPublicKey();
				if (hsmPublicKey.equals(importPublicKey)) 
				{
					//特殊处理证书
					setKeyEntry(alias, getPrivateKey(alias), chain);
					// Ends the loop after the first match, so a second alias holding the same key
					// keeps its old chain.
					notFound = false;
				}
			}

			if (notFound)
				throw new NoMatchPublicKeyException("Not found a matching public key .");
		} 
		else 
			alias = SELF_SIGN_CERT;	//密钥库为空时，使用SELF_SIGN_CERT

		// Each chain certificate is also stored as a certificate entry under its subject DN name,
		// except one whose name equals the updated alias, ignoring case. For example, a key under
		// "CN=A" with chain [CN=A, CN=Root] adds only "CN=Root", and an existing certificate entry
		// of that name is replaced.
		for (X509Certificate cert : chain) 
			if (!cert.getSubjectDN().getName().equalsIgnoreCase(alias))
				store.setCertificateEntry(cert.getSubjectDN().getName(), cert);
	}

	public Certificate getCertificate(String alias) throws KeyStoreException 
	{
		return store.getCertificate(alias);
	}

	// ---------------------------------------------------------------------------
	// private & protected methods	
	private X509Certificate signSelfCertificate(String subject, int validity,	String sigAlg, KeyPair keyPair) throws Exception 
	{
		// notBefore is now and notAfter is validity days later; adding to DAY_OF_YEAR carries into
		// the next year, so 365 ends exactly 365 days on.
		Calendar c = Calendar.getInstance();
		Date firstDate = c.getTime();
		c.add(Calendar.DAY_OF_YEAR, validity);
		Date lastDate = c.getTime();

		X509CertGenerator cg = new X509CertGenerator(token);
		// The serial number is the start time in milliseconds since the epoch.
		cg.setSerialNumber(BigInteger.valueOf(firstDate.getTime()));
		cg.setSignatureAlgorithm(sigAlg);
		cg.setSubjectDN(subject);
		PublicKey publicKey = keyPair.getPublic();
		if (publicKey == null)
			throw new Exception("Public key is null");
		cg.setPublicKey(publicKey);
		cg.setNotBefore(firstDate);
		cg.setNotAfter(lastDate);
		// Issuer equals subject and the pair's own private key signs the certificate, which makes
		// it self-signed.
		cg.setIssuerDN(subject);
		
		return cg.generate(keyPair.getPrivate());
	}

	/**
	 * Java picks this overload over the Key one whenever the argument is typed PrivateKey, because
	 * it is the more specific match.
	 */
	private void setKeyEntry(String keyEntryName, PrivateKey privateKey, X509Certificate[] chain) throws KeyStoreException 
	{
		try 
		{
			// This uses the password field as it is at call time. A KeyStoreException, such as for
			// a key or password the store rejects, is printed and goes on to the caller.
			store.setKeyEntry(keyEntryName, privateKey, password, chain);
		} 
		catch (KeyStoreException e) 
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Package-visible variant taking any Key, which lets secret keys be stored under the same
	 * password field.
	 */
	void setKeyEntry(String alias, Key key, X509Certificate[] chain) throws Exception 
	{
		try 
		{
			store.setKeyEntry(alias, key, password, chain);
		}
		catch (KeyStoreException e) 
		{
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Writes with cPassword and also makes it the password for later key operations.
	 */
	public void saveKeyStore(File fKeyStoreFile, char[] cPassword) throws CryptoException, FileNotFoundException, IOException 
	{
		password = cPassword;
		// Opening the stream outside the try lets a FileNotFoundException pass out unwrapped;
		// opening it also creates or empties the file before anything is written.
		FileOutputStream fos = new FileOutputStream(fKeyStoreFile);
		try 
		{
			store.store(fos, cPassword);
		} catch (IOException ex) {
			throw new CryptoException("Could not save keystore");
		} catch (KeyStoreException ex) {
			throw new CryptoException("Could not save keystore");
		} catch (CertificateException ex) {
			throw new CryptoException("Could not save keystore");
		} catch (NoSuchAlgorithmException ex) {
			throw new CryptoException("Could not save keystore");
		} finally {
			// A failure in close is thrown from here as an IOException.
			fos.close();
		}
	}

	/**
	 * The caller owns outputStream: it is written to but not closed here.
	 */
	public void saveKeyStore(OutputStream outputStream, char[] cPassword) throws CryptoException, FileNotFoundException, IOException 
	{
		password = cPassword;
		try 
		{
			store.store(outputStream, cPassword);
		} 
		catch (IOException ex) 
		{
			throw new CryptoException("Could not save keystore");
		} 
		catch (KeyStoreException ex) 
		{
			throw new CryptoException("Could not save keystore");
		} 
		catch (CertificateException ex) 
		{
			throw new CryptoException("Could not save keystore");
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			throw new CryptoException("Could not save keystore");
		}
	}

	/**
	 * Collects only trusted-certificate entries, skipping key entries and their chains, and
	 * re-parses each from its encoded form into an X509Cert; an empty store gives an empty Vector.
	 */
	public Vector extractTrustedCertificates() throws CryptoException, X509CertException 
	{
		try 
		{
			Enumeration aliases = store.aliases();
			Vector vCerts = new Vector();
			
			while (aliases.hasMoreElements()) 
			{
				String sAlias = (String) aliases.nextElement();

				if (store.isCertificateEntry(sAlias)) 
					vCerts.add(new X509Cert(store.getCertificate(sAlias).getEncoded()));
			}

			return vCerts;
		} 
		catch (KeyStoreException ex) 
		{
			throw new CryptoException("Could not load keystore.");
		} 
		catch (CertificateEncodingException e) 
		{
			e.printStackTrace();
			throw new CryptoException("Could not encod certificate.");
		}
	}

	//保留前面的一个
	public Certificate[] extractCertChain() throws CryptoException, X509CertException 
	{
		try 
		{
			// The private key only decides which branch runs. When one exists, the result is the
			// chain of the first alias in enumeration order that has one, which need not be that
			// key's alias, or null if no alias has a chain.
			Enumeration aliases = store.aliases();
			Certificate[] vCerts = null;
			PrivateKey privateKey = null;
			try 
			{
				// A key that the current password can't recover is logged and treated as absent,
				// which sends control to the certificate-only branch.
				privateKey = getPrivateKey();
			} 
			catch (UnrecoverableKeyException e) 
			{
				e.printStackTrace();
			} 
			catch (NoSuchAlgorithmException e) 
			{
				e.printStackTrace();
			}

			if (privateKey != null) 
			{
				while (aliases.hasMoreElements()) 
				{
					String sAlias = (String) aliases.nextElement();

					if (store.getCertificateChain(sAlias) != null) 
					{
						vCerts = store.getCertificateChain(sAlias);
						break;
					}
				}
			}
			else //只有证书没有私钥的时候，需要把证书链显示出来
			{
				// Gathers each alias's certificate (for a key entry, the first of its chain) and
				// drops equal duplicates so a certificate stored twice appears once; an empty
				// store gives an empty array.
				LinkedList<Certificate> ls = new LinkedList<Certificate>();
				while (aliases.hasMoreElements()) 
				{
					String sAlias = (String) aliases.nextElement();
					Certificate c = store.getCertificate(sAlias);
					
					if(!ls.contains(c))
						ls.add(c);
				}
				vCerts = new Certificate[ls.size()];
				ls.toArray(vCerts);
			}
			return vCerts;
		} 
		catch (KeyStoreException ex) 
		{
			throw new CryptoException("Could not load keystore.");
		}
	}
	
	void deleteAlias(String alias) throws KeyStoreException 
	{
		store.deleteEntry(alias);
	}

	public void delete(String alias) throws Exception 
	{
		// A null alias is ignored rather than passed to the store.
		if (alias != null) 
			deleteAlias(alias);
	}

	public void renameAlias(String oldAlias, String newAlias) throws Exception 
	{
		// A key entry is read and written with the current password, a certificate entry with no
		// protection. The entry is taken out from under oldAlias before it is stored under newAlias.
		KeyStore.ProtectionParameter protection = store.isKeyEntry(oldAlias) ? new KeyStore.PasswordProtection(password) : null;
		// If oldAlias is absent, getEntry returns null and setEntry then throws
		// NullPointerException; an existing entry under newAlias is overwritten.
		KeyStore.Entry entry = store.getEntry(oldAlias, protection);
		store.deleteEntry(oldAlias);
		store.setEntry(newAlias, entry, protection);
	}

	/**
	 * Returns the first private key in enumeration order that the current password opens;
	 * certificate entries give null from getKey and are passed over. A key entry the password
	 * can't open throws UnrecoverableKeyException and ends the search, and an empty store gives
	 * null.
	 */
	public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException 
	{
		PrivateKey key = null;

		Enumeration<String> alias = store.aliases();
		while (alias.hasMoreElements()) 
		{
			String currentAlias = alias.nextElement();
			Key temp = store.getKey(currentAlias, password);
			if (temp instanceof PrivateKey) 
			{
				key = (PrivateKey) temp;
				break;
			}
		}
		return key;
	}

	private PrivateKey getPrivateKey(String alias) throws KeyStoreException, NoSuchAlgorithmException 
	{
		// The cast yields null for an alias without a key entry and throws ClassCastException if
		// the entry holds a secret key.
		return (PrivateKey) getKey(alias);
	}

	private Key getKey(String alias) throws KeyStoreException, NoSuchAlgorithmException 
	{
		try 
		{
			return store.getKey(alias, password);
		} 
		catch (UnrecoverableKeyException e1) 
		{
			// A password that does not recover the key is reported, not turned into a null key.
			e1.printStackTrace();
			throw new KeyStoreException("The key [" + alias + "] can't be recovered with the current password.", e1);
		}
	}
	

	public void installTrustedRoot(X509Cert cert) throws Exception 
	{
		// The subject DN string serves as the alias; if any kind of entry already holds that
		// alias, the certificate is not added.
		if (!store.containsAlias(cert.getSubjectDN()))
			store.setCertificateEntry(cert.getSubjectDN(), cert.getX509Certificate());
	}

	/**
	 * @return Returns the keyStore.
	 */
	public KeyStore getKeyStore() 
	{
		// The live store, not a copy, so changes made through it show up in this object.
		return store;
	}

	/**
	 * @return Returns the password.
	 */
	public char[] getPassword() 
	{
		// Returns the array itself, so clearing it also clears the password this object uses.
		return password;
	}

	public void setPassword(char[] password) 
	{
		// Only changes the password used for later key reads and writes; entries already stored
		// stay under the password they were written with until they are rewritten.
		this.password = password;
	}
	
	//检査算法OID，为不同的密钥事务用
	static boolean isRsaOid(DERObjectIdentifier algOid)
    {
        // True for exactly these four RSA OIDs, including the PSS and OAEP identifiers, compared
        // with DERObjectIdentifier.equals.
        if (algOid.equals(PKCSObjectIdentifiers.rsaEncryption)
            || algOid.equals(X509ObjectIdentifiers.id_ea_rsa)
            || algOid.equals(PKCSObjectIdentifiers.id_RSASSA_PSS)
            || algOid.equals(PKCSObjectIdentifiers.id_RSAES_OAEP))
            return true;

        return false;
    }

    static boolean isSm2Oid(DERObjectIdentifier algOid)
    {
        // Also accepts the generic EC public key OID, so any key identified that way counts as SM2
        // here.
        if (algOid.equals(SM2ObjectIdentifiers.sm2)
            || algOid.equals(SM2ObjectIdentifiers.sm2_1)
            || algOid.equals(SM2ObjectIdentifiers.sm2_2)
            || algOid.equals(SM2ObjectIdentifiers.sm2_3)
            || algOid.equals(X9ObjectIdentifiers.id_ecPublicKey)
            || algOid.equals(SM2ObjectIdentifiers.sm3withsm2))
            return true;

        return false;
    }
}
