/*
 * Steers AudioManager routing from wired-headset plug broadcasts and Bluetooth connection-state
 * broadcasts. Plugging in a wired headset turns the speakerphone off, and unplugging turns it back
 * on. A Bluetooth connection turns the speakerphone off and starts SCO, and a disconnection undoes
 * those steps in reverse order. Intents with no action, or a missing audio service, are ignored.
 */
package com.garlenex.fourSecure.camTab;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.garlenex.fourSecure.helpers.LogUtils;

/**
 * Switches the intercom audio between the loudspeaker and a headset: a wired or Bluetooth headset
 * that connects takes the audio, and when it goes away the loudspeaker takes it back.
 */
public class HeadphoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null)
            return;

        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // state 1 = plugged, 0 = unplugged
            boolean plugged = intent.getIntExtra("state", 0) == 1;
            // A missing state extra defaults to 0, so it counts as unplugged and turns the speaker
            // on.
            audioManager.setSpeakerphoneOn(!plugged);
            LogUtils.INSTANCE.d("climax.4secure", "[HeadphoneReceiver] wired headset plugged = " + plugged);
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)
                || BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Headset broadcasts carry EXTRA_STATE and adapter broadcasts carry
            // EXTRA_CONNECTION_STATE, so the first is read with the second as its fallback. If
            // neither is present, the state counts as disconnected and the speaker is restored.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothProfile.STATE_DISCONNECTED));
            // Intermediate states such as connecting or disconnecting change no routing, but they
            // are still logged.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                audioManager.setSpeakerphoneOn(false);
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
                audioManager.setSpeakerphoneOn(true);
            }
            LogUtils.INSTANCE.d("climax.4secure", "[HeadphoneReceiver] bluetooth headset state = " + state);
        }
    }
}
