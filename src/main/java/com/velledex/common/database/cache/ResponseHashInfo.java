package com.velledex.common.database.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Holds named string values describing a response hash, with helpers to
 * store and read them as int or long values.
 */
public class ResponseHashInfo
{
	private static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(ResponseHashInfo.class.getName());

	/**
	 * Keys for a response's hash and size. Values are kept as strings and read back with
	 * getValueInt or getValueLong.
	 */
	public static final String KEY_RESPONSEHASH = "RESPONSE_HASH";
	public static final String KEY_RESPONSESIZE = "RESPONSE_SIZE";

	// +++++++++++++++++++++++++++++++++++++++++++++++
	// These define some common keys that may be passed into the system.
	// +++++++++++++++++++++++++++++++++++++++++++++++
	public static final String KEY_REQUESTURL = "REQUEST_URL";
	public static final String KEY_ACCOUNTUID = "ACCOUNT_UID";
	public static final String KEY_REQUESTHEADERS = "REQUEST_HEADERS";

	// These are the ResponseHash values. Ex. Length of File.
	private final Map _values = new HashMap();

	/**
	 * Returns the String value associated with the key.
	 * 
	 * @param key
	 *            [in] The key to look up in the information.
	 * @return The value associated with the key.
	 * @throws NotFoundException
	 *             Thrown if the value is not found.
	 */
	public String getValue(String key) throws NotFoundException
	{
		// The cast relies on every putValue storing a String. A key stored with a null value is
		// reported as missing.
		String value = (String) _values.get(key);

		if (value != null)
		{
			return value;
		}
		else
		{
			throw new NotFoundException(key + " not found");
		}
	}

	/**
	 * Returns the int value associated with the key.
	 * 
	 * @param key
	 *            [in] The key to look up in the information.
	 * @return The value associated with the key.
	 * @throws NotFoundException
	 *             Thrown if the value is not found.
	 */
	public int getValueInt(String key) throws NotFoundException
	{
		String valueStr = getValue(key);
		try
		{
			// A value that is not a decimal int, such as "12a" or "3000000000" (beyond int range),
			// is logged and reported as NotFoundException. With assertions enabled, the assert
			// fails first.
			return Integer.valueOf(valueStr).intValue();
		}
		catch (Exception e)
		{
			assert false;
			String errMsg = "Invalid value, key=" + key + " value=" + valueStr;
			LOGGER.warn(errMsg, e);
			throw new NotFoundException(errMsg);
		}
	}

	/**
	 * Returns the long value associated with the key.
	 * 
	 * @param key
	 *            [in] The key to look up in the information.
	 * @return The value associated with the key.
	 * @throws NotFoundException
	 *             Thrown if the value is not found.
	 */
	public long getValueLong(String key) throws NotFoundException
	{
		String valueStr = getValue(key);
		try
		{
			// Same handling as getValueInt, but "3000000000" parses here.
			return Long.valueOf(valueStr).longValue();
		}
		catch (Exception e)
		{
			assert false;
			String errMsg = "Invalid value, key=" + key + " value=" + valueStr;
			LOGGER.warn(errMsg, e);
			throw new NotFoundException(errMsg);
		}
	}

	/**
	 * Numbers are stored as decimal strings, so putValue(k, 42) makes getValue(k) return "42", and
	 * the value can also be read with getValueLong.
	 */
	public void putValue(String key, int value)
	{
		_values.put(key, Integer.toString(value));
	}

	public void putValue(String key, long value)
	{
		_values.put(key, Long.toString(value));
	}

	/**
	 * Storing null makes later reads of this key throw NotFoundException.
	 */
	public void putValue(String key, String value)
	{
		_values.put(key, value);
	}
}
