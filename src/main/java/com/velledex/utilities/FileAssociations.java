/*
 * Works out which executable opens a file name or URL by checking the end of the name against
 * regex fragments for each executable. getDefaultProgram does the lookup. isMSOfficeDoc and
 * makeOpenCommand both call it: one to classify the file, the other to build a command line with
 * the executable followed by the path.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FileAssociations {

    public static String APPNAME_EXCEL = "excel.exe";
    public static String APPNAME_WORD = "winword.exe";
    public static String APPNAME_POWERPOINT = "powerpnt.exe";
    public static String APPNAME_VISIO = "visio.exe";
    public static String APPNAME_INFOPATH = "infopath.exe";
    public static String MOBO_XLS_ARGUMENT = " /MOBO_XLS_URL=";

    /**
     * Maps each executable name to regex fragments for its extensions. In a fragment, ".?" allows
     * one optional trailing character, so "xls.?" covers both xls and xlsx. The HashMap is
     * iterated in no set order, so the first match wins.
     */
    private static final Map FILEEXTENSION_TYPE = new HashMap() {
        {
            put(APPNAME_WORD, new String[]{"doc.?", "dot"});
            put(APPNAME_EXCEL, new String[]{"xls.?", "xl.?"});
            put(APPNAME_POWERPOINT, new String[]{"ppt.?", "pps.?", "pot.?"});
            put(APPNAME_VISIO, new String[]{"vsd", "vdx", "vss", "vsx", "vst", "vtx", "vsw"});
            put(APPNAME_INFOPATH, new String[]{"xml"});
        }
    };

    public static String getDefaultProgram(String fileURL) {

        Iterator it = FILEEXTENSION_TYPE.keySet().iterator();

        while (it.hasNext()) {
            String appName = (String) it.next();
            String[] validExts = (String[]) FILEEXTENSION_TYPE.get(appName);

            if (validExts != null) {
                for (int i = 0, length = validExts.length; i < length; i++) {
                    // Each fragment is inserted into the regex as it stands, and the match must
                    // cover the whole string up to the end. Case counts: "a/b.docx" maps to
                    // winword.exe, but "B.DOC" matches nothing.
                    if (fileURL.matches(".*\\." + validExts[i] + "$")) {
                        return appName;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True when the name resolves to one of the five executables above; false when nothing
     * matches.
     */
    public static boolean isMSOfficeDoc(String fileURL) {

        String appName = getDefaultProgram(fileURL);

        return (appName != null && (appName.equals(APPNAME_EXCEL)
                || appName.equals(APPNAME_WORD)
                || appName.equals(APPNAME_POWERPOINT)
                || appName.equals(APPNAME_VISIO)
                || appName.equals(APPNAME_INFOPATH)));
    }

    /**
     * Throws NotFoundException when no executable matches. For Excel the path follows the
     * /MOBO_XLS_URL= argument unquoted, e.g. "r.xlsx" gives "excel.exe /MOBO_XLS_URL=r.xlsx".
     * Every other executable gets the path in double quotes, e.g. winword.exe "a.doc".
     */
    public static String makeOpenCommand(String filePath) throws NotFoundException {
        // extract the application name and build a command line
        String openExe = getDefaultProgram(filePath);

        if (openExe == null) {
            throw new NotFoundException("No program associated with file: " + filePath);
        } else {
            if (openExe.equals(APPNAME_EXCEL)) {
                openExe += MOBO_XLS_ARGUMENT + filePath; // call the XLS with a magic parameter
            } else {
                openExe += " \"" + filePath + "\"";
            }

            return openExe;
        }
    }
}
