/*
 * Keeps the current token and username in static fields for the life of the process, stored as
 * Base64 text and decoded back on each read. Nothing is persisted, and clearCredentials resets
 * both to null.
 */
package com.cynovia.commercial.sales.cvp.serviceapi;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public final class SecureStore {

    private static String token = null;
    private static String username = null;

    /**
     * Clears all stored credentials
     */
    public static void clearCredentials() {
        token = null;
        username = null;
    }

    public static String getToken() {
        return token != null ? decode(token) : null;
    }

    public static void setToken(String token) {
        // A null argument is ignored, so it cannot clear a stored token; clearCredentials does
        // that.
        if (token != null) {
            SecureStore.token = encode(token);
        }
    }

    public static String getUsername() {
        return username != null ? decode(username) : null;
    }

    public static void setUsername(String username) {
        if (username != null) {
            SecureStore.username = encode(username);
        }
    }

    private static String encode(String text) {
        String encText = null;
        try {
            // Base64.DEFAULT inserts line breaks in long output; decode accepts them, so a round
            // trip returns the original text.
            encText = Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            encText = "";
        }
        return encText;
    }

    private static String decode(String encText) {
        String decText = null;
        try {
            byte[] decBytes = Base64.decode(encText.getBytes("US-ASCII"), Base64.DEFAULT);
            decText = new String(decBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            decText = "";
        }
        return decText;
    }

}
