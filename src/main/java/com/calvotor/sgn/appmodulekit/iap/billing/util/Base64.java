package com.calvotor.sgn.appmodulekit.iap.billing.util;

public class Base64 {
    /** Standard Base64 with padding and no line breaks. */
    public static String encode(byte[] input) {
        return android.util.Base64.encodeToString(input, android.util.Base64.NO_WRAP);
    }
}
