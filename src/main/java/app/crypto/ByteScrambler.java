/*
 * Encrypts and decrypts byte arrays with two 32-byte keys made once per class load, so only that
 * loaded class can read its own output. encrypt masks the data twice with xorStream under a fresh
 * nonce, then appends a 4-byte fnvDigest tag over keyTwo, nonce and ciphertext. decrypt checks
 * that tag with constantTimeEquals before it removes both masks. Failures and empty input give an
 * empty array, and intermediate buffers are zeroed before return.
 */
package app.crypto;

import java.security.SecureRandom;
import java.util.Arrays;

public final class ByteScrambler {

    private static final int VERSION = 1;
    private static final int NONCE_LENGTH = 8;
    private static final int TAG_LENGTH = 4;
    /**
     * The header is 13 bytes: one version byte, the 8-byte nonce, then the 4-byte tag; the
     * ciphertext follows it.
     */
    private static final int HEADER_LENGTH = 1 + NONCE_LENGTH + TAG_LENGTH;
    private static final byte[] keyOne = new byte[32];
    private static final byte[] keyTwo = new byte[32];
    private static final SecureRandom random = new SecureRandom();

    static {
        random.nextBytes(keyOne);
        random.nextBytes(keyTwo);
        // The seed is XORed into keys that are already random. Seed byte i, lowest byte first,
        // goes to keyOne[i] and to keyTwo[31 - i], so bytes 0..7 land in keyOne[0..7] and
        // keyTwo[31..24].
        long seed = System.nanoTime()
                ^ Runtime.getRuntime().totalMemory()
                ^ ProcessHandle.current().pid();
        for (int i = 0; i < 8; i++) {
            keyOne[i] ^= (byte) (seed >>> (i * 8));
            keyTwo[31 - i] ^= (byte) (seed >>> (i * 8));
        }
    }

    private ByteScrambler() {
    }

    public static byte[] encrypt(byte[] plain) {
        if (plain == null || plain.length == 0) {
            return new byte[0];
        }
        // A new random nonce on each call makes equal plaintexts encrypt to different outputs.
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] layerOne = new byte[plain.length];
        xorStream(keyOne, nonce, plain, layerOne);
        byte[] cipher = new byte[plain.length];
        xorStream(keyTwo, nonce, layerOne, cipher);
        Arrays.fill(layerOne, (byte) 0);
        // The tag covers the ciphertext, not the plaintext, so decrypt can reject altered data
        // before unmasking it.
        byte[] tag = fnvDigest(keyTwo, nonce, cipher);
        byte[] out = new byte[HEADER_LENGTH + cipher.length];
        out[0] = (byte) VERSION;
        System.arraycopy(nonce, 0, out, 1, NONCE_LENGTH);
        System.arraycopy(tag, 0, out, 1 + NONCE_LENGTH, TAG_LENGTH);
        System.arraycopy(cipher, 0, out, HEADER_LENGTH, cipher.length);
        Arrays.fill(nonce, (byte) 0);
        Arrays.fill(tag, (byte) 0);
        Arrays.fill(cipher, (byte) 0);
        return out;
    }

    public static byte[] decrypt(byte[] encrypted) {
        // Null input, anything under 13 bytes, or an unknown version byte returns an empty array,
        // the same result as a tag mismatch.
        if (encrypted == null || encrypted.length < HEADER_LENGTH) {
            return new byte[0];
        }
        int version = encrypted[0] & 0xFF;
        if (version != VERSION) {
            return new byte[0];
        }
        byte[] nonce = Arrays.copyOfRange(encrypted, 1, 1 + NONCE_LENGTH);
        byte[] tag = Arrays.copyOfRange(encrypted, 1 + NONCE_LENGTH, HEADER_LENGTH);
        byte[] cipher = Arrays.copyOfRange(encrypted, HEADER_LENGTH, encrypted.length);
        byte[] expectedTag = fnvDigest(keyTwo, nonce, cipher);
        boolean tagOk = constantTimeEquals(tag, expectedTag);
        Arrays.fill(expectedTag, (byte) 0);
        Arrays.fill(tag, (byte) 0);
        if (!tagOk) {
            Arrays.fill(nonce, (byte) 0);
            Arrays.fill(cipher, (byte) 0);
            return new byte[0];
        }
        byte[] layerOne = new byte[cipher.length];
        xorStream(keyTwo, nonce, cipher, layerOne);
        byte[] plain = new byte[cipher.length];
        xorStream(keyOne, nonce, layerOne, plain);
        Arrays.fill(nonce, (byte) 0);
        Arrays.fill(cipher, (byte) 0);
        Arrays.fill(layerOne, (byte) 0);
        return plain;
    }

    public static void wipeBytes(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * Output byte i is input[i] XOR a mask built only from key, nonce and i, so a second pass with
     * the same key and nonce restores the input. Example for i = 1, k = 0x10, n = 0x01: 0x11 ^
     * 0x83 ^ 0x12 = 0x80.
     */
    private static void xorStream(byte[] key, byte[] nonce, byte[] input, byte[] output) {
        for (int i = 0; i < input.length; i++) {
            byte k = key[i % key.length];
            byte n = nonce[i % nonce.length];
            int mix = ((k & 0xFF) ^ (n & 0xFF)) ^ ((i * 131) & 0xFF) ^ ((k + n + i) & 0xFF);
            output[i] = (byte) (input[i] ^ mix);
        }
    }

    /**
     * Applies the 32-bit FNV-1a offset basis and prime to key, nonce and data in that order, and
     * returns the hash as 4 big-endian bytes.
     */
    private static byte[] fnvDigest(byte[] key, byte[] nonce, byte[] data) {
        int hash = 0x811C9DC5;
        for (byte b : key) {
            hash ^= (b & 0xFF);
            hash *= 0x01000193;
        }
        for (byte b : nonce) {
            hash ^= (b & 0xFF);
            hash *= 0x01000193;
        }
        for (byte b : data) {
            hash ^= (b & 0xFF);
            hash *= 0x01000193;
        }
        return new byte[] {
                (byte) (hash >>> 24),
                (byte) (hash >>> 16),
                (byte) (hash >>> 8),
                (byte) hash
        };
    }

    /**
     * Returns false on null or unequal lengths. Otherwise it ORs every byte difference and never
     * exits early.
     */
    private static boolean constantTimeEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }
}
