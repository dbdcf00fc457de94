package com.velledex.androidproxylib;

/**
 * View ids passed to findViewById in MethodTestActivity; each must exist in activity_method_test,
 * otherwise findViewById returns null and setOnClickListener or setText on it throws.
 */
public final class R$id {
    public static final int LinearLayout1=0x7f0b0000;
    public static final int TableLayout1=0x7f0b0017;
    public static final int btnApk=0x7f0b001b;
    public static final int btnConnMan=0x7f0b0021;
    public static final int btnDisable=0x7f0b0014;
    public static final int btnEnable=0x7f0b0013;
    public static final int btnGlobal=0x7f0b001e;
    public static final int btnHTCOne=0x7f0b0023;
    public static final int btnProperties=0x7f0b001f;
    public static final int btnReassociate=0x7f0b0016;
    public static final int btnSQLite=0x7f0b0022;
    public static final int btnSecure=0x7f0b001a;
    public static final int btnShow=0x7f0b0015;
    public static final int btnWifiConfig2=0x7f0b0019;
    public static final int btnWifiConfig3=0x7f0b001d;
    public static final int editAddress=0x7f0b000f;
    public static final int editExclusion=0x7f0b0011;
    public static final int editPort=0x7f0b0010;
    public static final int tableRow1=0x7f0b0018;
    public static final int tableRow2=0x7f0b001c;
    public static final int tableRow3=0x7f0b0020;
    public static final int textMethod=0x7f0b0012;
}
