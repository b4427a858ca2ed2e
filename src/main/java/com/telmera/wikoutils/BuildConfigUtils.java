/*
 * Works out build flags and a version suffix once, caches each in a static field, and returns the
 * cached value on later calls. Both the dev and demo flags always come out false. The suffix is
 * whatever follows the first hyphen of the version name.
 */
package com.telmera.wikoutils;

public class BuildConfigUtils {
    /**
     * -1 means not worked out yet, 0 means false and 1 means true.
     */
    private static int mIsDevVersion = -1;
    private static int mIsDemoVersion = -1;

    private static String mVersionSuffix;

    public static boolean isDevVersion() {
        if (mIsDevVersion == -1) {
            mIsDevVersion = 0;
        }

        return mIsDevVersion == 1;
    }

    public static String getVersionSuffix() {
        if (mVersionSuffix != null) {
            return mVersionSuffix;
        }
        mVersionSuffix = "";

        // This name has no hyphen, so split gives one block and the suffix stays empty.
        String VERSION_NAME = "3.0.20.42";
        int i = 1;
        String[] blocks = VERSION_NAME.split("-");

        if (blocks.length <= 1) {
            return mVersionSuffix;
        }

        // Joins every block after the first with hyphens, so "3.0-beta-2" would give "beta-2".
        for (i = 1; i < blocks.length; i++) {
            if (mVersionSuffix.length() > 0) {
                mVersionSuffix += "-";
            }
            mVersionSuffix += blocks[i];
        }

        return mVersionSuffix;
    }

    public static boolean hasVersionSuffix() {
        String suffix = getVersionSuffix();
        return suffix != null && suffix.length() != 0;
    }

    public static boolean isDemoVersion() {
        if (mIsDemoVersion == -1) {
            mIsDemoVersion = 0;
        }

        return mIsDemoVersion == 1;
    }
}
