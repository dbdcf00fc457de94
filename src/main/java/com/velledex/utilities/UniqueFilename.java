/*
 * Chooses, once at construction, a path that does not name an existing file. An existing regular
 * file is split at its extension dot and "[n]" inserted before the extension, trying n from 1 up
 * to maxCount - 1 until a free name appears. The nested builder produces each candidate, and
 * exhaustion throws.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.AlreadyExistsException;

import java.io.File;

public class UniqueFilename
{
	private static final int DEFAULT_MAX_COUNTER = 1000;
	private final String _filename;

	public UniqueFilename(String filename) throws AlreadyExistsException
	{
		this(filename, DEFAULT_MAX_COUNTER);
	}

	public UniqueFilename(String filename, int maxCount) throws AlreadyExistsException
	{
		assert(filename != null);
		this._filename = generateFilename(filename, maxCount);
	}

	private String generateFilename(String filename, int maxCount) throws AlreadyExistsException
	{
		assert(filename != null);
		File f = new File(filename);

		// A missing path or a directory is returned unchanged.
		if (f.exists() && f.isFile()) {
			String[] pieces = splitFilename(filename);
			if (pieces != null) {
				// With the default, candidates [1] through [999] are tried.
				for (int i = 1; i < maxCount; i++) {
					f = new File(new FilenameConstructor(pieces, i).toString());
					if (!f.exists()) {
						break;
					}
				}
			}
		}

		if (f.exists() && f.isFile()) {
			throw new AlreadyExistsException("Unable to construct unique filename for " + filename);
		}

		return f.toString();
	}

	private String[] splitFilename(String filename)
	{
		assert(filename != null);
		String[] pieces = new String[2];

		int index = filename.lastIndexOf('.');
		// A dot counts only after the last separator, so "dir.v1/file" has no extension, while
		// ".bashrc" splits into an empty base and "bashrc".
		if (index <= Math.max(filename.lastIndexOf('/'), filename.lastIndexOf(File.separatorChar))) {
			index = -1;
		}

		if (index != -1) {
			try {
				pieces[0] = filename.substring(0, index);
				pieces[1] = filename.substring(index + 1);
			} catch (IndexOutOfBoundsException e) {
				assert(false);
				pieces = null;
			}
		} else {
			pieces[0] = filename;
		}

		return pieces;
	}

	@Override
	public String toString()
	{
		return _filename;
	}

	/**
	 * Builds "base[counter].ext" from the split filename pieces.
	 */
	static class FilenameConstructor
	{
		private final String _filename;

		public FilenameConstructor(String[] pieces, int counter)
		{
			assert(pieces != null);
			// "logs/report.txt" with 2 gives "logs/report[2].txt"; with no extension, "README"
			// gives "README[2]".
			this._filename = pieces[0] + "[" + String.valueOf(counter) + "]" + (pieces[1] == null ? "" : "." + pieces[1]);
		}

		@Override
		public String toString()
		{
			return _filename;
		}
	}

}
