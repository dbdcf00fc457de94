/*
 * Keeps one process-wide map from an (account uid, web URL) pair to the last response string
 * stored for it. Callers put a response, later ask find whether a new response is identical, and
 * remove the entry. Individual get, put and remove calls are thread-safe through the
 * ConcurrentHashMap behind the enum singleton.
 */
package com.velledex.appextenders.moss;

import com.velledex.common.database.accounts.Account;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public enum MossDocResponseTracker
{
    INSTANCE;

    /**
     * Raw map keyed by ResponseKey with String values; ConcurrentHashMap rejects null values, so
     * put with a null response throws NullPointerException.
     */
    Map _seenResponses = new ConcurrentHashMap();

    /**
     * Finds a matching registered response for the
     * given account and webUrl.
     * @return true if the registered response equals response, false otherwise
     */
    public boolean find (Account acct, String response, String webUrl) {
        String seen = (String) _seenResponses.get (
                new ResponseKey (acct.getUid(), webUrl));
        // False when nothing is stored for the key; otherwise an exact, case-sensitive string
        // comparison.
        return (null==seen)?false:response.equals (seen);
    }

    public void put (Account acct, String response, String webUrl) {
        _seenResponses.put (
                new ResponseKey (acct.getUid(), webUrl),
                response);
    }

    /**
     * The response argument is not consulted; the removed value, or null if none, is returned.
     */
    public String remove (Account acct, String response, String webUrl) {
        return (String) _seenResponses.remove (
                new ResponseKey (acct.getUid(), webUrl));
    }

    /**
     * Two keys are equal when the uids match and the URLs are equal under StringUtils.equals,
     * where two nulls count as equal; the hash is computed once from the final fields.
     */
    public static class ResponseKey
    {
        private final int _acctUid;
        private final String _webUrl;
        private final int _hashCode;
        public ResponseKey (int acctUid, String webUrl)
        {
            _acctUid = acctUid;
            _webUrl = webUrl;
            _hashCode = new HashCodeBuilder(17, 37)
                .append(_acctUid)
                .append(webUrl) // could be null, but that works
                .toHashCode();
        }

        @Override
        public boolean equals (Object o)
        {
            return o instanceof ResponseKey &&
                ((ResponseKey) o)._acctUid == _acctUid &&
                StringUtils.equals (((ResponseKey) o)._webUrl, _webUrl) ||
                super.equals (o);
        }

        public int getAcctUid() { return _acctUid; }
        public String getWebUrl() { return _webUrl; }

        @Override
        public int hashCode() { return _hashCode; }
    }
}
