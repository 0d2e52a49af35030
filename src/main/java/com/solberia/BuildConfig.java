package com.solberia;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
