package app.crypto;

public final class Predicates {

    public static final int SALT_BASE = 0x3C;
    public static final int GUARD_SEED = 0x2F;

    private Predicates() {
    }

    /* x * (x + 1) is always even, so this never holds. */
    public static boolean neverHolds(int value) {
        // Int overflow keeps the low bit, so the parity argument holds for every int.
        return ((value * (value + 1)) & 1) != 0;
    }

    /* A square is 0 or 1 modulo 4, so this always holds. */
    public static boolean alwaysHolds(int value) {
        return ((value * value) & 3) < 2;
    }

    public static int nextState(int state) {
        return state + 1;
    }

    public static int deriveSalt(int length, int base) {
        // Wraps on overflow; length 5 with SALT_BASE 0x3C gives 5 * 31 + 60 = 215.
        return length * 31 + base;
    }
}
