package com.pelvotix.agentalice.fix404;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
