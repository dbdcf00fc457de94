/*
 * Contract for a one-argument string-to-string conversion.
 */
package com.velledex.common.config;

public interface StringTranscoderAPI
{
	String transcode(String input);
}
