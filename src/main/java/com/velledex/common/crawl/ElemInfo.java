/*
 * Records how to recognise a DOM element again: its browser URL, document URL, lower-cased tag,
 * optional anchor href, XPath, frame ID and its own attributes. All of these go in one map keyed
 * by compare-type names or lower-cased attribute names. The constructor fills the map in a fixed
 * order and computes the hash last. equals and hashCode use only that cached hash, while isSame
 * and isSameAttrs compare field by field. The fields that count come from getCompareData: the
 * anchor href and tag when present, otherwise the configured compare list.
 */
package com.velledex.common.crawl;

import com.velledex.common.config.EventableConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.dom.DomHelper;
import com.velledex.web.net.UrlHelper;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class ElemInfo implements Serializable {

    /** Attributes to store for each DOM Element */
    private Map _attrs = new HashMap();
    private List _compares = EventableConfig.DEFAULT_COMPARES;
    private boolean _isCompareSpecified = false;
    /**
     * Computed once after the map is filled; nothing after the constructor changes _attrs, so it
     * stays consistent with the contents.
     */
    private final int _hashCode;

    private String _nodeInfo;
    private static final long serialVersionUID = -1738019930574312272L;

    public ElemInfo(String browserUrl, Element elem, String xpath, boolean checkTagInfo, String frameId) {
        this(browserUrl, elem, xpath, checkTagInfo, null, frameId);
    }

    public ElemInfo(String browserUrl, Element elem, String xpath, boolean checkTagInfo, List compares,
                    String frameId) {

        if (compares != null) {
            _compares = compares;
            _isCompareSpecified = true;
        }
        assert browserUrl != null;
        // The browser URL goes in first because initNodeInfo resolves href attributes against it
        // and throws IllegalStateException if it is missing. The assertions after each put check
        // that no key is stored twice.
        String text = (String) _attrs.put(EventableConfig.CompareTypes.BROWSERURL.toString(), browserUrl);
        assert text == null;

        if (elem != null) {
            initNodeInfo(elem);

            /*
             * some DOM implementations don't implement getDocumentURI, ignore in this case
             */
            try {
                text = (String) _attrs.put(EventableConfig.CompareTypes.DOCURL.toString(), elem.getOwnerDocument()
                        .getDocumentURI());
                assert text == null;
            }
            catch (AbstractMethodError e) {
                // ignore
            }

            // The tag is stored before the tag info because getTagInfo reads it from this map to
            // decide whether the element is an anchor.
            text = (String) _attrs.put(EventableConfig.CompareTypes.TAG.toString(), elem.getTagName().toLowerCase());
            assert text == null;

            // Tag info is only looked up when requested and INFO is among the compares;
            // non-anchors, or anchors without a usable href, simply leave it unset.
            if (checkTagInfo && _compares.contains(EventableConfig.CompareTypes.INFO.toString())) {
                try {
                    text = (String) _attrs.put(EventableConfig.CompareTypes.INFO.toString(),
                            getTagInfo(browserUrl, elem));
                    assert text == null;
                }
                catch (NotFoundException e) {
                    // don't care at this point
                }
            }
        }
        assert (xpath != null || elem != null);

        if (xpath != null) {
            text = (String) _attrs.put(EventableConfig.CompareTypes.XPATH.toString(), xpath);
            assert text == null;
        }

        if (frameId != null) {
            text = (String) _attrs.put(EventableConfig.CompareTypes.FRAME.toString(), frameId);
            assert text == null;
        }
        // Must run last, since the hash is built from the compare data of the completed map.
        _hashCode = getHashCode();
    }

    private String getAttr(EventableConfig.CompareTypes attrType) throws NotFoundException {
        String val = (String) _attrs.get(attrType.toString());
        if (val == null) {
            throw new NotFoundException("No attribute: attr=" + attrType.toString() + " elem=" + getNodeInfo());
        }
        return val;
    }

    /**
     * When tag info exists, the compare data is just that info and the tag, e.g. {info: normalized
     * href, tag: "a"}. Otherwise each configured compare name is mapped to its canonical
     * CompareTypes name where one exists and paired with the stored value, which may be null.
     */
    private Map getCompareData() {
        Map attrs = new HashMap();

        try {
            attrs.put(EventableConfig.CompareTypes.INFO.toString(), getTagInfo());
            attrs.put(EventableConfig.CompareTypes.TAG.toString(), getTag());
        }
        catch (NotFoundException e) {
            /* as a backup use the specified compares */
            for (String compare : (List<String>) _compares) {
                try {
                    compare = EventableConfig.CompareTypes.lookup(compare).toString();
                }
                catch (NotFoundException e1) {
                    // compare is not a CompareTypes
                    // so ignore and go with it as it is
                }
                attrs.put(compare, _attrs.get(compare.toString()));
            }
        }

        return attrs;
    }

    private int getHashCode() {
        // Null values are skipped; each non-null value multiplies its string hash by 31 and adds
        // the running total. Example: values with hashes 2 then 5 give 2*31 = 62, then 5*31 + 62 =
        // 217.
        int hashCode = 0;
        for (String val : (Collection<String>) getCompareData().values()) {
            hashCode = (val == null) ? hashCode : (val.hashCode() * 31 + hashCode);
        }
        return hashCode;
    }

    private String getTagInfo(String browserUrl, Element elem) throws NotFoundException {
        // The anchor check reads this object's stored tag, not elem's, and the href is resolved
        // against the browser URL and lower-cased. A missing or malformed href ends in
        // NotFoundException, just as a non-anchor does.
        String tag = (String) _attrs.get(EventableConfig.CompareTypes.TAG.toString());
        boolean gotTagInfo = (tag != null && tag.equals("a"));
        if (gotTagInfo) {
            try {
                return UrlHelper.normalizeHref(browserUrl, DomHelper.getAttr(elem, "href"))
                        .toLowerCase();
            }
            catch (NotFoundException e) {
                // fall through to not found
            }
            catch (MalformedURLException e) {
                // fall through to not found
            }
        }
        throw new NotFoundException("No unique tag-specific info");
    }

    private void initNodeInfo(Element element) {
        // The node-info string keeps raw attribute values for messages, while _attrs receives
        // lower-cased keys and hrefs normalized against the browser URL; a malformed href is
        // stored unchanged.
        StringBuilder nodeInfo = new StringBuilder();

        nodeInfo.append("<").append(element.getNodeName());
        for (Map.Entry<String, String> attr : (Set<Map.Entry<String, String>>) DomHelper.getAttrs(element)
                .entrySet()) {
            String value = attr.getValue();
            if (attr.getKey().equalsIgnoreCase("href")) {
                try {
                    value = UrlHelper.normalizeHref(getAttr(EventableConfig.CompareTypes.BROWSERURL), value);
                }
                catch (MalformedURLException e) {
                    // don't normalize, couldn't anyway - just continue to add as-is
                }
                catch (NotFoundException e) {
                    /* browser url supposed to be set */
                    throw new IllegalStateException("URL must be set");
                }
            }
            _attrs.put(attr.getKey().toLowerCase(), value);
            nodeInfo.append(" ").append(attr.getKey()).append("=").append(attr.getValue());
        }
        _nodeInfo = nodeInfo.append(">").toString();
    }

    public void done() {
        // do nothing
    }

    public boolean equals(Object elemInfo) {
        // Equality is decided by the cached hash alone; when assertions are on, the check confirms
        // that equal hashes mean isSame holds.
        boolean isSame = false;
        if (elemInfo instanceof ElemInfo) {
            ElemInfo gi = (ElemInfo) elemInfo;
            /*
             * sanity check that equal hashes really mean the same attributes
             */
            assert _hashCode != gi._hashCode || isSame(gi);
            isSame = (_hashCode == gi._hashCode);
        }
        return isSame;
    }

    /**
     * Unlike the private overload, returns null for an absent key instead of throwing; keys are
     * compare-type names or lower-cased element attribute names.
     */
    public String getAttr(String key) {
        return (String) _attrs.get(key);
    }

    public String getFrameId() {
        return (String) _attrs.get(EventableConfig.CompareTypes.FRAME.toString());
    }

    public String getNodeInfo() {
        return _nodeInfo == null ? "" : _nodeInfo;
    }

    public String getTag() {
        return (String) _attrs.get(EventableConfig.CompareTypes.TAG.toString());
    }

    public String getTagInfo() throws NotFoundException {
        return getAttr(EventableConfig.CompareTypes.INFO);
    }

    public String getUrl() {
        // The constructor puts the browser URL in before anything else, so its absence is treated
        // as a broken object.
        try {
            return getAttr(EventableConfig.CompareTypes.BROWSERURL);
        }
        catch (NotFoundException e) {
            assert false;
            throw new IllegalStateException("URL must be set");
        }
    }

    public String getXpath() {
        return (String) _attrs.get(EventableConfig.CompareTypes.XPATH.toString());
    }

    public int hashCode() {
        return _hashCode;
    }

    public boolean isAttrIgnored(EventableConfig.CompareTypes attr) {
        return isAttrIgnored(attr.toString());
    }

    public boolean isAttrIgnored(String attr) {
        // Matching is case-insensitive; an attribute counts as ignored unless it appears in the
        // compare list.
        boolean isAttrIgnored = true;
        for (String compare : (List<String>) _compares) {
            if (compare.equalsIgnoreCase(attr)) {
                isAttrIgnored = false;
                break;
            }
        }
        return isAttrIgnored;
    }

    public boolean isCompareSpecified() {
        return _isCompareSpecified;
    }

    /**
     * Returns true if this elem is the same as given elem. If compares are specified, they will be
     * used for the comparison
     */
    public boolean isSame(ElemInfo other) {
        // Compares this object's compare data against the other's full attribute map. The
        // assertion flags results that disagree with the hashes, unless the other's keys and
        // values are all contained in this one's.
        boolean isSame = isSameAttrs(other._attrs);
        assert (
        /* checking for false negatives */
        isSame == (_hashCode == other._hashCode) || (_attrs.keySet().containsAll(other._attrs.keySet()) && _attrs
                .values().containsAll(other._attrs.values())));
        return isSame;
    }

    public boolean isSame(Element elem) {
        boolean isSame;
        String url = getUrl();
        try {
            // Both sides must yield tag info for the hrefs to decide. The fallback ElemInfo reuses
            // this object's URL, XPath, compare list and frame ID, and asks for tag info only if
            // INFO is a configured compare.
            isSame = getTagInfo().equals(getTagInfo(url, elem));
        }
        catch (NotFoundException e) {
            // no tag info on one side, fall back to comparing the attributes
            isSame = isSame(new ElemInfo(url, elem, getXpath(), _compares
                    .contains(EventableConfig.CompareTypes.INFO.toString()), _compares,
                    (String) _attrs.get(EventableConfig.CompareTypes.FRAME.toString())));
        }

        return isSame;
    }

    public boolean isSameAttrs(Map otherAttrs) {
        boolean isSame = true;
        for (Map.Entry<String, String> e : (Set<Map.Entry<String, String>>) getCompareData().entrySet()) {
            String otherVal = (String) otherAttrs.get(e.getKey().toString());

            // A null expected value matches only a missing or null value on the other side.
            if (e.getValue() == null) {
                isSame = otherVal == null;
            }
            else if (otherVal == null) {
                isSame = false;
            }
            else if (e.getKey().equals(EventableConfig.CompareTypes.INFO.toString())) {
                // the tag must be same to compare tag info
                isSame = ((String) _attrs.get(EventableConfig.CompareTypes.TAG.toString())).equals(
                        otherAttrs.get(EventableConfig.CompareTypes.TAG.toString()))
                        && e.getValue().equals(otherVal);
            }
            else if (e.getKey().equals(EventableConfig.CompareTypes.BROWSERURL.toString())) {
                // Browser URLs are compared with UrlHelper.isUrlSame instead of string equality.
                isSame = UrlHelper.isUrlSame(e.getValue(), otherVal);
            }
            else {
                isSame = e.getValue().equals(otherVal);
            }

            // The first mismatch ends the loop; empty compare data yields true.
            if (!isSame) {
                break;
            }
        }

        return isSame;
    }

    public String toString() {
        StringBuilder description = new StringBuilder();
        // The XPath is preferred, with node info as the fallback; after the "=" comes the tag info
        // or, failing that, the whole compare-data map.
        try {
            description.append(getAttr(EventableConfig.CompareTypes.XPATH));
        }
        catch (NotFoundException e) {
            description.append(getNodeInfo());
        }
        description.append("=");
        try {
            description.append(getAttr(EventableConfig.CompareTypes.INFO));
        }
        catch (NotFoundException e) {
            description.append(getCompareData().toString());
        }
        return description.toString();
    }
}
