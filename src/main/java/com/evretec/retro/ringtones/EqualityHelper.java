package com.evretec.retro.ringtones;

final class EqualityHelper {
    private EqualityHelper() {
    }

    /**
     * True when both are null or a equals b.
     */
    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
