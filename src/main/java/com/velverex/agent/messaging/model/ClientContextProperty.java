/*
 * Names of client context properties. Only PARENT_NAME is defined.
 */
package com.velverex.agent.messaging.model;

public enum ClientContextProperty {

    PARENT_NAME

}
