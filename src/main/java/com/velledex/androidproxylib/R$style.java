package com.velledex.androidproxylib;

/**
 * Generated style resource ids; values must match the compiled resources.
 */
public final class R$style {
    public static final int root=0x7f090004;
    public static final int system=0x7f090006;
}
