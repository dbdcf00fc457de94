/*
 * Refills an HTML form with submitted values. The constructor strips existing checked marks from
 * the markup. setValues then finds each input tag and each textarea opening with its text, looks
 * up the tag's name in a PostBodyParser and rewrites that tag inside the stored form. A checkbox
 * is checked for any submitted value, a radio is checked only when its value equals the submitted
 * one, and every other input gets a value attribute. All edits replace old tag text in the single
 * _form field, which getHtml returns once setValues has run.
 */
package com.velledex.cache.util;

import com.velledex.common.config.FormRecreateConfig;
import com.velledex.utilities.logging.MoboLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class FormInputPopulator implements FormPopulatorAPI
{
    /**
     * Lowercase type names compared case-insensitively against an input's type attribute; only
     * CHECKBOX and RADIO change how a value is written.
     */
    public static class InputType
    {
        public static String TEXT = "text";
        public static String PASSWORD = "password";
        public static String CHECKBOX = "checkbox";
        public static String RADIO = "radio";
        public static String SUBMIT = "submit";
        public static String IMAGE = "image";
        public static String RESET = "reset";
        public static String BUTTON = "button";
        public static String HIDDEN = "hidden";
        public static String FILE = "file";
    }
    
    public static final String CHECKED_ATTRIBUTE = "checked";

    public static final String INPUT_TAG = "input";

    /**
     * Matches one input tag from its opening up to the first closing bracket, line breaks
     * included, since [^>] also matches them.
     */
    private static final String INPUT_REGEX = "<input[^>]*>";
    
    public static final String NAME_ATTRIBUTE = "name";

    private static final String RADIO_VALUE_REGEX = "(?i).*value=\"([^\"]*)\".*";
    private static final Logger LOGGER = MoboLogger.INSTANCE.getLogger(
            FormInputPopulator.class.getName());

    /**
     * Matches a textarea opening tag plus any text before the next '<', which is its current
     * content when that content holds no markup.
     */
    private static final String TEXTAREA_REGEX = "<textarea[^>]*>[^<]*";

    /**
     * Captures the text after the last '>' of a textarea match; at least one character is needed,
     * so an empty textarea does not match.
     */
    private static final String TAGGEDVALUE_REGEX = ".*>([^<]+)";
    public static final String TYPE_ATTRIBUTE = "type";
    /**
     * The first form finds a double-quoted name; the second finds an unquoted name that must be
     * followed by whitespace.
     */
    public static final String[] NAME_REGEXES =
        {"\\bname=\"([^\"]*)\"", "\\bname=([^\"][^\\s]*)\\s"};

    /**
     * Tried in order by getMatch, quoted before unquoted; each must match the whole tag, and the
     * leading greedy .* makes the last type attribute win.
     */
    private static final String[] TYPE_REGEXES =
        {".*type=\"([^\"]*)\".*", ".*type=([^\\s]*)\\s.*"};
    
    private static final String[] VALUE_REGEXES =
        {".*value=\"([^\"]*)\".*", ".*value=([^\\s]*)\\s.*"};

    /**
     * Strip checked attributes that carry a value, quoted or not, anywhere in the form text, not
     * only inside input tags.
     */
    private static final String[] CHECKED_REGEXES_CLEAR =
        {"(?i)checked=\"([^\"]*)\"", "(?i)checked=([^\\s>]*)\\s?"};
    /**
     * Whole-tag patterns that capture an existing checked value, read by
     * updateInputWithCheckboxValue.
     */
    private static final String[] CHECKED_REGEXES_FIND =
        {".*checked=\"([^\"]*)\".*", ".*checked=([^\\s]*)\\s.*"};
    /**
     * Group 1 and group 2 hold the tag text before and after the bare word checked. Only radios
     * and checkboxes whose type is quoted (double or single quotes) are touched.
     */
    private static final String[] CHECKED_RADIO_REGEXES_CLEAR =
        {"(?i)(<input[^>]+" + "type=\"radio\"" + "[^>]*)checked([^>]*>)", 
        "(?i)(<input[^>]+" + "type='radio'" + "[^>]*)checked([^>]*>)",
        "(?i)(<input[^>]+" + "type=\"checkbox\"" + "[^>]*)checked([^>]*>)",
        "(?i)(<input[^>]+" + "type='checkbox'" + "[^>]*)checked([^>]*>)"};

    private static final String RADIO_NAME_REGEX =
        "(?i).*name=\"([^\"]*)\".*";
    
    private final Pattern _inputTagPattern;
    private final Pattern _textareaTagPattern;
    private final Pattern _taggedValuePattern;
    private final FormRecreateConfig _formRecreateConfig;
    /**
     * The form being rebuilt; every setter replaces tag text inside it, so it changes across calls
     * to setValues.
     */
    private String _form;

    public FormInputPopulator(String form, FormRecreateConfig formRecreateConfig)
    {
        super();
        // Checked only when assertions are enabled; otherwise a null form fails with a
        // NullPointerException in preProcessForm.
        assert form != null;
        _inputTagPattern = 
            Pattern.compile(INPUT_REGEX, 
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        _textareaTagPattern = 
            Pattern.compile(TEXTAREA_REGEX, 
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        _taggedValuePattern = 
            Pattern.compile(TAGGEDVALUE_REGEX, 
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
        _formRecreateConfig = formRecreateConfig;
        // Because checked marks are cleared here, a box or radio ends up checked only if setValues
        // checks it from submitted data.
        _form = preProcessForm(form);
    }

    private String clearCheckBoxes(String input)
    {
        String result = input;
        for (String pattern : CHECKED_REGEXES_CLEAR)
        {
            result = result.replaceAll(pattern, "");
        }
        return result;
    }

    private String clearRadioButtons(String input)
    {
        String result = input;
        for (String pattern : CHECKED_RADIO_REGEXES_CLEAR)
        {
            // The word checked is replaced by a space between the two groups; group 1 is greedy,
            // so the last bare checked in a tag is the one removed.
            result = result.replaceAll(pattern, "$1 $2");
        }
        return result;
    }
    
    /**
     * Escapes backslash and dollar so replaceAll writes a submitted value literally, e.g. a$1
     * stays a$1 instead of being read as a group reference.
     */
    private String encodeValue(String input)
    {
        return Matcher.quoteReplacement(input);
    }

    /**
     * The whole input must match, case-insensitively with DOTALL; the last capture group is
     * returned, or null when there is no match.
     */
    private String getMatch(String regex, String input)
    {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher matcher = pattern.matcher(input);
        String result = null;
        if (matcher.matches())
        {
            result = matcher.group(matcher.groupCount());
        }
        return result;
    }

    /**
     * Returns the first non-null capture from the regexes in order, so quoted forms are tried
     * before unquoted ones.
     */
    private String getMatch(String[] regexes, String input)
    {
        String result = null;
        for (String pattern : regexes)
        {
            result = getMatch(pattern , input);
            if (result != null)
            {
                break;
            }
        }
        return result;

    }

    /**
     * Given one name attribute found by getNames, returns its quoted name, else its unquoted name;
     * anything else gives null.
     */
    private String getNameValue(String matchedInput)
    {
        String result = null;
        Pattern pattern = Pattern.compile("name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(matchedInput);
        if (matcher.matches())
        {
            result = matcher.group(matcher.groupCount());
        }
        else
        {
            pattern = Pattern.compile("name=([^\"][^\\s]*)\\s", Pattern.CASE_INSENSITIVE);
            matcher = pattern.matcher(matchedInput);
            if (matcher.matches())
            {
                result = matcher.group(matcher.groupCount());
            }
        }
        return result;
    }

    /**
     * Collects the name from every match of regex in html, in order; a tag with both a quoted and
     * an unquoted name yields both.
     */
    private List getNames(String regex, String html)
    {
        List result = new ArrayList();
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(html);
        while (matcher.find())
        {
            String name = getNameValue(matcher.group());
            if (name != null)
            {
                result.add(name);
            }
        }
        return result;
    }
        

    /**
     * Quoted names come first, then unquoted ones, so callers try quoted names first.
     */
    private String[] getNames(String html)
    {
        List result = new ArrayList();
        for (String regex : NAME_REGEXES)
        {
            result.addAll(getNames(regex, html));
        }
        return (String[]) result.toArray(new String[result.size()]);
    }
    
    /**
     * With no config nothing is excluded; each excluded name is logged at info level.
     */
    private boolean isInputExcluded(String name)
    {
        boolean result = false;
        if (_formRecreateConfig != null)
        {
            result = _formRecreateConfig.isExcludedInput(name);
            if (result)
            {
                LOGGER.info("Excluding input=" + name + " from form reconstitution");
            }
        }
        return result;
    }

    /**
     * Attribute forms are cleared before bare words. Run the other way, a radio's
     * checked="checked" would lose its last checked word and be left as checked=" ".
     */
    private String preProcessForm(String form)
    {
        return clearRadioButtons(clearCheckBoxes(form));
    }

    /**
     * Tries each name on the tag in order. The first name that is not excluded and has submitted
     * values sets the tag, using only its first value. A tag with no such name is left as it is.
     */
    private void setInputValue(String matchedInput, PostBodyParser parser)
    {
        String[] names = getNames(matchedInput);
        if (names != null)
        {
            for (String name : names)
            {
                if (!isInputExcluded(name))
                {
                    List values = parser.getValue(name);
                    if (values != null)
                    {
                        setInputValue(matchedInput, name, (String) values.get(0));
                        break;
                    }
                }
            }
        }
    }

    private void setInputValue(String input, String name, String value)
    {
        // A missing type attribute is handled as text, and so is every type other than checkbox
        // and radio, hidden and submit included.
        String type = getMatch(TYPE_REGEXES, input);
        String result = null;
        value = encodeValue(value);
        if (type != null)
        {
            if (type.equalsIgnoreCase(InputType.CHECKBOX))
            {
                result = updateInputWithCheckboxValue(input, name, value);
            }
            else if (type.equalsIgnoreCase(InputType.RADIO))
            {
                result = updateInputWithRadioValue(input, name, value);
            }
            else
            {
                result = updateInputWithTextValue(input, name, value);
            }
        }
        else
        {
            result = updateInputWithTextValue(input, name, value);
        }
        if (result != null)
        {
            // Replaces every occurrence of this exact tag text, so identical tags all receive the
            // same update.
            _form = _form.replace(input, result);
        }
    }

    /**
     * Same name lookup as for inputs, without the exclusion check: the first name with submitted
     * values wins and only its first value is used.
     */
    private void setTextareaValue(String matchedInput, PostBodyParser parser)
    {
        String[] names = getNames(matchedInput);
        if (names != null)
        {
            for (String name : names)
            {
                List values = parser.getValue(name);
                if (values != null)
                {
                    setTextareaValue(matchedInput, name, (String) values.get(0));
                    break;
                }
            }
        }
    }

    private void setTextareaValue(String input, String name, String value)
    {
        String result = null;
        Matcher matcher = _taggedValuePattern.matcher(input);
        // Existing text is replaced in place, e.g. <textarea name="c">old becomes <textarea
        // name="c">new; an empty textarea gets the value appended after its opening tag.
        if (matcher.matches())
        {
            String taggedValue = matcher.group(matcher.groupCount());
            result = 
                input.replace(taggedValue, (value == null) ? "" : value);
        }
        else
        {
            result = input + value;
        }
        if (result != null)
        {
            _form = _form.replace(input, result);
        }
    }

    /**
     * Checks the box for any submitted value. Since preprocessing removed checked attributes, the
     * usual path adds checked="checked" right after a double-quoted name attribute; an existing
     * checked value is rewritten to checked.
     */
    private String updateInputWithCheckboxValue(String input, String name, String value)
    {
        String result = null;
        String match = getMatch(CHECKED_REGEXES_FIND, input);
        if (match == null)
        {
            result = input.replaceAll("(?i)(name=\"[^\"]*\")", "$1 checked=\"checked\"");
        }
        else
        {
            result = input.replaceAll("(?i)checked=\"" + match + "\"", "checked=\"checked\"");
        }
        return result;
    }

    /**
     * Adds a bare checked after the double-quoted name only when the tag's quoted name equals name
     * and its quoted value equals the submitted value; otherwise the tag is returned unchanged.
     */
    private String updateInputWithRadioValue(String input, String name, String value)
    {
        String inputName = getMatch(RADIO_NAME_REGEX, input);
        String inputValue = getMatch(RADIO_VALUE_REGEX, input);
        String result = input;
        if ((inputName != null) && inputName.equals(name) 
                && (inputValue != null) && inputValue.equals(value))
        {
            result = input.replaceAll("(?i)(name=\"[^\"]*\")", "$1 checked");
        }
        return result;
    }

    /**
     * With no value attribute, value="..." is inserted after a double-quoted name. Otherwise the
     * existing double-quoted value is overwritten, and Pattern.quote makes its old text match
     * literally.
     */
    private String updateInputWithTextValue(String input, String name, String value)
    {
        String result = null;
        String match = getMatch(VALUE_REGEXES, input);
        if (match == null)
        {
            result = input.replaceAll("(?i)(name=\"[^\"]*\")", 
                "$1 value=\"" + value + "\"");
        }
        else
        {
            match = Pattern.quote(match);
            result = input.replaceAll("(?i)value=\"" + match + "\"", 
                "value=\"" + value + "\"");
        }
        return result;
    }

    public String getHtml()
    {
        return _form;
    }

    public void setValues(PostBodyParser parser)
    {
        // The input loop scans the form as it stood when the loop began, while replacements go
        // into _form; the textarea loop then scans the updated form.
        Matcher matcher = _inputTagPattern.matcher(_form);
        while (matcher.find())
        {
            setInputValue(matcher.group(), parser);
        }
        matcher = _textareaTagPattern.matcher(_form);
        while (matcher.find())
        {
            setTextareaValue(matcher.group(), parser);
        }
    }
}
