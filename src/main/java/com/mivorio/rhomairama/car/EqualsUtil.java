package com.mivorio.rhomairama.car;

/**
 * Null-safe equality: two nulls are equal, a null equals nothing else.
 */
final class EqualsUtil {

    private EqualsUtil() {
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
