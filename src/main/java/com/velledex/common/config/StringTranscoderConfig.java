/*
 * Turns an input string into output by a three-stage pipeline set by three arrays: pre-transcoding
 * replacements, a list of codec names, and post-transcoding replacements. transcode feeds each
 * stage's output into the next, skipping any stage whose array is null. validate exercises every
 * codec and validates every replacement entry before transcode is used.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;

public class StringTranscoderConfig
implements MoboConfigBase, StringTranscoderAPI
{
    private static final long serialVersionUID = -1260258717734491546L;
    
    private ReplacementValuesConfig[] postTranscodingReplacements;
    
    private ReplacementValuesConfig[] preTranscodingReplacements;
    
    /**
     * Codec names handed to StringTranscoder.transcode, applied in array order.
     */
    private String[] transcodings;
    
    public ReplacementValuesConfig[] getPostTranscodingReplacements()
    {
        return postTranscodingReplacements;
    }
    
    public ReplacementValuesConfig[] getPreTranscodingReplacements()
    {
        return preTranscodingReplacements;
    }
    
    public String[] getTranscodings()
    {
        return transcodings;
    }
    
    public void setPostTranscodingReplacements(ReplacementValuesConfig[] postTranscodingReplacements)
    {
        this.postTranscodingReplacements = postTranscodingReplacements;
    }
    
    public void setPreTranscodingReplacements(ReplacementValuesConfig[] preTranscodingReplacements)
    {
        this.preTranscodingReplacements = preTranscodingReplacements;
    }
    
    public void setTranscodings(String[] transcodings)
    {
        this.transcodings = transcodings;
    }
    
    /**
     * Each replacement or codec receives the previous result, so order matters: with pre
     * replacements [A, B], codecs [C] and post replacements [D], the result is D(C(B(A(input)))).
     * With all three arrays null, the input comes back unchanged.
     */
    public String transcode(String input)
    {
        String result = input;
        
        if(preTranscodingReplacements != null)
        {
            for(ReplacementValuesConfig preReplacement : preTranscodingReplacements)
            {
                result = preReplacement.applyReplacement(result);
            }
        }
        
        if(transcodings != null)
        {
            for(String codecName : transcodings)
            {
                result = StringTranscoder.transcode(result, codecName);
            }
        }
        
        if(postTranscodingReplacements != null)
        {
            for(ReplacementValuesConfig postReplacement : postTranscodingReplacements)
            {
                result = postReplacement.applyReplacement(result);
            }
        }
        
        return result;
    }
    
    public void validate()
    {
        if(transcodings != null)
        {
            for(String codecName : transcodings)
            {
                // Run a test transcode so that an unusable codec fails during validation.
                StringTranscoder.transcode("test", codecName);
            }
        }
        
        // Replacement entries are checked after the codecs, the pre list before the post list;
        // each entry validates itself.
        if(preTranscodingReplacements != null)
        {
            for(ReplacementValuesConfig replacementCfg : preTranscodingReplacements)
            {
                replacementCfg.validate();
            }
        }
        
        if(postTranscodingReplacements != null)
        {
            for(ReplacementValuesConfig replacementCfg : postTranscodingReplacements)
            {
                replacementCfg.validate();
            }
        }
    }
}
