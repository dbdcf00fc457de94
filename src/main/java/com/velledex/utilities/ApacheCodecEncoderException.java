package com.velledex.utilities;

/**
 * Thrown when a failure condition is encountered during an encode.
 */
public class ApacheCodecEncoderException extends Exception {

	/**
	 * Serial version is fixed at 1L; changing it stops instances serialized by another build from
	 * being read back.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new instance.
	 */
	public ApacheCodecEncoderException() {
		// Checked, so any method that throws it forces callers to catch or declare it.
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message. The cause is not initialized, and may subsequently
	 * be initialized by a call to {@link #initCause}.
	 *
	 * @param message
	 *            the detail message which is saved for later retrieval by the {@link #getMessage()} method.
	 */
	public ApacheCodecEncoderException(final String message) {
		super(message);
	}

	/**
	 * Constructs a new exception with the specified detail message and cause.
	 * <p>
	 * Note that the detail message associated with {@code cause} is <i>not</i> automatically incorporated into this
	 * exception's detail message.
	 * </p>
	 *
	 * @param message
	 *            The detail message which is saved for later retrieval by the {@link #getMessage()} method.
	 * @param cause
	 *            The cause which is saved for later retrieval by the {@link #getCause()} method. A <code>null</code>
	 *            value is permitted, and indicates that the cause is nonexistent or unknown.
	 */
	public ApacheCodecEncoderException(final String message, final Throwable cause) {
		// Use this form when rethrowing, so the original stack trace stays reachable through
		// getCause.
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified cause and a detail message of <code>(cause==null ? null :
	 * cause.toString())</code> (which typically contains the class and detail message of <code>cause</code>). This
	 * constructor is useful for exceptions that are little more than wrappers for other throwables.
	 *
	 * @param cause
	 *            the cause (which is saved for later retrieval by the {@link #getCause()} method). A <code>null</code>
	 *            value is permitted, and indicates that the cause is nonexistent or unknown.
	 */
	public ApacheCodecEncoderException(final Throwable cause) {
		super(cause);
	}

}
