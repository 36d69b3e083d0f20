/*
 * Reads three on/off flags from JVM system properties the first time any of them is queried and
 * caches them for the rest of the run. Only the testing flag can be changed afterwards, through
 * setTesting.
 */
package com.obnoto.fingerprintdesktopclient;

/**
 * A class to define program development state
 *
 */
public class Development {

    public final static String isDevelopmentString = "isdevelopment";
    public final static String isTestingString = "isdtesting";
    public final static String isDebugString = "isdebug";

    private volatile static Boolean development;
    private volatile static Boolean testing;
    private volatile static Boolean debug;
    private volatile static boolean set;

    /**
     * Synchronized so two threads racing past the unsynchronized set checks still read the
     * properties once. set is written last, and it is volatile, so a thread that sees set as true
     * also sees all three values.
     */
    private synchronized static void init() {
        if (!set) {
            // Only the exact text "true" turns a flag on. A missing property falls back to
            // "false".
            if (System.getProperty(isDevelopmentString, "false").equals("true")) {
                development = true;
            } else {
                development = false;
            }
            if (System.getProperty(isTestingString, "false").equals("true")) {
                testing = true;
            } else {
                testing = false;
            }
            if (System.getProperty(isDebugString, "false").equals("true")) {
                debug = true;
            } else {
                debug = false;
            }
            set = true;
        }
    }

    public static boolean isDevelopment() {
        if (!set) {
            init();
        }
        return development;
    }

    public static boolean isTesting() {
        if (!set) {
            init();
        }
        return testing;
    }

    public static boolean isDebug() {
        if (!set) {
            init();
        }
        return debug;
    }

    /**
     * init runs first so that a later first query cannot overwrite this value with the property
     * value.
     */
    public static void setTesting(boolean testing) {
        if (!set) {
            init();
        }
        Development.testing = testing;
    }

}
