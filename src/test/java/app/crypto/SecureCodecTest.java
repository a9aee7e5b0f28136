/*
 * Tests SecureCodec: non-ASCII text round-trips with a fresh nonce each time, char results reach a
 * consumer and are zeroed after it returns, and refreshKeys makes earlier cipher text unreadable.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecureCodecTest {

    @Test
    void textRoundTripsWithFreshNonce() {
        String text = "Grüße, señor";
        byte[] first = SecureCodec.encryptText(text);
        assertEquals(text, SecureCodec.decryptText(first));
        // Encrypting the same text twice must give different bytes, which shows a fresh nonce per
        // call.
        assertFalse(Arrays.equals(first, SecureCodec.encryptText(text)));
        assertEquals(0, SecureCodec.encryptText("").length);
        assertEquals(0, SecureCodec.encryptText(null).length);
    }

    @Test
    void charsAreHandedOnAndWiped() {
        byte[] sealed = SecureCodec.encryptText("pass");
        assertArrayEquals("pass".toCharArray(), SecureCodec.decryptChars(sealed));
        // A one-slot array lets the lambda keep a reference to the array it was given, so that
        // array can be checked after decryptAndConsume returns.
        char[][] seen = new char[1][];
        SecureCodec.decryptAndConsume(sealed, chars -> {
            assertArrayEquals("pass".toCharArray(), chars);
            seen[0] = chars;
        });
        assertArrayEquals(new char[4], seen[0]);
        assertEquals("pass", SecureCodec.decryptAndApply(sealed, String::new));
    }

    @Test
    void refreshedKeysDropOldCipherTextAndCountEncryptions() {
        byte[] old = SecureCodec.encryptText("before");
        SecureCodec.refreshKeys();
        // After a refresh the old message decrypts to an empty string rather than throwing.
        assertEquals("", SecureCodec.decryptText(old));
        // The count is read just before the single encryption below, so other calls made earlier
        // in the process do not affect the check.
        long count = SecureCodec.getEncryptCount();
        byte[] fresh = SecureCodec.encryptText("after");
        assertEquals(count + 1, SecureCodec.getEncryptCount());
        assertEquals("after", SecureCodec.decryptText(fresh));
    }
}
