/*
 * Command-line demo that, for each argument, round-trips the text through SecureCodec and
 * ByteScrambler, prints both results, then damages one sealed byte and prints what decrypt
 * returns. With two or more arguments it also compares the first two.
 */
import app.crypto.ByteScrambler;
import app.crypto.CryptoUtils;
import app.crypto.SecureCodec;

import java.nio.charset.StandardCharsets;

/* Run after the build: java -cp target/classes example/Example.java TEXT... */
public class Example {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: java -cp target/classes example/Example.java TEXT...");
            return;
        }
        for (String text : args) {
            byte[] sealed = SecureCodec.encryptText(text);
            System.out.println("SecureCodec:   " + SecureCodec.decryptText(sealed));
            byte[] scrambled = ByteScrambler.encrypt(text.getBytes(StandardCharsets.UTF_8));
            System.out.println("ByteScrambler: " + new String(ByteScrambler.decrypt(scrambled), StandardCharsets.UTF_8));
            // Flipping the low bit of the last byte alters the sealed message, so the printed
            // length shows how decrypt treats damaged input.
            sealed[sealed.length - 1] ^= 1;
            System.out.println("one byte flipped gives " + SecureCodec.decrypt(sealed).length + " bytes");
        }
        if (args.length > 1) {
            System.out.println("first two equal: " + CryptoUtils.constantTimeEqualsText(args[0], args[1]));
        }
    }
}
