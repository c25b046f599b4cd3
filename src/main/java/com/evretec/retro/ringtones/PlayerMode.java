package com.evretec.retro.ringtones;

/**
 * How remote sounds are played: streamed as they arrive.
 */
public enum PlayerMode {
    STREAM
}
