/*
 * Fills %%name%% placeholders in HTTP requests and responses with values from a map of variable
 * names to VariableReplacer objects, and returns new message objects. detectVariables first
 * registers each name with a null value. Callers then set replacers through the live map from
 * getVariables, and isVariablesInitialized reports whether any value is still null.
 * replaceVariables substitutes headers as text and bodies in hex form, so a body match only counts
 * on a byte boundary. resetVariables sets every value back to null and keeps the names for the
 * next round.
 */
package com.velledex.appextenders;

import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.utilities.ApacheCodecDecoderException;
import com.velledex.utilities.ApacheDigestUtils;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.utilities.paths.MoboPaths;
import com.velledex.web.http.HttpMessage;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class TemplateHelper {

	/**
	 * Package-private so that the nested replacer classes log through the same logger.
	 */
	static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(TemplateHelper.class.getName());

	/**
	 * Holds the constructor's filename with ".zip" added; it is both the identity used by equals
	 * and the path under MoboPaths.BIN_DIR that getTemplateInputStream opens.
	 */
	private final String _templateContainer;

	// let's have a specific variable delimiter 
	public static final String DEFAULT_VAR_DELIM = "%%";
	
	/**
	 * Passed to FileBackedByteArray so a large request body is stored against this account.
	 */
	private final int _acctUid;
	/**
	 * Raw map from variable name (String) to its VariableReplacer, where null means not yet set;
	 * replaceVariables and isVariablesInitialized cast entries on that assumption.
	 */
	private Map _variables = new HashMap();

	public TemplateHelper(String filename, int acctUid) {
		_templateContainer = filename + ".zip";
		_acctUid = acctUid;
	}

	private void checkForUnsetVariables(String stringMsg, String delim, boolean heuristicEncoding) throws ParseException {

		// If no delimiter is left, the text passes the check without further work.
		int indexVarStart = stringMsg.indexOf(delim);

		if (indexVarStart != -1) {

			// The first .* is greedy, so group(1) is the text between the last two delimiters: for
			// "a%%x%%b%%y%%c" it is "y". A text with a single delimiter does not match and falls
			// through to the "Unterminated variable" branch.
			Matcher m = Pattern.compile(
					".*" + delim + "(.*)" + delim + ".*", 
					Pattern.MULTILINE | Pattern.DOTALL)
					.matcher(stringMsg);

			if (m.matches()) {
				String variableName = m.group(1);

				// In heuristic mode the name is hex; if it does not decode to printable
				// characters, the delimiter bytes are taken to be part of binary data and no error
				// is raised.
				if (heuristicEncoding && !isPrintableEncodedString(variableName)) {
					return;
				} else {
					// The error offset is the first delimiter's position, not the position of the
					// reported name.
					throw new ParseException("Variable not set: " + variableName, indexVarStart);
				}

			} else {
				// Everything from the lone delimiter to the end is checked, because no closing
				// delimiter bounds the name.
				String rest = stringMsg.substring(indexVarStart);
				if (heuristicEncoding && !isPrintableEncodedString(rest)) {
					return;
				} else {
					throw new ParseException("Unterminated variable", indexVarStart);
				}
			}			
		}

	}

	private boolean isPrintableChar( char c ) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of( c );
		// A char is printable if it is not an ISO control character, not AWT's undefined-char
		// constant, belongs to a Unicode block, and that block is not SPECIALS.
		return ( !Character.isISOControl(c) ) && c != KeyEvent.CHAR_UNDEFINED && block != null && block != Character.UnicodeBlock.SPECIALS;
	}

	private boolean isPrintableEncodedString(String encodedStringMsg) {

		boolean success = false;

		try {
			// Text that is not valid hex makes the decoder throw, and the method then returns
			// false.
			String unencodedString = ApacheDigestUtils.decodeHexString(encodedStringMsg.toCharArray());
			success = isPrintableString(unencodedString);
		} catch (ApacheCodecDecoderException e) {
			// ignore, we will just return false;
		}

		return success;
	}

	private boolean isPrintableString(String msg) {
		boolean success = false;

		// A null string counts as not printable; an empty string counts as printable because no
		// character fails the loop.
		if (msg!=null) {
			char[] unencodedChars = msg.toCharArray();

			for (char c:unencodedChars) {
				if (!isPrintableChar(c)) {
					return success;
				}
			}

			success = true;
		}

		return success;
	}

	private byte[] replaceAll(byte[] body, String placeholder, VariableReplacer replacement) throws ParseException {
		// A null body stays null, so a message without a body passes through unchanged.
		if (body!=null)
			return replacement.replace(body, placeholder);
		return null;
	}

	public void detectVariables(String msg) {

		int indexStart =  msg.indexOf(DEFAULT_VAR_DELIM);

		while (indexStart!=-1) {
			// The closing delimiter is searched for after the opening one, so "%%%%" yields an
			// empty name rather than reusing the same "%%".
			int indexEnd = msg.indexOf(DEFAULT_VAR_DELIM, indexStart + DEFAULT_VAR_DELIM.length());

			if (indexEnd==-1) {
				// A trailing unpaired delimiter ends the scan without registering anything.
				return;
			}

			String variable = msg.substring(indexStart + DEFAULT_VAR_DELIM.length(), indexEnd);
			// put also resets an already known name to null, so a name found again must be set
			// again.
			_variables.put(variable, null);

			// The scan resumes after the closing delimiter, so for "%%x%%b%%y%%" the names are x
			// and y, never "b".
			indexStart = msg.indexOf(DEFAULT_VAR_DELIM, indexEnd + DEFAULT_VAR_DELIM.length());
		} 
	}

	public boolean equals(Object that) {
		if (!(that instanceof TemplateHelper)) {
			return false;
		}
		TemplateHelper thatHelper = (TemplateHelper)that;
		// Only the container name is compared; the account uid plays no part.
		return _templateContainer.equals(thatHelper._templateContainer);
	}

	public String getFilename() {
		return _templateContainer;
	}

	public ZipInputStream getTemplateInputStream() throws FileNotFoundException {
		// The caller owns the returned stream and must close it.
		return new ZipInputStream(new BufferedInputStream(new FileInputStream(MoboPaths.BIN_DIR + _templateContainer)));
	}

	public Map getVariables() {
		// The live map is returned, so writes by the caller change what replaceVariables uses.
		return _variables;
	}

	/**
	 * An empty map counts as initialized.
	 */
	public boolean isVariablesInitialized() {
		Set s = _variables.entrySet();
		Iterator i = s.iterator();

		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();

			if (me.getValue()==null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * The body is copied into a file-backed array with a 5 MiB (5 * 1024 * 1024 = 5242880)
	 * threshold; the caller's request keeps its body, so it can be sent again.
	 */
	public HttpRequest replaceVariables(HttpRequest request) throws IOException, ParseException { 

		HttpRequest requestCopy = null;

		String headers = request.getHeadersString();

		// The FileBackedByteArray object is local and is cleaned up in the finally block whether
		// substitution succeeds or throws.
		FileBackedByteArray fileBackedArray = new FileBackedByteArray(5242880, request.getBody(), _acctUid);

		InputStream fileBackedArrayStream = null;

		try {

			// This can be null, and in that case the body is neither substituted nor checked for
			// leftovers.
			byte[] workArea = fileBackedArray.getBytesInMemory();

			Set s = _variables.entrySet();
			Iterator i = s.iterator();

			while (i.hasNext()) {
				Map.Entry me = (Map.Entry)i.next();
				// Entries with a null value are skipped, so their placeholders remain and make the
				// later header check throw.
				if (me.getValue()!=null) {
					String variable = (String)me.getKey();
					String placeholder = DEFAULT_VAR_DELIM + variable + DEFAULT_VAR_DELIM;
					headers = ((VariableReplacer)me.getValue()).replace(headers, placeholder);

					if (workArea!=null) {

						if (LOGGER.isTraceEnabled())
							LOGGER.trace("replaceVariables: before: " + new String(workArea));

						workArea = replaceAll(workArea, placeholder, (VariableReplacer)me.getValue());

						if (LOGGER.isTraceEnabled())
							LOGGER.trace("replaceVariables: after: " + new String(workArea));	

					}
				}
			}

			// Header text is checked strictly: any leftover delimiter throws ParseException.
			checkForUnsetVariables(headers, DEFAULT_VAR_DELIM, false);

			if (workArea!=null) {

				// the body may be binary, so it is checked in hex form and only printable leftovers count as unset
				checkForUnsetVariables(ApacheDigestUtils.encodeHexString(workArea), 
						ApacheDigestUtils.encodeHexString(DEFAULT_VAR_DELIM.getBytes()), true);				
			}

			// The copy is built only after both checks pass, so a ParseException leaves no
			// half-filled request.
			requestCopy = new HttpRequest(headers);
			// The substituted bytes replace the in-memory part before the stream and new length
			// are read, so the copy gets the new body length.
			fileBackedArray.overwriteFragment(workArea);	
			fileBackedArrayStream = fileBackedArray.getBytes();
			requestCopy.setBody(fileBackedArrayStream, fileBackedArray.getNewBodyLength());

		} finally {

			if (fileBackedArrayStream!=null) {
				try {
					fileBackedArrayStream.close();
				} catch (IOException e) {
					LOGGER.warn("Error closing stream", e);
				}
			}

			// Cleanup runs even if a check throws, so the backing storage for the body does not
			// stay behind.
			fileBackedArray.cleanup();
		}

		return requestCopy;
	}

	public HttpResponse replaceVariables(HttpResponse resp) throws ParseException { 

		String headers = resp.getHeadersString();
		// Unlike the request path, the response body is held as a plain array and is never checked
		// for leftover placeholders; only the headers are.
		byte[] body = resp.getBody();

		Set s = _variables.entrySet();
		Iterator i = s.iterator();

		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();
			if (me.getValue()!=null) {
				String variable = (String)me.getKey();
				String placeholder = DEFAULT_VAR_DELIM + variable + DEFAULT_VAR_DELIM;
				headers = ((VariableReplacer)me.getValue()).replace(headers, placeholder);

				if (body!=null) {

					if (LOGGER.isTraceEnabled())
						LOGGER.trace("replaceVariables: before: " + new String(body, 0, Math.min(body.length, HttpMessage.MAX_BODYSTRING_LENGTH)));

					body = replaceAll(body, placeholder, (VariableReplacer)me.getValue());

					if (LOGGER.isTraceEnabled())
						LOGGER.trace("replaceVariables: after: " + new String(body, 0, Math.min(body.length, HttpMessage.MAX_BODYSTRING_LENGTH)));

				}
			}
		}

		checkForUnsetVariables(headers, DEFAULT_VAR_DELIM, false);

		HttpResponse respCopy = new HttpResponse(headers);
		respCopy.setBody(body);

		return respCopy;
	}

	public void resetVariables() {
		Set s = _variables.entrySet();
		Iterator i = s.iterator();

		while (i.hasNext()) {
			Map.Entry me = (Map.Entry)i.next();	
			// Only values are cleared; the replacers' cleanup methods are not called here.
			me.setValue(null);
		}		
	}

	/**
	 * Each subclass supplies text and byte versions of replace and replaceFirst; cleanup releases
	 * any resources the replacer holds.
	 */
	public static abstract class VariableReplacer {
		
		protected VariableReplacer() {
			
		}
		
		public void cleanup() {
			// default no-op
		}
		
		public abstract String replace(String msg, String placeholder);

		public abstract byte[] replace(byte[] body, String placeholder) throws ParseException;	
			
		public abstract String replaceFirst(String msg, String placeholder);	

		public abstract byte[] replaceFirst(byte[] body, String placeholder) throws ParseException;	

	}

	/**
	 * Uses the content of a FileBackedByteArray as the value, and cleanup releases that array.
	 */
	public static class BinaryVariableReplacer extends VariableReplacer {

		private FileBackedByteArray _fileBackedArray;
		
		public BinaryVariableReplacer (FileBackedByteArray fileBackedArray) {
			_fileBackedArray = fileBackedArray;	
		}
		
		public void cleanup() {
			_fileBackedArray.cleanup();
		}
		
		public String replace(String msg, String placeholder) {
			StringBuilder replaced = new StringBuilder();

			// Only the first occurrence is substituted.
			int indexStart =  msg.indexOf(placeholder);

			if (indexStart!=-1) {

				replaced.append(msg.substring(0, indexStart));

				StringWriter writer = new StringWriter();

				InputStream in = _fileBackedArray.getBytes();

				try {
					if (in!=null) {
						// Copying bytes into a Writer decodes them with the platform default
						// charset.
						IOUtils.copy(in, writer);
					}
				} catch (IOException e) {
					TemplateHelper.LOGGER.warn("Error reading stream", e);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						TemplateHelper.LOGGER.warn("Error closing stream", e);
					}
				}

				replaced.append(writer.toString());
				replaced.append(msg.substring(indexStart + placeholder.length()));
				msg = replaced.toString();
			}

			return msg;
		}

		public byte[] replace(byte[] body, String placeholder) throws ParseException {

			byte[] replacedBytes = null;
			AccountDataFile resultFile = null;

			String encodedBody = ApacheDigestUtils.encodeHexString(body);
			String encodedPlaceholder = ApacheDigestUtils.encodeHexString(placeholder.getBytes());
			String preHalf = encodedBody;
			String postHalf = "";
			StringBuilder preHalfBuilder = new StringBuilder();

			// Example: the "%%" placeholder is hex "2525", and body bytes 12 52 50 give "125250".
			// A match at index 1 straddles two bytes, so it is skipped; the next search returns
			// -1, and -1 % 2 is -1 in Java, so the loop ends.
			int indexStart =  encodedBody.indexOf(encodedPlaceholder);
			// only a match on a byte boundary counts
			while (indexStart % 2 == 1) {
				indexStart = encodedBody.indexOf(encodedPlaceholder, indexStart + 1);
			}

			if (indexStart!=-1) {
				preHalfBuilder.append(encodedBody.substring(0, indexStart));
				preHalf = preHalfBuilder.toString();
				postHalf = encodedBody.substring(indexStart + encodedPlaceholder.length());
			} else {
				// With no byte-aligned match, the original array comes back unchanged.
				return body;
			}

			try {
				replacedBytes =
						ApacheDigestUtils.decodeHex(preHalf.toCharArray());
				byte[] postBytes = ApacheDigestUtils.decodeHex(postHalf.toCharArray());

				// The temporary file gets a random id from a UUID hash; it is deleted in the
				// finally block after its bytes are read back.
				resultFile = new AccountDataFile(UUID.randomUUID().hashCode(), _fileBackedArray.getAcctUid(), replacedBytes);

				// the result is the body up to the placeholder, followed by the file-backed content
				// and then the rest of the body after the placeholder
				InputStream in = _fileBackedArray.getBytes();
				OutputStream out=null;

				try {
					out=new BufferedOutputStream(new FileOutputStream(new File(resultFile.getAccountDataFileName())));
					out.write(replacedBytes);
					if (in!=null) {
						IOUtils.copy(in, out);
					}
					out.write(postBytes);
				} catch (IOException e) {
					TemplateHelper.LOGGER.warn("Error copying from stream", e);
				} finally {
					if (out!=null) {
						try {
							out.close();
						} catch (IOException e) {
							TemplateHelper.LOGGER.warn("Error closing stream", e);
						}
					}
					if (in!=null) {
						try {
							in.close();
						} catch (IOException e) {
							TemplateHelper.LOGGER.warn("Error closing stream", e);
						}
					}
					if (out!=null) {
						try {
							out.close();
						} catch (IOException e) {
							TemplateHelper.LOGGER.warn("Error closing stream", e);
						}
					}
				}

				// The bytes are read back before the finally block cleans up the file.
				return resultFile.getBytes();

			} catch (ApacheCodecDecoderException e) {
				// Offset 0 is used because the decoder error carries no position.
				throw new ParseException("Unable to decode replacement body: " + e.getMessage(), 0);

			} catch (IOException e) {
				TemplateHelper.LOGGER.warn("Error reading file", e);

			} finally {
				if (resultFile!=null) {
					resultFile.cleanup();
				}
			}

			// Reached only after an IOException has been logged, so callers can receive null
			// instead of a body.
			return null;
		}

		public String replaceFirst(String msg, String placeholder) {
			return replace(msg, placeholder);
		}

		public byte[] replaceFirst(byte[] body, String placeholder) throws ParseException {
			// Both replace variants touch only the first byte-aligned match, so replaceFirst
			// behaves the same.
			return replace(body, placeholder);
		}
	}

	public static class StringVariableReplacer extends VariableReplacer {
		private String _value;
		
		public StringVariableReplacer(String value) {
			_value = value;
		}
		
		public String getReplacementValue() {
			return _value;
		}

		public String replace(String msg, String placeholder) {
			// The placeholder is used as a regex; the value is copied literally.
			return msg.replaceAll(placeholder, Matcher.quoteReplacement(_value));
		}

		public byte[] replace(byte[] body, String placeholder) throws ParseException {

			String encodedBody = ApacheDigestUtils.encodeHexString(body);
			String encodedPlaceholder = ApacheDigestUtils.encodeHexString(placeholder.getBytes());
			String encodedReplacement = ApacheDigestUtils.encodeHexString(_value.getBytes());
			// \G ties each match to the end of the previous one, and (?:..)*? skips whole hex
			// pairs, so the placeholder only matches at an even offset; $1 puts the skipped pairs
			// back. Example: placeholder "%%v%%" (hex 2525762525) with value "7" (hex 37) turns
			// body "a%%v%%" (hex 612525762525) into "6137", which is "a7".
			String resultEncodedBody = encodedBody.replaceAll("\\G((?:..)*?)" + encodedPlaceholder, "$1" + encodedReplacement);
			byte[] replacedBytes;
			
			try {
				replacedBytes =
						ApacheDigestUtils.decodeHex(resultEncodedBody.toCharArray());
			} catch (ApacheCodecDecoderException e) {
				throw new ParseException("Unable to decode replacement body: " + e.getMessage(), 0);
			}
			
			return replacedBytes;
		}

		public String replaceFirst(String msg, String placeholder) {
			// Like replace, this treats the placeholder as a regex and copies the value literally,
			// but stops after the first match.
			return msg.replaceFirst(placeholder, Matcher.quoteReplacement(_value));
		}

		public byte[] replaceFirst(byte[] body, String placeholder) throws ParseException {

			String encodedBody = ApacheDigestUtils.encodeHexString(body);
			String encodedPlaceholder = ApacheDigestUtils.encodeHexString(placeholder.getBytes());
			String encodedReplacement = ApacheDigestUtils.encodeHexString(_value.getBytes());
			// The same byte-aligned pattern as replace, but only the first aligned occurrence is
			// substituted.
			String resultEncodedBody = encodedBody.replaceFirst("\\G((?:..)*?)" + encodedPlaceholder, "$1" + encodedReplacement);
			byte[] replacedBytes;
			
			try {
				replacedBytes =
						ApacheDigestUtils.decodeHex(resultEncodedBody.toCharArray());
			} catch (ApacheCodecDecoderException e) {
				throw new ParseException("Unable to decode replacement body: " + e.getMessage(), 0);
			}
			
			return replacedBytes;
		}

	}
}
