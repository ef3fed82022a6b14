package com.mycompany.KNP;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
