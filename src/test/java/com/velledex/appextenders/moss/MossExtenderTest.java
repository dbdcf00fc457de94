/*
 * Checks MossExtender, loaded through AppExtenderFactory by class name, in three roles. It builds
 * an HttpResponse from a zipped response template, with %%NAME%% placeholders filled from a map.
 * It pulls the document bytes out of a vermeer get document reply. It decides whether a get
 * document POST needs a refresh. named() builds the extender once and all tests share it;
 * TemplateRequesterTest.zip writes the template zips into the class's temporary folder, which also
 * becomes the bin and cache dir.
 */
package com.velledex.appextenders.moss;

import static org.junit.Assert.*;

import com.velledex.appextenders.AppExtender;
import com.velledex.appextenders.AppExtenderFactory;
import com.velledex.appextenders.TemplateRequesterTest;
import com.velledex.appextenders.moss.vermeer.VermeerGetDocumentResponse;
import com.velledex.common.config.AppConfig;
import com.velledex.common.database.accounts.Account;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.javax.naming.ConfigurationException;
import com.velledex.web.http.HttpRequest;
import com.velledex.web.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MossExtenderTest {
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static AppExtender extender;

    @BeforeClass
    public static void named() throws Exception {
        TemplateRequesterTest.zip(dir.getRoot(), "mossresp", "putdoc.txt", "HTTP/1.1 200 OK\r\nContent-Type: application/x-vermeer-rpc\r\n"
                + "X-Doc: %%DOC%%\r\n\r\n<html><p>method=put document:%%VER%%\n<li>document_name=%%DOC%%</html>");
        AppConfig app = new AppConfig();
        AppConfig.ExtenderConfig ext = new AppConfig.ExtenderConfig();
        ext.setImport(MossExtender.class.getName());
        app.setExtender(ext);
        // The factory gets only the import name set on ExtenderConfig, so that name alone picks
        // the instance's class.
        extender = AppExtenderFactory.getInstance(app.getExtender().getImportName());
    }

    @Test
    public void answersFromItsTemplateWithValuesFilled() throws Exception {
        assertTrue(extender instanceof MossExtender);
        Map vars = new HashMap();
        vars.put("DOC", "Doc.docx");
        vars.put("VER", "12.0");
        // The spec is the zip name and the entry name without .txt, split at a backslash:
        // mossresp\putdoc reads putdoc.txt from mossresp.zip.
        HttpResponse r = extender.createResponse("mossresp\\putdoc", vars, new Account(11));
        assertEquals(200, r.getStatusLine().getStatusCode());
        assertEquals("Doc.docx", r.getHeaders().getValue("x-doc"));
        assertEquals("<html><p>method=put document:12.0\n<li>document_name=Doc.docx</html>", r.getBodyString());
        // A missing entry, a spec with no backslash and a missing zip each end in
        // ConfigurationException.
        for (String spec : new String[] {"mossresp\\nosuch", "noresponder", "absent\\putdoc"}) {
            try {
                extender.createResponse(spec, vars, new Account(11));
                fail(spec);
            } catch (ConfigurationException expected) {
            }
        }
    }

    @Test
    public void binaryValueKeepsTheBodyAfterItsPlaceholder() throws Exception {
        // Written inside the test, after named() has run; zip() points the bin dir at the same
        // folder again.
        TemplateRequesterTest.zip(dir.getRoot(), "mossbin", "getdoc.txt", "HTTP/1.1 200 OK\r\nContent-Type: application/x-vermeer-rpc\r\n\r\n"
                + "<html><p>method=get document\n</html>\n%%FILE%%<p>end");
        Map vars = new HashMap();
        vars.put("FILE", new FileBackedByteArray(-1, "Doc body".getBytes("UTF-8"), 11));
        HttpResponse r = extender.createResponse("mossbin\\getdoc", vars, new Account(11));
        // The FileBackedByteArray's bytes replace %%FILE%%, and the "<p>end" after the placeholder
        // stays in the body.
        assertEquals("<html><p>method=get document\n</html>\nDoc body<p>end", r.getBodyString());
    }

    @Test
    public void documentBinaryStartsAfterTheFirstHtmlEnd() throws Exception {
        String doc = "<html><body>Report</body></html>\nfooter";
        HttpResponse resp = new HttpResponse(200, "OK", "Content-Type: application/x-vermeer-rpc\r\n",
                ("<html><head><title>vermeer RPC packet</title></head>\n<body>\n<p>method=get document:12.0\n</body>\n</html>\n"
                        + doc).getBytes("UTF-8"));
        // The binary starts after the first </html> and its newline, so the document's own </html>
        // and the footer after it are kept.
        assertEquals(doc, IOUtils.toString(new VermeerGetDocumentResponse(resp).getDocumentBinary(), "UTF-8"));
    }

    @Test
    public void getDocumentIsRefreshedUnlessItsEtagsAreTracked() throws Exception {
        HttpRequest req = new HttpRequest("POST", "/_vti_bin/_vti_aut/author.dll", null,
                "method=get+document:12.0&service%5fname=%2fsites%2fa&document%5fname=Shared+Documents%2fDoc%2edocx&x=1"
                        .getBytes("UTF-8"));
        HttpResponse resp = new HttpResponse(200, "OK", "Content-Type: application/x-vermeer-rpc\r\n",
                "<li>vti_etag\n<li>SW|&quot;{1A},3&quot;\n</ul>".getBytes("UTF-8"));
        Account acct = new Account(12);
        assertTrue(extender.isSyncNeedRefreshCandidate(acct, null, req));
        assertFalse(extender.isSyncNeedRefreshCandidate(acct, null, new HttpRequest("GET", "/s/Doc.docx")));
        // Nothing is tracked yet for this account, so a refresh is needed.
        assertTrue(extender.checkSyncNeedRefresh(acct, null, req, resp, true));
        // The etag is the response's vti_etag with its SW| prefix dropped and &quot; read as a
        // quote. The name is the request's document_name as it stands, still URL-encoded. Once
        // both match, no refresh is needed.
        MossDocResponseTracker.INSTANCE.put(acct, "\"{1A},3\"", "Shared+Documents%2fDoc%2edocx");
        assertFalse(extender.checkSyncNeedRefresh(acct, null, req, resp, true));
        // What is put for account 12 doesn't count for account 13.
        assertTrue(extender.checkSyncNeedRefresh(new Account(13), null, req, resp, true));
    }
}
