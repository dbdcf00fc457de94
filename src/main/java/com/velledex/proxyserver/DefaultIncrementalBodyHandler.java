/*
 * Supplies a stateless singleton body handler whose before-hooks always return true, so body
 * reading and writing proceed.
 */
package com.velledex.proxyserver;

import com.velledex.web.http.IncrementalBodyHandlerAPI;
import com.velledex.web.http.IncrementalWorkVars;

import java.io.InputStream;

import org.apache.log4j.Logger;

public enum DefaultIncrementalBodyHandler implements IncrementalBodyHandlerAPI {

    INSTANCE;

    @Override
    public boolean beforeReadBodyNotChunked(IncrementalWorkVars workVars) {
        return (true);
    }

    @Override
    public boolean beforeWriteBody(IncrementalWorkVars workVars) {
        return (true);
    }

    @Override
    public int readBodyNotChunked(InputStream is, Logger logger) {
        // Fails when assertions are enabled; otherwise reports zero bytes read.
        assert false;

        return (0);
    }
}
