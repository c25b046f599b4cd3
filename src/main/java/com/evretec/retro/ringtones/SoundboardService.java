package com.evretec.retro.ringtones;

/**
 * The audio service of the soundboard screens, with its own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        // This differs from AudioService's prefix, so the two services' actions never match each
        // other.
        return "com.evretec.retro.ringtones.soundboard.action.";
    }
}
