package com.mycompany.KnightsAndPeasants;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
