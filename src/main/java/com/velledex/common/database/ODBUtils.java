package com.velledex.common.database;

import java.io.File;
import java.io.IOException;

import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBFactory;

public final class ODBUtils {

	private ODBUtils() {
	}

	public static File createTempOdbFile(String prefix, String suffix) {
		// Create temp file
		try {
			File tempFile = File.createTempFile(prefix, suffix);

			// Re-initialize file for accessing as an ODB
			// (File.createTempFile creates an empty file)
			if (!tempFile.delete()) {
				throw new IOException("Could not re-initialize temp file: " + tempFile.getPath());
			}

			// Create database in temp file
			openDb(tempFile.getPath()).close();
			
			// Return path to temp file
			return tempFile;
		} catch (IOException ioex) {
			// Propagate the checked exception unchanged without declaring it
			throw sneakyThrow(ioex);
		}
	}

	public static ODB openDb(String filename) {
		return ODBFactory.open(filename);
	}

	public static ODB openDb(String filename, String username, String password) {
		return ODBFactory.open(filename, username, password);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
