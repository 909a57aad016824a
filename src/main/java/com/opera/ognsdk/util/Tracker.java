/*
 * Declares Tracker, a public class with no fields or methods.
 */
package com.opera.ognsdk.util;

public class Tracker {
}
