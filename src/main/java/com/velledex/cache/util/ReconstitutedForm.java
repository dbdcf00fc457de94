/*
 * Rebuilds an HTTP response whose body is an HTML form refilled with the values from a posted
 * request body. The constructor does all the work. Headers pass through unchanged, while the body
 * runs through up to three populator stages. Each stage takes the previous stage's HTML and
 * reapplies the same parsed post values. The pending form-recreate settings in the write-request
 * config decide which optional stages run, and getResponse returns the finished response.
 */
package com.velledex.cache.util;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.config.FormRecreateConfig;
import com.velledex.utilities.StringHelper;
import com.velledex.web.dom.DocFactory;
import com.velledex.web.http.HttpResponse;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.text.ParseException;

import org.w3c.dom.html.HTMLDocument;
import org.xml.sax.SAXException;

public class ReconstitutedForm {
	
	private final String _postHeaders;
	private final byte[] _postBody;
	
    private AppConfig _appConfig;
    private WriteRequestConfig _writeRequestConfig;

	private HttpResponse _response;
	
	public ReconstitutedForm(final AppConfig appConfig, final WriteRequestConfig writeRequestConfig, final String headers, final String body, final String postHeaders, final byte[] postBody) throws IOException, ParseException {
		_postHeaders = postHeaders;
		// The post body is cloned, so later changes to the caller's array do not affect parsing.
		_postBody = (postBody == null) ? null : postBody.clone();
		_appConfig = appConfig;
		_writeRequestConfig = writeRequestConfig;
		
        // Build response
        buildResponse(headers, body);
	}
	
    private byte[] buildBody(final String originalHeaders, final String originalBody) 
    				throws IOException, ParseException {
		// Stays null when there is no original body, and in that case the post body is never
		// parsed.
		byte[] body = null;

		// Handle reconstituted forms
		if (originalBody != null) {
			// The reconstituted form
			PostBodyParser parser = PostBodyParserFactory.createParser(_postHeaders, _postBody);
			body = reconstituteForm(originalBody, parser);
		}
		
		return body;
    }
 
	private String buildHeaders(final String originalHeaders) {
		return originalHeaders;
    }

	private void buildResponse(final String originalHeaders, final String originalBody) throws IOException, ParseException {
		_response = new HttpResponse();
		_response.setBody(buildBody(originalHeaders, originalBody));
		_response.setHttpResponse(buildHeaders(originalHeaders));
	}

	// should only be called when extracting a form from html.
	private byte[] reconstituteForm(final String originalHtml, final PostBodyParser parser) throws CharacterCodingException, ParseException {
		assert originalHtml != null;
		
		byte[] data = null;
		FormRecreateConfig formRecreateConfig = null;
		// Without a write-request config or a pending entry, formRecreateConfig stays null and
		// only the plain input populator runs.
		if (_writeRequestConfig != null && _writeRequestConfig.getPending()!=null) {
			formRecreateConfig = _writeRequestConfig.getPending().getFormRecreate();
		}
		FormPopulatorAPI p= new FormInputPopulator(originalHtml, formRecreateConfig);
		p.setValues(parser);
			
		// The following substitutions require the form DOM
		if (formRecreateConfig != null && formRecreateConfig.getDomMode() != null) {
			// Parse the populated html into a DOM
			try {
				HTMLDocument domDoc = (HTMLDocument)DocFactory.newInstance(p.getHtml(), false, _appConfig.isNamespaceProcessingDisabled());
				// The DOM stage replaces p, so the next stage and the final HTML come from the
				// DOM-populated document.
				p = new FormDomPopulator(domDoc, formRecreateConfig);
				p.setValues(parser);
			}
			catch (SAXException e) {
				// A parse failure surfaces as a ParseException with offset -1, because the
				// constructor only declares IOException and ParseException.
				throw new ParseException("Error parsing pending form",-1);
			}
		}
		
		// Substitute form controls using formControlTransforms
		if (formRecreateConfig != null && 
				formRecreateConfig.getFormControlTransforms()!=null) {
			p= new FormControlSubstitutor(p.getHtml(), 
					formRecreateConfig.getFormControlTransforms());
			p.setValues(parser);
		}
		// The final HTML is encoded with the platform default charset, so the bytes depend on the
		// JVM's setting.
		data = StringHelper.getCleanBytes(p.getHtml(), Charset.defaultCharset());
		
		return data;
	}
	
	public HttpResponse getResponse() {
		return _response;
	}
}
