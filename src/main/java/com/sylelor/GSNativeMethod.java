/*
 * The game's native side: strings for the game's socket and notifications for the native game.
 */
package com.sylelor;

public class GSNativeMethod {

    public static native void sendSocketString(String string);

    public static native void receiveSocketString(String string);

    public static native void postNotificationMessage(String key);
}
