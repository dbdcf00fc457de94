/*
 * Checked exception for protocol errors found while reading a message.
 */
package com.velverex.agent.messaging;

public class MessageException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MessageException(String detailMessage) 
    {
        super(detailMessage);
    }
}
