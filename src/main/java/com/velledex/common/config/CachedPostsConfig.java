/*
 * Extends request matching with regular expressions that are removed from a POST body or header
 * string before matching. Each filter method runs its excludes in array order through
 * String.replaceAll, so every entry is a regex and each one sees the output of the one before it.
 * The nested classes each hold one expression, and the two setters store copies of the arrays they
 * are given.
 */
package com.velledex.common.config;

import java.io.Serializable;

public class CachedPostsConfig extends RequestMatcherConfig {

    private static final long serialVersionUID = -911385304306194722L;

    /**
     * Null means no body filtering is done.
     */
    private ExcludeBodyDuringMatch[] _bodyExcludes;

    private ExcludeHeaderDuringMatch[] _headerExcludes;

    public CachedPostsConfig() {
        super();
    }

    /**
     * Filter post body before matching
     */
    public String filterPostBody(String body) {
        String result = body;

        // A null input or no configured excludes returns the input unchanged.
        if (_bodyExcludes != null && body != null) {
            for (int i = 0; i < _bodyExcludes.length; i++) {
                // Example: the expression "ts=\\d+&?" turns "a=1&ts=99&b=2" into "a=1&b=2".
                result = result.replaceAll(_bodyExcludes[i].getValue(), "");
            }
        }

        return result;
    }

    /**
     * Filter post headers before matching
     */
    public String filterPostHeaders(String headers) {
        String result = headers;

        if (_headerExcludes != null && headers != null) {
            for (int i = 0; i < _headerExcludes.length; i++) {
                // Reads getPattern instead of getValue; setValue gives both the same string.
                result = result.replaceAll(_headerExcludes[i].getPattern(),
                        "");
            }
        }

        return result;
    }

    public ExcludeBodyDuringMatch[] getExcludeBodyDuringMatch() {
        return _bodyExcludes;
    }

    public ExcludeHeaderDuringMatch[] getExcludeHeaderDuringMatch() {
        return _headerExcludes;
    }

    /**
     * clone() makes a shallow copy, so later changes to the caller's array do not reach this
     * config; passing null throws NullPointerException.
     */
    public void setExcludeBodyDuringMatch(ExcludeBodyDuringMatch[] value) {
        _bodyExcludes = value.clone();
    }

    public void setExcludeHeaderDuringMatch(ExcludeHeaderDuringMatch[] value) {
        _headerExcludes = value.clone();
    }

    public static class ExcludeBodyDuringMatch implements Serializable {
        private static final long serialVersionUID = 7583721881688955387L;

        private String _value;

        public ExcludeBodyDuringMatch() {
            super();
        }

        public String getValue() {
            return _value;
        }

        public void setValue(String value) {
            this._value = value;
        }

    }

    public static class ExcludeHeaderDuringMatch implements Serializable {
        private static final long serialVersionUID = -5012375920734152192L;

        private String _pattern;

        private String _value;

        public ExcludeHeaderDuringMatch() {
            super();
        }

        public String getPattern() {
            return _pattern;
        }

        public String getValue() {
            return _value;
        }

        /**
         * Setting both fields together keeps the pattern and the value identical.
         */
        public void setValue(String value) {
            this._value = value;
            this._pattern = value;
        }

    }
}
