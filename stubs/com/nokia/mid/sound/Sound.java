package com.nokia.mid.sound;

import javax.microedition.media.Manager;

/**
 * Stand-in for the Nokia UI API's tone player, which no registry serves: hands each tone on to
 * MIDP's Manager.playTone.
 */
public class Sound {

    private final int note;
    private final int duration;
    private int volume = 100;

    public Sound(int freq, long duration) {
        // MIDI note 69 is A4, 440 Hz, with 12 notes an octave.
        note = 69 + (int) Math.round(12 * Math.log(freq / 440.0) / Math.log(2));
        this.duration = (int) duration;
    }

    /** Gain 0-255 becomes the volume 0-100. */
    public void setGain(int gain) {
        volume = gain * 100 / 255;
    }

    public void play(int loop) {
        try {
            Manager.playTone(note, duration, volume);
        } catch (Exception e) {
        }
    }

    /** A tone lasts only its duration, so there is nothing to stop. */
    public void stop() {
    }
}
