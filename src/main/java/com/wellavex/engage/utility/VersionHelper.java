package com.wellavex.engage.utility;

public class VersionHelper {

    /**
     * Below zero, zero or above zero as version a is lower than, equal to or higher than b,
     * comparing the dot-separated numbers one by one; a missing number counts as 0. An empty
     * version is below every other.
     */
    public static int versionCompare(String a, String b) {
        if (a.isEmpty() || b.isEmpty()) {
            return Boolean.compare(!a.isEmpty(), !b.isEmpty());
        }
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) {
                return l < r ? -1 : 1;
            }
        }
        return 0;
    }
}
