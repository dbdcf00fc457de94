/*
 * Five cache mode levels, from maximum down to measure-only, plus custom.
 */
package com.velverex.agent.messaging.model;

public enum CacheMode {

    MAXIMUM, STANDARD, MINIMUM, CUSTOM, MEASURE_ONLY

}
