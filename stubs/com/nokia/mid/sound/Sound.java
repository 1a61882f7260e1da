package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's tone player, which no package registry serves. It keeps the
 * tone data it is given and only records whether it is playing; no sound is made.
 */
public class Sound {

    private final byte[] data;

    private final int type;

    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loops) {
        playing = data != null && type >= 0 && loops >= 0;
    }

    public void stop() {
        playing = false;
    }
}
