package com.velledex.cacheengine;

/**
 * Holds no attribute ids; the constructor is its only member.
 */
public final class R$attr{
		public R$attr(){}
	}
