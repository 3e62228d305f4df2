/*
 * Builds, serializes, parses and verifies CMS SignedData structures with Bouncy Castle ASN.1
 * types, delegating signing, hashing and signature checks to a CryptoToken. To sign, a caller adds
 * certificates, CRLs and signers, then calls Generate, which fills signedData and caches the
 * content in msg; the GetSignedDataFor* methods then wrap signedData in a ContentInfo and
 * DER-encode it. To check a signature, a caller loads existing data from bytes, Base64 text, a
 * stream, a file or a SignedData object, which clears msg, and then calls verify. verify finds a
 * certificate for each signer info, checks the signing time against that certificate's validity,
 * and verifies the signature through the token. The signedData and msg fields are shared by both
 * paths, and the certificate of the last signer that verified is kept in verifySignCert.
 */
package cn.com.belnovio.pki.cms;

import cn.com.belnovio.pki.SystemException;
import cn.com.belnovio.pki.crypto.CryptoToken;
import cn.com.belnovio.pki.crypto.PKICryptoException;
import cn.com.belnovio.pki.crypto.params.DigestParams;
import cn.com.belnovio.pki.crypto.params.SignParams;
import cn.com.belnovio.pki.crypto.params.VerifySignParams;
import cn.com.belnovio.pki.util.Base64;
import cn.com.belnovio.pki.x509.cert.X509Cert;
import cn.com.belnovio.pki.x509.cert.X509CertException;
import cn.com.belnovio.pki.x509.crl.X509CRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BERConstructedOctetString;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROutputStream;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

public class CMSSignedData {
	
	/**
	 * Certificate structures from AddCert plus each signer's certificate appended during Generate;
	 * written out as the certificates set.
	 */
	private ASN1EncodableVector certs = new ASN1EncodableVector();
	private ASN1EncodableVector crls = new ASN1EncodableVector();
	/**
	 * Signer objects in insertion order; Generate turns each one into one digest algorithm entry
	 * and one SignerInfo, in the same order.
	 */
	private ArrayList signers = new ArrayList();
	/**
	 * Used by each Signer when signing, and by doVerify for digesting and signature checks.
	 */
	private CryptoToken token = null;
	/**
	 * Null until Generate or a load method sets it; GetSignedDataForByte returns null while it is
	 * null, and verify(byte[]) reads its certificates directly.
	 */
	private SignedData signedData = null;
	/**
	 * Content bytes: set by Generate, cleared by every load method, and filled lazily by
	 * getContent; doVerify uses it when no source data is passed.
	 */
	private byte[] msg = null;
	/**
	 * Set only after a signer info verifies in the certificate-list path, so a failed run leaves
	 * the earlier value in place.
	 */
	private X509Certificate verifySignCert;

	
	/**
	 * Every instance needs a token, because signing, digesting and verification all call through
	 * it.
	 */
	@SuppressWarnings("unused")
	private CMSSignedData(){}
	
	public CMSSignedData(CryptoToken token){
		this.token = token;
	}
	
	/**
	 * Appends without checking for duplicates; a certificate added here that also belongs to a
	 * signer ends up in the vector twice after Generate.
	 */
	public void AddCert(X509Cert cert){
		certs.add(cert.getCertStructure());
	}
	
	public void AddCRL(X509CRL value){
		crls.add(value.getCertList());
	}
	
	/**
	 * Only records the signer with this instance's token; no signing happens until Generate.
	 */
	public void AddSigner(SignParams signParams,X509Cert cert){
		signers.add(new Signer(token, signParams, cert));
	}
	
	/**
	 * Wraps signedData in a ContentInfo tagged with the signedData OID and DER-encodes it.
	 * toByteArray returns a copy, so closing the streams afterwards does not affect the returned
	 * bytes.
	 */
	public byte[] GetSignedDataForByte() throws SystemException, IOException{
		if(signedData == null) return null;
		ContentInfo contentInfo = new ContentInfo(PKCSObjectIdentifiers.signedData, signedData);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		DEROutputStream dOut = new DEROutputStream(bOut);
		dOut.writeObject(contentInfo);
		byte[] ret_byte = bOut.toByteArray();
		
        dOut.flush();
        dOut.close();
        
        bOut.flush();
        bOut.close();
        
		return ret_byte;
	}
	
	/**
	 * Exposes the same DER encoding that GetSignedDataForByte produces.
	 */
	public InputStream GetSignedDataForInputStream() throws SystemException, IOException{
		return new ByteArrayInputStream(GetSignedDataForByte());
	}
	
	public SignedData GetSignedData() throws SystemException{
		return signedData;
	}
	
	
	/**
	 * Creates or truncates FileName; the finally block closes the stream even when writing throws.
	 */
	public void GetSignedDataForFile(String FileName) throws SystemException, IOException{
		OutputStream fos = new FileOutputStream(FileName);
		try {
			fos.write(GetSignedDataForByte());
			fos.flush();
		} finally {
			fos.close();
		}
	}
	
	/**
	 * Uses the id-data content type and continues through the overloads, which default
	 * addDefaultAttributes to true.
	 */
	public void Generate(byte[] content,boolean encapsulate,boolean setIssuerAndSN) throws SystemException, IOException, CertificateEncodingException, NoSuchAlgorithmException, PKICryptoException{
		Generate(PKCSObjectIdentifiers.data.getId(), content, encapsulate, setIssuerAndSN);
	}
	
	/**
	 * Same as the overload above, but the caller chooses addDefaultAttributes.
	 */
	public void Generate(byte[] content,boolean encapsulate,boolean addDefaultAttributes,boolean setIssuerAndSN) throws SystemException, IOException, CertificateEncodingException, NoSuchAlgorithmException, PKICryptoException{
		Generate(PKCSObjectIdentifiers.data.getId(), content, encapsulate, addDefaultAttributes, setIssuerAndSN);
	}
	
	/**
	 * Passes addDefaultAttributes as true.
	 */
	public void Generate(String signedContentType,byte[] content, boolean encapsulate, boolean setIssuerAndSN) throws SystemException, IOException, CertificateEncodingException, NoSuchAlgorithmException, PKICryptoException {
		
		Generate(signedContentType, content, encapsulate,true, setIssuerAndSN);
		
	}
	
	public void Generate(String signedContentType,byte[] content, boolean encapsulate,boolean addDefaultAttributes, boolean setIssuerAndSN) throws SystemException, IOException, CertificateEncodingException, NoSuchAlgorithmException, PKICryptoException {
		
		// Once both content and signed data are set, later calls return early, so calling Generate
		// again with different content keeps the first result. After a load, msg is null, so the
		// method builds again.
		if(msg != null && signedData!= null) return ;
		
		ASN1EncodableVector digestAlgs = new ASN1EncodableVector();
        ASN1EncodableVector signerInfos = new ASN1EncodableVector();
        ContentInfo encInfo = null;
        // signedContentType must be a dotted OID string; the same OID goes into every signer info
        // and into the encapsulated ContentInfo.
        ASN1ObjectIdentifier contentTypeOID = new ASN1ObjectIdentifier(signedContentType);
        
        Iterator it = signers.iterator();
        Signer signer = null;
        
        while (it.hasNext())
        {
            signer = (Signer)it.next();
            
            // One digest algorithm identifier with explicit NULL parameters is added per signer,
            // in loop order.
            AlgorithmIdentifier digAlgId = new AlgorithmIdentifier(new DERObjectIdentifier(signer.GetDigestTypeOID()),new DERNull());
            digestAlgs.add(digAlgId);
            // Signing happens inside toSignerInfo using the token; content, content type and both
            // flags are passed through to it.
            signerInfos.add(signer.toSignerInfo(contentTypeOID, content, addDefaultAttributes, setIssuerAndSN));
            // This makes the certificates set include each signer's certificate as well as those
            // added through AddCert.
            AddCert(signer.getCertificate());
        }
        
        // The sets are built after the loop so that the signer certificates added inside it are
        // included.
        DERSet certificates = new DERSet(certs);
        DERSet certrevlist = new DERSet(crls);
           
        // When true, the content is embedded as a BER constructed octet string. When false, the
        // structure is detached: a ContentInfo with only the type. For example, after
        // Generate(content, false, true), a fresh instance that loads the output gets a
        // "sourceData_null" exception from getContent, so it must verify with verify(content).
        if (encapsulate){
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            bOut.write(content);
            BERConstructedOctetString string = new BERConstructedOctetString(bOut.toByteArray());
            encInfo = new ContentInfo(contentTypeOID, string);
            bOut.flush();
            bOut.close();
        }
        else
        {           
            encInfo = new ContentInfo(contentTypeOID, null);
        }
        
                
        signedData = new SignedData(
                new DERSet(digestAlgs),
                encInfo,
                certificates,
                certrevlist,
                new DERSet(signerInfos));
        
        // Caches the original bytes so getContent and doVerify on this instance use them without
        // parsing the structure.
        msg = content;
     }   
		
	
	
	
	/**
	 * Input that Base64.isBase64Encode accepts is passed through Base64.convert and then decoded;
	 * any other input is parsed as binary ASN.1.
	 */
	public void load(byte[] data) throws SystemException {
		
		boolean isB64 = Base64.isBase64Encode(data);
		if(isB64){
			data = Base64.convert(data);
			data = Base64.decode(data);
		}
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		load(bis);
	}
	
	/**
	 * Reads one ASN.1 object as a ContentInfo and takes its content as SignedData. Any failure,
	 * including content that is not SignedData, is wrapped as "load_error". The caller's stream is
	 * closed on success.
	 */
	public void load(InputStream ins) throws SystemException{
		ASN1InputStream ais = new ASN1InputStream(ins);
		try {
			ContentInfo contentInfo = ContentInfo.getInstance(ais.readObject());
			signedData = SignedData.getInstance(contentInfo.getContent());
			ins.close();
			ais.close();
			// Clearing msg makes getContent and doVerify extract content from the newly loaded
			// structure instead of reusing earlier bytes.
			msg = null;
		} catch(Exception ex){
			throw new SystemException("load_error",ex);
		}
	}
	
	/**
	 * Adopts the given structure as is; clearing msg keeps content from an earlier Generate or
	 * load from being reused.
	 */
	public void load(SignedData signedData) throws SystemException{
		this.signedData = signedData;
		msg = null;
	}
	
	/**
	 * Reads the file into a byte array and hands it to load(byte[]), so Base64 detection applies
	 * to files as well; errors from close are ignored.
	 */
	public void load(String fileName) throws SystemException{

		FileInputStream fin = null;
		byte[] data = null;
		try {
			fin = new FileInputStream(fileName);
			data = new byte[fin.available()];
			fin.read(data);
		} catch (Exception ex) {
			throw new SystemException("load_error",ex);
		} finally {
			try {
				if (fin != null) fin.close();
			} catch (IOException ex) {}
		}
		load(data);
	}
	
	/**
	 * Returns null when nothing has been generated or loaded. Otherwise it extracts the content
	 * once and caches it in msg.
	 */
	public byte[] getContent() throws SystemException{
		
		 if(msg == null && signedData == null) return null;
		 
		 if(msg == null && signedData != null){
			 
			 ContentInfo contentInfo = signedData.getEncapContentInfo();
			 if(contentInfo.getContentType().equals(PKCSObjectIdentifiers.data) || contentInfo.getContentType().equals(PKCSObjectIdentifiers.id_ct_TSTInfo)){
				 // With a detached data or TSTInfo structure there is nothing to extract, so this
				 // throws instead of returning null.
				 if(contentInfo.getContent() == null) throw new SystemException("sourceData_null");
				 // For these two content types the encapsulated content is an octet string, and
				 // only its octets are returned.
				 msg = ((ASN1OctetString)contentInfo.getContent()).getOctets();
			 }else{
				 // For other content types the whole content object is returned in its DER
				 // encoding.
				 msg = writeDERObj2Bytes(contentInfo.getContent());
			 }
			
			 return msg;
		 }
		 
		 return msg;
		 
	}
	
	/**
	 * Checks one given signer info against one certificate, with the signing-time check turned on.
	 * The certificate is re-parsed by CertificateFactory from its encoded structure. Parsing or
	 * encoding failures return false instead of throwing, and null sourcedata falls back to the
	 * cached or embedded content.
	 */
	public boolean verify(byte[] sourcedata,X509Cert cert,SignerInfo signerInfo){
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return verifySignerInfo(sourcedata, (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(cert.getCertStructure().getEncoded())), signerInfo, true);
		} catch (CertificateException ex) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Searches only the certificates supplied by the caller and uses the embedded or cached
	 * content.
	 */
	public boolean verify(X509Cert[] certs){
		return verify(null, certs);
	}
	
	/**
	 * Each non-null entry is converted through its encoding into a CertificateFactory certificate,
	 * and null entries are skipped. Any conversion failure returns false. Certificates embedded in
	 * signedData are not searched.
	 */
	public boolean verify(byte[] sourcedata,X509Cert[] certs){
		
		ArrayList CertList = new ArrayList();
		
		CertificateFactory cf = null; 
		try {
			cf = CertificateFactory.getInstance("X.509");
			for (int ii = 0; ii < certs.length; ii++) {
				if (certs[ii] != null)		
					CertList.add(cf.generateCertificate(new ByteArrayInputStream(certs[ii].getX509Certificate().getEncoded())));
			}
			
		} catch (CertificateException ex2) {
			return false;
		}
		return this.verifySignerInfo(sourcedata,CertList);
	}
	
	/**
	 * Uses only the certificates embedded in signedData, so Generate or load must run first. If
	 * the set is absent the list stays empty and every signer lookup fails, which returns false.
	 */
	public boolean verify(byte[] sourcedata){
		
		ArrayList CertList = new ArrayList();
		
		
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ASN1OutputStream aOut = new ASN1OutputStream(bOut);
		
		CertificateFactory cf = null;
		
		ASN1Set setCerts = this.signedData.getCertificates();
		try{
			cf = CertificateFactory.getInstance("X.509");
		
			if(setCerts != null){
				Enumeration e = setCerts.getObjects();
				while(e.hasMoreElements()){
					aOut.writeObject(e.nextElement());
					X509Cert cert = new X509Cert(bOut.toByteArray());
					CertList.add(cert.getX509Certificate());
					// Resetting clears the buffer, so the next element is parsed from its own
					// bytes rather than after the previous certificate's.
					bOut.reset();
				}
			}
			
			aOut.flush();
			aOut.close();
			bOut.flush();
			bOut.close();
		} catch (IOException ex4) {
			return false;
		} catch (CertificateException ex2) {
			return false;
		} catch(X509CertException e){
			return false;
		}
		return verifySignerInfo(sourcedata,CertList);
	}
	
	/**
	 * Uses the embedded certificates together with the embedded or cached content.
	 */
	public boolean verify(){
		return verify((byte[])null);
	}
	

	
	/**
	 * Builds a Collection CertStore over the list and, for each signer info, builds a SignerId
	 * selector, takes the first matching certificate, and verifies against it. Every signer info
	 * must pass, and the loop stops at the first failure. For example, with two signer infos where
	 * the first verifies and the second matches no certificate, the result is false while
	 * verifySignCert still holds the first signer's certificate.
	 */
	private boolean verifySignerInfo(byte[] sourceData, ArrayList CertList) {
		
		CertStore certStore = null;
		Collection certCollection =null;
		try {
			certStore = CertStore.getInstance("Collection",new CollectionCertStoreParameters(CertList ));
		}catch (Exception e) {
			return false;
		}
		
		
		ASN1Set SignerInfoset = signedData.getSignerInfos();
		// Signed data with no signer infos has nothing that verifies, so it is false.
		boolean verified = SignerInfoset.size() > 0;
		for(int i = 0 ;i<SignerInfoset.size();i++){
			SignerInfo signerInfo = SignerInfo.getInstance(SignerInfoset.getObjectAt(i));
			
			SignerId sid = new SignerId();
			
			SignerIdentifier signerid = signerInfo.getSID();
			
			 // In CMS, the tagged choice of SignerIdentifier is the subject key identifier and the
			 // untagged choice is IssuerAndSerialNumber; each case fills the selector differently.
			 if(signerid.isTagged())
		        {
		            ASN1OctetString octs = ASN1OctetString.getInstance(
		                signerid.getId());
		  
		            sid.setSubjectKeyIdentifier(octs.getOctets());
		        } else {
		            IssuerAndSerialNumber iAnds = IssuerAndSerialNumber.getInstance(
		                signerid.getId());
		  
		            ByteArrayOutputStream sidbOut = new ByteArrayOutputStream();
		            ASN1OutputStream sidaOut = new ASN1OutputStream(sidbOut);
		            
		            try {
		            	// The issuer name goes to the selector as its encoded bytes, paired with
		            	// the serial number.
		            	sidaOut.writeObject(iAnds.getName());
		            	sid.setIssuer(sidbOut.toByteArray());
		            	sidaOut.flush();
	        	        sidaOut.close();
	        	        
	        	        sidbOut.flush();
	        	        sidbOut.close();
		            } catch (IOException ex3) {
		            	verified = false;
		                return verified;
					}
		            sid.setSerialNumber(iAnds.getSerialNumber().getValue());
		        }
			 	try{ 
			 		// A failure in the certificate lookup ends the whole verification with false.
			 		certCollection = certStore.getCertificates(sid);
		 		} catch (Exception e){
		 			verified = false;
		 			return verified;
		 		}
			 
			 Iterator  certIt = certCollection.iterator();
			 // no certificate matches this signer
			 if(!certIt.hasNext()) {verified = false;break;}
		      // Only the first matching certificate is tried; any further matches are ignored.
		      X509Certificate cert = (X509Certificate) certIt.next();
			 
		      if(!verifySignerInfo(sourceData, cert,signerInfo,true)) {verified = false;break;}
		      verifySignCert=cert;
		}
		return verified;		
	}
	
	/**
	 * The validity check uses only the signingTime attribute, and only when signed attributes are
	 * present and isCheckTime is true. For example, a signing time after the certificate's
	 * notAfter raises CertificateExpiredException and the method returns false. Without that
	 * attribute, no validity check is done. The certificate is then wrapped as an X509Cert to
	 * obtain its public key.
	 */
	private boolean verifySignerInfo(byte[] sourceData,X509Certificate cert,SignerInfo signerInfo,boolean isCheckTime){
		AttributeTable attr = null;
		if (signerInfo.getAuthenticatedAttributes() != null)
        {
			attr = new AttributeTable (signerInfo.getAuthenticatedAttributes());
        }
		 if(isCheckTime && attr != null)
         {
             Attribute t = attr.get(CMSAttributes.signingTime);
             if(t != null)
             {
                 // Only the first value of the signingTime attribute is read.
                 Time time = Time.getInstance(t.getAttrValues().getObjectAt(0).getDERObject());
                 try{
                	 cert.checkValidity(time.getDate());
                 }catch (CertificateNotYetValidException ex)
                 {
                     return false;
                 }catch(CertificateExpiredException ex){
                 	return false;
                 }
             }
         }     

		 X509Cert xcert = null;
		 try {
			xcert = new X509Cert(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();
		} catch (X509CertException e) {
			e.printStackTrace();
		}
		// attr is null when the signer info has no signed attributes, which makes doVerify check
		// the signature directly over the content.
		return doVerify(xcert.getPublicKey(),attr,GetSignMechanism(signerInfo),signerInfo.getAuthenticatedAttributes(),sourceData,signerInfo.getEncryptedDigest().getOctets());
	}
	
	// Maps the signature algorithm OID (and, for plain RSA, the digest OID) to a mechanism name
	private String GetSignMechanism(SignerInfo signerInfo){
		String DigestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId();
		String digestAlgorithm = signerInfo.getDigestAlgorithm().getAlgorithm().getId();
		if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.5"))
			return "SHA1WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.11"))
			return "SHA256WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.12"))
			return "SHA384WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.13"))
			return "SHA512WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.14"))
			return "SHA224WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.4"))
			return "MD5WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.2"))
			return "MD2WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.1"))
			return "SHA1WITHECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.1"))
			return "SHA224WithECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.2"))
			return "SHA256WithECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.3"))
			return "SHA384WithECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.4"))
			return "SHA512WithECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10040.4.3"))
			return "SHA1WithDSA";
		else if (DigestEncryptionAlgorithm.equals("2.16.840.1.101.3.4.3.1"))
			return "SHA224WithDSA";
		else if (DigestEncryptionAlgorithm.equals("2.16.840.1.101.3.4.3.2"))
			return "SHA256WithDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.156.10197.1.501"))
			return "SM3WithSM2";	
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1")){
			// With the generic RSA encryption OID, the digest algorithm OID decides the mechanism;
			// an unlisted digest falls through to null.
			if(digestAlgorithm.equals("1.2.840.113549.2.5"))
				return "MD5WithRSAEncryption";
			else if(digestAlgorithm.equals("1.3.14.3.2.26"))
				return "SHA1WithRSAEncryption";
			else if(digestAlgorithm.equals("2.16.840.1.101.3.4.2.4"))
				return "SHA224WithRSAEncryption";
			else if(digestAlgorithm.equals("2.16.840.1.101.3.4.2.1"))
				return "SHA256WithRSAEncryption";
			else if(digestAlgorithm.equals("2.16.840.1.101.3.4.2.2"))
				return "SHA384WithRSAEncryption";
			else if(digestAlgorithm.equals("2.16.840.1.101.3.4.2.3"))
				return "SHA512WithRSAEncryption";
		}
		// A null result makes doVerify return false.
		return null;
	}
	
	
	private String GetSignMechanism_bak(SignerInfo signerInfo){
		String DigestEncryptionAlgorithm = signerInfo.getDigestEncryptionAlgorithm().getAlgorithm().getId();
		
		if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.5") || DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.1"))
			return "SHA1WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.11"))
			return "SHA256WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.12"))
			return "SHA384WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.13"))
			return "SHA512WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.4"))
			return "MD5WithRSAEncryption";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.113549.1.1.2"))
			return "MD2WithRSAEncryption";
		
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.1"))
			return "SHA1WITHECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.1"))
			return "SHA224WithECDSA";
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10045.4.3.2"))
			return "SHA256WithECDSA";
		
		else if (DigestEncryptionAlgorithm.equals("1.2.840.10040.4.3"))
			return "SHA1WithDSA";
		else if (DigestEncryptionAlgorithm.equals("2.16.840.1.101.3.4.3.1"))
			return "SHA224WithDSA";
		else if (DigestEncryptionAlgorithm.equals("2.16.840.1.101.3.4.3.2"))
			return "SHA256WithDSA";
		else 
			return null;
	}
	
	
	
	/**
	 * Maps a mechanism name to the digest name given to DigestParams. Each name GetSignMechanism
	 * can return has an entry. Any other name throws "error_sign_error", which doVerify turns into
	 * false.
	 */
	private String GetDigestTypeName(String signmechanism) throws SystemException{
		String digestTypeName = null;
		
		if(signmechanism.equals("MD2WithRSAEncryption"))
			digestTypeName = "MD2";
		else if(signmechanism.equals("MD5WithRSAEncryption"))
			digestTypeName = "MD5";
		else if(signmechanism.equals("SHA1WithRSAEncryption"))
			digestTypeName = "SHA1";
		else if(signmechanism.equals("SHA1WithDSA"))
			digestTypeName = "SHA1";
		else if(signmechanism.equals("SHA224WithRSAEncryption"))
			digestTypeName = "SHA224";
		else if(signmechanism.equals("SHA256WithRSAEncryption"))
			digestTypeName = "SHA256";
		else if(signmechanism.equals("SHA384WithRSAEncryption"))
			digestTypeName = "SHA384";
		else if(signmechanism.equals("SHA512WithRSAEncryption"))
			digestTypeName = "SHA512";
		
		else if(signmechanism.equals("SHA1WITHECDSA"))
			digestTypeName = "SHA1";
		else if(signmechanism.equals("SHA224WithECDSA"))
			digestTypeName = "SHA224";
		else if(signmechanism.equals("SHA256WithECDSA"))
			digestTypeName = "SHA256";
		else if(signmechanism.equals("SHA384WithECDSA"))
			digestTypeName = "SHA384";
		else if(signmechanism.equals("SHA512WithECDSA"))
			digestTypeName = "SHA512";
		
		else if(signmechanism.equals("SHA1WithDSA"))
			digestTypeName = "SHA1";
		else if(signmechanism.equals("SHA224WithDSA"))
			digestTypeName = "SHA224";
		else if(signmechanism.equals("SHA256WithDSA"))
			digestTypeName = "SHA256";
		
		else if(signmechanism.equals("SM3WithSM2"))
			digestTypeName = "SM3";
		else
			throw new SystemException("error_sign_error");
		
		return digestTypeName;
	}
	

	/**
	 * Source data is chosen in order: the argument, then msg, then getContent; if none is
	 * available the result is false.
	 */
	private boolean doVerify(PublicKey key,AttributeTable signedAttrTable,String signmechanism,ASN1Set signedAttributes,byte[] sourceData,byte[] signdata) {
		
		if(sourceData == null)
		{
			if(msg != null){
				sourceData = msg;
			}else {
				try {
					sourceData = getContent();
				} catch (SystemException ex1) {
					return false;
				}
			}
			if(sourceData == null) return false;
			
		}
		
		if(signmechanism == null) return false;
		

		try {
			VerifySignParams params = VerifySignParams.getInstance(signmechanism, key);
			
			// Without signed attributes, the signature covers the content itself and is checked
			// directly.
			if (signedAttrTable == null){
				return token.verifySign(params, sourceData, signdata);
			}
			
			DigestParams digestParams = DigestParams.getInstance(GetDigestTypeName(signmechanism));
			// The content is hashed with the digest that belongs to the signature mechanism, so
			// that it can be compared with the signed messageDigest attribute.
			byte[] hash = token.digest(sourceData, digestParams);
			
			Attribute dig = signedAttrTable.get(CMSAttributes.messageDigest);
			Attribute type = signedAttrTable.get(CMSAttributes.contentType);
			if (dig == null) return false;
			if(type == null) return false;
			
			byte[] signedHash = ((ASN1OctetString)dig.getAttrValues().getObjectAt(0)).getOctets();
			// The computed digest must equal the messageDigest attribute byte for byte. For
			// example, a one-byte difference in the content gives a different hash and false,
			// before any signature check.
			if (!MessageDigest.isEqual(hash, signedHash)) return false;
			
			DERObjectIdentifier typeOID = (DERObjectIdentifier)type.getAttrValues().getObjectAt(0);
			// The contentType attribute must name the same type as the encapsulated content info;
			// otherwise the result is false.
			if(!typeOID.equals(signedData.getEncapContentInfo().getContentType())) return false;
			
			
		
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			DEROutputStream dOut = new DEROutputStream(bOut);
			// The signature covers the DER encoding of the attributes as a SET, not the implicit
			// [0] form they have inside SignerInfo, so they are re-encoded here.
			dOut.writeObject(signedAttributes);
			
			byte[] bytedata = bOut.toByteArray();
			
			dOut.flush();
			dOut.close();
	        
			bOut.flush();
			bOut.close();
			return token.verifySign(params, bytedata, signdata);
		} catch (SystemException ex) {
			ex.printStackTrace();
			return false;
		} catch (IOException ex1) {
			return false;
		} catch (NoSuchAlgorithmException e) {
			return false;
		} catch (PKICryptoException e) {
			return false;
		}

	
				
	}
	
	/**
	 * DER-encodes any object for getContent; any failure is wrapped as "write_der_error".
	 */
	private static byte[] writeDERObj2Bytes(DEREncodable obj) throws SystemException{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DEROutputStream dos = new DEROutputStream(bos);
		try{
			dos.writeObject(obj);
			byte[] byteData = bos.toByteArray();
			   
	         dos.flush();
	         dos.close();
		     
	         bos.flush();
	         bos.close();
	         
		     return byteData;
		}catch(Exception ex){
			throw new SystemException("write_der_error",ex);
		}
		
	}

	/**
	 * Null until a signer info verifies through the certificate-list path; the single-signer
	 * verify overload never sets it.
	 */
	public X509Certificate getVerifySignCert() {
		return verifySignCert;
	}

	/**
	 * Because a failed verification leaves the earlier value in place, setting null here clears it
	 * before a new run.
	 */
	public void setVerifySignCert(X509Certificate verifySignCert) {
		this.verifySignCert = verifySignCert;
	}

}
