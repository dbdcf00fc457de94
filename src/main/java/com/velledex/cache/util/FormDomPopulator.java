/*
 * Replaces elements of a parsed HTML document with markup posted back in a request, then
 * serializes the result. For each DOM-mode entry, setValues selects POST values by the entry's
 * name pattern and unescapes HTML entities. It builds an element in the same document and swaps it
 * in for the existing element that DomHelper pairs with it. Failures become ParseExceptions, so
 * one bad entry stops the rest; getHtml returns the document as changed so far.
 */
package com.velledex.cache.util;

import com.velledex.common.config.DomModeConfig;
import com.velledex.common.config.FormRecreateConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.dom.DocFactory;
import com.velledex.web.dom.DomHelper;

import java.text.ParseException;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.xml.sax.SAXException;

/** Takes an HTML document and replaces all bits of form elements
 * with appropriate values.
 */
public class FormDomPopulator implements FormPopulatorAPI {
	private HTMLDocument _doc;
	private final FormRecreateConfig _config;

	public FormDomPopulator(HTMLDocument doc, FormRecreateConfig config) {
		assert(doc != null);
		_doc = doc;
		_config = config;
	}

	@Override
	public String getHtml() throws ParseException {
		try {
			// Serializes the current document, so changes from setValues appear here; a
			// SAXException becomes a ParseException.
			return DomHelper.getContent(_doc);
		} catch (SAXException e) {
			throw new ParseException(e.getMessage(), -1);
		}
	}

	@Override
	public void setValues(PostBodyParser bodyParser) throws ParseException {
		for (DomModeConfig domConfig : _config.getDomMode()) {
			HTMLElement newValue;

			try {
				List values = bodyParser.getValue(
						Pattern.compile(domConfig.getArg())
				);
				// Exactly one value is required in all, so a pattern matching two parameters, or
				// one parameter posted twice, fails here.
				if (values.size() != 1) {
					throw new ParseException(
							"Expected 1 arg, got: " + values.size(), 
							-1
					);
				}
				
				// Posted markup arrives HTML-escaped; &lt;input&gt; becomes <input> before it is
				// parsed into an element.
				String markup = StringEscapeUtils.unescapeHtml4((String)values.get(0));
				// The fragment comes back as the element itself, not wrapped in html and body.
				newValue = (HTMLElement)DocFactory.newElement(_doc, markup);
			} catch (PatternSyntaxException e) {
				// Each failure kind is given its own error offset value, which lets callers tell
				// the kinds apart.
				throw new ParseException(
						"Bad config pattern: " + domConfig.getArg(), 1
				);
			} catch (IllegalArgumentException e) {
				throw new ParseException(
						"Unable to decode arg: " + e.getMessage(), 3
				);
			} catch (NotFoundException e) {
				throw new ParseException(
						"Unable to find POST arg: " + domConfig.getArg(), 4
				);
			} catch (SAXException e) {
				throw new ParseException(e.getMessage(), 5);
			}
			
			try {
				// The old element is looked up from the new one, so the posted markup must
				// identify its original; no match raises ParseException.
				Element oldElement = DomHelper.getElementByElement(_doc, newValue);
				// Replacing through the parent puts the new element at the old one's position in
				// the tree.
				oldElement.getParentNode().replaceChild(newValue, oldElement);
			} catch (NotFoundException e) {
				throw new ParseException(
						"Unable to find element in form: " + newValue.toString(),
						-1);
			} catch (DOMException e) {
				// this must be a programming error
				assert(false);
			}
		}
	}
}
