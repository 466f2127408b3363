package com.belrofen.androidapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
