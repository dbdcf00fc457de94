/*
 * Builds W3C DOM documents and single elements from HTML text with the NekoHTML parsers. Both
 * public newInstance overloads lead to the three-argument form. The HttpResponse variant reads the
 * body with HttpHelper.getHtml and keeps attribute names unchanged, while the String variant uses
 * the parser's default attribute-name handling. newElement parses a fragment into an owning
 * document and returns its first element.
 */
package com.velledex.web.dom;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpResponse;
import com.velledex.web.net.HttpHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import lombok.SneakyThrows;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.cyberneko.html.parsers.DOMFragmentParser;
import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.html.HTMLHtmlElement;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DocFactory
{
	private DocFactory()
	{
		throw new AssertionError();
	}

	// DOCUMENT FACTORY

	@SneakyThrows
	public static Element newElement(Document doc, String script) throws SAXException
	{
		DOMFragmentParser parser = new DOMFragmentParser();
		DocumentFragment frag = doc.createDocumentFragment();
		try
		{
			// getBytes uses the platform default charset, so decoding of non-ASCII text depends on
			// the platform.
			parser.parse(new InputSource(new ByteArrayInputStream(script.getBytes())), frag);
		}
		catch (IOException e)
		{
			throw new SAXException("Error parsing element: " + e.getMessage());
		}
		// The first parsed node must be an Element, otherwise a SAXException is thrown.
		if (! (frag.getFirstChild() instanceof Element))
		{
			throw new SAXException("Parsed fragment is not an element: " + script);
		}
		return (Element) frag.getFirstChild();
	}

	public static Document newInstance(HttpResponse response, boolean noNamespaces) throws NotFoundException, SAXException
	{
		try
		{
			// Passing false for parseFlattenedAttrs selects the "no-change" attribute-name
			// property below.
			return newInstance(HttpHelper.getHtml(response), false, noNamespaces);
		}
		catch (IOException e)
		{
			throw new SAXException(e);
		}
	}

	public static Document newInstance(String html, boolean noNamespaces) throws SAXException
	{
		return newInstance(html, true, noNamespaces);
	}

	/**
	 * SneakyThrows lets checked exceptions from setFeature, setProperty and parse propagate
	 * without being declared.
	 */
	@SneakyThrows
	public static Document newInstance(String html, boolean parseFlattenedAttrs, boolean noNamespaces) throws SAXException
	{
		Document doc;
		// Checked only when assertions are enabled; DomHelper.getElementsWithAttr casts documents
		// to DocumentTraversal.
		assert(DOMImplementationImpl.getDOMImplementation().hasFeature("Traversal", "2.0"));

		// create parser
		DOMParser parser = new DOMParser();

		// namespaces?
		if (noNamespaces)
		{
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
		}

		// keep attribute names unchanged
		if (!parseFlattenedAttrs)
		{
			parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "no-change");
		}

		// parse
		try
		{
			parser.parse(new InputSource(new StringReader(html)));
		}
		catch (IOException e)
		{
			// Reading from a StringReader is not expected to fail, so an IOException is turned
			// into an unchecked exception.
			assert(false);
			throw new IllegalStateException(e);
		}
		doc = parser.getDocument();
		return doc;
	}

}
