package com.velledex.cacheengine;

public final class R$id{
		public R$id(){}
		/**
		 * Ids are non-final statics, so callers read them at runtime rather than inlining them.
		 * Every value in this class is distinct.
		 */
		public static int LinearLayout1=0x7f060000;
		public static int editAddress=0x7f060001;
		public static int editPort=0x7f060002;
		public static int editExclusion=0x7f060003;
		public static int textMethod=0x7f060004;
		public static int btnEnable=0x7f060005;
		public static int btnDisable=0x7f060006;
		public static int btnShow=0x7f060007;
		public static int btnReassociate=0x7f060008;
		public static int TableLayout1=0x7f060009;
		public static int tableRow1=0x7f06000a;
		public static int btnWifiConfig2=0x7f06000b;
		public static int btnSecure=0x7f06000c;
		public static int btnApk=0x7f06000d;
		public static int tableRow2=0x7f06000e;
		public static int btnWifiConfig3=0x7f06000f;
		public static int btnGlobal=0x7f060010;
		public static int btnProperties=0x7f060011;
		public static int tableRow3=0x7f060012;
		public static int btnConnMan=0x7f060013;
		public static int btnSQLite=0x7f060014;
		public static int btnHTCOne=0x7f060015;
		
	}
