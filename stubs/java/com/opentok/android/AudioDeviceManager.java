/*
 * Stand-in for the OpenTok Android SDK (com.opentok.android), which cannot be had here: holds the
 * audio device the sessions of this process use. Only the members the app calls.
 */
package com.opentok.android;

public class AudioDeviceManager {

    private AudioDeviceManager() {
    }

    /**
     * Sets the device the next connected session starts.
     *
     * @throws IllegalStateException while another device is in use by a connected session
     */
    public static void setAudioDevice(BaseAudioDevice device) {
        Hub.setAudioDevice(device);
    }
}
