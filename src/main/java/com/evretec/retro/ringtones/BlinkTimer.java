package com.evretec.retro.ringtones;

/**
 * Holds the tick that makes a view blink.
 */
final class BlinkTimer {
    /**
     * Set once at construction; a timer cannot be given another tick.
     */
    private final Runnable tick;

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
