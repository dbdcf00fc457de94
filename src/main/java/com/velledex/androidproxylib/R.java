package com.velledex.androidproxylib;

public final class R {
}
