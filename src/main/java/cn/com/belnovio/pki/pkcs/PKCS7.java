/*
 * Holds a PKCS#7 SignedData used as a certificate bundle: built from an array of certificates, or
 * parsed from a file, stream, byte array (DER or Base64 with optional PKCS7 markers) or a ready
 * ContentInfo. Every constructor path ends in parseSignedData, which pulls the certificates out of
 * the SignedData and orders them with orderCertificateChain, root last, into certs. Bundles built
 * here carry no digest algorithms, CRLs or signer infos, only certificates and an empty data
 * content. Output methods DER-encode the stored ContentInfo as bytes, Base64 or PEM text, or a
 * file.
 */
package cn.com.belnovio.pki.pkcs;

import cn.com.belnovio.pki.util.Base64;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERSet;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PKCS7工具类.
 */
public class PKCS7 {

  private static Logger log = LoggerFactory.getLogger(PKCS7.class);
  /**
   * Width of each Base64 line in the PEM text, as in the PKCS#10 output.
   */
  private static final int PKCS_LINE_LENGTH = 76;

  private static final String BEGIN_PKCS7 = "-----BEGIN PKCS7-----";
  private static final String END_PKCS7 = "-----END PKCS7-----";

  /**
   * Package-visible; certs is only refreshed by parseSignedData, so it reflects whatever
   * ContentInfo was last parsed.
   */
  ContentInfo contentInfo;
  X509Cert[] certs;

  /**
   * @return the certs
   */
  public X509Cert[] getCerts() {
    return certs;
  }

  /**
   * 可直接由ContentInfo直接使用
   * 
   * @param contentInfo
   */
  public PKCS7(final ContentInfo contentInfo) throws PKCSException {
    // The content must be SignedData, or parseContentInfo throws PKCSException.
    this.contentInfo = contentInfo;
    parseContentInfo();
  }

  @SuppressWarnings("deprecation")
  public PKCS7(final X509Cert[] certlist) throws CertPathValidatorException, PKCSException {

    // Ordering fails with CertPathValidatorException when no chain can be built, before any ASN.1
    // is assembled.
    Collection<X509Cert> _certs = orderCertificateChain(certlist);

    ASN1EncodableVector certVec = new ASN1EncodableVector();
    for (Iterator<X509Cert> iterator = _certs.iterator(); iterator.hasNext();) {
      X509Cert cert = iterator.next();
      try {
        // Each certificate is re-read from its DER encoding into an ASN.1 structure; one whose
        // encoding or parsing fails is printed and left out of the set.
        byte[] encoded = cert.getX509Certificate().getEncoded();
        ASN1InputStream ain = new ASN1InputStream(encoded);
        DERObject obj = ain.readObject();
        X509CertificateStructure x509certStructure = X509CertificateStructure.getInstance(obj);
        certVec.add(x509certStructure);
      }
      catch (CertificateEncodingException e) {
        e.printStackTrace();
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Every set except certificates is empty, and the inner content is the data type with no
    // content, so the bundle only carries certificates.
    DERObjectIdentifier contentType = PKCSObjectIdentifiers.signedData;

    ASN1Set digestAlgorithms = new BERSet();
    ASN1Set certificates = new BERSet(certVec);
    ASN1Set crls = new BERSet();
    ASN1Set signerInfos = new BERSet();

    org.bouncycastle.asn1.cms.ContentInfo info = new org.bouncycastle.asn1.cms.ContentInfo(PKCSObjectIdentifiers.data, null);

    SignedData signedData = new SignedData(digestAlgorithms, info, certificates, crls, signerInfos);

    // The certificates are read back out of the new SignedData and ordered again, which is what
    // fills certs.
    parseSignedData(signedData);
    contentInfo = new ContentInfo(contentType, signedData);

  }

  /**
   * Reads the named file fully into memory and hands it to init(); the stream is closed in finally
   * on every path.
   */
  public PKCS7(final String p7bfile) throws PKCSException {
    InputStream in = null;
    try {
      in = new FileInputStream(p7bfile);
      byte[] p7b = new byte[in.available()];
      in.read(p7b);
      init(p7b);
    }
    catch (FileNotFoundException e) {
      throw new PKCSException("Thie p7bfile [" + p7bfile + "] is not found.", e);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("Thie p7bfile [" + p7bfile + "] read append io exception.", e);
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
   * Unlike the PKCS#10 stream constructor, this one does not close the caller's stream.
   */
  public PKCS7(final InputStream in) throws PKCSException {
    try {
      // Reads to the end of the stream; available() may count only part of it.
      byte[] p7b = in.readAllBytes();
      init(p7b);
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("Thie InputStream [" + in + "] read append io exception.", e);
    }
  }

  public PKCS7(final byte[] p7b) throws PKCSException {
    init(p7b);
  }

  /**
   * Only the PKCS7 markers are removed; any other armour stays in the text and reaches the Base64
   * test.
   */
  private void init(byte[] p7b) throws PKCSException {
    String sp7b = new String(p7b);

    if (sp7b.indexOf(BEGIN_PKCS7) != -1) {
      sp7b = sp7b.replaceAll(BEGIN_PKCS7, "");
      p7b = sp7b.getBytes();
    }

    if (sp7b.indexOf(END_PKCS7) != -1) {
      sp7b = sp7b.replaceAll(END_PKCS7, "");
      p7b = sp7b.getBytes();
    }

    boolean isBase64 = Base64.isBase64Encode(p7b);
    if (isBase64) {
      p7b = Base64.convert(p7b);
      p7b = Base64.decode(p7b);
    }

    ByteArrayInputStream in = new ByteArrayInputStream(p7b);
    ASN1InputStream ain = new ASN1InputStream(in);
    try {
      // The top-level object must be a SEQUENCE; any other ASN.1 type raises ClassCastException
      // rather than PKCSException.
      ASN1Sequence seq = (ASN1Sequence) ain.readObject();
      contentInfo = ContentInfo.getInstance(seq);
      parseContentInfo();
    }
    catch (IOException e) {
      e.printStackTrace();
      throw new PKCSException("The p7b data is not valid DER.", e);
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
      if (ain != null) {
        try {
          ain.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @SuppressWarnings("deprecation")
  private void parseSignedData(final SignedData signData) throws PKCSException {

    ASN1Set set = signData.getCertificates();

    Enumeration enumeration = set.getObjects();
    Vector v = new Vector();
    X509Cert cert = null;
    while (enumeration.hasMoreElements()) {
      X509CertificateStructure certStruc = X509CertificateStructure.getInstance(enumeration.nextElement());
      cert = new X509Cert(certStruc);
      v.add(cert);
    }

    X509Cert[] certlist = new X509Cert[v.size()];
    v.toArray(certlist);

    Collection collection;
    try {
      collection = orderCertificateChain(certlist);
      certs = new X509Cert[collection.size()];
      collection.toArray(certs);
    }
    catch (CertPathValidatorException e) {
      e.printStackTrace();
      throw new PKCSException("Order certificate chain append exception.", e);
    }
  }

  private void parseContentInfo() throws PKCSException {

    // Content types are compared by dotted OID string, and only signedData passes.
    if (!contentInfo.getContentType().getId().equals(PKCSObjectIdentifiers.signedData.getId())) {
      throw new PKCSException("The content type [" + contentInfo.getContentType() + "] is invalid.");
    }

    SignedData signData = SignedData.getInstance(contentInfo.getContent());

    parseSignedData(signData);
  }

  public ContentInfo getContentInfo() {
    return contentInfo;
  }

  /**
   * Replaces the stored ContentInfo without re-parsing it, so certs still holds the certificates
   * of the previous content.
   */
  public void setContentInfo(final ContentInfo contentInfo) {
    this.contentInfo = contentInfo;
  }

  /**
   * Orders the certificates from the end entity up to the root; the root comes last.
   */
  private synchronized Collection orderCertificateChain(final X509Cert[] certlist) throws CertPathValidatorException {
    ArrayList returnval = new ArrayList();
    X509Cert rootca = null;

    // Maps issuer DN to the certificate it issued, so a lookup by a certificate's subject yields
    // its child; two certificates with the same issuer keep only the later one, and the walk then
    // comes up short and throws.
    HashMap cacertmap = new HashMap();
    ArrayList<String> userCertListSubject = new ArrayList<String>();
    try {
      for (X509Cert cert : certlist) {
        if (cert.isSelfSigned()) {
          rootca = cert;
        }
        else {
          cacertmap.put(cert.getIssuerDN(), cert);
          userCertListSubject.add(cert.getSubjectDN());
        }
      }
    }
    catch (Exception e) {
      log.error("order certificate chain error, certs length:" + certlist.length);
      for (X509Cert cert : certlist) {
        if (cert != null) {
          try {
            log.error("order certificate chain error, cert context:" + cert.getCertEncodedPem());
          }
          catch (X509CertException e2) {
            e2.printStackTrace();
          }
        }
        else {
          log.error("order certificate chain error, cert is null:" + cert);
        }
      }
    }

    // Without a self-signed certificate, the top is a certificate whose issuer is not the subject
    // of any listed certificate; if several qualify, the last one reached in HashMap iteration
    // order is kept.
    if (rootca == null) {
      Iterator it = cacertmap.keySet().iterator();
      while (it.hasNext()) {
        Object key = it.next();

        if (!userCertListSubject.contains(key)) {
          rootca = (X509Cert) cacertmap.get(key);
        }

      }

    }

    if (rootca == null) {
      throw new CertPathValidatorException("No root CA certificate found in certificatelist");
    }

    returnval.add(0, rootca);
    X509Cert currentcert = rootca;
    int i;
    // Stops once every certificate is placed; the i bound ends the walk if it never reaches the
    // full count.
    for (i = 0; (certlist.length != returnval.size()) && (i <= certlist.length); i++) {

      // Looks up the certificate issued by the current one and puts it in front, so the root
      // drifts to the end.
      X509Cert nextcert = (X509Cert) cacertmap.get(currentcert.getSubjectDN());

      if (nextcert == null) {

        String cacertmapString = "CA root cert subject:";
        Set set = cacertmap.keySet();
        Iterator<String> it = set.iterator();

        while (it.hasNext()) {
          String ss = it.next();
          cacertmapString += ss + ";";
        }

        throw new CertPathValidatorException("Error building certificate path,root subject:" + currentcert.getSubjectDN() + ", cacertmap size:" + cacertmap.size()
            + "," + cacertmapString);

      }

      returnval.add(0, nextcert);
      currentcert = nextcert;
    }

    // Reached only when the i bound ended the loop, meaning the walk ran past the list length
    // without placing every certificate.
    if (i > certlist.length) {
      throw new CertPathValidatorException("Error building certificate path");
    }

    return returnval;
  }

  /**
   * Returns null if encoding throws, after printing the trace.
   */
  public byte[] getEncoded() {
    try {
      return getContentInfo().getDEREncoded();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Same layout as the PKCS#10 output, but between the PKCS7 markers; isFormat false gives one
   * unbroken Base64 string.
   */
  public String getPKCS10Base64(final boolean isFormat) {

    byte[] p7bBytes = getEncoded();
    String b64P7b = new String(Base64.encode(p7bBytes));

    if (!isFormat) {
      return b64P7b;
    }

    String sP7b = BEGIN_PKCS7 + "\n";
    for (int i = 0; i < b64P7b.length(); i += PKCS_LINE_LENGTH) {
      int iLineLength = (i + PKCS_LINE_LENGTH > b64P7b.length()) ? b64P7b.length() : i + PKCS_LINE_LENGTH;
      sP7b += b64P7b.substring(i, iLineLength) + "\n";
    }
    sP7b += END_PKCS7 + "\n";

    return sP7b;

  }

  /**
   * Writes the DER bytes and closes the stream even if the write fails.
   */
  public void saveToFile(final File file) throws IOException {
    OutputStream ou = new FileOutputStream(file);
    try {
      ou.write(getEncoded());
    }
    finally {
      ou.close();
    }
  }

  /**
   * Creates the file if missing, then delegates; the write overwrites any existing content.
   */
  public void saveToFile(final String fileName) throws IOException {
    File file = new File(fileName);
    if (!file.exists()) {
      file.createNewFile();
    }
    saveToFile(file);
  }



}
