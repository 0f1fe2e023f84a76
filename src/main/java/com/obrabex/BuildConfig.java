package com.obrabex;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
