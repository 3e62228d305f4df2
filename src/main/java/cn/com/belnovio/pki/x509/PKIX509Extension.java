package cn.com.belnovio.pki.x509;

import java.io.IOException;

import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.X509Extension;

/**
 * Bouncy Castle X509Extension 的扩展包装类 结合 {@link PKIX509Extensions} 在进行证书扩展项操作时，能够保持原有的排序
 */
public class PKIX509Extension {

    /**
     * Equality and hashing use only the OID. Two instances with the same OID but different value
     * or criticality compare equal.
     */
    private X509Extension extension;

    private DERObjectIdentifier oid;

    /**
     * @param oid
     *            对象标示符
     * @param extension
     *            证书扩展项
     */
    public PKIX509Extension(String oid, X509Extension extension) {
        // A malformed OID string is rejected by DERObjectIdentifier.
        this.oid = new DERObjectIdentifier(oid);
        this.extension = extension;
    }

    /**
     * @param oid
     *            对象标示符
     * @param extension
     *            证书扩展项
     */
    public PKIX509Extension(DERObjectIdentifier oid, X509Extension extension) {
        this.oid = oid;
        this.extension = extension;
    }

    /**
     * @param oid
     * @param critical
     * @param value
     */
    public PKIX509Extension(DERObjectIdentifier oid, boolean critical, byte[] value) {
        // The raw bytes become the extnValue OCTET STRING as given.
        this.extension = new X509Extension(critical, new DEROctetString(value));
        this.oid = oid;
    }

    /**
     * @param oid
     * @param critical
     * @param value
     */
    public PKIX509Extension(String oid, boolean critical, byte[] value) {
        this.extension = new X509Extension(critical, new DEROctetString(value));
        this.oid = new DERObjectIdentifier(oid);
    }

    /**
     * @param oid
     * @param critical
     * @param value
     * @throws IOException 
     */
    public PKIX509Extension(String oid, boolean critical, DEREncodable value) throws IOException {
        // The value is DER-encoded first, then wrapped as an OCTET STRING.
        this(oid, critical, value.getDERObject().getEncoded("DER"));
    }

    /**
     * @return 返回 extension
     */
    public X509Extension getExtension() {
        return extension;
    }

    /**
     * @param extension 要设置的 extension
     */
    public void setExtension(X509Extension extension) {
        this.extension = extension;
    }

    /**
     * @return 返回 oid
     */
    public DERObjectIdentifier getOid() {
        return oid;
    }

    /**
     * @param oid 要设置的 oid
     */
    public void setOid(DERObjectIdentifier oid) {
        this.oid = oid;
    }

    /*
     * (非 Javadoc) <p>Title: hashCode</p> <p>Description: </p>
     * 
     * @return
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Hash depends on the OID alone, matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((oid == null) ? 0 : oid.hashCode());
        return result;
    }

    /*
     * (非 Javadoc) <p>Title: equals</p> <p>Description: </p>
     * 
     * @param obj
     * @return
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        PKIX509Extension other = (PKIX509Extension)obj;
        if (oid == null) {
            if (other.oid != null)
                return false;
        } else if (!oid.equals(other.oid))
            return false;
        return true;
    }
}
