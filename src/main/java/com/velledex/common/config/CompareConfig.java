/*
 * Holds the xpath expressions to drop before a compare and, in validate(), compiles each one so a
 * bad expression fails at once with an IllegalArgumentException naming it.
 */
package com.velledex.common.config;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * Elements (by xpath) to drop from pages under subPath before two versions are compared.
 */
public class CompareConfig extends SubPathConfigAbstract
{
	private static final long serialVersionUID = 3079482937165904632L;

	private String[] excludes;

	public String[] getExcludes()
	{
		return excludes;
	}

	public void setExcludes(String[] excludes)
	{
		this.excludes = excludes;
	}

	@Override
	public void validate()
	{
		// A null array means nothing is excluded and passes validation.
		if(excludes != null)
		{
			for(String xpath : excludes)
			{
				try
				{
					XPathFactory.newInstance().newXPath().compile(xpath);
				}
				catch(XPathExpressionException e)
				{
					throw new IllegalArgumentException("Invalid compare exclude: " + xpath, e);
				}
			}
		}
	}
}
