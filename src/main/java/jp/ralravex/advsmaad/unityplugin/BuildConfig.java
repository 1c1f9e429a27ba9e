package jp.ralravex.advsmaad.unityplugin;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
