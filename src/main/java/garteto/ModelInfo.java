/*
 * Keeps the default audio modem parameters and helpers for address strings. getConnectInfo joins
 * the device maker and model with the defaults into one line. normalizeAddress trims any address
 * and upper-cases only MAC-shaped ones. parseParams splits a parameter string into a map with
 * lower-cased keys. The defaults array is static and public, so every caller sees the same four
 * values.
 */
package garteto;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Audio link settings. An audio address carries its modem parameters as key=value pairs split by
 * ';', '&' or ',', such as "leadingnumber=300;npacklen=20".
 */
public final class ModelInfo {
    /** Sample rate, channels, bits per sample, leading number. */
    public static final int[] defaultParams = {44100, 1, 8, 100};

    public static String getConnectInfo() {
        // With the defaults, maker X and model Y give "X Y rate=44100 channels=1 bits=8
        // leadingnumber=100".
        return Build.MANUFACTURER + " " + Build.MODEL + " rate=" + defaultParams[0] + " channels="
                + defaultParams[1] + " bits=" + defaultParams[2] + " leadingnumber=" + defaultParams[3];
    }

    /**
     * Trims the address; a Bluetooth MAC is upper-cased as Android requires. null gives "".
     */
    public static String normalizeAddress(String address) {
        if (address == null) {
            return "";
        }
        address = address.trim();
        // Six colon-separated hex pairs in either case match, so " aa:bb:cc:dd:ee:ff " becomes
        // "AA:BB:CC:DD:EE:FF"; any other text comes back trimmed only.
        if (address.matches("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
            // Locale.ROOT keeps upper-casing the same whatever the device locale is.
            return address.toUpperCase(Locale.ROOT);
        }
        return address;
    }

    /**
     * Keys are lower-cased; a pair without '=' is skipped.
     */
    public static Map<String, String> parseParams(String address) {
        Map<String, String> params = new HashMap<>();
        // For example, "NPackLen = 20;x;=5" gives {npacklen=20}. "x" has no '=', and "=5" has '='
        // at index 0, which eq > 0 rejects.
        for (String pair : address.split("[;&,]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                // A repeated key keeps its last value. A pair like "a=" stores an empty string.
                params.put(pair.substring(0, eq).trim().toLowerCase(Locale.ROOT), pair.substring(eq + 1).trim());
            }
        }
        return params;
    }
}
