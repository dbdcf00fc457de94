package com.velledex.appextenders;

import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

/**
 * TemplateResponder provides the functions needed to load HTTP
 * responses from a device template.  A template is a zipped archive of files
 * containing HTTP responses: one per file.
 */
public class TemplateResponder {
    protected static final Logger LOGGER =
        MoboLogger.INSTANCE.getLogger(TemplateResponder.class.getName());

    //
    // These instance variables should be accessed only by this class and sub-classes.
    //
    protected Map _responses = new HashMap();        // Template name to HttpResponse map
    private final TemplateHelper _templateHelper;    // Template helper utility

    /**
     * Construct a Template from an supplied file.
     *
     * @param   filename The pathnames to open
     * @param   flags Template helper options
     *
     * @throws  IOException The file could not be opened
     */
    public TemplateResponder(String filename, int flags)
            throws IOException, ParseException {
        //
        // Use the template helper to open the file
        // and iterate across it.
        //
        _templateHelper = new TemplateHelper(filename, flags);
        ZipInputStream zis = _templateHelper.getTemplateInputStream();

        ZipEntry entry;
        try {
        while ((entry = zis.getNextEntry()) != null) {
            //
            // Determine the template name.
            //
            String name = getTemplateName(entry.getName());

            LOGGER.debug("Opening template: " + name);
            HttpResponse response = new HttpResponse(zis);
            // HashMap holds no order, and a later entry with the same template name replaces the
            // earlier one.
            _responses.put(name, response);
            detectVars(response);
            zis.closeEntry();
        }
        } finally {
            zis.close();
        }
    }

    /*
     * Auxiliary Helper function
     */
    private void detectVars(HttpResponse response) {
        _templateHelper.detectVariables(response.toString());
    }

    /**
     * This method returns the template name from the file name.  Specifically it strips
     * based on an extension.
     *
     * @param   fileName name of the file
     * @return  The template name.
     */
    private static String getTemplateName(String fileName) {
        int indexDot = fileName.lastIndexOf(".");
        if (indexDot != -1) {
            return fileName.substring(0, indexDot);
        } else {
            return fileName;
        }
    }

    /**
     * Get the template variables.
     *
     * @return  The variables
     */
    protected Map getVariables() {
        return _templateHelper.getVariables();
    }

    /**
     * Replace the template variables in a response.
     *
     * @param   responseResp template response
     *
     * @return  The new response object with variables replaced.
     *
     * @throw   ParseException The response could not be parsed.
     */
    protected HttpResponse setVars(HttpResponse responseResp)
            throws ParseException {
        // The finally block runs cleanup even when replaceVariables throws.
        try {
            return _templateHelper.replaceVariables(responseResp);
        } finally {
            //
            // Clean up all variable replacers.
            //
            Iterator varsI = getVariables().values().iterator();
            while (varsI.hasNext()) {
                TemplateHelper.VariableReplacer var = (TemplateHelper.VariableReplacer) varsI.next();
                if (var != null) {
                    var.cleanup();
                }
            }
        }
    }
}
