/*
 * Derives a key from a passphrase in the PBKDF2 manner. The passphrase bytes key a MAC, and the
 * output is built from hLen-byte blocks. Each block is the XOR of a chain of MAC results that
 * starts from the salt plus a 4-byte block index. generateKey creates the MAC on first use and
 * rekeys it on every call. It treats a requested length of zero as one block, and deriveBlocks
 * fills the blocks and trims them to length.
 */
package crypto.kdf;

import java.util.Objects;

import net.lingala.zip4j.util.Raw;

public class PbkdfGenerator {
    protected KdfParams params;
    protected MacFunction2 mac;

    public PbkdfGenerator(KdfParams kdfParams) {
        params = kdfParams;
        mac = null;
    }

    protected void writeInt(byte[] b, int offset, int value) {
        // Writes the value big-endian. Each byte cast keeps only the low 8 bits of its quotient,
        // so 1 gives 00 00 00 01 and 258 gives 00 00 01 02.
        b[offset + 0] = (byte) (value / 0x1000000);
        b[offset + 1] = (byte) (value / 0x10000);
        b[offset + 2] = (byte) (value / 0x100);
        b[offset + 3] = (byte) (value);
    }
    
    protected byte[] deriveBlocks(MacFunction2 mac, byte[] salt, int iterations, int keyLength) {
        byte[] actualSalt;
        int hLen, l, r;
        byte[] output;
        int p, i;
        
        // A null salt counts as empty, so each block's first MAC input is just the 4-byte index.
        if (salt == null) {
            actualSalt = new byte[0];
        } else {
            actualSalt = salt;
        }
        
        hLen = mac.getMacLength2();
        // l is the number of blocks and r is the number of bytes used from the last block. For
        // example, keyLength 32 and hLen 20 give l 2 and r 12, so 40 bytes are computed and cut to
        // 32.
        l = blockCount(keyLength, hLen);
        r = keyLength - (l - 1) * hLen;
        output = new byte[l * hLen];
        p = 0;
        for (i = 1; i <= l; i++) {
            computeBlock(output, p, mac, actualSalt, iterations, i);
            p += hLen;
        }
        
        // When keyLength is a multiple of hLen, r equals hLen and the whole buffer is returned
        // without a copy.
        if (r < hLen) {
            byte[] truncated;
            
            truncated = new byte[keyLength];
            System.arraycopy(output, 0, truncated, 0, keyLength);
            return truncated;
        } else {
            return output;
        }
    }
    
    protected void computeBlock(byte[]destBuffer, int offset, MacFunction2 mac, byte[] salt, int iterations, int blockIndex) {
        int hLen = mac.getMacLength2();
        byte[] temp = new byte[hLen];
        // The first MAC input is the salt followed by the block index. Each later round feeds in
        // the previous MAC output, so u takes the MAC's length after the first pass.
        byte[] u = new byte[salt.length + 4];
        System.arraycopy(salt, 0, u, 0, salt.length);
        writeInt(u, salt.length, blockIndex);
        int j;
        for (j = 0; j < iterations; j++) {
            u = mac.compute(u);
            // temp starts as all zeros, so after the loop it holds U1 xor U2 ... xor Uc; with zero
            // iterations the block stays zero.
            xorInto(temp, u);
        }
        
        System.arraycopy(temp, 0, destBuffer, offset, hLen);
    }
    
    protected void initMac(byte[]key) {
        if (mac == null) {
            mac = new MacFunction(params.getAlgorithm());
        }
        mac.setKey(key);
    }

    protected int blockCount(int keyLength, int hLen) {
        // Ceiling division: 32 and 20 give 1 + 1 = 2, while 40 and 20 give 2 + 0 = 2.
        int i = (keyLength % hLen > 0) ? 1 : 0;
        return keyLength / hLen + i;
    }

    public byte[] generateKey(char[] passphrase, int keyLength) {
        Objects.requireNonNull(passphrase);
        byte[] key;
        int hLen;
        // The passphrase characters become the MAC key bytes through the zip4j Raw helper; a null
        // passphrase was already rejected with NullPointerException.
        key = Raw.convertCharArrayToByteArray(passphrase);
        initMac(key);
        if (keyLength == 0) {
            hLen = mac.getMacLength2();
            keyLength = hLen;
        }
        return deriveBlocks(mac, params.getSalt(), params.getIterations(), keyLength);
    }
    
    protected void xorInto(byte[]left,byte[]right) {
        int i;
        // Loops over the length of left, so right must be at least as long; each MAC result has
        // hLen bytes, the same as temp.
        for (i = 0; i < left.length; i++) {
            left[i] = (byte) (left[i] ^ right[i]);
        }
    }
}
