package com.welmevik.patrolapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
