/*
 * Common accessors for the algorithm name every params class carries.
 */
package cn.com.belnovio.pki.crypto.params;

public interface CryptoParams
{
	public void setAlgorithm(String algorithm);

	public String getAlgorithm();
}
