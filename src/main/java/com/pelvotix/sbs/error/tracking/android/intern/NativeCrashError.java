package com.pelvotix.sbs.error.tracking.android.intern;

/** An error of the game's native code; Serializable, so an Intent carries it. */
public class NativeCrashError extends Throwable {
    public NativeCrashError(String message) {
        super(message);
    }
}
