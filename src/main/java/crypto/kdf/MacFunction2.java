package crypto.kdf;

/** Represents a PRF, used by the PBKDF algorithm to derive keys.
 *
 */
interface MacFunction2 {
    /** Computes the given block.
     */
    public byte[] compute(byte[] block);
    
    /** Returns the length of this MAC (or the equivalent).
     */
    public int getMacLength2();
    
    /** Sets the key for this MAC.
     */
    public void setKey(byte[] key);
}
