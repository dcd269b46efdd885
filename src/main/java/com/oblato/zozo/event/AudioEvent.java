/*
 * Holds a single audio event tag, AUDIO_STOP_PLAY, for event passing.
 */
package com.oblato.zozo.event;

public enum AudioEvent {

    AUDIO_STOP_PLAY,
}
