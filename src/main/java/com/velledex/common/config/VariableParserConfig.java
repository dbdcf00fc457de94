/*
 * Extracts named variables from an HTTP request and substitutes them into templates that mark
 * variables as %%name%%. Each ParsedRequestValue in vars pulls one value from the request;
 * extractStringVariableValues gathers the string values into a map, and replaceVars fills a
 * template from that map, failing when a marker pair is left. parseSequences uses both to turn
 * each template CrawlSequence into one with a resolved start URL and resolved action selectors and
 * xpaths. The deprecated parse does the substitution on the single output template, keeping the
 * result for getParsedOutput.
 */
package com.velledex.common.config;

import com.velledex.common.crawl.CrawlPlan.CrawlAction;
import com.velledex.common.crawl.CrawlPlan.CrawlSequence;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class VariableParserConfig
        implements MoboConfigBase
{
    private static final String DELIM = "%%"; // surrounds variable names in templates.
    private static final long serialVersionUID = 6271807399273149521L;

    /**
     * Values that are not strings are dropped, and a FileBackedByteArray result is cleaned up at
     * once because nothing keeps it. Variables whose parse throws NotFoundException are left out,
     * so the map can be smaller than the input or empty. The returned map can't be modified.
     */
    public static Map extractStringVariableValues(Iterable varCfgs, String method, HttpRequest request, int sequenceNum)
    {
        Map result = new HashMap();

        String currVarName;

        for(Object currVarObj : varCfgs)
        {
            ParsedRequestValue currVarCfg = (ParsedRequestValue) currVarObj;

            currVarName = currVarCfg.getName();
            assert StringUtils.isEmpty(currVarName) == false;

            try
            {
                Object currVarData = currVarCfg.parse(method, request, sequenceNum);

                if(currVarData instanceof String)
                {
                    result.put(currVarName, (String) currVarData);
                }
                if(currVarData instanceof FileBackedByteArray)
                {
                    ((FileBackedByteArray) currVarData).cleanup();
                }
            }
            catch(NotFoundException noData)
            {
                continue;
            }
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Replaces every %%name%% with that name's value; quoteReplacement makes "$" and "\" in values
     * copy literally. For template "/item/%%id%%" and {id="42"} the result is "/item/42". A null
     * template becomes empty text, as does a null value. If a %%...%% pair is still present
     * afterwards, NotFoundException names the text found between the leftover markers.
     */
    public static String replaceVars(String template, Map varValues) throws NotFoundException
    {
        String result = StringUtils.defaultString(template);

        for(Object currEntryObj : varValues.entrySet())
        {
            Map.Entry currEntry = (Map.Entry) currEntryObj;

            String currVarName = (String) currEntry.getKey();
            String currVarValue = StringUtils.defaultString((String) currEntry.getValue());

            result = result.replaceAll(DELIM + currVarName + DELIM, Matcher.quoteReplacement(currVarValue));
        }

        // Check for any undefined template variables.
        Pattern invalidVarPtn = Pattern.compile(".*" + DELIM + "(.*)" + DELIM + ".*");
        Matcher invalidVarMatcher = invalidVarPtn.matcher(result);

        if(invalidVarMatcher.matches())
        {
            throw new NotFoundException("Defined variable not assigned a value: " + invalidVarMatcher.group(1));
        }

        return result;
    }

    /**
     * Defaults to true; only read through isBroadcastSync here.
     */
    private boolean broadcastSync;

    private ParsedRequestValue[] vars;
    private CrawlSequence[] sequences;
    @Deprecated
    private String output;
    @Deprecated
    private String parsedOutput;

    {
        broadcastSync = true;
    }

    @Deprecated
    public String getOutput()
    {
        return output;
    }

    /**
     * Result of the last parse call, null if parse never ran or output was null; with assertions
     * enabled a null value fails here.
     */
    public String getParsedOutput()
    {
        assert parsedOutput != null;

        return parsedOutput;
    }

    public CrawlSequence[] getSequences()
    {
        return sequences;
    }

    public ParsedRequestValue[] getVars()
    {
        return vars;
    }

    public boolean isBroadcastSync()
    {
        return broadcastSync;
    }

    /**
     * With no vars or no output, parsedOutput is left equal to output. A variable that throws
     * NotFoundException is skipped and its marker stays in place; one that yields a non-string
     * value ends the call with UnsupportedEncodingException, keeping the substitutions made so
     * far.
     */
    public void parse(String method, HttpRequest request, int sequenceNum) throws UnsupportedEncodingException
    {
        parsedOutput = output;

        if((vars == null) || (output == null))
        {
            return;
        }

        for(ParsedRequestValue currVarCfg : vars)
        {
            try
            {
                Object currVarData = currVarCfg.parse(method, request, sequenceNum);

                if(currVarData instanceof String)
                {
                    parsedOutput = parsedOutput.replaceAll(DELIM + currVarCfg.getName() + DELIM, Matcher.quoteReplacement((String) currVarData));
                }
                else
                {
                    throw new UnsupportedEncodingException("Can't parse string from binary");
                }
            }
            catch(NotFoundException noData)
            {
                continue;
            }
        }
    }

    /**
     * Returns an empty list when vars or sequences are missing or no variable gave a string value.
     * Sequences with a blank or incompletely resolved start URL are skipped with a message.
     */
    public List parseSequences(String method, HttpRequest request, int sequenceNum) throws ParseException
    {
        List result;

        if((vars == null) || (sequences == null))
        {
            result = new ArrayList(0);
        }
        else
        {
            result = new ArrayList(vars.length);

            Map varValues = extractStringVariableValues(Arrays.asList(vars), method, request, sequenceNum);

            if(varValues.size() < 1)
            {
                System.err.println("No variable definitions extractable from request.");
                result = new ArrayList(0);
            }
            else
            {
                for(CrawlSequence currTemplateSequence : sequences)
                {
                    String startUrlTemplateStr = StringUtils.defaultString(currTemplateSequence.getStartUrl()).trim();
                    if(StringUtils.isEmpty(startUrlTemplateStr) == true)
                    {
                        System.err.println("A sequence was specified with no startUrl.");
                        continue;
                    }

                    String startUrlParseResultStr;

                    try
                    {
                        startUrlParseResultStr = replaceVars(startUrlTemplateStr, varValues);
                    }
                    catch(NotFoundException varException)
                    {
                        System.err.println("startUrl variable template not completely substituted: " + startUrlTemplateStr);
                        continue;
                    }

                    // Check for undefined variables.
                    int undefVarStartIdx = startUrlParseResultStr.indexOf(DELIM);
                    // replaceVars rejects only a full %%...%% pair, so a single leftover marker
                    // reaches this check: for "/a%%b" indexOf gives 2, and the ParseException with
                    // offset 2 ends the whole call instead of skipping one sequence.
                    if(-1 != undefVarStartIdx)
                    {
                        throw new ParseException(startUrlParseResultStr, undefVarStartIdx);
                    }

                    CrawlAction[] templateActions = currTemplateSequence.getActions();
                    templateActions = (templateActions == null) ? (new CrawlAction[0]) : templateActions;

                    List parsedActions = new ArrayList(templateActions.length);

                    CrawlAction parsedActionResult;

                    for(int actionLctr = 0, actionCntr = templateActions.length; actionLctr < actionCntr; actionLctr += 1)
                    {
                        CrawlAction currTemplateAction = templateActions[actionLctr];

                        // An action whose selector or xpath can't be fully resolved is left out,
                        // while the other actions of the same sequence are kept.
                        try
                        {
                            parsedActionResult = new CrawlAction();

                            parsedActionResult.setSelector(replaceVars(currTemplateAction.getSelector(), varValues));
                            parsedActionResult.setXpath(replaceVars(currTemplateAction.getXpath(), varValues));
                            parsedActionResult.setEvents(currTemplateAction.getUnifiedEvents());

                            parsedActions.add(parsedActionResult);
                        }
                        catch(NotFoundException noSelectorInConfig)
                        {
                            System.err.println("Crawl action template not completely substituted: " + noSelectorInConfig.getMessage());
                        }
                    }

                    // Add the parsed sequence to the result list.
                    CrawlSequence parsedSequence = new CrawlSequence(startUrlParseResultStr, currTemplateSequence.getPostData(),
                            currTemplateSequence.getHeaders(),
                            currTemplateSequence.getActions());

                    // The constructor received the template actions; setActions replaces them with
                    // the resolved ones.
                    parsedSequence.setActions((CrawlAction[]) parsedActions.toArray(new CrawlAction[0]));

                    result.add(parsedSequence);
                }
            }
        }

        return result;
    }

    /**
     * Wraps the raw request parts in an HttpRequest and delegates to the other parseSequences.
     */
    public List parseSequences(String method, String url, String requestHeaders, byte[] requestStream, int sequenceNum)
            throws ParseException
    {
        return parseSequences(url, new HttpRequest(method, url, requestHeaders, requestStream), sequenceNum);
    }

    public void setBroadcastSync(boolean broadcastSync)
    {
        this.broadcastSync = broadcastSync;
    }

    @Deprecated
    public void setOutput(String output)
    {
        this.output = output;
    }

    public void setSequences(CrawlSequence[] sequences)
    {
        this.sequences = sequences;
    }

    public void setVars(ParsedRequestValue[] vars)
    {
        // Stores a copy of the array, so later changes to the caller's array don't reach this
        // config; the ParsedRequestValue elements themselves are shared.
        this.vars = vars.clone();
    }

    public void validate()
    {
        if(vars != null)
        {
            for(ParsedRequestValue currVar : vars)
            {
                currVar.validate();
            }
        }
    }

}
