/*
 * Parses HTML responses and markup into a DOM through DocFactory, then reads it with DomHelper's
 * title, CSS-selector, attribute and content lookups.
 */
package com.velledex.web.dom;

import static org.junit.Assert.*;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DomHelperTest {
    /**
     * Several attributes are unquoted, as in id=login, so the parser has to accept loose HTML.
     */
    static final String PAGE = "<html><head><title> Sign in </title></head><body>"
            + "<form id=login action=/auth><input name=user value=u1><input type=submit></form>"
            + "<div class=docs><a href='/s/Doc.docx' onclick='SharePoint.OpenDocuments(this.href)'>Doc</a></div>"
            + "</body></html>";

    @Test
    public void gzippedPageIsParsedAndSelectedByCss() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(zipped);
        gz.write(PAGE.getBytes("UTF-8"));
        gz.close();
        HttpResponse resp = new HttpResponse(200, "OK",
                "Content-Type: text/html; charset=utf-8\r\nContent-Encoding: gzip\r\n", zipped.toByteArray());
        // The Content-Encoding header makes the body get unzipped before it is parsed.
        Document doc = DocFactory.newInstance(resp, false);

        // The spaces around the title are trimmed.
        assertEquals("Sign in", DomHelper.getTitle(doc));
        Element user = DomHelper.getElementByCss(doc, "form#login input");
        assertEquals("u1", DomHelper.getAttr(user, "value"));
        Element link = DomHelper.getElementByCss(doc, "div.docs a");
        assertEquals("/s/Doc.docx", DomHelper.getAttrs(link).get("href"));
        try {
            // A selector with no match throws NotFoundException instead of returning null.
            DomHelper.getElementByCss(doc, "table td");
            fail();
        } catch (NotFoundException expected) {
        }
        // getContent must include attribute values, since "Doc.docx" appears only in the href.
        assertTrue(DomHelper.getContent(doc).contains("Doc.docx"));
    }

    @Test(expected = NotFoundException.class)
    public void nonHtmlResponseIsRefused() throws Exception {
        // The image/png Content-Type alone is enough for DocFactory to throw.
        DocFactory.newInstance(new HttpResponse(200, "OK", "Content-Type: image/png\r\n", new byte[1]), false);
    }

    @Test
    public void fragmentMarkupBecomesItsElement() throws Exception {
        Document doc = DocFactory.newInstance(PAGE, false);
        Element div = DocFactory.newElement(doc, "<div class=docs>new</div>");
        // Element names come back in upper case, as in an HTML DOM.
        assertEquals("DIV", div.getTagName());
        assertEquals("new", div.getTextContent());
    }
}
