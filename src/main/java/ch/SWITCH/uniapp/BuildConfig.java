package ch.SWITCH.uniapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
