/*
 * Encodes and decodes a line-based protocol: a first line "SERVERA <version> <method or code>",
 * header lines "name: value" ended by CRLF, a blank line, then an optional body sized by
 * contentLength and typed by contentType. The two encoders write that format; readRequest and
 * readResponse share readMessage, which parses the header text, then rewinds the stream and skips
 * to the body to read exactly contentLength bytes. Any failure, checked or not, reaches the caller
 * unwrapped.
 */
package com.velverex.agent.messaging;

import com.velverex.agent.messaging.model.AgentMessage;
import com.thoughtworks.xstream.XStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which knows how to encode and read agent messages.
 */
public class MessageManager
{
	private static final Logger       logger                                  = LoggerFactory.getLogger(MessageManager.class);
	
	private static final XStream      xStream                                 = new XStream();
    
    public  static final int          CONTENT_PAYLOAD_RECEIVE_BUFFER          = 4096;
	
	private final static String       CRLF                                    = "\r\n";

	/**
	 * readMessage parses the version as a single character, so this must stay between 0 and 9.
	 */
	public  final static int          CURRENT_MESSAGING_VERSION               = 1;

	private final static String       HEADER_CONTENT_LENGTH                   = "contentLength";
	private final static String       HEADER_CONTENT_TYPE                     = "contentType";
	private final static String       HEADER_CONTENT_TYPE_TEXT_XML            = "text/xml";
	private final static String       HEADER_CONTENT_TYPE_APPLICATION_ZIP     = "application/zip";
	private final static String       HEADER_CONTENT_TYPE_APPLICATION_OCTET_STREAM = "application/octet-stream";	

	private final static String       NAME_INDEX                              = ":";
	
	private final static String       PROTOCOL_HEADER                         = "SERVERA";
	
	private final static Charset UTF_8 = Charset.forName("UTF-8");

	
	/**
	 * Builds the header of a request message in the raw protocol format.
	 */
	public static String buildAgentRequestMessageHeader(String methodName, Map headers)
	{
		/* Format:
		 * 		SERVERA <version> <method>\r\nname: value\r\n...\r\n
		 */
		String res = PROTOCOL_HEADER + " " + CURRENT_MESSAGING_VERSION + " " + methodName + CRLF;
		
		if (headers != null)
		{
			String curKey = null;
			String curVal = null;
			Iterator itr = headers.keySet().iterator();
			while (itr.hasNext())
			{
				// Keys and values are cast to String, so any other type throws ClassCastException;
				// header order follows the map's iteration order.
				curKey = (String)itr.next();
				curVal = (String)headers.get(curKey);
				
				res += makeNameValuePair(curKey, curVal);
			}
		}
		
		res += CRLF;
		
		return res;
	}
	
	
	
	/**
	 * This method takes AgentResponseMessage objects, converts the body
	 * to XML, and produces the entire response message.
	 */
	public static final byte[] encodeAgentResponseMessage(AgentResponseMessage response)
	{
		StringBuffer res = new StringBuffer();

		res.append(PROTOCOL_HEADER);
		res.append(" ");
		res.append(CURRENT_MESSAGING_VERSION);
		res.append(" ");
		res.append(response.getResponseCode());
		res.append(CRLF);
		
		AgentMessage message = response.getBody();
		String xmlBody  = null;
		
		Map headers = response.getHeaders();
		
		if (message != null)	
		{
			xmlBody  = xStream.toXML(message);
			// Content headers are added only when a body exists; contentLength counts UTF-8 bytes,
			// not chars, matching the byte count the reader consumes.
			headers.put(HEADER_CONTENT_TYPE, HEADER_CONTENT_TYPE_TEXT_XML);
			headers.put(HEADER_CONTENT_LENGTH, String.valueOf(xmlBody.getBytes(UTF_8).length));
		}
		
		String curKey = null;
		String curVal = null;
		Iterator itr = headers.entrySet().iterator();
		Map.Entry entry;
		while (itr.hasNext())
		{
			entry = (Map.Entry)itr.next();
			curKey = (String)entry.getKey();
			Object curObj = entry.getValue();
			if (curObj != null)
				curVal = curObj.toString();
			else
				curVal = null;
			
			// Entries with a null value are left out rather than written as the text "null".
			if (curVal != null)
				res.append(makeNameValuePair(curKey, curVal));
		}
		
		res.append(CRLF);
		
		if (xmlBody != null)
			res.append(xmlBody);
		
		
		return res.toString().getBytes(UTF_8);
	}


	
	private static String makeNameValuePair(String name, String value)
	{
		return name + NAME_INDEX + " " + value + CRLF;
	}

	

	
	public static AgentControlMessage readRequest(BufferedInputStream source)
	{
		return readMessage(source, true);
	}
	
	
	
	public static AgentControlMessage readResponse(BufferedInputStream source)
	{
		return readMessage(source, false);
	}
	
	
	
	private static AgentControlMessage readMessage(BufferedInputStream source, boolean isRequest)
	{
		try
		{
			AgentControlMessage res = new AgentControlMessage();
			
			BufferedReader            reader         = null;
			InputStreamReader         inputReader    = null;
			boolean                   scorpionHeader = false;
			boolean                   endBytes       = false;

			String                    line           = null;
			int                       headerLength   = 0;
			int                       lineNumber     = 0;
			for (;;)
			{
				
				if (lineNumber == 0)
					source.mark(25 * 1024);
				
				if (lineNumber == 0 || endBytes)
				{
					inputReader = new InputStreamReader(source);
					reader      = new BufferedReader(inputReader);
				}
				
				
				if ((line = reader.readLine()) == null)
					break;
				
				
				// Counts chars plus two for the CRLF, which equals the header's byte length only
				// while header lines hold single-byte characters and end in CRLF.
				headerLength += (line.length() + CRLF.length());
					
				
				if (line.equals(""))
				{
					endBytes = true;
					break;
				}
				
				if (lineNumber == 0)
				{
					if (line.length() > 0)
					{
						if (line.startsWith(PROTOCOL_HEADER))
							scorpionHeader = true;
					}

					if (!scorpionHeader)
						throw new MessageException("Protocol error, first line missing header.");
					 
					int curIndex = PROTOCOL_HEADER.length() + " ".length();
					
					// The line needs at least 12 characters: "SERVERA", a space, one version
					// digit, a space and two or more characters, e.g. "SERVERA 1 postLogs" gives
					// version 1 and method postLogs.
					if (line.length() <= curIndex + 1 + " ".length() + 1)
						throw new MessageException("Protocol error, first line header missing version and/or method.");
					
					int          version = Integer.parseInt(line.substring(curIndex, curIndex + 1));
					res.setMessagingVersion(version);
					
					if (res.getMessagingVersion() != CURRENT_MESSAGING_VERSION)
						throw new MessageException("Current messaging version: " + CURRENT_MESSAGING_VERSION + ", requested version: " + res.getMessagingVersion());
					
					curIndex += (1 + " ".length());
					String method  = line.substring(curIndex);
		
					if (isRequest)
						res.setRequestMethod(method);
					else
						res.setResponseCode(method);
				}
				else
				{
					// For "contentLength: 42" the name is the text before the first colon and the
					// value starts two characters after it, giving "42"; a line with no colon
					// makes substring throw StringIndexOutOfBoundsException.
					String headerName = line.substring(0, line.indexOf(NAME_INDEX));
					// A line ending at the colon, such as "agentGuid:", has no value and is
					// rejected.
					if (line.length() <= headerName.length() + NAME_INDEX.length())
						throw new MessageException("Malformed name value pair, line: " + line);
					String headerValue = line.substring((headerName.length() + NAME_INDEX.length() + 1));
					
					AgentRequestHeader thisHeader = (AgentRequestHeader)AgentRequestHeader.TOKEN_MAP.get(headerName);
					
					// Known tokens are parsed into typed values; any other name is kept as raw
					// text.
					if (thisHeader != null)
						res.putHeader(thisHeader, headerValue);
					else
						res.putUnrecognizedHeader(headerName, headerValue);
				}
					
				lineNumber++;
			}

			// No header text at all means the stream ended before a message, reported as
			// SocketException rather than MessageException.
			if (headerLength == 0 && !endBytes)
				throw new SocketException("End of stream detected.");

			if (!endBytes)
				throw new MessageException("Couldnt find end of message.");
			
			if (res.getContentLength() > 0)
			{
				if (res.getContentType() == null || res.getContentType().equals(""))
					throw new MessageException("Content length: " + res.getContentLength() + ", but no contentType defined.");
				
				// Rewind to the start of the message and skip past the header to reach the payload
				source.reset();
				// headerLength includes the blank line's CRLF, so this lands on the first payload
				// byte.
				source.skip(headerLength);
				
				BufferedInputStream payloadInput  = null;
				boolean                   useByteBuffer  = false;
				boolean                   shouldUnzip    = false;
				
				
				// zip is gunzipped into text, text/xml becomes text, octet-stream stays bytes; any
				// other type is rejected before payload is read.
				if (res.getContentType().equals(HEADER_CONTENT_TYPE_APPLICATION_ZIP))
				{	
					payloadInput   = new BufferedInputStream(source);
					useByteBuffer  = true;
					shouldUnzip    = true;
				}
				else if (res.getContentType().equals(HEADER_CONTENT_TYPE_TEXT_XML))
				{	
					payloadInput   = new BufferedInputStream(source);
					useByteBuffer  = false;
					shouldUnzip    = false;
				}
				else if (res.getContentType().equals(HEADER_CONTENT_TYPE_APPLICATION_OCTET_STREAM))
				{
					payloadInput   = new BufferedInputStream(source);
					useByteBuffer  = true;
					shouldUnzip    = false;				
				}
				else
					throw new MessageException("Unsupported content type encoding: " + res.getContentType());
					
				byte[]        buffer             = new byte[CONTENT_PAYLOAD_RECEIVE_BUFFER];
				int           totalBytesRead     = 0;
				int           space              = res.getContentLength();
				byte[]        curByteBuffer      = null;
				ByteArrayOutputStream curByteStream = null;

				curByteStream = new ByteArrayOutputStream(Math.min(space, CONTENT_PAYLOAD_RECEIVE_BUFFER));

				// Reads at most one buffer per pass until contentLength bytes arrive, e.g. 10000
				// bytes come in reads of up to 4096, 4096 and 1808.
				while (totalBytesRead < space)
				{
					int bytesToRead = (space - totalBytesRead);
					if (bytesToRead >= CONTENT_PAYLOAD_RECEIVE_BUFFER)
						bytesToRead = CONTENT_PAYLOAD_RECEIVE_BUFFER;

					try
					{
						int bytesRead = payloadInput.read(buffer, 0, bytesToRead);
						if (bytesRead == -1)
							break;

						curByteStream.write(buffer, 0, bytesRead);

						totalBytesRead += bytesRead;
					}
					catch (EOFException eof)
					{
						logger.info("Detected end of file. Read bytes: " + totalBytesRead);
						break;
					}
				}

				// A stream ending early leaves fewer bytes than contentLength and fails here, so a
				// short body never reaches the message.
				if (totalBytesRead != space)
					throw new MessageException("Payload bytes read: " + totalBytesRead + ", doesnt equal: " + space);

				curByteBuffer = curByteStream.toByteArray();


				if (shouldUnzip)
				{
					GZIPInputStream unzippedInput = null;
					ByteArrayOutputStream buff    = new ByteArrayOutputStream();
					try
					{
						unzippedInput = new GZIPInputStream(new ByteArrayInputStream(curByteBuffer));
				        int bytesRead;
				        // Reuses the receive buffer, whose raw bytes were already copied into
				        // curByteBuffer; contentLength bounded only the compressed size.
				        while ((bytesRead = unzippedInput.read(buffer, 0, CONTENT_PAYLOAD_RECEIVE_BUFFER)) != -1)
				        {
				            buff.write(buffer, 0, bytesRead);
				        }
					}
					finally
					{
						if (unzippedInput != null)
							unzippedInput.close();
					}
					
					res.setContentText(new String(buff.toByteArray(), UTF_8));
				}
				else
				{
					if (useByteBuffer)
						res.setContentBytes(curByteBuffer);
					else
						res.setContentText(new String(curByteBuffer, UTF_8));
				}
			}
			
			return res;
		}
		catch (Throwable thrown)
		{
			// Rethrows the original throwable, so MessageException and IOException reach callers
			// unwrapped although no throws clause is declared.
			throw sneakyThrow(thrown);
		}
	}
	
	
	
	/* Rethrows any throwable, checked or not, without declaring it */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the throwable is thrown as is; the
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T)thrown;
	}
	
}
