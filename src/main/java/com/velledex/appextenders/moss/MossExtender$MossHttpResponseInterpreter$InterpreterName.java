/*
 * Names the three response interpreters a MOSS write request can use and holds the logic of each.
 * The constructor argument is the handler name that configuration refers to; matches and toString
 * expose it. GETEDITFORM only logs. GETDOCSMETAINFO and WEBDAVHEAD each find the pre-submit
 * processor whose response handler carries their name and parse its variables from the server's
 * reply. They compare those values with what was cached for the write, and on a mismatch throw
 * RequestFailedException unless overwrite is forced, which stops the write.
 */
package com.velledex.appextenders.moss;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.PreSubmitProcessingConfig;
import com.velledex.common.config.ResponseHandlerConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.config.ParsedRequestValue;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.text.ParseException;

public enum MossExtender$MossHttpResponseInterpreter$InterpreterName {
    /**
     * Accepts any reply: it logs the status and headers and reports success.
     */
    GETEDITFORM_RESPONSE("interpretGetEditFormVersionResponse") {
        @Override
        public boolean interpretResponse(
                HttpRequest request,
                int statusCode,
                String respHeaders,
                byte[] body,
                ProtocolCrawlRequest.ProtocolCrawlAction action,
                WriteRequestMetaInfo metaInfo,
                AppConfig config
        ) {
            MossExtender.LOGGER.debug("interpretGetEditFormVersionResponse returned " + statusCode + ":\n" + respHeaders + ((body == null) ? "<null>" : body.toString()));
            return true;
        }
    },
    GETDOCSMETAINFO_RESPONSE("interpretGetDocsMetaInfoResponse") {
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
            // Without a config nothing is checked and the reply is accepted. If the write-request
            // config lookup fails, the config stays null and getPreSubmitConfig then finds
            // nothing.
            if (config != null) {
                WriteRequestConfig writeRequestConfig = null;
                try {
                    writeRequestConfig = config.getWriteRequestConfig(
                            action._verb, action._url, action._headers, action._bodyData == null ? null : action._bodyData.getBytes());
                } catch (ParseException e) {
                    MossExtender.LOGGER.debug(e, e);
                } catch (IOException e) {
                    MossExtender.LOGGER.debug(e, e);
                }
                // Looks for the processor whose response handler is named
                // interpretGetDocsMetaInfoResponse once its @ or ! prefix is removed.
                PreSubmitProcessingConfig preSubConfig =
                        MossExtender$MossHttpResponseInterpreter.getPreSubmitConfig(writeRequestConfig, GETDOCSMETAINFO_RESPONSE._name);
                if (preSubConfig != null) {
                    ResponseHandlerConfig responseHandlerConfig = preSubConfig.getResponseHandler();
                    if (responseHandlerConfig != null) {
                        for (ParsedRequestValue prv : responseHandlerConfig.getVars()) {
                            try {
                                // Each variable is parsed from a request rebuilt from the reply:
                                // the header text up to its first newline is cut off, the newline
                                // itself is kept, and the body is attached. Headers without a
                                // newline make substring(-1) throw, and the generic catch below
                                // logs that.
                                Object value =
                                    prv.parse(action._url,
                                              new HttpRequest(
                                                      action._verb, action._url, respHeaders.substring(respHeaders.indexOf('\n')), body),
                                              action._acctUid);
                                if (value instanceof String) {
                                    // A version that differs from
                                    // VTI_ORIGINAL_SOURCECONTROLVERSION is a conflict unless
                                    // overwrite is forced; with no local version there is nothing
                                    // to compare. For example, local 3 against server 4 fails the
                                    // write, while 4 against 4 passes.
                                    String localVersionNumber = (String) metaInfo.getVariables().get("VTI_ORIGINAL_SOURCECONTROLVERSION");
                                    if (localVersionNumber != null &&
                                        !localVersionNumber.equals(value)) {
                                        if (!metaInfo.getForceOverwrite()) {
                                            MossExtender.LOGGER.warn("Local version " + localVersionNumber +
                                                        " conflicts with server version " + (String) value);
                                            // throwing an exception will prevent overwrite w/o force
                                            throw new RequestFailedException(
                                                    "FAILED: conflict",
                                                    "FAILED: conflict",
                                                    true,
                                                    true,
                                                    false);
                                        }
                                    }
                                }
                            } catch (NotFoundException nfe) {
                                // A variable that cannot be found in the reply is skipped.
                                MossExtender.LOGGER.warn(nfe);
                                continue;
                            } catch (RequestFailedException rfe) {
                                MossExtender.LOGGER.warn(rfe);
                                // The conflict thrown above lands here and is rethrown with the
                                // same message and flags, which ends the loop.
                                throw new RequestFailedException(
                                        rfe.getMessage(),
                                        rfe.getMessage(),
                                        true,
                                        true,
                                        false);
                            } catch (Exception e) {
                                // Other parse errors are logged and the next variable is tried.
                                MossExtender.LOGGER.warn(e);
                            }
                        }
                    }
                }
                MossExtender.LOGGER.debug("getdocsmetainfo returned " + statusCode + ":\n" + respHeaders + ((body == null) ? "<null>" : body.toString()));
            }
            // Every path that does not throw reports success.
            return true;
        }
    },
    /**
     * Checks the server's ETag, or else its last-modified value, against the values cached when
     * the document was read.
     */
    WEBDAVHEAD_RESPONSE("interpretWebDavHeadResponse") {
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
            if (config != null) {
                WriteRequestConfig writeRequestConfig = null;
                try {
                    writeRequestConfig = config.getWriteRequestConfig(
                            action._verb, action._url, action._headers, action._bodyData == null ? null : action._bodyData.getBytes());
                } catch (ParseException e) {
                    MossExtender.LOGGER.debug(e, e);
                } catch (IOException e) {
                    MossExtender.LOGGER.debug(e, e);
                }
                PreSubmitProcessingConfig preSubConfig =
                        MossExtender$MossHttpResponseInterpreter.getPreSubmitConfig(writeRequestConfig, WEBDAVHEAD_RESPONSE._name);
                if (preSubConfig != null) {
                    ResponseHandlerConfig responseHandlerConfig = preSubConfig.getResponseHandler();
                    if (responseHandlerConfig != null) {
                        for (ParsedRequestValue prv : responseHandlerConfig.getVars()) {
                            try {
                                Object value =
                                    prv.parse(action._url,
                                              new HttpRequest(
                                                      action._verb, action._url, respHeaders.substring(respHeaders.indexOf('\n')), body),
                                              action._acctUid);
                                if (value instanceof String) {
                                    // When a cached ETag exists, the ETag decides alone: a
                                    // mismatch without force throws, and otherwise the loop stops
                                    // so that no later LASTMODIFIED_ORIGINSERVER variable is
                                    // checked. That skip depends on the config listing the ETag
                                    // variable before the last-modified one.
                                    if (prv.getName().equals("ETAGS_ORIGINSERVER")) {
                                        String etagCached = (String) metaInfo.getVariables().get("ETAGS_CACHED");
                                        if (etagCached != null) {
                                            if (!etagCached.equals(
                                                        value)) {
                                                if (!metaInfo.getForceOverwrite()) {
                                                    MossExtender.LOGGER.warn("Local version " + etagCached +
                                                                " conflicts with server version " + (String)value);
                                                    // throwing an exception will prevent overwrite w/o force
                                                    throw new RequestFailedException(
                                                            "FAILED: conflict",
                                                            "FAILED: conflict",
                                                            true,
                                                            true,
                                                            false);
                                                }
                                            }
                                            // we found etags, so we use these instead of lastModified
                                            break;
                                        }
                                    } else if (prv.getName().equals("LASTMODIFIED_ORIGINSERVER")) {
                                        // Checked when no cached ETag exists or when this variable
                                        // comes first. A LASTMODIFIED_CACHED value that differs
                                        // from the server's is a conflict unless overwrite is
                                        // forced.
                                        String lastModifiedCached = (String) metaInfo.getVariables().get("LASTMODIFIED_CACHED");
                                        if (lastModifiedCached != null &&
                                            !lastModifiedCached.equals(
                                                        value)) {
                                            if (!metaInfo.getForceOverwrite()) {
                                                MossExtender.LOGGER.warn("Local version " + lastModifiedCached +
                                                            " conflicts with server version " + (String)value);
                                                // throwing an exception will prevent overwrite w/o force
                                                throw new RequestFailedException(
                                                        "FAILED: conflict",
                                                        "FAILED: conflict",
                                                        true,
                                                        true,
                                                        false);
                                            }
                                        }
                                    }
                                }
                            } catch (NotFoundException nfe) {
                                MossExtender.LOGGER.warn(nfe);
                                continue;
                            } catch (RequestFailedException rfe) {
                                MossExtender.LOGGER.warn(rfe);
                                // Rethrows the conflict with the same message and flags, as the
                                // GetDocsMetaInfo interpreter does.
                                throw new RequestFailedException(
                                        rfe.getMessage(),
                                        rfe.getMessage(),
                                        true,
                                        true,
                                        false);
                            } catch (Exception e) {
                                // Other errors are logged and checking goes on with the next
                                // variable.
                                MossExtender.LOGGER.warn(e);
                            }
                        }
                    }
                }
                MossExtender.LOGGER.debug("HEAD returned " + statusCode + ":\n" + respHeaders + ((body == null) ? "<null>" : body.toString()));
            }
            return true;
        }
    };

    /**
     * Handler name that configuration uses for this interpreter.
     */
    private final String _name;

    MossExtender$MossHttpResponseInterpreter$InterpreterName(
            String name
    ) {
        _name = name;
    }
    /**
     * Exact, case-sensitive comparison with the handler name, with no prefix handling.
     */
    public boolean matches(String name) {
        return _name.equals(name);
    }
    /**
     * Returns true when the reply is acceptable, and throws RequestFailedException to refuse the
     * write.
     */
    public abstract boolean interpretResponse(
            HttpRequest request,
            int statusCode,
            String respHeaders,
            byte[] body,
            ProtocolCrawlRequest.ProtocolCrawlAction action,
            WriteRequestMetaInfo metaInfo,
            AppConfig config
    ) throws RequestFailedException;

    /**
     * Returns the handler name rather than the constant's name.
     */
    @Override
    public String toString() {
        return _name;
    }
}
