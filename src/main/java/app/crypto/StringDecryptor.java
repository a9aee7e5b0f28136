package app.crypto;

/*
 * Placeholder for the table of hidden strings, which is not in this source.
 * decrypt(id) stands for the hidden string with that id; it resolves none and throws,
 * so the callers that need one end in their own catch blocks.
 */
public final class StringDecryptor {

    private StringDecryptor() {
    }

    public static String decrypt(int id) {
        // The message carries the id, so a failing caller's log shows which string was asked for.
        throw new IllegalStateException("hidden string " + id + " is not in this source");
    }
}
