/*
 * Declares a final class with no fields, methods or declared constructors.
 */
package com.elvovia.ad.util;

public final class Empty {
}
