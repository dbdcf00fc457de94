/*
 * Serializable bean of database settings (file name, port, user, password, debug flags and
 * restart-on-error), with defaults set on the fields and plain getters and setters for filling it
 * from configuration.
 */
package com.velledex.common.config;

public class DbConfig implements MoboConfigBase
{
	private static final long serialVersionUID = 7885743531645489398L;

	private String dbFileName = "mobolize.odb";
	private int dbPort = 3408;
	private String dbUser = "Mobolize";
	private String dbPw = null;
	/**
	 * Debug flags default to null, not an empty array, so callers of getDebugEnable must handle
	 * null.
	 */
	private String[] debugEnable = null;
	private boolean isRestartOnError = true;

	public String getDbFileName()
	{
		return dbFileName;
	}

	public int getDbPort()
	{
		return dbPort;
	}

	public String getDbPw()
	{
		return dbPw;
	}

	public String getDbUser()
	{
		return dbUser;
	}

	public String[] getDebugEnable()
	{
		return debugEnable;
	}

	public boolean isRestartOnError()
	{
		return isRestartOnError;
	}

	public void setDbFileName(String dbFileName)
	{
		this.dbFileName = dbFileName;
	}

	public void setDbPort(int dbPort)
	{
		this.dbPort = dbPort;
	}

	public void setDbPw(String dbPw)
	{
		this.dbPw = dbPw;
	}

	public void setDbUser(String dbUser)
	{
		this.dbUser = dbUser;
	}

	public void setDebugEnable(String[] debugEnable)
	{
		this.debugEnable = debugEnable;
	}

	public void setRestartOnError(boolean isRestartOnError)
	{
		this.isRestartOnError = isRestartOnError;
	}

	@Override
	public void validate()
	{
		// Only the file name is checked; port, user and the other fields pass with whatever values
		// they hold.
		if (dbFileName == null) throw new IllegalArgumentException("Form selector not specified");
	}

}
