package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Obfuscates a URL by replacing its path with the hash code of the path,
 * keeping the same file extension, query and reference.
 */
public class ObfuscatedUrl {

	private final String _obfuscatedUrl;

	public ObfuscatedUrl(String origPathStr) throws MalformedURLException {
    URL url = new URL(origPathStr);
    StringBuilder obfuscatedPath = new StringBuilder("/");
    // A path of "" or "/" keeps just "/", with no hash.
    if (url.getPath().length() > 1) {
    	// We could add in the last slash of the original URL's path, so that
    	// it doesn't always dump to the top level, but we just want to keep it
    	// short and simple, so let's not.
	    obfuscatedPath.append(url.getPath().hashCode());
	    try {
	  	  obfuscatedPath.append(getFileExtension(url.getPath()));
	    }
	    catch (NotFoundException e) {
	    	// Just let it go.  Not a big deal.
	    }
    }
	  if (url.getQuery() != null) {
	  	obfuscatedPath.append('?').append(url.getQuery());
	  }
	  if (url.getRef() != null) {
	  	obfuscatedPath.append('#').append(url.getRef());
	  }
	  // Resolved against the original URL, so protocol, host and port are kept.
	  URL newUrl = new URL(url, obfuscatedPath.toString());
	  _obfuscatedUrl = newUrl.toString();
	}

	/**
	 * Get file extension from path, with leading dot, or throw 
	 * exception if the path does not have a file extension.
	 * 
	 * @param path
	 *          Path with or without a file name with an extension.
	 * @return File extension, with leading dot.
	 * @throws NotFoundException
	 *           if the path does not contain a file extension.
	 */
	private String getFileExtension(String path) throws NotFoundException {
		// The caller only passes paths longer than one character, so charAt on the last index is
		// in range.
		if (path.charAt(path.length() - 1) == '/') {
			// This path does not have a file name.
			throw new NotFoundException("No file extension in path: " + path);
		}

		int separatorIndex = path.lastIndexOf('/');
		if (separatorIndex != -1) {
			// Cutting at the last slash first keeps dots in directory names out of the result:
			// "/v1.2/file" has none, and "/a/b.tar.gz" gives ".gz".
			String file = path.substring(separatorIndex);
			int periodIndex = file.lastIndexOf('.');
			if (periodIndex != -1) {
				return file.substring(periodIndex);
			}
		}
			
		throw new NotFoundException("No file extension in path: " + path);
	}

	@Override
	public String toString() { return _obfuscatedUrl; }
}
