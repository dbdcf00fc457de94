package com.velledex.androidproxylib;

/**
 * Layout id passed to setContentView in MethodTestActivity.onCreate.
 */
public final class R$layout {
    public static final int activity_method_test=0x7f030003;
}
