/*
 * Builds a crawl request from one or more recorded HTTP actions, each keeping its verb, url and
 * headers and saving its body to an account data file. The request ID comes from the account and
 * the actions' random uids. Duplicates share the same action objects. The open url comes from the
 * meta info or else from the first action.
 */
package com.velledex.common.crawl;

import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Crawl request made of recorded raw HTTP requests, replayed later: the pending write (or scout)
 * type.
 */
public class ProtocolCrawlRequest extends CrawlRequest {

    private static final long serialVersionUID = 5820912377358135467L;

    /**
     * Ordered actions; index 0 supplies the open url and the toString text. May be null, and the
     * methods here check for that.
     */
    public ProtocolCrawlAction[] _sequence;

    public ProtocolCrawlRequest(int acctUid, Long modTime, ProtocolCrawlAction[] sequence, OPEN_ACTION oa) {
        // The ID is computed from the sequence argument before _sequence is set, so it depends
        // only on the account and the action uids.
        super(acctUid, modTime, getCrawlRequestID(acctUid, sequence), oa);
        _sequence = sequence;
    }

    /**
     * Saves the request's body for the account.
     */
    public ProtocolCrawlRequest(int acctUid, String startUrl, HttpRequest request, Long modTime, OPEN_ACTION oa)
            throws IOException {
        // Wraps one request as a single action; the action's constructor writes the body to an
        // account data file, and its IOException propagates.
        this(acctUid, modTime, new ProtocolCrawlAction[] { new ProtocolCrawlAction(acctUid,
                request.getRequestLine().getMethod(), startUrl, request.getHeaders().toString(), request.getBody()) }, oa);
    }

    public ProtocolCrawlRequest(int acctUid, String verb, String url, String headers, byte[] body, OPEN_ACTION oa) {
        // makeSequence turns the IOException into an IllegalStateException, since an argument to
        // this() cannot sit inside a try block.
        this(acctUid, null, makeSequence(acctUid, verb, url, headers, body), oa);
    }

    private static ProtocolCrawlAction[] makeSequence(int acctUid, String verb, String url, String headers, byte[] body) {
        try {
            return new ProtocolCrawlAction[] { new ProtocolCrawlAction(acctUid, verb, url, headers, body) };
        }
        catch (IOException e) {
            throw new IllegalStateException("Unable to save request body", e);
        }
    }

    /**
     * Each action has its own uid, so only copies of the same actions for the same account share
     * an ID.
     */
    private static int getCrawlRequestID(int acctUid, ProtocolCrawlAction[] sequence) {
        // Example: two copies holding the same action objects for account 5 hash the same; another
        // account or any new action gives another ID. A null sequence hashes the account alone.
        HashCodeBuilder hashBuilder = new HashCodeBuilder(17, 37).append(acctUid);
        if (sequence != null) {
            for (ProtocolCrawlAction action : sequence) {
                hashBuilder.append(action._uid);
            }
        }
        return hashBuilder.toHashCode();
    }

    @Override
    public CrawlRequest duplicate(Account acct) {
        // clone() copies only the array, so the duplicate shares the same action objects, uids and
        // body files; the sync flags are carried over, the modification time is not.
        CrawlRequest copy = new ProtocolCrawlRequest(acct.getUid(), null, _sequence == null ? null : _sequence.clone(), _openAction);
        copy.setIncrementalSync(isIncrementalSync());
        copy.setRemoteSync(isRemoteSync());
        return copy;
    }

    @Override
    public CrawlRequest duplicateForOutbound() {
        // Same account and shared actions, but unlike duplicate() the sync flags are not copied.
        return new ProtocolCrawlRequest(getAcctUid(), null, _sequence == null ? null : _sequence.clone(), _openAction);
    }

    @Override
    public String getOpenUrl() throws NotFoundException {
        return getOpenUrl(true);
    }

    /**
     * The meta info's open url when there is meta info, else the url of the first action.
     */
    @Override
    public String getOpenUrl(boolean aIncludeParams) throws NotFoundException {
        String url = null;
        // When meta info exists its url wins, even if that url is null, and the actions are not
        // consulted.
        if (_metaInfo != null) {
            url = _metaInfo.getOpenUrl();
        }
        else if (_sequence != null && _sequence.length != 0) {
            url = _sequence[0]._url;
        }
        if (url == null) {
            throw new NotFoundException("No openUrl for request UID=" + getUid());
        }
        // Without params, /p?a=1 becomes /p; a url with no ? is returned whole.
        return aIncludeParams ? url : StringUtils.substringBefore(url, "?");
    }

    @Override
    public boolean isPendingWrite() {
        return true;
    }

    @Override
    public String toString() {
        return (_sequence != null && _sequence.length != 0) ? "Pending request: " + _sequence[0] : "Pending request";
    }

    /**
     * One recorded request; its body is kept in an account data file.
     */
    public static class ProtocolCrawlAction implements Serializable {
        private static final long serialVersionUID = -3179566385017318154L;

        /** Owner of the body file. */
        public int _uid;
        public int _acctUid;
        public String _verb;
        public String _url;
        public String _headers;
        public AccountDataFile _bodyData;

        public ProtocolCrawlAction(int acctUid, String verb, String url, String headers, byte[] body) throws IOException {
            // Random for each action, so every newly built action gives its request a new ID.
            _uid = UUID.randomUUID().hashCode();
            _acctUid = acctUid;
            _verb = verb;
            _url = url;
            _headers = headers;
            // A null body creates no file, which is why cleanup() checks for null.
            _bodyData = (body == null) ? null : new AccountDataFile(_uid, acctUid, body);
        }

        /**
         * Deletes the body file.
         */
        public void cleanup() {
            if (_bodyData != null) {
                _bodyData.cleanup();
            }
        }

        @Override
        public String toString() {
            return _verb + " " + _url;
        }
    }
}
