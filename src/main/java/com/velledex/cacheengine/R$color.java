package com.velledex.cacheengine;

public final class R$color{
		public R$color(){}
		/**
		 * Fields are non-final, so callers read them at runtime without inlining.
		 */
		public static int red=0x7f030000;
		public static int yellow=0x7f030001;
		
	}
