package com.evretec.retro.ringtones;

/**
 * How remote sounds are played: streamed as they arrive, or downloaded first.
 */
public enum PlayerMode {
    STREAM, DOWNLOAD
}
