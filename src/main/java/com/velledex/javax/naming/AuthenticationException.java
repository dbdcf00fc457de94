/*
 * Naming security exception signalling failed authentication, with an optional explanation passed
 * up to its parent.
 */
package com.velledex.javax.naming;

public class AuthenticationException extends NamingSecurityException {

    private static final long serialVersionUID = 3678497619904568096L;

    public AuthenticationException() {
        super();
    }
    
    public AuthenticationException(String explanation) {
        super(explanation);
    }
}
