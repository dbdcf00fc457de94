package com.velledex.androidproxylib;

/**
 * Generated string resource ids; values must match the compiled resources.
 */
public final class R$string {
    public static final int proxy_address=0x7f080044;
    public static final int proxy_port=0x7f080045;
}
