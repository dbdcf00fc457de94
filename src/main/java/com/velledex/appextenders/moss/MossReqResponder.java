/*
 * Builds a named HTTP response from the templates loaded by TemplateResponder and fills in its
 * variables from a caller's map. getResponse looks the response up by name and installs a replacer
 * for each map key that is already a declared variable. It then hands the response to setVars for
 * substitution.
 */
package com.velledex.appextenders.moss;

import com.velledex.appextenders.TemplateHelper.BinaryVariableReplacer;
import com.velledex.appextenders.TemplateHelper.StringVariableReplacer;
import com.velledex.appextenders.TemplateHelper.VariableReplacer;
import com.velledex.appextenders.TemplateResponder;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.Map;

import javax.naming.ConfigurationException;

import org.apache.log4j.Logger;

public class MossReqResponder extends TemplateResponder
{
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(MossReqResponder.class.getName());
    public MossReqResponder (String requestConfig, int flags) throws IOException, ParseException
    {
        super (requestConfig, flags);
    }

    public HttpResponse getResponse (String name, Map replacementValues) throws ParseException, ConfigurationException
    {
        // An unknown response name is treated as a configuration error rather than returning null.
        HttpResponse resp = (HttpResponse) _responses.get (name);
        if (null==resp)
            throw new ConfigurationException ("No response for name="+name);

        // go through each replacementValue and update the variables.
        for (Object repl : replacementValues.keySet()) {
            String key = (String)repl;
            // Keys that are not already declared variables are ignored, so the map cannot add new
            // variables.
            if (getVariables().containsKey (key)) {
                // variable found, so substitute it.
                // TODO make this general.
                VariableReplacer rep = null;
                // String values get text replacement and FileBackedByteArray values binary
                // replacement; any other type is logged, and the variable keeps whatever replacer
                // it already had.
                if (replacementValues.get(key) instanceof String) {
                    rep = new StringVariableReplacer ((String)replacementValues.get(key));
                }
                else if (replacementValues.get(key) instanceof FileBackedByteArray) {
                    rep = new BinaryVariableReplacer ((FileBackedByteArray) replacementValues.get(key));
                }
                else {
                    LOGGER.warn ("Unsupported replacementValue type (name="+key+") value="+replacementValues.get(key));
                }

                if (null != rep) {
                    // The new replacer is put into the map from getVariables before setVars is
                    // called, so the substitution uses this call's values.
                    getVariables().put (key, rep);
                }
            }
        }

        return setVars(resp);
    }
}
