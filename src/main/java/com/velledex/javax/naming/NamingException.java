/*
 * Checked exception created either with no message or with one explanation string, and with no
 * cause.
 */
package com.velledex.javax.naming;

/**
 * Base of the naming failures.
 */
public class NamingException extends Exception {

    private static final long serialVersionUID = 1L;

    public NamingException() {
        super();
    }

    public NamingException(String explanation) {
        super(explanation);
    }
}
