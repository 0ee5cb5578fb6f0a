/*
 * Carries the inputs for PBKDF key derivation (the MAC algorithm name, the salt and the iteration
 * count), which PbkdfGenerator reads through the getters.
 */
package crypto.kdf;

public class KdfParams {
    protected String algorithm;
    protected String label;
    protected byte[] salt;
    protected int iterations;
    protected byte[] cachedKey;
    
    public KdfParams(String algorithm, String label, byte[] salt, int iterations) {
        this.algorithm = algorithm;
        this.label = label;
        // The caller's salt array is stored as is, so changing it later changes keys derived
        // afterward.
        this.salt = salt;
        this.iterations = iterations;
        cachedKey = null;
    }

    public String getAlgorithm() {
        return algorithm;
    }
    
    public int getIterations() {
        return iterations;
    }

    public byte[] getSalt() {
        return salt;
    }
}
