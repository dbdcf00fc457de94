package com.velledex.rmi.server;

/**
 * A <code>ServerNotActiveException</code> signals that the server is not
 * active.
 */
public class ServerNotActiveException extends Exception {

    /**
     * Fixed serialization version; keep it unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 8623376812557048886L;

    /**
     * Constructs a <code>ServerNotActiveException</code> with the specified
     * detail message.
     *
     * @param s the detail message
     */
    public ServerNotActiveException(String s) {
	super(s);
    }

    /**      
     * Constructs a <code>ServerNotActiveException</code> with no specified
     * detail message.
     */
    public ServerNotActiveException() {
    	super();
    }
}
