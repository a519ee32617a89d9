/* Stand-in for Google Play services' error when the services are missing; never thrown here. */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
