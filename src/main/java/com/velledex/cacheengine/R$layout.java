package com.velledex.cacheengine;

public final class R$layout{
		public R$layout(){}
		/**
		 * Field is non-final, so callers read it at runtime without inlining.
		 */
		public static int activity_method_test=0x7f020000;
		
	}
