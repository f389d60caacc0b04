package com.zalsatix.odisha.mina;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
