package com.rallavel.nationzSD;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
