// Stand-in for WebRTC (org.webrtc.PeerConnectionFactory): keeps the field-trial string the app sets.
package org.webrtc;

public class PeerConnectionFactory {
    private static volatile String fieldTrials = "";

    public static void initializeFieldTrials(String fieldTrialsInitString) {
        fieldTrials = fieldTrialsInitString;
    }
}
