/*
 * Six network connection categories, including the ALL, NONE and NA markers.
 */
package com.velverex.agent.messaging.model;

public enum ConnectionType {

    WIFI, CELLULAR, NONE, ALL,
    ROAMING, NA;
}
