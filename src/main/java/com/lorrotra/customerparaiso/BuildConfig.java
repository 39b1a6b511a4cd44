package com.lorrotra.customerparaiso;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
