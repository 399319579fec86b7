/*
 * Stand-in for Play services' exception when Play services need the user to repair them.
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
