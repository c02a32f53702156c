package com.vd.tyrix.app;

public final class AppMetadata {
    private AppMetadata() {
    }

    /**
     * True when the program runs with -Dtyrix.debug=true; debug switches are read only then.
     */
    public static boolean debugBuild() {
        return Boolean.getBoolean("tyrix.debug");
    }
}
