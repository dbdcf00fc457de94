/*
 * Rewrites form controls inside an HTML string using values from a parsed POST body. setValues
 * first collects, for every transform config, each control string its matcher finds, paired with a
 * copy of the config for that control. It then finds each control's name, takes the first posted
 * value for that name, and replaces the first literal occurrence of the control string in the
 * stored HTML. getHtml returns the HTML as rewritten so far.
 */
package com.velledex.cache.util;

import com.velledex.common.config.FormControlTransformsConfig;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FormControlSubstitutor implements FormPopulatorAPI {
	private static final int MAX_MATCHES = 1024;
	private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(FormControlSubstitutor.class.getName());	
	private String _formHtml;
	private final FormControlTransformsConfig[] _configs;
	
	public FormControlSubstitutor(String formHtml, FormControlTransformsConfig[] configs) {
		assert(configs != null);
		_formHtml = formHtml;
		_configs = configs;
	}
	
	private List getMatchingControls()
	{
		List controlMatches = new LinkedList();
		if (_configs != null) {
			for (FormControlTransformsConfig config : _configs) { 
				// A NotFoundException from the matcher or from evaluateVariables ends only this
				// config; the other configs still run.
				try {				
					Matcher matcher = config.getMatcher(_formHtml);
					// the match limit applies to each config separately
					int nActual = 0;
					// find() runs before the counter check and the counter starts at 0, so at most
					// MAX_MATCHES (1024) controls are taken per config.
					while (matcher.find() && (nActual++ < MAX_MATCHES)) {
						// The last capture group is taken as the control text, so the config's
						// pattern decides which group that is.
						String controlStr = matcher.group(matcher.groupCount());
						LOGGER.debug("Found control: " + controlStr);

						// Each form element is handled with its own copy of the transforms config
						// to allow each config to store data specific to a single form element
						FormControlTransformsConfig formElementConfig = new FormControlTransformsConfig(config);
						formElementConfig.evaluateVariables(controlStr);
						controlMatches.add(new AbstractMap.SimpleImmutableEntry(controlStr, formElementConfig));
					}
				} catch (NotFoundException e) {
					// ignore
				}
			}
		}
		return controlMatches;	
	}
	
	private String getNewControlValue(String controlName, PostBodyParser req) throws NotFoundException
	{
		List values = req.getValue(controlName);
		// A missing or empty value list throws; setValues catches this and leaves that control's
		// markup as it was. With several values, only the first is used.
		if (values == null || values.size() <= 0) {
			throw new NotFoundException("No value found for " + controlName);
		}
		return (String)values.get(0);
	}

	@Override
	public String getHtml() {
		return _formHtml;
	}

	@Override
	public void setValues(PostBodyParser req) {
		List controls = getMatchingControls();
		
		if (controls != null) {
			for (Iterator it = controls.iterator(); it.hasNext();) {
				Map.Entry entry = (Map.Entry)it.next();
				try {
					String controlName = ((FormControlTransformsConfig)entry.getValue()).findControlName((String)entry.getKey());
					LOGGER.debug("Found controlName: " + controlName);
					String newValue = getNewControlValue(controlName, req);
					LOGGER.debug("Found new control value: " + newValue);
					String replacementStr = ((FormControlTransformsConfig)entry.getValue()).makeControlSubstitutionString(newValue);
					LOGGER.debug("Created new control string: " + replacementStr);
					// Quoting makes the control text match literally and keeps a $ or \ in the new
					// value from being read as a group reference. Only the first remaining
					// occurrence is replaced, so identical controls found twice are replaced one
					// at a time.
					_formHtml = _formHtml.replaceFirst(
							Pattern.quote((String)entry.getKey()),
							Matcher.quoteReplacement(replacementStr)
					);
				} catch (NotFoundException e) {
					// ignore
				}
			}
		}
	}
}
