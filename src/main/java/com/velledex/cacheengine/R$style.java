package com.velledex.cacheengine;

public final class R$style{
		public R$style(){}
		/**
		 * Fields are non-final, so callers read them at runtime without inlining.
		 */
		public static int root=0x7f050000;
		public static int system=0x7f050001;
	}
