/*
 * Rewrites a queued write request so that a retry replaces the server's copy instead of being
 * rejected for a stale version or an edit-only mode. The constructor picks the one HandlerName
 * constant whose channel name equals the given string. handleForceOverwrite then passes the
 * caller's request, credentials, timeout, config and earlier responses to that constant's
 * forceOverwrite. Two constants patch the body locally: one copies a Version attribute from a
 * prior response into the owshiddenversion field, and the other turns an edit put option into
 * overwrite. The two edit-form constants instead have the extender fetch the edit form and splice
 * its current hidden version values into the posted body.
 */
package com.velledex.appextenders.moss;

import com.velledex.appextenders.AppExtender;
import com.velledex.appextenders.TemplateHelper.StringVariableReplacer;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.ParsedRequestValue;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.nativelib.NativeException;
import com.velledex.utilities.exceptions.RequestFailedException;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ConfigurationException;

/**
 * Used when a site policy or MOSS will not allow an overwrite because of
 * edit locking, missing listupdate version updates, etc. Add more channel
 * handlers in HandlerName to implement overwrite functionality.
 */
public class ForceOverwriteHandler
{
    /**
     * Each constant carries the channel name used to select it and its own forceOverwrite
     * strategy; createTransformsConfig is shared by the edit-form strategies.
     */
    public enum HandlerName
    {
        /**
         * Selected by forceOverwriteListsUpdateListItem; it depends entirely on postOut from the
         * earlier attempt and ignores the credentials, timeout, extender and config.
         */
        UPDATELISTITEM_FORCEOVERWRITE ("forceOverwriteListsUpdateListItem") {
            public ProtocolCrawlAction forceOverwrite (ProtocolCrawlAction action, String ntUser, String ntPassword, long timeout, AppExtender extender, AppConfig appConfig, HttpResponse[] postOut)
            {
                return updateActionWithServerVersion(action, postOut);
            }

            /**
             * Updates the ProtocolCrawlAction with the new version.  If the new
             * version is not found, the action is returned unchanged.
             * @param action source request
             * @param postOut Will search this list for the server version
             * to update the version value in the payload.
             * @return New ProtocolCrawlAction object with the new version.
             */
            ProtocolCrawlAction updateActionWithServerVersion (ProtocolCrawlAction action, HttpResponse[] postOut)
            {
                if (null != postOut) {
                    Pattern newVerPat = Pattern.compile ("(?si).*<(?:[\\w.-]+:)?Result[^>]+Version=\"([^\"]+)\".*");
                    String newVer = null;

                    // The first response that yields a version wins and later ones are not
                    // examined; null entries yield null in findServerVersion and are passed over.
                    for (HttpResponse post : postOut) {
                        if (null != (newVer = findServerVersion (newVerPat, post))) {
                            break;
                        }
                    }

                    // With no version found, or a null postOut, the original action is returned
                    // untouched.
                    if (null != newVer) {
                        try {
                            // Only the body changes; account, verb, URL and headers carry over. If
                            // reading the body bytes or building the action throws IOException,
                            // the unchanged action is returned.
                            action = new ProtocolCrawlAction (action._acctUid,
                                action._verb,
                                action._url,
                                action._headers,
                                updateBodyWithServerVersion (action._bodyData.getBytes(), newVer));
                        } catch (IOException e) {
                            // ignore this
                        }
                    }
                }
                return action;
            }

            /**
             * Finds the version from the server response.
             * @return if found the version value or null otherwise
             */
            private String findServerVersion (Pattern verPat, HttpResponse post)
            {
                String newVer = null;

                if (null != post) {
                    Matcher m = verPat.matcher (post.getBodyString());
                    // matches() needs the entire body to match, which the surrounding .* allow;
                    // the pattern has one group, so groupCount() selects the Version capture.
                    if (null != m && m.matches())
                        newVer=m.group(m.groupCount());
                }

                return newVer;
            }

            // Text that directly precedes the version value in the request body; it is reused both
            // to find the old value and to build the new one.
            private static final String OWSVERSION_PREFIX = "\"owshiddenversion\">";

            /**
             * Creates a new payload object based on the older one but with
             * the first occurrence of the oldVer value updated to the newVer.
             * @return Updated payload object
             */
            private byte[] updateBodyWithServerVersion (byte[] body, String newVer) {
                String oldVer = findOldVersion (body);

                if (oldVer != null) {
                    // build new value split with oldVal
                    StringVariableReplacer replacer =
                        new StringVariableReplacer (OWSVERSION_PREFIX+newVer+"<");

                    // On ParseException the original bytes are kept, so the rebuilt action still
                    // carries the old version.
                    try {
                        body = replacer.replaceFirst (body, oldVer);
                    } catch (ParseException e) {
                        // ignore
                    }
                }
                return body;
            }

            // Returns null for a null body or when no owshiddenversion field with a non-empty
            // value is present; the bytes are decoded with the platform default charset.
            private String findOldVersion (byte[] body) {
                String retval = null;
                if (null != body) {
                    String bodyStr = new String(body);
                    // Because the leading .* is greedy, the capture comes from the last such field
                    // in the body.
                    Pattern oldVerPat = Pattern.compile ("(?si).*("+OWSVERSION_PREFIX+"[^<]+<).*");
                    Matcher m = oldVerPat.matcher (bodyStr);
                    if (m.matches()) {
                        retval = m.group (m.groupCount());
                    }
                }
                return retval;
            }

            /*

            Response 1:

                RESPONSE: 200 OK

                <xml xmlns:s="uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882" xmlns:dt="uuid:C2F41010-65B3-11d1-A29F-00AA00C14882" xmlns:rs="urn:schemas-microsoft-com:rowset" xmlns:z="#RowsetSchema">
                <s:Error ErrorCode="0x81070000" ErrorString="Annotation, being added, deleted or modified, does not match versions of annotation on the server. Version of annotation on the server that cannot be modified is 2.0.1.40.  Version of annotation to be added, deleted or modified is 2.0.1.30." />
                <s:Results>
                </s:Results>
                </xml>

            Response 2:

                RESPONSE: 200 OK

                <xml xmlns:s="uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882" xmlns:dt="uuid:C2F41010-65B3-11d1-A29F-00AA00C14882" xmlns:rs="urn:schemas-microsoft-com:rowset" xmlns:z="#RowsetSchema">

                    <s:Result ErrorCode="0x00000000" ErrorString="Successfully updated item in the list." Version="2.0.1.40" Row="ows_ID=6;ows_ServerRedirectedEmbedUrl=;ows_ID=6;ows_ermissions=;ows_owshiddenversion=2;ows_UniqueId=6; ows_Title=Crawl Test;ows_Modified=2012-04-03 22:45:44;">
                    <ErrorMessage FieldName="DocIcon" ErrorID="0x80070001" ErrorMessage="The field was not found." />
                    </s:Result>

                    <s:Results>
                    </s:Results>

                </xml>

        */
        },

        /**
         * Selected by forceOverwriteMOSSPutDoc; the body is form-encoded, where %5f encodes an
         * underscore. Bodies without the edit parameter, or where reading or rewriting throws, are
         * returned as actionIn.
         */
        MOSSPUTDOC_FORCEOVERWRITE ("forceOverwriteMOSSPutDoc") {
            public ProtocolCrawlAction forceOverwrite (ProtocolCrawlAction actionIn, String ntUser, String ntPassword, long timeout, AppExtender extender, AppConfig appConfig, HttpResponse[] postOut)
            {
                ProtocolCrawlAction actionOut = actionIn;

                try {
                    // look for "put_option=edit" in the request body
                    Pattern pat = Pattern.compile (".*&put%5foption=edit.*");
                    String body = new String(actionIn._bodyData.getBytes());
                    // lookingAt anchors at the start, but the leading .* lets the parameter sit
                    // anywhere before the first line break, since . does not cross line ends
                    // without the dot-all flag. The leading & means the parameter cannot be the
                    // first one in the body.
                    if (null != body && pat.matcher(body).lookingAt()) {
                        // switch edit to overwrite
                        StringVariableReplacer replacer = new StringVariableReplacer ("&put%5foption=overwrite");
                        // Only the first &put%5foption=edit is rewritten; account, verb, URL and
                        // headers carry over.
                        actionOut = new ProtocolCrawlAction (
                            actionIn._acctUid,
                            actionIn._verb,
                            actionIn._url,
                            actionIn._headers,
                            replacer.replaceFirst (actionIn._bodyData.getBytes(),
                                                   "&put%5foption=edit"));
                    }
                }
                catch (IOException e) {
                    // ignore
                }
                catch (ParseException e) {
                    // ignore
                }

                return actionOut;
            }
        },

        // Fetches the edit form to read its current hidden version fields
        // and uses those for the posted values.
        EDITFORM_FORCEOVERWRITE_2010 ("forceOverwriteEditForm2010") {
            // Two hidden fields are tracked, so the response transform defines HIDDEN_VERSION_0
            // for the previous authoring version and HIDDEN_VERSION_1 for owshiddenversion;
            // postOut is not used.
            public ProtocolCrawlAction forceOverwrite (ProtocolCrawlAction actionIn, String ntUser, String ntPassword, long timeout, AppExtender extender, AppConfig appConfig, HttpResponse[] postOut) throws NativeException, RequestFailedException, TimeoutException, ConfigurationException
            {
                String[] respVarNames = {
                    "SPPageStateContext_PreviousAuthoringVersion",
                    "owshiddenversion"
                };
                WriteRequestConfig.TransformsConfig responseTransform = createTransformsConfig (respVarNames);
                WriteRequestConfig.TransformsConfig requestTransform = new WriteRequestConfig.TransformsConfig();
                ParsedRequestValue preqval = new ParsedRequestValue ();
                // FORM_URL is read from the original request line: the capture is the path between
                // POST and HTTP, e.g. /a/EditForm.aspx from POST /a/EditForm.aspx HTTP/1.1.
                preqval.setName ("FORM_URL");
                preqval.setSource ("request");
                preqval.setValue ("^POST (\\S+) HTTP.*$");
                requestTransform.setVars (new ParsedRequestValue[] { preqval });
                // The extender runs the GET_EditFormVersion template with both transforms and the
                // named response interpreter; the action from its result replaces actionIn. How
                // the transforms are applied is left to handlePresubmit.
                return extender.handlePresubmit (
                    "MossReq1\\GET_EditFormVersion",
                    ntUser,
                    ntPassword,
                    timeout,
                    responseTransform,
                    requestTransform,
                    extender.getHttpResponseInterpreter ("interpretGetEditFormVersionResponse"),
                    actionIn,
                    null,
                    appConfig).getAction();
            }
        },

        /**
         * Same flow as the 2010 variant, but only owshiddenversion is copied, as HIDDEN_VERSION_0.
         */
        EDITFORM_FORCEOVERWRITE_2007 ("forceOverwriteEditForm2007") {
            public ProtocolCrawlAction forceOverwrite (ProtocolCrawlAction actionIn, String ntUser, String ntPassword, long timeout, AppExtender extender, AppConfig appConfig, HttpResponse[] postOut) throws NativeException, RequestFailedException, TimeoutException, ConfigurationException
            {
                String[] respVarNames = {
                    "owshiddenversion"
                };
                WriteRequestConfig.TransformsConfig responseTransform = createTransformsConfig (respVarNames);
                WriteRequestConfig.TransformsConfig requestTransform = new WriteRequestConfig.TransformsConfig();
                ParsedRequestValue preqval = new ParsedRequestValue ();
                preqval.setName ("FORM_URL");
                preqval.setSource ("request");
                preqval.setValue ("^POST (\\S+) HTTP.*$");
                requestTransform.setVars (new ParsedRequestValue[] { preqval });
                return extender.handlePresubmit (
                    "MossReq1\\GET_EditFormVersion",
                    ntUser,
                    ntPassword,
                    timeout,
                    responseTransform,
                    requestTransform,
                    extender.getHttpResponseInterpreter ("interpretGetEditFormVersionResponse"),
                    actionIn,
                    null,
                    appConfig).getAction();
            }
        },

        ;

        private final String _name;
        HandlerName (String name) { _name = name; }

        /**
         * Exact, case-sensitive comparison against the configured channel name.
         */
        public boolean matches (String name) { return _name.equals(name); }
        public String toString() { return _name; }

        /**
         * Returns the action to send in place of actionIn; the local strategies return actionIn
         * itself when nothing changes.
         */
        public abstract ProtocolCrawlAction forceOverwrite (ProtocolCrawlAction actionIn,
                                                          String ntUser,
                                                          String ntPassword,
                                                          long timeout,
                                                          AppExtender extender,
                                                          AppConfig appConfig,
                                                          HttpResponse[] postOut
                                                          ) throws NativeException, RequestFailedException, TimeoutException, ConfigurationException;

        /**
         * For the name at index i, adds a response variable HIDDEN_VERSION_i that captures the
         * tag's value attribute, plus a replacement that rewrites name=<anything up to &> in the
         * request. For {"owshiddenversion"}, owshiddenversion=3&x=1 becomes
         * owshiddenversion=%%HIDDEN_VERSION_0%%&x=1. A null array yields a config with neither
         * vars nor replacements set.
         */
        protected WriteRequestConfig.TransformsConfig createTransformsConfig (String[] names)
        {
            // create transforms config with ParsedRequestValues'
            WriteRequestConfig.TransformsConfig responseTransform = new WriteRequestConfig.TransformsConfig();
            if (null != names) {
                int counter=0;
                List<ParsedRequestValue> vars = new ArrayList<ParsedRequestValue>();
                List<WriteRequestConfig.ReplacementValuesConfig> repls = new ArrayList<WriteRequestConfig.ReplacementValuesConfig>();
                for (String name : names) {
                    ParsedRequestValue hiddenVar = new ParsedRequestValue ();
                    hiddenVar.setName ("HIDDEN_VERSION_"+counter);
                    hiddenVar.setSource ("response");
                    // Matches markup such as ...owshiddenversion" value="7" /> in the fetched page
                    // and captures 7; [^>]* allows other attribute text before the name within the
                    // same tag.
                    hiddenVar.setValue ("(?s).*<[^>]*"+name+"\" value=\""+"([^\"]*)"+"\"\\s*/>.*");
                    vars.add (hiddenVar);

                    // create replacement values config for the above name
                    WriteRequestConfig.ReplacementValuesConfig repl = new WriteRequestConfig.ReplacementValuesConfig();
                    // [^&]* stops at the next form parameter, so only this field's value is
                    // replaced.
                    repl.setIn (name+"=[^&]*");
                    repl.setOut (name+"=%%HIDDEN_VERSION_"+counter+"%%");
                    repls.add (repl);

                    // The shared counter keeps each variable and its replacement on the same
                    // HIDDEN_VERSION index.
                    counter++;
                }
                responseTransform.setVars (vars.toArray (new ParsedRequestValue[vars.size()]));
                responseTransform.setReplacements (repls.toArray(new WriteRequestConfig.ReplacementValuesConfig[repls.size()]));
            }
            return responseTransform;
        }

}

    private final HandlerName _handler;
    private final AppExtender _extender;
    /**
     * An unknown channel name fails here with ConfigurationException, so a constructed handler
     * always has a strategy.
     */
    public ForceOverwriteHandler (String channelName, AppExtender extender) throws ConfigurationException
    {
        HandlerName foundHandler = null;
        for (HandlerName handler : HandlerName.values()) {
            if (handler.matches(channelName)) {
                foundHandler = handler;
                break;
            }
        }

        if (null==foundHandler)
            throw new ConfigurationException ("Unsupported handler: "+channelName);

        _handler = foundHandler;
        _extender = extender;
    }

    /**
     * Handles the overwrite of the specific resource.
     * @param actionIn original ProtocolCrawlAction
     * @return modified ProtocolCrawlAction
     */
    public ProtocolCrawlAction handleForceOverwrite (ProtocolCrawlAction actionIn,
                                                   String ntUser,
                                                   String ntPassword,
                                                   long timeout,
                                                   AppConfig appConfig,
                                                   HttpResponse[] postOut)
        throws NativeException, RequestFailedException, TimeoutException, ConfigurationException
    {
        // Passes the extender captured at construction; checked exceptions from the strategy
        // propagate unchanged.
        return _handler.forceOverwrite (actionIn, ntUser, ntPassword, timeout, _extender, appConfig, postOut);
    }
}
