/*
 * Splits a name at its first backslash into domain (before) and user (after); a name with no
 * backslash is all user, and null or empty gives two empty strings.
 */
package com.velledex.common.cache.authentication;

/**
 * Splits a "domain\\user" name into its domain and user parts.
 */
class FullyQualifiedUsername {

    private final static char DELIMITER = '\\';
    private final String _username;
    private final String _domain;
    public FullyQualifiedUsername(String username) {
        int delimiterIndex;
        String usernamePart;
        String domainPart;
        if ((username != null) && (username.length() > 0)) {
            // Only the first backslash splits: A\B\c gives domain A and user B\c.
            delimiterIndex = username.indexOf(DELIMITER);
            if (delimiterIndex != -1) {
                usernamePart = (delimiterIndex < username.length()) ? username.substring(delimiterIndex + 1) : "";
                domainPart = username.substring(0, delimiterIndex);
            } else {
                usernamePart = username;
                domainPart = "";
            }
        } else {
            usernamePart = "";
            domainPart = "";
        }
        this._username = usernamePart;
        this._domain = domainPart;
    }

    public String getDomain() {
        return _domain;
    }

    public String getUsername() {
        return _username;
    }
    
}
