/*
 * Wraps a PKCS#10 certification request that is either parsed from a file, stream or byte array
 * (DER, or Base64 with optional PEM markers) or built by signing a new request with a key pair or
 * with an existing certificate's subject and key. Each public constructor leaves the request, its
 * public key and its subject set, and checks the request's signature through the given CryptoToken
 * before returning, throwing PKCSException when the check fails. The three parsing constructors
 * share load(), which strips the markers, decodes and verifies. Afterwards the accessors and the
 * Base64, PEM and DER-file outputs all read the stored request.
 */
package cn.com.belnovio.pki.pkcs;

import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.util.Base64;
import cn.com.belnovio.pki.x509.cert.X509Cert;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PKCS10 {

  /**
   * Width of each Base64 line in the PEM text from getPKCS10Base64; the last line holds whatever
   * remains.
   */
  private static final int CERT_REQ_LINE_LENGTH = 76;

  // BEGIN and END PKCS10 block.
  private static final String BEGIN_NEW_CERT_REQ = "-----BEGIN NEW CERTIFICATE REQUEST-----";
  private static final String END_NEW_CERT_REQ = "-----END NEW CERTIFICATE REQUEST-----";

  /**
   * These plain markers are stripped on input like the NEW form, but output only ever writes the
   * NEW form.
   */
  private static final String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
  private static final String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";

  /**
   * All three fields are set by every public constructor and never changed afterwards.
   */
  private PKCS10CertificationRequest csr;
  private PublicKey publicKey;
  private X500Name subject;

  private PKCS10() {}

  /**
   * Reads the file into memory and hands it to load(); the stream is closed in finally on every
   * path, and a failure to close is only printed.
   */
  public PKCS10(final CryptoToken crypto, final File p10file) throws PKCSException {

    InputStream in = null;
    try {
      in = new FileInputStream(p10file);
      byte[] p10 = new byte[in.available()];
      in.read(p10);
      load(crypto, p10);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
      throw new PKCSException("The p10 file [" + p10file + "] is not found.", e);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("Can't read p10 file [" + p10file + "].", e);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The caller's stream is closed here when reading ends, even on failure, so it cannot be reused
   * afterwards.
   */
  public PKCS10(final CryptoToken crypto, final InputStream in) throws PKCSException {
    try {
      // Reads to the end of the stream; available() may count only part of it.
      byte[] p10 = in.readAllBytes();
      load(crypto, p10);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("Can't read p10 InputStream [" + in + "].", e);
    }
    finally {
      if (in != null) {
        try {
          in.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Accepts raw DER or Base64 text, with or without either pair of PEM markers.
   */
  public PKCS10(final CryptoToken crypto, final byte[] p10) throws PKCSException {
    load(crypto, p10);
  }

  /**
   * Parses and verifies input from every parsing constructor; on return csr, subject and publicKey
   * are set, and an unreadable or unverifiable request ends in PKCSException.
   */
  private void load(final CryptoToken crypto, byte[] p10) throws PKCSException {

    // Strip any PEM armour before decoding.
    String sp10 = new String(p10);

    // replaceAll takes a regex, but the markers hold only letters, spaces and hyphens, so they
    // match literally; each removal also refreshes p10 so the Base64 test sees the stripped text.
    if (sp10.indexOf(BEGIN_CERT_REQ) != -1) {
      sp10 = sp10.replaceAll(BEGIN_CERT_REQ, "");
      p10 = sp10.getBytes();
    }

    if (sp10.indexOf(END_CERT_REQ) != -1) {
      sp10 = sp10.replaceAll(END_CERT_REQ, "");
      p10 = sp10.getBytes();
    }

    // The NEW markers need their own checks because "NEW" sits between BEGIN and CERTIFICATE, so
    // the plain marker is not a substring of them.
    if (sp10.indexOf(BEGIN_NEW_CERT_REQ) != -1) {
      sp10 = sp10.replaceAll(BEGIN_NEW_CERT_REQ, "");
      p10 = sp10.getBytes();
    }

    if (sp10.indexOf(END_NEW_CERT_REQ) != -1) {
      sp10 = sp10.replaceAll(END_NEW_CERT_REQ, "");
      p10 = sp10.getBytes();
    }

    // Text that passes the Base64 test is decoded; anything else is taken as DER exactly as given.
    if (Base64.isBase64Encode(p10)) {
      p10 = Base64.decode(sp10.getBytes());
    }

    csr = new PKCS10CertificationRequest(p10);

    subject = X500Name.getInstance(csr.getCertificationRequestInfo().getSubject());
    try {
      publicKey = csr.getPublicKey();
      // The request's self-signature is checked against the key embedded in the request, which
      // shows the requester holds the matching private key.
      boolean verify = csr.verify(crypto, publicKey);

      if (!verify) {
        throw new PKCSException("Could not verify PKCS10 cert signing request");
      }

    }
    catch (InvalidKeyException e) {
      e.printStackTrace();
      throw new PKCSException("Could not verify PKCS10 cert signing request", e);
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new PKCSException("Could not verify PKCS10 cert signing request", e);
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      throw new PKCSException("Could not verify PKCS10 cert signing request", e);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("Could not verify PKCS10 cert signing request", e);
    }
    catch (PKICryptoException e) {
      e.printStackTrace();
      throw new PKCSException("Could not verify PKCS10 cert signing request", e);
    }
  }

  /**
   * The subject string is parsed by X500Name (for example "CN=Test,O=Example"); the token is
   * checked first, while a null keyPair fails inside the try and comes out as PKCSException
   * through the generic catch.
   */
  public PKCS10(final CryptoToken crypto, final String sigAlgName, final String subject, final ASN1Set attributes,
      final KeyPair keyPair) throws PKCSException {


    if (crypto == null) {
      throw new IllegalArgumentException("The Crypto Token is null.");
    }

    X500Name name = new X500Name(subject);
    this.subject = name;

    try {
      // The request is signed with the pair's private key through the token, using the named
      // signature algorithm.
      csr = new PKCS10CertificationRequest(crypto, sigAlgName, name, keyPair.getPublic(), null, keyPair.getPrivate());

      publicKey = keyPair.getPublic();
      // Verifying straight after signing confirms that the private key matches the public key
      // placed in the request.
      boolean verify = csr.verify(crypto, publicKey);
      if (!verify) {
        throw new PKCSException("Could not verify PKCS10 cert signing request");
      }

    }
    catch (InvalidKeyException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (SignatureException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
  }


  /**
   * Builds a request that reuses an issued certificate's subject, public key and signature
   * algorithm; prvKey must belong to that certificate, or the verification below fails.
   */
  public PKCS10(final CryptoToken crypto, final X509Cert cert, final PrivateKey prvKey) throws PKCSException {
    subject = new X500Name(cert.getSubjectDN());

    X509Certificate x509cert = cert.getX509Certificate();

    try {
      // The algorithm name comes from the certificate, so the request is signed the same way the
      // certificate itself was.
      csr = new PKCS10CertificationRequest(crypto, x509cert.getSigAlgName(), subject, x509cert.getPublicKey(), null, prvKey);

      publicKey = x509cert.getPublicKey();
      boolean verify = csr.verify(crypto, publicKey);
      if (!verify) {
        throw new PKCSException("Could not verify PKCS10 cert signing request");
      }

    }
    catch (InvalidKeyException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (NoSuchProviderException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (SignatureException e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new PKCSException("Could not gen PKCS10 cert signing request", e);
    }

  }

  public PKCS10CertificationRequest getPKCS10() {
    return csr;
  }

  /**
   * DER bytes of the stored request, also used by the Base64 and file outputs.
   */
  public byte[] getEncoded() {
    return csr.getDEREncoded();
  }

  /**
   * With isFormat false returns one unbroken Base64 string; with true wraps it in the NEW markers,
   * each line ending in "\n".
   */
  public String getPKCS10Base64(final boolean isFormat) {

    byte[] p10Bytes = getEncoded();
    String b64Csr = new String(Base64.encode(p10Bytes));

    if (!isFormat) {
      return b64Csr;
    }

    String sCsr = BEGIN_NEW_CERT_REQ + "\n";
    // Cuts the text into 76-character lines; for 200 characters the slices are 0–76, 76–152 and
    // 152–200, the last clamped to the string length.
    for (int i = 0; i < b64Csr.length(); i += CERT_REQ_LINE_LENGTH) {
      int iLineLength = (i + CERT_REQ_LINE_LENGTH > b64Csr.length()) ? b64Csr.length() : i + CERT_REQ_LINE_LENGTH;
      sCsr += b64Csr.substring(i, iLineLength) + "\n";
    }
    sCsr += END_NEW_CERT_REQ + "\n";

    return sCsr;

  }

  /**
   * Creates the file if it is missing, then delegates; the File overload's stream overwrites any
   * existing content.
   */
  public void saveP10Der(final String p10file) throws IOException {
    File file = new File(p10file);
    if (!file.exists()) {
      file.createNewFile();
    }
    saveP10Der(file);
  }

  /**
   * Writes the DER bytes and closes the stream even if the write fails.
   */
  public void saveP10Der(final File file) throws IOException {
    OutputStream ou = new FileOutputStream(file);
    try {
      ou.write(getEncoded());
    }
    finally {
      ou.close();
    }
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * Re-decodes the encoded public key into a SubjectPublicKeyInfo; if that parse throws
   * IOException the trace is printed and null is returned.
   */
  public SubjectPublicKeyInfo getSubjectPublicKeyInfo() {

    SubjectPublicKeyInfo pbki = null;
    try {
      pbki = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(getPublicKey().getEncoded()).readObject());
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return pbki;
  }

  public X500Name getSubject() {
    return subject;
  }
}
