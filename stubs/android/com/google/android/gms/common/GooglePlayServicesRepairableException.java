/* Stand-in for Google Play services' error when the services need an update; never thrown here. */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
