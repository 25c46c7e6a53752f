package com.galvilio.strangers.rtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import logging.core.AppLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes the call's audio while a video chat runs: communication mode with audio focus, played on
 * a wired headset while one is plugged in and on the speaker phone otherwise. The device's audio
 * settings that it changes are put back on stop.
 */
public class AudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE, WIRED_HEADSET, EARPIECE
    }

    public interface AudioManagerEvents {
        /** The device the audio now plays on, and every device it could play on. */
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private final Context context;
    private final android.media.AudioManager audioManager;
    private AudioManagerEvents events;
    private AudioDevice selectedAudioDevice;
    private boolean hasWiredHeadset;
    private int savedAudioMode;
    private boolean savedIsSpeakerPhoneOn;
    private boolean savedIsMicrophoneMute;

    private final android.media.AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
            new android.media.AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    AppLog.debug("onAudioFocusChange: " + focusChange);
                }
            };

    // The headset plug broadcast's "state" extra is 1 while a headset is plugged in.
    private final BroadcastReceiver wiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1;
            updateAudioDeviceState();
        }
    };

    public static AudioManager create(Context context) {
        return new AudioManager(context);
    }

    private AudioManager(Context context) {
        this.context = context;
        this.audioManager = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void start(AudioManagerEvents audioManagerEvents) {
        AppLog.debug("start");
        events = audioManagerEvents;

        savedAudioMode = audioManager.getMode();
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn();
        savedIsMicrophoneMute = audioManager.isMicrophoneMute();
        hasWiredHeadset = audioManager.isWiredHeadsetOn();

        audioManager.requestAudioFocus(audioFocusChangeListener, android.media.AudioManager.STREAM_VOICE_CALL,
                android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        audioManager.setMode(android.media.AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setMicrophoneMute(false);

        updateAudioDeviceState();
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void stop() {
        AppLog.debug("stop");
        context.unregisterReceiver(wiredHeadsetReceiver);

        audioManager.setSpeakerphoneOn(savedIsSpeakerPhoneOn);
        audioManager.setMicrophoneMute(savedIsMicrophoneMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(audioFocusChangeListener);
        events = null;
    }

    /**
     * The speaker phone is always there; the headset replaces the earpiece (which needs
     * telephony) while it is plugged in, and is then the one played on.
     */
    private void updateAudioDeviceState() {
        Set<AudioDevice> audioDevices = new HashSet<AudioDevice>();
        audioDevices.add(AudioDevice.SPEAKER_PHONE);
        if (hasWiredHeadset) {
            audioDevices.add(AudioDevice.WIRED_HEADSET);
        } else if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            audioDevices.add(AudioDevice.EARPIECE);
        }

        AudioDevice device = hasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.SPEAKER_PHONE;
        if (device != selectedAudioDevice) {
            selectedAudioDevice = device;
            audioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            events.onAudioDeviceChanged(selectedAudioDevice, audioDevices);
        }
    }
}
