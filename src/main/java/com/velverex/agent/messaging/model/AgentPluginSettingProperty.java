/*
 * Carries one plugin setting's name and value as a serializable pair, read only through its two
 * getters.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

/**
 * A named value of an agent plugin setting, read from the management console's XML.
 */
public class AgentPluginSettingProperty implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
