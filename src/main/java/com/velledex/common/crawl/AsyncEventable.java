/*
 * Immutable holder that pairs an eventable element with the URL, attribute map and state id
 * recorded alongside it.
 */
package com.velledex.common.crawl;

import java.io.Serializable;
import java.util.Map;

public class AsyncEventable implements Serializable {
    private static final long serialVersionUID = 8541892082583611990L;

    private final EventableElement _ev;
    private final String _url;
    private final Map _attrs;
    private final int _stateUid;

    public AsyncEventable( EventableElement ev, String url, Map attrs, int stateUid ) {
        _ev = ev;
        _url = url;
        _attrs = attrs;
        _stateUid = stateUid;
    }

    /**
     * Equality and the hash both use only the eventable. Two records for the same element with a
     * different URL, attributes or state therefore count as one entry in a set or as one key in a
     * map.
     */
    @Override
    public boolean equals( Object obj ) {
        if ( !( obj instanceof AsyncEventable ) ) {
            return false;
        }
        return ( (AsyncEventable) obj ).getEventable().equals( _ev );
    }

    public Map getAttrs() {
        return _attrs;
    }

    public EventableElement getEventable() {
        return _ev;
    }

    public int getStateUid() {
        return _stateUid;
    }

    public String getUrl() {
        return _url;
    }

    @Override
    public int hashCode() {
        return _ev.hashCode();
    }
}
