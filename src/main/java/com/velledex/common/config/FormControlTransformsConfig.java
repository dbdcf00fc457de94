/*
 * Describes how to rewrite a form control. controlFinder is a regex that getMatcher applies to a
 * control string, and controlNameFinder is a regex whose last group gives the control name.
 * controlTransform is a template in which the variables and the new-value marker are replaced.
 * evaluateVariables replaces each var with one built from its name and the string its parse
 * returns. After that, makeControlSubstitutionString applies those vars and then the new value to
 * the template.
 */
package com.velledex.common.config;

import com.velledex.utilities.exceptions.NotFoundException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormControlTransformsConfig implements MoboConfigBase {
	private static final String NEWVALUE_VAR = "%%NEW_VALUE%%";
	private String controlTransform;
	private String controlFinder;
	private String controlNameFinder;
	private Pattern controlNameFinderPattern;
	private ParsedRequestValue[] vars;

	private static final long serialVersionUID = -6943517563417064180L;

	public FormControlTransformsConfig() {
	}

	public FormControlTransformsConfig(FormControlTransformsConfig orig) {
		this.controlFinder = orig.controlFinder;
		this.controlNameFinder = orig.controlNameFinder;
		// Compiles from the original's string rather than sharing its Pattern, so a null
		// controlNameFinder in the original throws here.
		this.controlNameFinderPattern = Pattern.compile(orig.controlNameFinder);
		this.controlTransform = orig.controlTransform;
		if (orig.vars != null) {
			// Shallow copy of the array: the entries are shared, but evaluateVariables puts new
			// entries into each copy's own array.
			this.vars = orig.vars.clone();
		}
	}

	public String applyNewValue(String transformed, String newValue) {
		// quoteReplacement keeps $ and \ in newValue literal, so the template "v=%%NEW_VALUE%%"
		// with "a$1" gives "v=a$1"; the marker has no regex metacharacters.
		return transformed.replaceAll(NEWVALUE_VAR, Matcher.quoteReplacement(newValue));
	}

	/**
	 * Applies each var in array order to the previous result; a var with no value is reported on
	 * stderr and skipped, so its substitution is not made.
	 */
	public String applyVariables(String orig) {
		String result = orig;
		if (this.vars != null) {
			for (ParsedRequestValue next : vars) {
				try {
					result = next.applyVariable(result);
				} catch (NotFoundException e) {
					System.err.println("No value set for variable: " + next.getName());
				}
			}
		}
		return result;
	}

	/**
	 * Finds actual values of variables in the given pattern.
	 */

	public void evaluateVariables(String pattern) {
		if (vars != null) {
			// A var that is not found keeps its previous entry, so an earlier value survives a
			// failed lookup.
			for (int i = 0; i < vars.length; i++) {
				try {
					String parsedPattern = vars[i].parse(pattern);
					System.err.println("Found variable: name=" + vars[i].getName() + " value=" + parsedPattern);
					vars[i] = new ParsedRequestValue(vars[i].getName(), parsedPattern);
				} catch (NotFoundException e) {
					System.err.println("Variable " + vars[i].getName() + " not found");
				}
			}
		}
	}

	/**
	 * The whole control string must match, and the last capturing group is returned;
	 * NotFoundException is thrown when no pattern is set or the string does not match.
	 */
	public String findControlName(String control) throws NotFoundException {

		assert control != null;
		if (this.controlNameFinderPattern != null) {
			Matcher matcher = this.controlNameFinderPattern.matcher(control);
			if (matcher.matches()) {
				return matcher.group(matcher.groupCount());
			}
		}
		throw new NotFoundException("Unable to find control name: " + controlNameFinder);
	}

	public String getControlFinder() {
		return controlFinder;
	}

	public String getControlNameFinder() {
		return controlNameFinder;
	}

	public String getControlTransform() {
		return controlTransform;
	}

	public Matcher getMatcher(String newControl) throws NotFoundException {
		assert newControl != null;
		// Compiles controlFinder again on each call, and an invalid regex throws
		// PatternSyntaxException here.
		Pattern pattern = Pattern.compile(this.controlFinder);
		if (pattern == null)
			throw new NotFoundException("No match for pattern: " + controlFinder);
		return pattern.matcher(newControl);
	}

	public ParsedRequestValue[] getVars() {
		return vars;
	}

	public String makeControlSubstitutionString(String subValue) {
		// Variables are applied before the new value goes in, so text inside subValue is never
		// handled by applyVariables.
		String temp = applyVariables(controlTransform);
		return applyNewValue(temp, subValue);
	}

	public void setControlFinder(String controlFinder) {
		this.controlFinder = controlFinder;
	}

	public void setControlNameFinder(String controlNameFinder) {
		this.controlNameFinder = controlNameFinder;
		// Compiled immediately, so an invalid or null regex throws here rather than in validate().
		this.controlNameFinderPattern = Pattern.compile(this.controlNameFinder);
	}

	public void setControlTransform(String controlTransform) {
		this.controlTransform = controlTransform;
	}

	public void setVars(ParsedRequestValue[] vars) {
		this.vars = vars;
	}

	@Override
	public void validate() {
		// All three strings are required. When vars are present, each is validated in order and
		// the first failure propagates.
		if (this.controlFinder == null || this.controlNameFinder == null || this.controlTransform == null) {
			throw new IllegalArgumentException("Invalid FormControlTransformsConfig: controlFinder=" + controlFinder + " controlNameFinder=" + controlNameFinder + " controlTransform="
					+ controlTransform);
		}
		if (this.vars != null) {
			for (ParsedRequestValue next : this.vars) {
				next.validate();
			}
		}
	}
}
