/*
 * Wraps a javax.crypto Mac for one algorithm as the pseudorandom function PbkdfGenerator uses.
 * setKey must come before compute, feed or finish, because an uninitialized Mac throws
 * IllegalStateException. compute processes a whole block in one call, while feed and finish let
 * data arrive in pieces. Each doFinal resets the Mac so it can be reused with the same key.
 */
package crypto.kdf;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** Represents a PRF, used by the PBKDF algorithm to derive keys.
 *
 */
public class MacFunction implements MacFunction2 {
    protected String algorithm;
    protected Mac mac;
    /**
     * Cached when the object is built; PbkdfGenerator uses it as the block length hLen, for
     * example 20 bytes for HmacSHA1.
     */
    protected int macLength;

    public MacFunction(String algorithm) {
        this.algorithm = algorithm;
        try {
            // An unknown algorithm becomes an unchecked RuntimeException, so construction either
            // gives a usable Mac or throws.
            mac = Mac.getInstance(algorithm);
            macLength = mac.getMacLength();
        } catch(NoSuchAlgorithmException nsae) {
            throw new RuntimeException(nsae);
        }
    }

    @Override
    public byte[] compute(byte[] input) {
        return mac.doFinal(input);
    }

    @Override
    public int getMacLength2() {
        return macLength;
    }

    @Override
    public void setKey(byte[] key) {
        SecretKey secretKey;
        // The key bytes are paired with the same algorithm name; an InvalidKeyException from init
        // is rethrown unchecked.
        secretKey = new SecretKeySpec(key, algorithm);
        try {
            mac.init(secretKey);
        } catch(InvalidKeyException ike) {
            throw new RuntimeException(ike);
        }
    }

    public byte[] finish() {
        return mac.doFinal();
    }

    public void feed(byte[] data, int offset, int length) {
        try {
            mac.update(data, offset, length);
        } catch(IllegalStateException ise) {
            throw new RuntimeException(ise);
        }
    }
}
