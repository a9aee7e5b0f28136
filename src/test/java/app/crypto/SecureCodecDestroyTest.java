package app.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/* Runs in a JVM of its own (surefire reuseForks false): destroy() is process-wide. */
class SecureCodecDestroyTest {

    @Test
    void destroyStopsEveryCall() {
        // Sealed before destroy, so the last check covers data that was valid.
        byte[] sealed = SecureCodec.encryptText("kept");
        // Every later call in this JVM returns empty output, including decrypting earlier
        // ciphertext.
        SecureCodec.destroy();
        assertTrue(SecureCodec.isDestroyed());
        assertEquals(0, SecureCodec.encrypt(new byte[] {1, 2}).length);
        assertEquals(0, SecureCodec.encryptText("text").length);
        assertEquals(0, SecureCodec.decrypt(sealed).length);
    }
}
