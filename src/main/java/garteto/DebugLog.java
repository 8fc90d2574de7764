/*
 * Static helpers that build, join and log strings. newResultMap logs its step before handing back
 * a new HashMap for the caller to fill, and logBytes adds hex to a builder made by builder.
 */
package garteto;

import java.util.HashMap;
import java.util.Map;

/**
 * Small logging helpers of the swipe tasks.
 */
public final class DebugLog {

    /**
     * Logs the step and returns the empty map that its result goes into.
     */
    public static Map<String, String> newResultMap(String tag, String msg) {
        ProtocolUtils.logDebug(tag, msg);
        return new HashMap<>();
    }

    /**
     * Each call gives a new builder, so hex added by an earlier logBytes call does not reach the
     * next log line.
     */
    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Logs the builder's text followed by the bytes in hex.
     */
    public static void logBytes(byte[] bytes, StringBuilder builder, String tag) {
        // The builder passed in is changed by the append; reusing it would repeat the earlier
        // text.
        ProtocolUtils.logDebug(tag, builder.append(ProtocolUtils.bytesToHex(bytes)).toString());
    }
}
