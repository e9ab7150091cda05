// Stand-in for WebRTC (org.webrtc.audio.WebRtcAudioRecord): the capture half of the audio device
// module. Records from an android AudioRecord on its own thread (zeroed while muted); the fields and
// the *Impl methods are the ones the app reaches by reflection.
package org.webrtc.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import java.util.concurrent.atomic.AtomicBoolean;

class WebRtcAudioRecord {
    private final Object audioRecordStateLock = new Object();
    private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    private AudioRecord audioRecord;
    private Thread audioThread;
    private int sampleRate;
    private int channelCount;
    private final AtomicBoolean clientCalledStartRecording = new AtomicBoolean();
    private final AtomicBoolean nativeCalledStartRecording = new AtomicBoolean();
    private volatile boolean microphoneMute;

    void setMicrophoneMute(boolean mute) {
        microphoneMute = mute;
    }

    /** Returns the buffer size in frames, or -1 when the AudioRecord cannot be made. */
    private int initRecordingImpl(int sampleRate, int channels, boolean useLowLatency) {
        this.sampleRate = sampleRate;
        this.channelCount = channels;
        int mask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int bytes = Math.max(AudioRecord.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT),
                sampleRate / 100 * channels * 2);
        try {
            audioRecord = new AudioRecord(audioSource, sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT, bytes);
        } catch (RuntimeException e) {
            audioRecord = null;
            return -1;
        }
        return bytes / (2 * channels);
    }

    private boolean startRecordingImpl() {
        AudioRecord record = audioRecord;
        if (record == null) return false;
        record.startRecording();
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) return false;
        byte[] frame = new byte[sampleRate / 100 * channelCount * 2];
        audioThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted() && record.read(frame, 0, frame.length) >= 0) {
                if (microphoneMute) java.util.Arrays.fill(frame, (byte) 0);
            }
        }, "AudioRecordJavaThread");
        audioThread.start();
        return true;
    }

    private void stopRecordingIfNeededImpl() {
        if (audioThread != null) audioThread.interrupt();
        audioThread = null;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
        }
        audioRecord = null;
    }
}
