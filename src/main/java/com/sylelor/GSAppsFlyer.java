/*
 * AppsFlyer's customer ID for the device report; native code sets it.
 */
package com.sylelor;

public class GSAppsFlyer {

    public static String s_customerID = "";
}
