package com.renritro.shopping;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
