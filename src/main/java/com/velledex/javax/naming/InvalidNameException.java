/*
 * Naming exception for a malformed name, such as those the add methods of Name declare they throw.
 */
package com.velledex.javax.naming;

public class InvalidNameException extends NamingException {

    private static final long serialVersionUID = -8370672380823801105L;

    public InvalidNameException() {
        super();
    }
    
    public InvalidNameException(String explanation)
    {
        super(explanation);
    }

}
