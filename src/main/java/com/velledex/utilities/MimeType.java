/*
 * Maps a URL or file name to an Office MIME type by matching the end of the name. MIME_TYPES pairs
 * each list of extensions with one MIME string, and getMimeType scans every list until one
 * extension ends the lowercased input. The table is built once, when the class loads, and never
 * changed afterwards, so lookups only read shared state. If no extension matches, a
 * NotFoundException is thrown rather than a default type being returned.
 */
package com.velledex.utilities;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MimeType {
    /**
     * Keys are extension lists and values are MIME strings, so the map is only ever walked, never
     * looked up by key. Several extensions can share one type, such as .xls, .xlt and .xla. Each
     * anonymous HashMap or LinkedList subclass declares its own serialVersionUID because both base
     * classes are Serializable.
     */
    private final static Map MIME_TYPES = new HashMap() {
        private static final long serialVersionUID = 8936421108666070306L;
        {
            // Extensions include the leading dot, so "report.doc" matches but a name merely ending
            // in "doc", such as "adoc", does not.
            put(new LinkedList() {
                private static final long serialVersionUID = 4180991612523711563L;
                { add(".doc"); add(".dot"); }
            }, "application/msword");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -1469141393037951514L;
                { add(".docx"); }
            }, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -1770932346388667899L;
                { add(".dotx"); }
            }, "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 8556435865160246077L;
                { add(".docm"); }
            }, "application/vnd.ms-word.document.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 6052724496300544560L;
                { add(".dotm"); }
            }, "application/vnd.ms-word.template.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -2063901097488616525L;
                { add(".xls"); add(".xlt"); add(".xla"); }
            }, "application/vnd.ms-excel");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 3812660053414440950L;
                { add(".xlsx"); }
            }, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -218680052727814913L;
                { add(".xltx"); }
            }, "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 5760958489359785976L;
                { add(".xlsm"); }
            }, "application/vnd.ms-excel.sheet.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -4178340228312481324L;
                { add(".xltm"); }
            }, "application/vnd.ms-excel.template.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 2567715003618667957L;
                { add(".xlam"); }
            }, "application/vnd.ms-excel.addin.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 615466186973164623L;
                { add(".xlsb"); }
            }, "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -4390706022669314419L;
                { add(".ppt"); add(".pot"); add(".pps"); add(".ppa"); }
            }, "application/vnd.ms-powerpoint");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -4512474793026350330L;
                { add(".pptx"); }
            }, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 7259905334753125984L;
                { add(".potx"); }
            }, "application/vnd.openxmlformats-officedocument.presentationml.template");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 1847206872652023188L;
                { add(".ppsx"); }
            }, "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
            
            put(new LinkedList() {
                private static final long serialVersionUID = -9169367268569347443L;
                { add(".ppam"); }
            }, "application/vnd.ms-powerpoint.addin.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 5104822508216381925L;
                { add(".pptm"); add(".potm"); }
            }, "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
            
            put(new LinkedList() {
                private static final long serialVersionUID = 3610947679065083738L;
                { add(".ppsm"); }
            }, "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
        }
    };
    
    /** If the url suffix matches one of the mimetypes listed, return the associated MIME type. 
     * @exception NotFoundException If the URL suffix doesn't match one of the listed strings */
    public static String getMimeType(String url) throws NotFoundException {
        // suffix holds the whole URL in lower case, so "REPORT.DOCX" becomes "report.docx" and
        // still matches the lowercase table. A null url fails here with a NullPointerException.
        String suffix = url.toLowerCase();
        // HashMap iteration order is unspecified, but the result does not depend on it. Every
        // listed extension starts with its only dot, so none can end another, and at most one list
        // can match a given input.
        for (Iterator item = MIME_TYPES.entrySet().iterator(); item.hasNext();) {
            Map.Entry entry = (Map.Entry) item.next();
            for (Iterator suffixItem = ((List) entry.getKey()).iterator(); suffixItem.hasNext();) {
                if (suffix.endsWith((String) suffixItem.next())) {
                    return (String) entry.getValue();
                }
            }
        }
        
        // Anything after the extension, such as "a.doc?x=1", defeats endsWith and lands here.
        throw new NotFoundException("Unknown file type, url=" + url);
    }
}
