package net.pririlor.infzmreader;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
