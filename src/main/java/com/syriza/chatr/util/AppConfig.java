package com.syriza.chatr.util;

public class AppConfig {
    /** The stand-in server on this machine; AppUtils.setBaseUrl replaces it. */
    public static String baseUrl = "http://127.0.0.1:3000";
    public static String configUrl = baseUrl + "/config";
    public static boolean useStaging = false;
}
