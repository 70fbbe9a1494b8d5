/*
 * Holds one shared string constant for use as a log tag.
 */
package net.norvotra.android.def;

public final class LogDef {
    //LogTag
    public static final String TAG_VOLLEY = "VOLLEY";
}
