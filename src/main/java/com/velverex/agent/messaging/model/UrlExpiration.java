/*
 * Pairs a URL pattern with expiration settings, a mode, a period and a time value, as a
 * serializable bean whose equality and hash cover all four fields.
 */
package com.velverex.agent.messaging.model;

import java.io.Serializable;

/**
 * Represents a URL expiration object.
 */
public class UrlExpiration implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Assigned expiration mode.
	 */
	private ExpirationMode expirationMode;

	/**
	 * Assigned expiration period.
	 */
	private ExpirationPeriod expirationPeriod;

	/**
	 * Assigned expiration time.
	 */
	private Long expirationTime;

	/**
	 * Assigned URL string.
	 */
	private String urlPattern;

	/**
	 * Default Ctor.
	 */
	public UrlExpiration() {
	}

	/**
	 * Equal only to an object of exactly the same class, so a subclass instance never equals a
	 * plain UrlExpiration; mode and period are compared with != by reference, the time with
	 * null-safe equals, and the pattern last with equals, where two null patterns match.
	 */
	public boolean equals(final Object obj) {
		boolean result;
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (this.getClass() != obj.getClass()) {
			result = false;
		} else {
			final UrlExpiration other = (UrlExpiration) obj;
			// The first differing field decides the result, and later fields are not checked.
			if (this.expirationMode != other.expirationMode) {
				result = false;
			} else if (this.expirationPeriod != other.expirationPeriod) {
				result = false;
			} else if (this.expirationTime == null ? other.expirationTime != null : !this.expirationTime.equals(other.expirationTime)) {
				result = false;
			} else if (this.urlPattern == null) {
				result = other.urlPattern == null;
			} else {
				result = this.urlPattern.equals(other.urlPattern);
			}
		}
		return result;
	}

	/**
	 * Returns the expirationMode value.
	 */
	public ExpirationMode getExpirationMode() {
		return this.expirationMode;
	}

	/**
	 * Returns the expirationPeriod value.
	 */
	public ExpirationPeriod getExpirationPeriod() {
		return this.expirationPeriod;
	}

	/**
	 * Returns the expirationTime value.
	 */
	public Long getExpirationTime() {
		return this.expirationTime;
	}

	/**
	 * Returns the urlPattern value.
	 */
	public String getUrlPattern() {
		return this.urlPattern;
	}

	/**
	 * Combines the same four fields with the 31 multiplier, each null counting 0, so equal objects
	 * hash alike; with all four null the result is 31^4 = 923521.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = (prime * result) + ((this.expirationMode == null) ? 0 : this.expirationMode.hashCode());
		result = (prime * result) + ((this.expirationPeriod == null) ? 0 : this.expirationPeriod.hashCode());
		result = (prime * result) + ((this.expirationTime == null) ? 0 : this.expirationTime.hashCode());
		result = (prime * result) + ((this.urlPattern == null) ? 0 : this.urlPattern.hashCode());
		return result;
	}

	/**
	 * Sets the expirationMode value.
	 */
	public void setExpirationMode(final ExpirationMode expirationMode) {
		this.expirationMode = expirationMode;
	}

	/**
	 * Sets the expirationPeriod value.
	 */
	public void setExpirationPeriod(final ExpirationPeriod expirationPeriod) {
		this.expirationPeriod = expirationPeriod;
	}

	/**
	 * Sets the expirationTime value.
	 */
	public void setExpirationTime(final Long expirationTime) {
		this.expirationTime = expirationTime;
	}

	/**
	 * Sets the urlPattern value.
	 */
	public void setUrlPattern(final String urlPattern) {
		this.urlPattern = urlPattern;
	}

	/**
	 * Prints the pattern first, then mode, period and the raw time value.
	 */
	public String toString() {
		return "UrlExpiration[urlPattern=" + this.urlPattern + ", " + "expirationMode=" + this.expirationMode + ", " + "expirationPeriod=" + this.expirationPeriod + ", " + "expirationTime="
				+ this.expirationTime + "]";
	}
}
