/*
 * Shared string constants; the delimiter is one backslash, escaped as two in the Java literal.
 */
package com.velledex.common.extender;

public class Constants {

    public static final String CUSTOM_PREFIX_EXTENDER = "@";
    public static final String CUSTOM_PREFIX_METHOD = "!";
    public static final String CUSTOM_PREFIX_VAR = "=";
    public static final String TEMPLATE_FILE_DELIMITER = "\\";

}
