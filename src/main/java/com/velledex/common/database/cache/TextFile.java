/*
 * Loads a whole file's text into memory at construction and returns it from toString; a
 * FileNotFoundException is rethrown unchanged.
 */
package com.velledex.common.database.cache;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.log4j.Logger;

public class TextFile 
{
	private static final Logger LOGGER = MoboLogger.INSTANCE
	.getLogger(TextFile.class.getName());

	
	private StringBuilder _builder = new StringBuilder();

	public TextFile(File file) throws IOException
	{
		try
		{
			readFile(file);
		}
		catch (FileNotFoundException e)
		{
			if (e.getMessage().indexOf("being used by another process") > 0)
			{
			}
			throw e;
		}
	}
	
	private void readFile(File source) throws IOException 
	{
		BufferedReader inputReader = null;

		try 
		{
			inputReader = new BufferedReader(new FileReader(source));
			char[] data = new char[4096];
			// Reads in 4096-char chunks until read returns -1, appending only charsRead characters
			// so a short last chunk adds no stale data.
			int charsRead = inputReader.read(data, 0, data.length);
			while (charsRead != -1) 
			{
				_builder.append(data, 0, charsRead);
				charsRead = inputReader.read(data, 0, data.length);
			}
		} 
		finally
		{
			// The null check covers the case where FileReader throws before the reader is
			// assigned.
			if (inputReader != null)
			{
				inputReader.close();
			}
		}
	}

	/**
	 * Returns the encoding reported for this text.
	 */
	public Charset getEncoding()
	{
		// The same constant is returned for every file; nothing is read from the file itself.
		return HttpHeaders.DEFAULT_CHARSET;
	}
	
	@Override
	public String toString()
	{
		return _builder.toString();
	}
}
