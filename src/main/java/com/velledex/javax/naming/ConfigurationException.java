/*
 * Naming exception for a configuration problem, built with or without an explanation passed to
 * NamingException.
 */
package com.velledex.javax.naming;

public class ConfigurationException extends NamingException {

    private static final long serialVersionUID = -2535156726228855704L;

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String explanation) {
        super(explanation);
    }
}
