/*
 * Looks up MIME types by the suffix at the end of a file name or URL; an unknown suffix throws.
 */
package com.velledex.utilities;

import static org.junit.Assert.*;

import com.velledex.utilities.exceptions.NotFoundException;

import org.junit.Test;

public class MimeTypeTest {
    @Test
    public void looksUpBySuffix() throws Exception {
        // The upper-case DOC still matches, so the lookup ignores case.
        assertEquals("application/msword", MimeType.getMimeType("http://h/a/Report.DOC"));
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                MimeType.getMimeType("file.docx"));
        assertEquals("application/vnd.ms-powerpoint.presentation.macroEnabled.12", MimeType.getMimeType("x.potm"));
    }

    @Test(expected = NotFoundException.class)
    public void unknownSuffixIsNotFound() throws Exception {
        // An html suffix has no entry, so the lookup throws NotFoundException instead of returning
        // a default.
        MimeType.getMimeType("http://h/page.html");
    }
}
