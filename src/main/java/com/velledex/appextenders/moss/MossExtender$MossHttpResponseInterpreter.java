/*
 * Adapts one named MOSS interpreter to the crawl framework's HttpResponseInterpreterAPI. The
 * constructor resolves the configured name to an InterpreterName constant once, and fails with
 * ConfigurationException for unknown names. interpretResponse forwards every call to that
 * constant. getPreSubmitConfig is the helper the constants use to find their own pre-submit
 * processor in a write-request config.
 */
package com.velledex.appextenders.moss;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.PreSubmitProcessingConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.HttpResponseInterpreterAPI;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpRequest;

import javax.naming.ConfigurationException;

class MossExtender$MossHttpResponseInterpreter implements HttpResponseInterpreterAPI {

    private final MossExtender$MossHttpResponseInterpreter$InterpreterName _interpreter;

    public MossExtender$MossHttpResponseInterpreter(
            String name
    ) throws ConfigurationException {
        MossExtender$MossHttpResponseInterpreter$InterpreterName myName = null;
        for (MossExtender$MossHttpResponseInterpreter$InterpreterName tryName : MossExtender$MossHttpResponseInterpreter$InterpreterName.values()) {
            if (tryName.matches(name)) {
                myName = tryName;
                break;
            }
        }
        if (myName != null) {
            _interpreter = myName;
        } else {
            throw new ConfigurationException("Unsupported interpreter: " + name);
        }
    }
    static PreSubmitProcessingConfig getPreSubmitConfig(
            WriteRequestConfig writeRequestConfig,
            String name
    ) {
        try {
            if (writeRequestConfig != null && name != null) {
                if (writeRequestConfig != null && writeRequestConfig.getSubmit() != null) {
                    PreSubmitProcessingConfig[] preSubConfigs = writeRequestConfig.getSubmit().getPreSubmitProcessors();
                    if (preSubConfigs != null) {
                        for (PreSubmitProcessingConfig preSubConfig : preSubConfigs) {
                            if (preSubConfig != null) {
                                String responseHandlerName =
                                        preSubConfig.getResponseHandler().getName();
                                if (responseHandlerName != null) {
                                    // strip the "@" and "!" handler name prefixes
                                    if (responseHandlerName.startsWith("@"))
                                        responseHandlerName = responseHandlerName.substring("@".length());
                                    if (responseHandlerName.startsWith("!"))
                                        responseHandlerName = responseHandlerName.substring("!".length());
                                    if (responseHandlerName.equals(name)
                                        ) {
                                        return preSubConfig;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {}
        return null;
    }

    @Override
    public boolean interpretResponse(
            HttpRequest request,
            int statusCode,
            String respHeaders,
            byte[] body,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            WriteRequestMetaInfo metaInfo,
            AppConfig config
    ) throws RequestFailedException {
        // Forwards every argument unchanged to the chosen constant.
        return _interpreter.interpretResponse(
                request, statusCode, respHeaders, body, action, metaInfo, config);
    }
}
