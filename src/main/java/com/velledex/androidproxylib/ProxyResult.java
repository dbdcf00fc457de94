/*
 * Mutable outcome that stays failed with Reason "Unknown" until fail or succeed overwrites both
 * fields and returns this for chaining.
 */
package com.velledex.androidproxylib;

public class ProxyResult {
	public boolean Success = false;
	public String Reason = "Unknown";

	public ProxyResult fail(String reason) {
		this.Success = false;
		this.Reason = reason;
		return this;
	}

	public ProxyResult succeed(String reason) {
		this.Success = true;
		this.Reason = reason;
		return this;
	}
}
