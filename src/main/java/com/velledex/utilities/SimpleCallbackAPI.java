/*
 * A single-method callback taking one untyped argument that implementers must cast themselves.
 */
package com.velledex.utilities;

public interface SimpleCallbackAPI {
    void callback(Object param);
}
