/*
 * Resolves and checks the program's working directories, with one enum constant per directory.
 * Each constant computes its default at construction by calling its own initialize(null). That
 * call looks for an environment variable, then a system property, both named by getName, and
 * otherwise builds a path from the platform's home folders. getValue validates the stored path on
 * each call: for the first three constants this creates a missing folder and throws if the path is
 * not a writable directory. setValue re-resolves the path and publishes it as a system property
 * under the same name.
 */
package com.velledex.utilities.paths;

import java.io.File;
import java.io.FilenameFilter;
import java.util.UUID;

public enum MoboPaths
{
	USER_DIR(MoboPaths.USER_DIR_NAME)
	{
		@Override
		public String initialize(String dir)
		{
			if (dir == null)
			{
				String dirResolved = System.getenv(getName());
				if (dirResolved == null)
				{
					dirResolved = System.getProperty(getName());
				}

				if (dirResolved == null)
				{
					String baseDir = System.getenv("LOCALAPPDATA");
					if (baseDir == null)
					{
						baseDir = System.getenv("APPDATA");
					}
					else
					{
						baseDir += "Low";
					}

					if (baseDir == null)
					{
						baseDir = System.getenv("HOME");
					}

					if (baseDir == null)
					{
						throw new IllegalStateException("Unable to determine the user dir.");
					}

					dir = baseDir + "/Mobolize";
				}
				else
				{
					dir = dirResolved;
				}
			}

			File dirFile = new File(dir);
			// Returns the absolute form with a trailing slash so callers can append file names
			// directly; a relative value resolves against the working directory.
			return dirFile.getAbsolutePath() + "/";
		}
		
		public void validate(String path)
		{
			File dirFile = new File(path);
			boolean exists = dirFile.exists();
			boolean canCreate = false;
			if (!exists)
			{
				// mkdirs also creates missing parents; canCreate stays false when the folder
				// already existed.
				canCreate = dirFile.mkdirs();
			}

			boolean isDir = dirFile.isDirectory();
			boolean canWrite = dirFile.canWrite();
			// Throws when the folder neither existed nor could be made, is a plain file, or is not
			// writable.
			if (!(exists || canCreate) || !isDir || !canWrite)
			{
				throw new IllegalStateException("User dir is not writable: " + dirFile.getAbsolutePath() + " exists="
						+ exists + " mkdirs=" + canCreate + " isDirectory=" + isDir + " canWrite=" + canWrite);
			}
		}
	},
	
	
	CACHE_DIR(MoboPaths.CACHE_DIR_NAME)
	{
		@Override
		public String initialize(String dir)
		{
			if (dir == null)
			{
				String dirResolved = System.getenv(getName());
				if (dirResolved == null)
				{
					dirResolved = System.getProperty(getName());
				}

				if (dirResolved == null)
				{
					String baseDir = System.getenv("LOCALAPPDATA");
					if (baseDir == null)
					{
						baseDir = System.getenv("APPDATA");
					}
					else
					{
						baseDir += "Low";
					}

					if (baseDir == null)
					{
						baseDir = System.getenv("HOME");
					}

					if (baseDir == null)
					{
						throw new IllegalStateException("Unable to determine the cache dir.");
					}

					// Same default folder as USER_DIR, so both resolve to one directory unless a
					// variable or property overrides one of them.
					dir = baseDir + "/Mobolize";
				}
				else
				{
					dir = dirResolved;
				}
			}

			File dirFile = new File(dir);
			return dirFile.getAbsolutePath() + "/";
		}
		
		public void validate(String path)
		{
			File dirFile = new File(path);
			boolean exists = dirFile.exists();
			boolean canCreate = false;
			if (!exists)
			{
				canCreate = dirFile.mkdirs();
			}

			boolean isDir = dirFile.isDirectory();
			boolean canWrite = dirFile.canWrite();
			if (!(exists || canCreate) || !isDir || !canWrite)
			{
				throw new IllegalStateException("Cache dir is not writable: " + dirFile.getAbsolutePath() + " exists="
						+ exists + " mkdirs=" + canCreate + " isDirectory=" + isDir + " canWrite=" + canWrite);
			}
		}
	},
	
	
	DATABASE_DIR(MoboPaths.DATABASE_DIR_NAME)
	{
		@Override
		public String initialize(String dir)
		{
			if (dir == null)
			{
				String dirResolved = System.getenv(getName());
				if (dirResolved == null)
				{
					dirResolved = System.getProperty(getName());
				}

				if (dirResolved == null)
				{
					String baseDir = System.getenv("LOCALAPPDATA");
					if (baseDir == null)
					{
						baseDir = System.getenv("APPDATA");
					}
					else
					{
						baseDir += "Low";
					}

					if (baseDir == null)
					{
						baseDir = System.getenv("HOME");
					}

					if (baseDir == null)
					{
						throw new IllegalStateException("Unable to determine the database dir.");
					}

					// Unlike the two constants above, the database dir defaults to the bare base
					// folder with no subfolder appended.
					dir = baseDir;
				}
				else
				{
					dir = dirResolved;
				}
			}

			File dirFile = new File(dir);
			return dirFile.getAbsolutePath() + "/";
		}
		
		public void validate(String path)
		{
			File dirFile = new File(path);
			boolean exists = dirFile.exists();
			boolean canCreate = false;
			if (!exists)
			{
				canCreate = dirFile.mkdirs();
			}

			boolean isDir = dirFile.isDirectory();
			boolean canWrite = dirFile.canWrite();
			if (!(exists || canCreate) || !isDir || !canWrite)
			{
				throw new IllegalStateException("Database dir is not writable: " + dirFile.getAbsolutePath() + " exists="
						+ exists + " mkdirs=" + canCreate + " isDirectory=" + isDir + " canWrite=" + canWrite);
			}
		}
	},
	
	
	BIN_DIR(MoboPaths.BIN_DIR_NAME)
	{
		@Override
		public String initialize(String dir)
		{
			if (dir == null)
			{
				String dirResolved = System.getenv(getName());
				if (dirResolved == null)
				{
					dirResolved = System.getProperty(getName());
				}

				boolean validBinDir = false;
				try
				{
					// Checks only that the folder exists; a null or missing path throws here and
					// falls back to the working directory.
					validate(dirResolved, false);
					validBinDir = true;
				}
				catch (IllegalStateException e2)
				{
					// Squash it
				}

				if (!validBinDir)
				{
					dirResolved = ".";
				}

				// The fallback yields "./", a relative path, unlike the absolute paths of the
				// other constants.
				dir = dirResolved + "/";
			}

			// An explicit dir is returned as given, with no trailing slash or absolute form added.
			return dir;
		}

		public void validate(String dir)
		{
			// getValue goes through this overload, so reading BIN_DIR needs only the folder to
			// exist.
			validate(dir, false);
		}

		public void validate(String dir, boolean requireMappingFiles)
		{
			if (dir == null)
			{
				throw new IllegalStateException("Bin dir is not valid: null");
			}

			File dirFile = new File(dir);

			String[] mappingFileNames = null;
			if (requireMappingFiles)
			{
				// list returns null when the path is missing or not a directory, which counts as
				// no mapping files; the .yml match ignores case.
				mappingFileNames = dirFile.list(new FilenameFilter()
				{
					public boolean accept(File dir, String name)
					{
						return name.toLowerCase().endsWith(".yml");
					}
				});
			}

			boolean exists = dirFile.exists();
			boolean isValidFileList = mappingFileNames != null && mappingFileNames.length > 0;

			// With requireMappingFiles false only existence matters; with it true, at least one
			// .yml file is also needed.
			if (exists && (isValidFileList || !requireMappingFiles))
			{
				return;
			}
			else
			{
				throw new IllegalStateException("Bin dir is not valid: " + dirFile.getAbsolutePath() + " exists="
						+ exists + " validFiles=" + isValidFileList);
			}
		}
	};

	public static final String BIN_DIR_NAME = "mobo_runtime_dir";

	public static final String CACHE_DIR_NAME = "mobo_cache_dir";

	public static final String DATABASE_DIR_NAME = "mobo_db_dir";

	public static final String REG_KEY = "SOFTWARE\\Mobolize";

	public static final String REG_VAL_INSTALLDIR = "InstallDir";

	public static final String USER_DIR_NAME = "mobo_user_dir";

	/**
	 * The internal files folder, relative to BIN_DIR: its users resolve it against BIN_DIR's value
	 * when they use it, so a later BIN_DIR.setValue applies. With the default bin dir the folder is
	 * "./__internalwww/".
	 */
	public static final String WWWROOT = "__internalwww/";

	/**
	 * Built from two String hash codes, each widened to a long, so the value is the same on every
	 * run.
	 */
	public static final UUID SECRET_UUID = new UUID("Velledex".hashCode(), "Mobolize".hashCode());

	/**
	 * Wraps the UUID's standard text form in braces under a CLSID registry path.
	 */
	public static final String SECRET_UUID_REGKEYNAME = "Software\\Classes\\CLSID\\{" + MoboPaths.SECRET_UUID.toString()
			+ "}";

	private String _name;

	private String _value;

	/**
	 * _name is set before initialize runs because initialize calls getName; the *_NAME arguments
	 * are compile-time constants, so they can be used here even though they are declared after the
	 * enum constants.
	 */
	MoboPaths(String name)
	{
		_name = name;
		_value = initialize(null);
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * Validates on every call, so reading a value can create the folder or throw
	 * IllegalStateException; toString skips this check.
	 */
	public String getValue()
	{
		validate(_value);
		return _value;
	}
	
	public abstract String initialize(String dir);

	public void setValue(String dir)
	{
		// An empty string counts as null and brings back the default resolution. The result is
		// stored as a system property, which a later initialize(null) reads whenever no
		// environment variable of that name is set.
		_value = initialize((dir == null || dir.length() == 0) ? null : dir);
		System.setProperty(getName(), _value);
	}

	@Override
	public String toString()
	{
		assert _value != null;
		
		return _value;
	}

	/**
	 * Applies only to constants that do not override it; for those, any value is accepted.
	 */
	public void validate(String dir)
	{
		// Do-nothing by default
	}
}
