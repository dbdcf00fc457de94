/*
 * Builds a filename filter that accepts only ".responseheaders" files whose recorded request URL
 * matches a regular expression. The constructor scans the directory once and stores the names,
 * minus extension, of matching files as keys of a candidate map. accept later only checks names
 * against that map, so files added after construction are never accepted. If the scan throws, the
 * map is set to null and every name is rejected.
 */
package com.velledex.manager.utilities;

import com.velledex.manager.CacheUsage;
import com.velledex.utilities.FileHelper;
import com.velledex.utilities.logging.MoboLogger;
import com.velledex.web.http.HttpHeaders;

import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This filter not only filters for the extension but it also implements the regular expression
 * matching for the .responseheaders files: only files whose request URL header matches the
 * pattern are accepted.
 */
public class URLPatternFilesetFilter implements FilenameFilter {

    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(CacheUsage.class.getName());

    /**
     * Keys are file names without extension; the values are unused and only membership counts.
     */
    private Map _candidates = new HashMap();

    public URLPatternFilesetFilter(String urlPattern, File dir) {
        try {
            findKeyCandidates(urlPattern, dir);
        } catch(Exception e) {
            _candidates = null;
        }
    }

    private void findKeyCandidates(String urlPattern, File dir) {

        final FilenameFilter extensionFilter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith("responseheaders".toLowerCase());
            }

        };

        // listFiles returns null if dir is not a readable directory, which leaves the candidate
        // map empty.
        File[] rh = dir.listFiles(extensionFilter);

        if(rh != null) {

            for(File f : rh) {
                if(f.isFile()) {
                    // A failure on one file is swallowed so the remaining files are still checked.
                    try {
                        String key = FileHelper.getFileNoExtension(f);
                        if(requestURLMatches(f, urlPattern)) {
                            _candidates.put(key, true);
                        }
                    } catch(Throwable t) {
                    }
                }
            }

        }
    }

    private boolean requestURLMatches(File f, String urlPattern) {

        boolean matches = false;

        try {

            FileHelper.RegexGrep r = new FileHelper.RegexGrep(
                		new FileReader(f),
                        "^" + HttpHeaders.HttpHeaderType.MOBO_REQUEST_URL + ": " + urlPattern);

            if(r != null) {
                if(r.getCompiledPattern() != null) {
                    // A non-null line from the grep reader is taken as a match.
                    if(r.readLine() != null) {
                        matches = true;
                    }
                }
                r.close();
            }

        } catch(Exception e) {
            // Read or pattern errors are logged and the file counts as not matching.
            LOGGER.error(e, e);
        }

        return (matches);

    }

    @Override
    public boolean accept(File dir, String name) {

        boolean accept = false;

        // The suffix test is case-insensitive, so "x.ResponseHeaders" passes and is then looked up
        // under the key "x".
        if((_candidates != null) && name.toLowerCase().endsWith("responseheaders".toLowerCase())) {
            if(_candidates.containsKey(FileHelper.getFileNoExtension(name))) {
                accept = true;
            }
        }

        return (accept);
    }

}
