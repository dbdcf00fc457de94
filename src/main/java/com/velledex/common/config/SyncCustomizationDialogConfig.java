/*
 * Holds the sync dialog's caption, with a built-in default.
 */
package com.velledex.common.config;

public class SyncCustomizationDialogConfig
implements MoboConfigBase
{
    private static final int CAPTION_MAX_LEN = 130;
    
    private static final long serialVersionUID = 8143761877156554256L;
    
    private String caption;
    
    {
        caption = "Do you want to customize the sync schedule, or run a sync now?";
    }
    
    public String getCaption()
    {
        // Caps the caption at 130 characters on every read, so a 200-character caption comes back
        // as its first 130.
        return caption.substring(0, Math.min(CAPTION_MAX_LEN, (caption.length())));
    }
    
    public void setCaption(String caption)
    {
        this.caption = caption;
    }
    
    public void validate()
    {
        SetupWizardConfig.validateFieldLength("caption", caption, CAPTION_MAX_LEN);
    }
}
