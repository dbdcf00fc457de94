package com.velledex.androidproxylib;

/**
 * Generated color resource ids; values must match the compiled resources.
 */
public final class R$color {
    public static final int red=0x7f060002;
    public static final int yellow=0x7f060005;
}
