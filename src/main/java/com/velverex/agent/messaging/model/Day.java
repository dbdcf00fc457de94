/*
 * Days of the week as three-letter constants, Monday first.
 */
package com.velverex.agent.messaging.model;

public enum Day {

    MON, TUE, WED, THU, FRI, SAT, SUN

}
