/*
 * Keeps one BroadcastReceiver registered for headset plug events, along with a pluggedIn flag that
 * CommChannel.connect checks before opening the audio link. start seeds the flag from
 * AudioManager, registers the receiver and publishes the instance. Each later plug event updates
 * the flag and calls the device listener.
 */
package garteto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Follows the headset jack: init for the audio link starts it, release stops it. Plug events go
 * on to PosController.deviceListener.
 */
public final class AudioState extends BroadcastReceiver {
    public static AudioState instance = null;
    /**
     * Volatile so that a read from any thread sees the receiver's latest write.
     */
    public volatile boolean pluggedIn = false;
    private Context context;

    static void start(Context context) {
        // Stopping first unregisters any earlier receiver, so repeated starts never leave two
        // registered.
        stop();
        AudioState state = new AudioState();
        // The application context keeps the registration independent of the caller's lifetime, and
        // stop unregisters through the same context.
        state.context = context.getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        state.pluggedIn = audioManager.isWiredHeadsetOn();
        state.context.registerReceiver(state, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        instance = state;
    }

    static void stop() {
        if (instance != null) {
            instance.context.unregisterReceiver(instance);
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra counts as unplugged.
        pluggedIn = intent.getIntExtra("state", 0) == 1;
        String name = intent.getStringExtra("name");
        if (pluggedIn) {
            PosController.deviceListener.onPlugin(name);
        } else {
            PosController.deviceListener.onPlugout(name);
        }
    }
}
