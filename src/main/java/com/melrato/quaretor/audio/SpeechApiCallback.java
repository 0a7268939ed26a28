/*
 * Callback through which recognized speech text is handed back to its listener.
 */
package com.melrato.quaretor.audio;

public interface SpeechApiCallback {
    public void SpeechComplete(String rexult);
}
