package com.evretec.retro.ringtones;

import java.util.Objects;

/**
 * Static methods only; the private constructor keeps it from being instantiated.
 */
final class EqualityHelper {
    private EqualityHelper() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
