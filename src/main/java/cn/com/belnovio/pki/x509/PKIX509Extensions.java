/*
 * Keeps certificate extensions in the order they were added while refusing a second extension with
 * the same OID. A Hashtable keyed by OID serves duplicate checks and removal lookups, and a Vector
 * keeps insertion order, so add and remove update both together.
 */
package cn.com.belnovio.pki.x509;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * 对象扩展项管理器 为了保持顺序与原始证书一致，请使用该类进行扩展项的操作。
 * 
 * @see PKIX509Extension
 */
public class PKIX509Extensions {

    Map<DERObjectIdentifier, PKIX509Extension> x509Extensions = new Hashtable<DERObjectIdentifier, PKIX509Extension>();

    Vector<PKIX509Extension> extOrdering = new Vector<PKIX509Extension>();

    /**
     * 重置
     */
    public void reset() {
        // Fresh collections replace the old ones, so a Vector returned earlier by
        // getX509Extensions keeps its old content.
        x509Extensions = new Hashtable<DERObjectIdentifier, PKIX509Extension>();
        extOrdering = new Vector<PKIX509Extension>();
    }

    /**
     * @param x509Extension
     */
    public void addExtension(PKIX509Extension x509Extension) {
        // Adding an OID twice throws IllegalArgumentException and leaves both collections
        // unchanged.
        if (x509Extensions.containsKey(x509Extension.getOid())) {
            throw new IllegalArgumentException("extension " + x509Extension.getOid() + " already added");
        }
        x509Extensions.put(x509Extension.getOid(), x509Extension);
        extOrdering.add(x509Extension);
    }

    /**
     * Returns the live Vector, not a copy.
     */
    public Vector<PKIX509Extension> getX509Extensions() {
        return extOrdering;
    }

    /**
     * 删除扩展项
     * 
     * @param x509Extension
     */
    public void removeExtension(PKIX509Extension x509Extension) {
        // Matches by OID only, so any extension object with the same OID removes the stored one;
        // an unknown OID is ignored.
        if (x509Extensions.containsKey(x509Extension.getOid())) {
            PKIX509Extension obj = x509Extensions.get(x509Extension.getOid());
            x509Extensions.remove(x509Extension.getOid());
            extOrdering.remove(obj);
        }
    }

    public boolean isEmpty() {
        return extOrdering.isEmpty();
    }

}
