/*
 * Holds two public static, non-final strings that any code can reassign at runtime.
 */
package com.jalrinix.tko.model;

public class Config {

    /**
     * Ends with a slash, so appended paths should omit a leading one.
     */
    public static String BASE_URL = "https://backend.example/";

    public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

}
