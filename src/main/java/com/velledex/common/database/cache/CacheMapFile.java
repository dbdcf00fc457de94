package com.velledex.common.database.cache;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

// maps a lookup key to the name of the file it currently references,
// stored as a single line in "<lookupKey>.responsemapfile" in the cache dir.
// Setting a new reference deletes the file of the old one.
public class CacheMapFile {
	public CacheMapFile(final String lookupKey, final String cacheDir) {
		_lookupKey = lookupKey;
		_cacheDir = cacheDir;
	}

	/**
	 * Creates the cache dir if missing. Throws NotFoundException when no dir was given or it
	 * cannot be created.
	 */
	private File getFile() throws NotFoundException {
		if (_cacheDir == null)
			throw new NotFoundException("No cacheDir given");

		final File dir = new File(_cacheDir);
		if (dir.exists() && dir.isDirectory()) {
			// okay
		}
		else if (!dir.mkdirs()) {
			throw new NotFoundException(
					"Unable to create directory: " + _cacheDir);
		}

		return new File(_cacheDir, getFilename(_lookupKey));
	}

	public static String getFilename(String lookupKey) {
		return lookupKey + ".responsemapfile";
	}

	// delete the file of the old reference if it differs from the new one
	private boolean removeOldReference(String newReference) {
		// Returns true when nothing needed deleting or the delete succeeded. Returns false when
		// the delete fails or the map file cannot be read.
		boolean newRefSet = false;
		
		try {
			// get old reference, delete it
			final String oldReference = dereference();

			if (LOGGER.isDebugEnabled())
				LOGGER.debug("newReference=" + newReference + " oldReference=" + oldReference);

			// if there's no old reference, that's okay, we set it
			if (oldReference != null && !oldReference.equalsIgnoreCase(newReference)) {
				File dstHeaderFile = new File(_cacheDir, oldReference);
				newRefSet = dstHeaderFile.delete();
			}
			else {
				newRefSet = true;
			}
		}
		catch (NotFoundException e1) {}
		catch (NullPointerException e2) {}

		return newRefSet;
	}

	// read  a reference
	public String dereference() throws NotFoundException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(getFile()));
			// Returns only the first line, or null for an empty file.
			return reader.readLine();
		}
		catch (NullPointerException e) {
			throw new NotFoundException("CacheMapFile not found", e);
		}
		catch (FileNotFoundException e) {
			throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
		}
		catch (IOException e) {
			throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {}
			}
		}
	}

	// set a reference to a key
	public void setReference(String lookupName) throws NotFoundException {
		BufferedWriter writer = null;
		try {
			removeOldReference(lookupName);
			// FileWriter truncates, so the file holds just this one name, written without a
			// newline.
			writer = new BufferedWriter(new FileWriter(getFile()));
			writer.write(lookupName);
		}
		catch (NullPointerException e) {
			throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
		}
		catch (IOException e) {
			throw new NotFoundException("CacheMapFile error: " + e.getMessage(), e);
		}
		finally {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (IOException e) {}
			}
		}
	}

	private final String _lookupKey;
	private final String _cacheDir;

	private static final Logger LOGGER = MoboLogger.INSTANCE
			.getLogger(CacheMapFile.class.getName());
}
