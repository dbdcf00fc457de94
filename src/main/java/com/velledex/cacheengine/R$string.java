package com.velledex.cacheengine;

public final class R$string{
		public R$string(){}
		/**
		 * Fields are non-final, so callers read them at runtime without inlining.
		 */
		public static int proxy_address=0x7f040000;
		public static int proxy_port=0x7f040001;
		
	}
