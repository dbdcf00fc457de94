/*
 * Checked exception for a failed request. Beside the technical message and cause, it carries a
 * user-facing message and three flags for the handler to read: retry, save conflict and manual
 * resolution. All are set once at construction and have only getters.
 */
package com.velledex.utilities.exceptions;

public class RequestFailedException extends Exception
{
	private static final long serialVersionUID = 845969371862485768L;

	private boolean _retryRequest = false;

	private boolean _isSaveConflict = false;

	private boolean _needsManualResolution = false;

	/**
	 * Kept apart from getMessage so the text shown to the user can differ from the technical
	 * message.
	 */
	private String _displayMsg = null;

	public RequestFailedException(String message, String displayMsg, Throwable cause, boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution)
	{
		super(message, cause);

		_retryRequest = retryRequest;

		_displayMsg = displayMsg;

		_isSaveConflict = isSaveConflict;

		_needsManualResolution = needsManualResolution;
	}

	public RequestFailedException(String message, String displayMsg, boolean retryRequest, boolean isSaveConflict, boolean needsManualResolution)
	{
		// Same as the full constructor with a null cause.
		this(message, displayMsg, null, retryRequest, isSaveConflict, needsManualResolution);
	}

	public String getDisplayMessage()
	{
		return _displayMsg;
	}

	public boolean getIsSaveConflict()
	{
		return _isSaveConflict;
	}

	public boolean getRetryRequest()
	{
		return _retryRequest;
	}

	public boolean needsManualResolution()
	{
		return _needsManualResolution;
	}
}
