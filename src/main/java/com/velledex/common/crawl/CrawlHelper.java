package com.velledex.common.crawl;

import com.velledex.common.config.CompareConfig;
import com.velledex.common.crawl.CrawlPlan.CrawlAction;
import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.crawl.CrawlRequest.OPEN_ACTION;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.utilities.TimeHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.dom.DomHelper;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Helper class with useful routines used while crawling.
 */

public class CrawlHelper {
    private static final Logger LOGGER = Logger.getLogger( CrawlHelper.class );

    /**
     * SimpleDateFormat is not thread-safe, so every use goes through getSyncTimeString, which
     * locks it. The pattern has a 12-hour clock with an AM/PM marker and no year.
     */
    private static final DateFormat SYNC_TIME_FORMATTER = new SimpleDateFormat( "EEE MM/dd hh:mm a" );

    private CrawlHelper() {
    }

    /**
     * Remove elements in the Document using the given compare config rules.
     *
     * @param doc    Page to process.
     * @param cfgs   Compare configuration rules to apply to the page before comparison.
     * @return Processed document.
     */
    @SuppressWarnings( "unchecked" )
    public static Document cleanDoc( Document doc, List cfgs ) {
        // Each list element must be a CompareConfig, or the cast throws. All configs edit the same
        // document in place, and that same document is returned.
        for ( CompareConfig cfg : (List<CompareConfig>) cfgs ) {
            try {
                DomHelper.deleteElementsWithXpaths( doc, cfg.getExcludes() );
            }
            catch ( XPathExpressionException e ) {
                // A bad xpath is logged and the loop carries on with the next config.
                LOGGER.error( "Skipping bad xpath: " + e.getMessage() );
            }
        }
        return doc;
    }

    /**
     * Get the string representation of sync information from a crawl status.
     *
     * @param cs Status of last sync
     * @return Summary of last sync information .
     */
    public static String getSyncInfo( CrawlStatus cs ) {
        final StringBuilder info = new StringBuilder();
        // "Paused:" shows only while there is no end time. An error is checked before the end
        // time, so an error message replaces the finish time.
        if ( ( cs.getEndTime() == null ) && cs.isPaused() ) {
            info.append( "Paused:" );
        }
        else {
            if ( cs.isError() ) {
                info.append( cs.getError() );
            }
            else {
                if ( cs.getEndTime() != null ) {
                    info.append( getSyncTimeString( cs.getEndTime() ) );
                }
                else {
                    info.append( "Syncing:" );
                }
            }
        }

        // With progress 40, 10 pages, 2 other and 3 files, this adds " 40% [pages=12, files=3,
        // elapsed=...]".
        info.append( ' ' ).append( cs.getProgress() ).append( '%' );
        info.append( " [pages=" ).append( cs.getTotalPages() + cs.getTotalOther() )
                .append( ", files=" ).append( cs.getTotalFiles() );
        info.append( ", elapsed=" ).append( TimeHelper.elapsedToTime( cs.getElapsedTime() ) ).append( ']' );

        return info.toString();
    }

    /**
     * Format the date to be consistent with display.
     *
     * @param d Date to format
     * @return String representing date
     */
    public static String getSyncTimeString( Date d ) {
        synchronized ( SYNC_TIME_FORMATTER ) {
            return SYNC_TIME_FORMATTER.format( d );
        }
    }

    /**
     * Creates a crawl request from a given event.
     *
     * @param pid   Plan ID associated with the request.
     * @param ev    Event that generated this request.
     * @param _url  Starting URL to base request on (differs from the event if it is part of an ajax index page).
     * @return CrawlRequest
     * @throws ConfigurationException if event configuration has no selector or xpath.
     */
    public static CrawlRequest makeCrawlRequest( int pid, EventableElement ev, String _url )
            throws ConfigurationException {
        // A single action makes up the whole sequence.
        final CrawlAction[] actions = new CrawlAction[] { new CrawlAction() };
        try {
            // Order of preference: the element's own xpath, then the config selector, then the
            // config xpath. A null or missing element xpath falls through.
            if ( ev.getElemInfo().getXpath() != null ) {
                actions[0].setXpath( ev.getElemInfo().getXpath() );
            }
        }
        catch ( NotFoundException e ) {
            // XPath on element not found; grab config info
        }
        if ( actions[0].getXpath() == null ) {
            try {
                actions[0].setSelector( ev.getConfig().getSelector() );
            }
            catch ( NotFoundException ne ) {
                try {
                    actions[0].setXpath( ev.getConfig().getXpath() );
                }
                catch ( NotFoundException ne2 ) {
                    // With assertions enabled this fails as an AssertionError; otherwise the
                    // ConfigurationException is thrown.
                    assert false;
                    throw new ConfigurationException( "No selector/xpath specified in eventable: " + ev );
                }
            }
        }
        actions[0].setEvents( ev.getConfig().getEvents() );
        // The sequence has depth 0 and no eventables, so actions are allowed on it.
        return new DirectedCrawlRequest( pid, new CrawlSequence[] { new CrawlSequence( _url, actions ) }, null );
    }

    /**
     * Creates a crawl request from a given protocol request.
     *
     * @param pid       Plan ID associated with the request.
     * @param request   Protocol to use during sync.
     * @param startUrl  Starting URL to crawl.
     * @return ProtocolCrawlRequest
     * @throws java.io.IOException If location is not readable.
     */
    public static CrawlRequest makeCrawlRequest( int pid, HttpRequest request, String startUrl ) throws IOException {
        return new ProtocolCrawlRequest( pid, startUrl, request, null, OPEN_ACTION.NONE );
    }

    /**
     * Creates a crawl request from a given plain URL.
     *
     * @param pid       Plan ID associated with the request.
     * @param startUrl  Starting URL to crawl.
     * @return ProtocolCrawlRequest
     */
    public static CrawlRequest makeCrawlRequest( int pid, String startUrl ) {
        // Always a GET that opens nothing afterwards.
        return new ProtocolCrawlRequest( pid, "GET", startUrl, null, null, OPEN_ACTION.NONE );
    }
}
