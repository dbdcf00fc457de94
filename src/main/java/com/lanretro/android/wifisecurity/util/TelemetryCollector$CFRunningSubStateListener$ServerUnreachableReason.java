/*
 * Reasons attached to a server-unreachable report; each constant's name is sent as the tracked
 * string.
 */
package com.lanretro.android.wifisecurity.util;

enum TelemetryCollector$CFRunningSubStateListener$ServerUnreachableReason {
    NoInternetAccess, NotReachable;
}
