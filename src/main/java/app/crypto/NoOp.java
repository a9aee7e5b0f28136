/*
 * Holds static methods whose bodies are empty, so calling any of them has no effect.
 */
package app.crypto;

public final class NoOp {

    private NoOp() {
    }

    /** Noop.  */
    public static void first()  {
    }

    /** Noop.  */
    public static void second()  {
    }

    public static void apply(boolean first, boolean second, boolean third, boolean fourth) {
    }
}
