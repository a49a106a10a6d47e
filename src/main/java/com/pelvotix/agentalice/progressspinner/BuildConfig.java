package com.pelvotix.agentalice.progressspinner;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
