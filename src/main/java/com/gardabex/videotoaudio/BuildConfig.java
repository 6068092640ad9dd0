package com.gardabex.videotoaudio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
