package com.ralnenia.BatteryPredictionLite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
