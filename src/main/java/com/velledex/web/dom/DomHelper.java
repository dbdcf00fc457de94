/*
 * Static helpers for W3C DOM trees: deleting nodes by tag or XPath, reading attributes, finding
 * elements by CSS, XPath, attribute value or another element's class and id, serializing, reading
 * the title, and a depth-first walk controlled by a DomWalker. Missing attributes are reported
 * with NotFoundException, which hasAttr, getElementsWithAttr and getElementByElement catch in
 * order to fall back. Attribute readers count only attributes whose getSpecified is true, so
 * defaulted attributes are treated as absent.
 */
package com.velledex.web.dom;

import com.velledex.utilities.exceptions.NotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.SAXException;

import se.fishtank.css.selectors.NodeSelectorException;
import se.fishtank.css.selectors.dom.DOMNodeSelector;

public final class DomHelper
{
	public static final String ATTRNAME_CLASS = "class";
	public static final String ATTRNAME_ID    = "id";
	public static final String ATTRNAME_TARGET = "target";

	private DomHelper()
	{
		throw new AssertionError();
	}

	// DELETION

	public static int deleteElementsWithTag(Document doc, String tag)
	{
		// Returns the number of elements removed; any element found here is a descendant of doc,
		// so it has a parent.
		int count = 0;
		NodeList nodes = doc.getElementsByTagName(tag);
		// the list is live, so walk it backwards while removing
		for (int i=nodes.getLength()-1; i>=0; i--)
		{
			Node node = nodes.item(i);
			if (node != null)
			{
				node.getParentNode().removeChild(node);
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes every node each XPath selects; attributes are removed from their owner element but
	 * not counted, so the result counts only removed non-attribute nodes.
	 */
	public static int deleteElementsWithXpaths(Document doc, String[] paths) throws XPathExpressionException
	{
		int count = 0;
		for (String path: paths)
		{
			NodeList nodes = getElementsByXpath(doc, path);
			for (int i=0; i<nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if (node != null)
				{
					Node removed;
					if (node instanceof Attr)
					{
						Attr attr = (Attr) node;
						removed = ((Attr) node).getOwnerElement().removeAttributeNode(attr);
						// Checked only when assertions are enabled.
						assert(removed == node);
					}
					else
					{
						removed = node.getParentNode().removeChild(node);
						count++;
					}
				}
			}
		}
		return count;
	}

	// ATTRS

	public static String getAttr(NamedNodeMap attrs, String name) throws NotFoundException
	{
		// Any exception during the scan, such as a null map from a node without attributes,
		// becomes NotFoundException, just like a missing name.
		try
		{
			for (int i=0; i<attrs.getLength(); i++)
			{
				Attr attr = (Attr) attrs.item(i);
				if (attr.getSpecified() && name.equals(attr.getName()))
				{
					return attr.getValue();
				}
			}
		}
		catch (Exception e)
		{
			throw new NotFoundException(e);
		}
		throw new NotFoundException("Attribute not found: " + name);
	}

	public static String getAttr(Node node, String name) throws NotFoundException
	{
		// Elements are looked up directly by name; errors and unspecified attributes are both
		// reported as NotFoundException, and other node types fall back to the map scan.
		if (node instanceof Element)
		{
			try
			{
				Attr attr = ((Element) node).getAttributeNode(name);
				if (attr != null && attr.getSpecified())
				{
					return attr.getValue();
				}
			}
			catch (Exception e)
			{ /* ignored*/ }
			throw new NotFoundException("Attribute not specified: " + name);
		}
		else
		{
			return getAttr(node.getAttributes(), name);
		}
	}

	public static Map getAttrs(Node node)
	{
		// Never throws: a node without attributes gives an empty map, and an attribute whose read
		// fails is skipped.
		Map map = new HashMap();
		try
		{
			NamedNodeMap attrs = node.getAttributes();
			for (int i=0; i<attrs.getLength(); i++)
			{
				Attr attr = (Attr) attrs.item(i);
				try
				{
					if (attr.getSpecified())
					{
						map.put(attr.getName(), attr.getValue());
					}
				}
				catch (Exception e)
				{ /* ignored */}
			}
		}
		catch (Exception e)
		{ /* ignored */ }
		return map;
	}

	public static boolean hasAttr(NamedNodeMap attrs, String name)
	{
		try
		{
			// Uses the same specified-only, exact-name rule as getAttr.
			getAttr(attrs, name);
			return true;
		}
		catch (NotFoundException e)
		{
			return false;
		}
	}

    @SneakyThrows
    public static String getContent(Document doc) throws SAXException
    {
        try
        {
            java.io.StringWriter stringWriter = new java.io.StringWriter();
            // Relies on the Xerces serializer of xercesImpl. An IOException is rethrown as a
            // SAXException.
            org.apache.xml.serialize.XMLSerializer serializer =
            	new org.apache.xml.serialize.XMLSerializer(
                        stringWriter, new org.apache.xml.serialize.OutputFormat(doc));
            serializer.serialize(doc);
            return stringWriter.toString();
        }
        catch (IOException e)
        {
        	throw new SAXException(e);
        }
    }

	// ELEM

	public static Element getElementByCss(Node rootNode, String css) throws NotFoundException, NodeSelectorException
	{
		// Returns the first Element in the selector's result set and skips non-element matches.
		DOMNodeSelector domNodeSelector = new DOMNodeSelector(rootNode);
		Set<Node> set = domNodeSelector.querySelectorAll(css);
		for (Node node: set)
		{
			if (node instanceof Element)
			{
				return (Element) node;
			}
		}
		throw new NotFoundException("Elem not found: " + css);
	}

	public static Element getElementByElement(Document master, Element elemSlave) throws NotFoundException
	{
		// Collects candidates when the class or id search finds more than one element, for the
		// combined check at the end.
		List list = new LinkedList();

		// look for class
		String classBa = null;
		try
		{
			classBa = DomHelper.getAttr(elemSlave, "class");
			List found = DomHelper.getElementsWithAttr(master, "class", classBa);
			// A single case-insensitive class match wins at once; for example, with class "nav"
			// and exactly one element of class nav in master, that element is returned without
			// looking at the id.
			if (found.size() == 1)
			{
				return (Element) found.get(0);
			}
			else
			if (found.size() > 0)
			{
				list.addAll(found);
			}
		}
		catch (NotFoundException e)
		{ /* continue */ }

		// look for id
		String idBa = null;
		// Reached when the class is missing or matched zero or several elements.
		try
		{
			idBa = DomHelper.getAttr(elemSlave, "id");
			List found = DomHelper.getElementsWithAttr(master, "id", idBa);
			if (found.size() == 1)
			{
				return (Element) found.get(0);
			}
			else
			if (found.size() > 0)
			{
				list.addAll(found);
			}
		}
		catch (NotFoundException e)
		{ /* continue */ }

		// pick elem that matches both class and id
		for (int i=0; i<list.size(); i++)
		{
			if (list.get(i) instanceof Element)
			{
				Element elemMaster = (Element) list.get(i);
				try
				{
					if (DomHelper.getAttr(elemMaster, "class").equalsIgnoreCase(classBa)
						&& DomHelper.getAttr(elemMaster, "id").equalsIgnoreCase(idBa))
					{
						return elemMaster;
					}
				}
				catch (NotFoundException e)
				{
					// no class or no id
				}
			}
		}
		throw new NotFoundException("Not matching element: " + elemSlave);
	}

    public static Element getElementByXpath(Document doc, String xpath) throws XPathExpressionException
    {
		XPathFactory xPathFactory = XPathFactory.newInstance();
	    XPath xPath = xPathFactory.newXPath();
	    // NODE gives the first selected node in document order or null; a selection that is not an
	    // Element fails the cast.
	    return (Element) xPath.evaluate(xpath, doc, XPathConstants.NODE);
    }

    /**
     * A new XPathFactory and XPath are created on each call.
     */
    public static NodeList getElementsByXpath(Document doc, String xpath) throws XPathExpressionException
    {
		XPathFactory xPathFactory = XPathFactory.newInstance();
	    XPath xPath = xPathFactory.newXPath();
	    return (NodeList) xPath.evaluate(xpath, doc, XPathConstants.NODESET);
    }

	public static List/*<Element>*/getElementsWithAttr(Document doc, String attrName, String attrVal)
	{
		// Visits all elements under the document element in document order; the cast requires a
		// DOM that implements DocumentTraversal.
		NodeIterator iterator = ((DocumentTraversal)doc).createNodeIterator(
			doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT, null, false);

		List list = new ArrayList();
		for (Element elem = (Element) iterator.nextNode(); elem != null; elem = (Element) iterator.nextNode())
		{
			try
			{
				String val = getAttr(elem, attrName);
				// A null attrVal matches every element that has the attribute specified; values
				// are compared without case.
				if (attrVal == null || attrVal.equalsIgnoreCase(val))
				{
					list.add(elem);
				}
			}
			catch (NotFoundException e)
			{
				// ignored
			}
		}
		return list;
	}

	// MISC

	public static String getNodeInfo(Node node)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<").append(node.getNodeName());
        // Attribute order follows HashMap iteration and values are not quoted; for example, an
        // element a with href "/x" gives "<a href=/x>".
        Map attrs = getAttrs(node);
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext(); /* empty */)
        {
        	Map.Entry entry = (Map.Entry) it.next();
        	sb.append(" ").append((String)entry.getKey()).append("=").append((String)entry.getValue());
        }
		return sb.append(">").toString();
	}

	public static String getTitle(Document doc) throws NotFoundException
	{
		String title = null;
		NodeList lstTitle = doc.getElementsByTagName("title");
        for (int i=0; i<lstTitle.getLength(); i++)
        {
        	// Skips title elements without children and stops at the first non-empty value; with
        	// titles "" and "Home", the result is "Home".
        	if (lstTitle.item(i).getFirstChild() != null)
        	{
	            title = lstTitle.item(i).getFirstChild().getNodeValue();
	            if (title.length() > 0)
	            {
	            	break;
	            }
        	}
        }
		// When all values are empty, the last one read is returned, trimmed to ""; the exception
		// is thrown only when no title element has a child.
		if (title != null)
		{
			return title.trim();
		}
		throw new NotFoundException("No title found");
	}

	// NODE TRAVERAL

	/**
	 * Walk node and all its children in depth-first order
	 */
	public static int walkDom(Node root, short nodeType, DomWalker walker)
	{
		 // Returns how many nodes of nodeType match accepts; match is called only for nodes of
		 // that type.
		 Node node = root;
		 int count = 0;
		 while (node != null)
		 {
			 if (node.getNodeType() == nodeType && walker.match(node))
			 {
				 count++;
			 }
		     Node child = node.getFirstChild();
		     // A refused or missing child makes the walk move on to siblings or back up instead of
		     // descending.
		     if (child != null && walker.visitChild(child))
		     {
		         node = child;
		     }
		     else
		     {
		         while (node != null)
		         {
		             Node sibling = null;
		             // Siblings of root are never visited, which keeps the walk inside root's
		             // subtree.
		             if (node != root && (sibling = node.getNextSibling()) != null && walker.visitSibling(sibling))
		             {
		                 node = sibling;
		                 break;
		             }

		             Node parent = node.getParentNode();
		             // Climbing to a parent does not match it again, because the inner loop then
		             // tries the parent's sibling; a visitParent refusal, or reaching root, ends
		             // the whole walk. For example, root A with leaves B and C visits A, B and C,
		             // climbs back to A and stops.
		             if (parent == null || (node != root && walker.visitParent(parent)))
		             {
		            	 node = parent;
		            	 continue;
		             }
		             node = null;
		         }
		     }
		 }
		 return count;
	}

}
