/*
 * Builds an HMAC key string from three masked int arrays through a small state loop and uses it to
 * MAC raw bytes and to sign pipe-joined request fields. Other methods MAC with a caller-supplied
 * key, compare strings without stopping early, and decrypt AES-GCM data. Algorithm names come from
 * StringDecryptor by number. The assembled key is rebuilt on every call and never stored in a
 * field.
 */
package app.crypto;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtils {
    /* Masked parts of the HMAC key. */
    private static final int[] maskedHead = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Each element is decoded to one byte by decodeParts.
     */
    private static final int[] maskedMiddle = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] maskedTail = {0, 0, 0, 0, 0, 0, 0, 0, 0};

    private CryptoUtils() { }

    /**
     * States 0, 1 and 2 decode head, middle and tail in turn, and state 3 falls to default and
     * ends the loop. The parts are joined in that order. The result is a String, so the key text
     * itself cannot be wiped afterwards.
     */
    public static String assembleSecret() {
        String head = null;
        String mid = null;
        String tail = null;

        int state = 0;
        boolean running = true;
        outer:
        while (running) {
            // When Predicates.neverHolds is true for the state, the state is advanced by
            // Predicates.nextState instead of being dispatched.
            if (Predicates.neverHolds(state)) {
                state = Predicates.nextState(state);
                continue outer;
            }
            // Only the low three bits pick a case, so any state whose low bits are 3 to 7 reaches
            // default.
            switch (state & 0x7) {
                case 0:
                    if (!Predicates.alwaysHolds(state)) {
                        state = 9;
                        continue outer;
                    }
                    head = decodeParts(maskedHead);
                    state = 1;
                    continue outer;
                case 1:
                    mid = decodeParts(maskedMiddle);
                    state = 2;
                    continue outer;
                case 2:
                    tail = decodeParts(maskedTail);
                    state = 3;
                    continue outer;
                default:
                    running = false;
                    break;
            }
        }

        return head + mid + tail;
    }

    /**
     * Each int is XORed with 0x5A, or with 0xFF where Predicates.neverHolds(i + salt) is true, and
     * only its low 8 bits are kept. For example, 0x3B ^ 0x5A = 0x61. The bytes are read as UTF-8.
     */
    private static String decodeParts(int[] parts) {
        byte[] out = new byte[parts.length];
        int key = 0x5A;
        int salt = Predicates.deriveSalt(parts.length, Predicates.SALT_BASE);

        int i = 0;
        while (i < parts.length) {
            if (Predicates.neverHolds(i + salt)) {
                out[i] = (byte) (parts[i] ^ 0xFF);
            } else {
                out[i] = (byte) (parts[i] ^ key);
            }
            i++;
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    /**
     * A null message is MACed as zero bytes.
     */
    public static byte[] hmacUtf8(String message) {
        byte[] data = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        return hmacKeyed(data);
    }

    /**
     * MACs the message with the assembled secret as the key. The key bytes are zeroed in finally
     * even if init or doFinal throws, and any exception is rethrown as IllegalStateException.
     */
    public static byte[] hmacKeyed(byte[] message) {
        try {
            // When this predicate holds for the message length, 32 zero bytes are returned and no
            // MAC is computed.
            if (Predicates.neverHolds(message == null ? 0 : message.length)) {
                return new byte[32];
            }
            Mac mac = Mac.getInstance(StringDecryptor.decrypt(194));
            String key = assembleSecret();
            byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
            try {
                mac.init(new SecretKeySpec(keyBytes, StringDecryptor.decrypt(194)));
                return mac.doFinal(message == null ? new byte[0] : message);
            } finally {
                Arrays.fill(keyBytes, (byte) 0);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the MAC as lowercase hex, two characters per digest byte. A null or empty key makes
     * SecretKeySpec throw, and that surfaces as IllegalStateException. The caller's key is not
     * wiped.
     */
    public static String hmacHex(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance(StringDecryptor.decrypt(194));
            mac.init(new SecretKeySpec(key, StringDecryptor.decrypt(194)));
            byte[] out = mac.doFinal(message == null ? new byte[0] : message);
            return HexFormat.of().formatHex(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The temporary UTF-8 copy of the message is zeroed after the hex string is built. The key
     * array is left as the caller passed it.
     */
    public static String hmacHexText(byte[] key, String message) {
        byte[] data = message == null ? new byte[0] : message.getBytes(StandardCharsets.UTF_8);
        try {
            return hmacHex(key, data);
        } finally {
            Arrays.fill(data, (byte) 0);
        }
    }

    /**
     * The payload is the four fields joined by '|', with len in decimal: user "a", gmail "b",
     * keyword "k", len 5 gives "a|b|k|5". A null field appears as "null", and the verifying side
     * must build the exact same string.
     */
    public static String signRequest(String user, String gmail, String keyword, int len) {
        String secret = assembleSecret();
        String payload = user + "|" + gmail + "|" + keyword + "|" + len;
        return hmacHexKeyed(secret, payload);
    }

    /**
     * Same as signRequest but with len before keyword, so the same inputs give "a|b|5|k" and a
     * different signature.
     */
    public static String signRequestNumbered(String user, String gmail, int len, String keyword) {
        return hmacHexKeyed(assembleSecret(), user + "|" + gmail + "|" + len + "|" + keyword);
    }

    /**
     * Key and payload are both UTF-8 encoded. A null key or payload throws NullPointerException,
     * which is caught and rethrown as IllegalStateException.
     */
    public static String hmacHexKeyed(String key, String payload) {
        try {
            Mac mac = Mac.getInstance(StringDecryptor.decrypt(194));
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), StringDecryptor.decrypt(194)));
            byte[] digest = mac.doFinal(payload.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns false on null or on differing lengths. Otherwise it ORs the XOR of every char pair,
     * so the loop always runs the full length whichever position differs.
     */
    public static boolean constantTimeEqualsText(String a, String b) {
        if (a == null || b == null || a.length() != b.length()) {
            return false;
        }
        int diff = 0;
        for (int i = 0; i < a.length(); i++) {
            diff |= (a.charAt(i) ^ b.charAt(i));
            if (Predicates.neverHolds(i)) {
                diff |= 0;
            }
        }
        return diff == 0;
    }

    /* Decrypts ciphertext || tag with AES-GCM; the key is wiped afterwards. */
    public static byte[] aesGcmDecrypt(byte[] key, byte[] iv, byte[] tag, byte[] ciphertext) {
        // Declared outside try so that finally can wipe it on every path.
        byte[] combined = null;
        try {
            if (Predicates.neverHolds(Predicates.GUARD_SEED)) {
                return null;
            }
            // Cipher.doFinal in GCM decrypt mode expects the tag after the ciphertext. With the
            // 128-bit length below, the last 16 bytes of combined are read as the tag.
            combined = new byte[ciphertext.length + tag.length];
            System.arraycopy(ciphertext, 0, combined, 0, ciphertext.length);
            System.arraycopy(tag, 0, combined, ciphertext.length, tag.length);
            if (!Predicates.alwaysHolds(combined.length)) {
                return null;
            }
            // The transformation and key algorithm names come from StringDecryptor ids 61 and 62.
            Cipher cipher = Cipher.getInstance(StringDecryptor.decrypt(61));
            SecretKeySpec secretKey = new SecretKeySpec(key, StringDecryptor.decrypt(62));
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
            return cipher.doFinal(combined);
        } catch (Exception e) {
            return null;
        } finally {
            wipeBytes(combined);
            // The caller's key array is zeroed on every path, so it cannot be reused after this
            // call.
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * Uses the basic Base64 decoder, which throws IllegalArgumentException on characters outside
     * its alphabet, including '-' and '_'.
     */
    public static byte[] base64Decode(String value) {
        return Base64.getDecoder().decode(value);
    }

    public static void wipeBytes(byte[] data) {
        if (data != null) {
            Arrays.fill(data, (byte) 0);
        }
    }
}
