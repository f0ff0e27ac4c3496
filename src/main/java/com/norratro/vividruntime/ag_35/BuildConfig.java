package com.norratro.vividruntime.ag_35;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
