/*
 * The player's session key, which native code hands in after login.
 */
package com.sylelor;

public class GSAccount {

    private static String sSessionKey = "";

    public static void setSessionKey(String sessionKey) {
        sSessionKey = sessionKey;
    }

    public static String getSessionKey() {
        return sSessionKey;
    }
}
