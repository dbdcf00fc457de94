/*
 * Hard or soft cache flush mode, each with a display description. isHidden returns false for both.
 */
package com.velverex.agent.messaging.model;

public enum CacheFlushMode implements FriendlyEnum<CacheFlushMode> {

    HARD("Hard"),
    SOFT("Soft");

    /**
     * A constant false, so no mode is ever reported as hidden.
     */
    private final boolean hidden = false;
    private final String description;

    private CacheFlushMode(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isHidden() {
        return this.hidden;
    }
}
