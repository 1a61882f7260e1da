package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's tone player, which no package registry serves. This host has
 * no such device: a tone is accepted and plays silently.
 */
public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Play makes no sound in this stub, unlike the phone's class.
     */
    public void play(int loops) {
    }

    public void stop() {
    }
}
