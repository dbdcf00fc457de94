/*
 * Describes what a sync should visit. A plan holds protocol actions plus crawl sequences. Each
 * sequence starts from a URL, with optional POST data and headers, and is either followed to a
 * link depth, optionally with eventable configs, or driven by an explicit list of actions. Each
 * action targets an element by xpath or selector and names the events to fire. Asserts in the
 * sequence setters keep depth and actions apart. The isEqual methods compare field by field so
 * that duplicate sequences or actions can be detected.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Data structure with a list of crawl actions for use in building a crawl tree.
 */
public class CrawlPlan {
    /** Actions to register for syncing */
    private ProtocolCrawlAction[] protocols;
    /**
     * @see CrawlSequence
     */
    private CrawlSequence[] sequences;

    /**
     * Both arrays start out null and are filled in through the setters.
     */
    public CrawlPlan() {
    }

    /**
     * Class for containing a starting list of actions to perform during sync.
     */
    public static class CrawlAction implements Serializable {
        private static final long serialVersionUID = 2949149820646804030L;

        /**
         * Compared through isSameAttrs, so a null map and an empty map are treated as different.
         */
        private Map    attrs;
        /**
         * @deprecated  Use {@link #events}.
         */
        @Deprecated
        private String event;
        /**
         * Preferred over the deprecated single event. Either field, both, or neither may be set.
         */
        private String[] events;
        private String selector;
        private String xpath;

        public CrawlAction() {
        }

        /**
         * When both maps are present, Map.equals decides. Otherwise the result is true only when
         * both are null, so null against an empty map gives false.
         */
        private boolean isSameAttrs( CrawlAction action ) {
            return ( attrs != null && action.attrs != null) ? attrs.equals( action.attrs ) : attrs == action.attrs;
        }

        public Map getAttrs() {
            return attrs;
        }

        /**
         * @deprecated Use getEvents().
         */
        @Deprecated
        public String getEvent() {
            return event;
        }

        /**
         * When only the legacy event is set, it is wrapped in a one-element array. When both are
         * set, the legacy event is dropped here. When neither is set, null is returned.
         */
        public String[] getEvents() {
            if (events == null && event != null) {
                return new String[] {event};
            }
            return events;
        }

        public String getSelector() {
            return selector;
        }

        /**
         * Gets a unified list of events (event first).
         * @return events combined
         */
        public String[] getUnifiedEvents() {
            // Unlike getEvents, this never drops the legacy event and never returns null. For
            // example, event "click" with events {"hover","focus"} gives
            // {"click","hover","focus"}. An empty legacy event is skipped, and neither field set
            // gives an empty array.
            final String [] es = events != null ? events : new String[0];
            final String [] all = new String[es.length + (StringUtils.isEmpty( event ) ? 0 : 1)];
            if ( !StringUtils.isEmpty( event ) ) {
                all[0] = event;
            }
            System.arraycopy( es, 0, all, StringUtils.isEmpty( event ) ? 0 : 1, es.length );
            return all;
        }

        public String getXpath() {
            return xpath;
        }

        /**
         * The legacy event and the array are compared separately, so an action holding only event
         * "click" does not equal one holding only events {"click"}. Two null arrays are equal.
         */
        public boolean isEqual( CrawlAction action ) {
            return this == action
                    || ( StringUtils.equals( xpath, action.xpath )
                    && StringUtils.equals( selector, action.selector )
                    && StringUtils.equals( event, action.event )
                    && Arrays.equals( events, action.events )
                    && isSameAttrs( action ));
        }

        public void setAttrs( Map attrs ) {
            this.attrs = attrs;
        }

        /**
         * @deprecated Use setEvents().
         */
        @Deprecated
        public void setEvent( String event ) {
            this.event = event;
        }

        public void setEvents( String[] events ) {
            this.events = events;
        }

        public void setSelector( String selector ) {
            this.selector = selector;
        }

        public void setXpath( String xpath ) {
            this.xpath = xpath;
        }

        @Override
        public String toString() {
            // The text shows the first array event if the array exists, otherwise the legacy
            // event, and then the xpath if it is non-empty, otherwise the selector. For example,
            // "click@//a[1]".
            return (events == null ? event : events[0]) + "@" + (xpath != null && xpath.length() != 0 ? xpath : selector);
        }
    }

    /**
     * Class for containing a starting URL and a list of actions to perform during the sync.
     */
    public static class CrawlSequence extends Trackable implements Serializable {
        /**
         * Default weight per link deep.
         */
        private static final int DEPTH_WEIGHT = 6;
        private static final long serialVersionUID = -4943199229285367912L;

        /**
         * Set only on sequences with depth 0 and no eventables. In that case the actions alone
         * decide what is visited.
         */
        private CrawlAction[] actions;
        private int depth;
        /**
         * @see EventableConfig
         */
        private EventableConfig[] eventables;
        private String startUrl;
        /**
         * HTTP only - the data for the post.
         */
        private byte[] postData;
        /**
         * HTTP only - the headers for the post.
         */
        private String headers;

        public CrawlSequence() {
        }

        public CrawlSequence( String url, int depth ) {
            this( url, depth, null );
        }

        public CrawlSequence( String url, int depth, EventableConfig[] eventables ) {
            this( url, null, null, depth, eventables );
        }

        /**
         * Sets only the URL and the HTTP fields, leaving depth at 0 and actions and eventables at
         * null. The public constructors then call setDepth/setEventables or setActions, and their
         * asserts see this clean starting state.
         */
        private CrawlSequence( String url, byte[] postData, String headers ) {
            startUrl = url;
            this.postData = postData;
            this.headers = headers;
        }

        /**
         * setDepth runs while actions are still null, so its assert passes for any depth.
         */
        public CrawlSequence( String url, byte[] postData, String headers, int depth, EventableConfig[] eventables ) {
            this( url, postData, headers );
            setDepth( depth );
            setEventables( eventables );
        }

        /**
         * Depth is set to 0 before the actions, which satisfies the assert in setActions because
         * eventables are still null.
         */
        public CrawlSequence( String url, byte[] postData, String headers, CrawlAction[] actions ) {
            this( url, postData, headers );
            setDepth( 0 );
            setActions( actions );
        }

        public CrawlSequence( String url, CrawlAction[] actions ) {
            this( url, null, null, actions );
        }

        /**
         * Builds a single depth-based sequence from the account's URL and configured sync depth,
         * with no eventables or actions.
         */
        public static CrawlSequence[] getDefaultSequence( Account a ) {
            int syncDepth = AccountHelper.getSyncDepth( a );
            return new CrawlSequence[] { new CrawlSequence( a.getUrl(), syncDepth ) };
        }

        /**
         * Order matters: the arrays must match element by element through CrawlAction.isEqual. Two
         * null arrays are equal, while a null array and a non-null one are not.
         */
        public boolean areActionsEqual( CrawlAction[] compare ) {
            if ( actions == null && compare == null ) {
                return true;
            }
            if ( actions == null || compare == null || actions.length != compare.length ) {
                return false;
            }
            for ( int i = 0; i < compare.length; i++ ) {
                if ( !actions[i].isEqual( compare[i] ) ) {
                    return false;
                }
            }
            return true;
        }

        public CrawlAction[] getActions() {
            return actions;
        }

        public int getDepth() {
            return depth;
        }

        /**
         * Event configurations.
         * @return Configuration info of the event we want to process.
         */
        public EventableConfig[] getEventables() {
            return eventables;
        }

        public String getHeaders() {
            return headers;
        }

        public byte[] getPostData() {
            return postData;
        }

        public String getStartUrl() {
            return startUrl;
        }

        @Override
        public int getWeight() {
            // Six per level of depth, never below 1. Depth 0 gives 1, depth 3 gives 18, and any
            // negative depth also gives 1.
            return Math.max( depth * DEPTH_WEIGHT, 1 );
        }

        /**
         * Eventables are not compared, so two sequences that differ only in their eventable
         * configs count as equal.
         */
        public boolean isEqual( CrawlSequence sequence ) {
            return this == sequence
                    || ( StringUtils.equals( startUrl, sequence.startUrl )
                    && Arrays.equals( postData, sequence.postData )
                    && StringUtils.equals( headers, sequence.headers )
                    && depth == sequence.depth && areActionsEqual( sequence.actions ) );
        }

        /**
         * The check is an assert, so it only runs when the JVM has assertions enabled. Passing
         * null always satisfies it.
         */
        public void setActions( CrawlAction[] actions ) {
            // Actions are only allowed on a sequence without depth or eventables
            assert ( depth == 0 && eventables == null ) || actions == null;
            this.actions = actions;
        }

        /**
         * A nonzero depth is accepted while eventables are set. Only stored actions block it.
         */
        public void setDepth( int depth ) {
            // A sequence with actions must have no depth
            assert actions == null || depth == 0;
            this.depth = depth;
        }

        /**
         * Sets the configuration for handling the event.
         *
         * @param eventables Info on how to handle the event.
         */
        public void setEventables( EventableConfig[] eventables ) {
            // No check is made against actions here, so the depth/actions rule is enforced only
            // from the setActions and setDepth side.
            this.eventables = eventables;
        }

        public void setHeaders( String headers ) {
            this.headers = headers;
        }

        public void setPostData( byte[] postData ) {
            this.postData = postData;
        }

        public void setStartUrl( String startUrl ) {
            this.startUrl = startUrl;
        }

        @Override
        public String toString() {
            // A depth of 0 and null actions are left out of the text. For example, "/home" with
            // depth 2 prints as "/home;depth=2".
            return startUrl + (depth == 0 ? "" : ";depth=" + depth)
                    + (actions == null ? "" : ";actions=" + Arrays.toString( actions ));
        }
    }

    public ProtocolCrawlAction[] getProtocols() {
        return protocols;
    }

    public CrawlSequence[] getSequences() {
        return sequences;
    }

    public void setProtocols( ProtocolCrawlAction[] protocols ) {
        this.protocols = protocols;
    }

    /**
     * Stores the caller's array as given. Later changes to that array show through getSequences.
     */
    public void setSequences( CrawlSequence[] sequences ) {
        this.sequences = sequences;
    }
}
