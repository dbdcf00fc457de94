/*
 * Describes a crawl driven by an ordered array of crawl sequences for one account. Its request ID
 * is a hash of the account UID and of each sequence's start URL, post data, headers and actions,
 * so equal inputs give equal IDs. Copies and updates duplicate the array but share the sequence
 * objects. The open URL comes from the first sequence or, when allowed, from the account.
 */
package com.velledex.common.crawl;

import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.accounts.AccountHelper;
import com.velledex.utilities.exceptions.NotFoundException;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DirectedCrawlRequest extends CrawlRequest {

    private static final long serialVersionUID = -3487729698573592039L;

    public boolean _isRestoreEnabled = false;
    public CrawlSequence[] _sequences;

    public DirectedCrawlRequest(int acctUid, CrawlSequence[] sequences, Long modTime) {
        super(acctUid, modTime, getCrawlRequestID(acctUid, sequences), OPEN_ACTION.NONE);
        _sequences = sequences;
    }

    private static int getCrawlRequestID(Integer acctUid, CrawlSequence[] sequences) {
        // Seed 17 and multiplier 37 feed HashCodeBuilder; sequence order changes the result, and
        // null sequences leave only the account UID in the hash.
        int hashCode = 17;
        HashCodeBuilder hashBuilder = new HashCodeBuilder(hashCode, 37).append(acctUid);
        if (sequences != null) {
            for (CrawlSequence sequence : sequences) {
                hashBuilder.append(sequence.getStartUrl()).append(sequence.getPostData())
                        .append(sequence.getHeaders()).append(sequence.getActions());
            }
        }
        return hashBuilder.toHashCode();
    }

    /**
     * Callers must first ensure both arrays are non-null and of equal length; sequences are
     * compared pairwise by position with isEqual, and the first mismatch returns false.
     */
    private boolean isEachSequenceSame(CrawlSequence[] sequences) {
        boolean isSame = false;
        assert (sequences != null && _sequences != null && sequences.length == _sequences.length);
        for (int i = 0; i < sequences.length; i++) {
            if (!sequences[i].isEqual(_sequences[i])) {
                return isSame;
            }
        }
        isSame = true;
        return isSame;
    }

    /*
     * copies this request for the given account's uid.
     * also copies the _sequences array
     */
    @Override
    public CrawlRequest duplicate(Account acct) {
        // System.arraycopy copies references, so the copy gets its own array but shares the
        // sequence objects. The new request uses the given account's UID, has no mod time, and
        // keeps this request's incremental and remote sync flags.
        CrawlSequence[] sequences = null;
        if (_sequences != null) {
            sequences = new CrawlSequence[_sequences.length];
            System.arraycopy(_sequences, 0, sequences, 0, sequences.length);
        }
        CrawlRequest copy = new DirectedCrawlRequest(acct.getUid(), sequences, null);
        copy.setIncrementalSync(isIncrementalSync());
        copy.setRemoteSync(isRemoteSync());
        return copy;
    }

    @Override
    public CrawlRequest duplicateForOutbound() {
        // Same account and a fresh array, but unlike duplicate the sync flags are not carried
        // over.
        CrawlSequence[] sequences = null;
        if (_sequences != null) {
            sequences = new CrawlSequence[_sequences.length];
            System.arraycopy(_sequences, 0, sequences, 0, sequences.length);
        }
        return new DirectedCrawlRequest(getAcctUid(), sequences, null);
    }

    @Override
    public String getOpenUrl() throws NotFoundException {
        return getOpenUrl(true);
    }

    @Override
    public String getOpenUrl(boolean fallbackToAcctUrlOk) throws NotFoundException {
        // The first sequence's start URL wins; with no sequences the account's URL is used, unless
        // fallback is disallowed, in which case a NotFoundException is thrown.
        String url = null;
        if (_sequences != null && _sequences.length != 0) {
            url = _sequences[0].getStartUrl();
        }
        else if (!fallbackToAcctUrlOk) {
            throw new NotFoundException("No openUrl for request UID=" + getUid());
        }
        else {
            url = AccountHelper.getAccount(getAcctUid()).getUrl();
        }
        return url;
    }

    @Override
    public boolean isPendingWrite() {
        return false;
    }

    public boolean isSame(DirectedCrawlRequest req) {
        return isSameSequence(req._sequences);
    }

    public boolean isSameSequence(CrawlSequence[] sequences) {
        // Returns false when either array is null, even if both are.
        boolean isSame = (sequences != null && _sequences != null) && (sequences.length == _sequences.length)
                && isEachSequenceSame(sequences);
        return isSame;
    }

    public String toString() {
        String str = null;
        // Actions take precedence: the depth is shown only when the first sequence has no actions.
        if (_sequences != null && _sequences.length != 0) {
            CrawlSequence seq = _sequences[0];
            str = "Sync page: url=" + seq.getStartUrl();
            if (seq.getActions() != null && seq.getActions().length != 0) {
                str += " actions=" + seq.getActions().length;
            }
            else {
                str += " depth=" + seq.getDepth();
            }
        }
        else {
            str = "Sync site";
        }
        return str;
    }

    @Override
    public void update(Object baseUpdataFrom) {
        if (!(baseUpdataFrom instanceof DirectedCrawlRequest)) {
            throw new IllegalStateException("Object is not a DirectedCrawlRequest");
        }
        DirectedCrawlRequest updateFrom = (DirectedCrawlRequest) baseUpdataFrom;
        super.update(updateFrom);
        // A null sequence array in the source keeps the current sequences; otherwise the array is
        // cloned shallowly.
        if (updateFrom._sequences != null) {
            _sequences = updateFrom._sequences.clone();
        }
    }
}
