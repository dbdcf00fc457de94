/*
 * Abstract base grouping security-related naming exceptions such as AuthenticationException; it
 * only forwards an optional explanation to NamingException.
 */
package com.velledex.javax.naming;

public abstract class NamingSecurityException extends NamingException {

    private static final long serialVersionUID = 5855287647294685775L;

    public NamingSecurityException() {
        super();
    }
    
    public NamingSecurityException(String explanation)
    {
        super(explanation);
    }
}
