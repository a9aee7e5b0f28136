/*
 * Checks that ByteScrambler.decrypt restores encrypted bytes and returns an empty array for a
 * flipped last byte, a first byte set to 2, or twelve zero bytes, and that encrypting empty input
 * gives an empty array.
 */
package app.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteScramblerTest {

    @Test
    void roundTripsAndRejectsDamagedInput() {
        byte[] plain = "scrambled bytes".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = ByteScrambler.encrypt(plain);
        assertArrayEquals(plain, ByteScrambler.decrypt(sealed));

        // Each damaged case works on its own clone, so later cases still start from the intact
        // sealed array.
        byte[] flipped = sealed.clone();
        flipped[flipped.length - 1] ^= 1;
        assertEquals(0, ByteScrambler.decrypt(flipped).length);
        byte[] wrongVersion = sealed.clone();
        wrongVersion[0] = 2;
        assertEquals(0, ByteScrambler.decrypt(wrongVersion).length);
        assertEquals(0, ByteScrambler.decrypt(new byte[12]).length);
        assertEquals(0, ByteScrambler.encrypt(new byte[0]).length);
    }
}
