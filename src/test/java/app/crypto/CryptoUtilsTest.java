/*
 * Unit tests for CryptoUtils covering text comparison, assembling the secret, Base64 decoding, and
 * zeroing of the key array given to aesGcmDecrypt.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptoUtilsTest {

    @Test
    void constantTimeEqualsText() {
        assertTrue(CryptoUtils.constantTimeEqualsText("token", "token"));
        assertFalse(CryptoUtils.constantTimeEqualsText("token", "tokem"));
        // A strict prefix must compare unequal, and a null argument gives false rather than an
        // exception.
        assertFalse(CryptoUtils.constantTimeEqualsText("token", "tokens"));
        assertFalse(CryptoUtils.constantTimeEqualsText(null, "token"));
    }

    @Test
    void assembleSecretJoinsAllThreeParts() {
        String secret = CryptoUtils.assembleSecret();
        // Expected length is 10 + 9 + 9 = 28 characters.
        assertEquals(10 + 9 + 9, secret.length());
        assertFalse(secret.contains("null"));
    }

    @Test
    void base64Decode() {
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), CryptoUtils.base64Decode("aGVsbG8="));
    }

    @Test
    void aesGcmDecryptWipesTheKey() {
        byte[] key = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // The inputs are dummy zero arrays and the result is ignored, since only the key's
        // contents afterwards are checked.
        CryptoUtils.aesGcmDecrypt(key, new byte[12], new byte[16], new byte[4]);
        assertArrayEquals(new byte[16], key);
    }
}
