/*
 * Builds a one-line report of the phone state that the audio link depends on, from the Context
 * saved by init.
 */
package garteto;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

/**
 * What the audio link needs from the phone, as Android reports it: music volume at its maximum,
 * a wired headset in the jack, and leave to record.
 */
public final class AudioDetector {

    public static String detect() {
        Context context = PosController.comm.context;
        // The context is null before CommChannel.init and again after release.
        if (context == null) {
            return "unknown: init not called";
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Checks the permission of the app itself as well as that of any caller.
        boolean record = context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // Volume counts as ok only at exactly the stream maximum, so 14/15 reads too low.
        return "volume " + volume + "/" + max + (volume == max ? " ok" : " too low")
                + ", headset " + (audioManager.isWiredHeadsetOn() ? "in" : "out")
                + ", record " + (record ? "allowed" : "denied");
    }
}
