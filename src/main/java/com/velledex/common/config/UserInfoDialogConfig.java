/*
 * Configures the user info dialog of the setup wizard: a caption, a credentials config, a maximum
 * input length and up to three user-defined properties. The instance initializer sets usable
 * defaults. validate restores defaults for a null property array or null credentials before
 * validating the nested objects.
 */
package com.velledex.common.config;

import com.velledex.utilities.DebugHelper;

public class UserInfoDialogConfig
implements MoboConfigBase
{
    private static final int CAPTION_MAX_LEN = 130;
    
    /**
     * Public cap on the number of user-defined properties; validate reports going over it but
     * throws only in debug mode.
     */
    public static final int USERDEFINEDPROP_MAX = 3;
    
    private static final long serialVersionUID = 1414769367855706023L;
    
    private String caption;
    
    private CredentialsConfig credentials;
    
    private int maxInputLength;
    
    private UserDefinedProperty[] userDefinedProperties;
    
    {
        caption = "Please enter your login credentials:";
        userDefinedProperties = new UserDefinedProperty[0];
        credentials = new CredentialsConfig();
        // Default of 50; stored and returned as is, with no check in this class.
        maxInputLength = 50;
    }
    
    public String getCaption()
    {
        // Same 130-character cap as the sync dialog caption, applied on every read.
        return caption.substring(0, Math.min(CAPTION_MAX_LEN, (caption.length())));
    }
    
    public CredentialsConfig getCredentials()
    {
        return credentials;
    }
    
    public int getMaxInputLength()
    {
        return maxInputLength;
    }
    
    public UserDefinedProperty[] getUserDefinedProperties()
    {
        return userDefinedProperties;
    }
    
    public void setCaption(String caption)
    {
        this.caption = caption;
    }
    
    public void setCredentials(CredentialsConfig credentials)
    {
        this.credentials = credentials;
    }
    
    public void setMaxInputLength(int maxInputLength)
    {
        this.maxInputLength = maxInputLength;
    }
    
    public void setUserDefinedProperties(UserDefinedProperty[] userDefinedProperties)
    {
        this.userDefinedProperties = userDefinedProperties;
    }
    
    public void validate()
    {
        SetupWizardConfig.validateFieldLength("caption", caption, CAPTION_MAX_LEN);
        
        if(userDefinedProperties == null)
        {
            userDefinedProperties = new UserDefinedProperty[0];
        }
        
        // Four or more properties print an error to stderr; only in debug mode is it also thrown,
        // otherwise all properties are kept and validated below.
        if(userDefinedProperties.length > USERDEFINEDPROP_MAX)
        {
            String maxPropMsg = "userDefinedProperties exceeds maximum supported properties: count=" + userDefinedProperties.length
                    + " max=" + USERDEFINEDPROP_MAX;
            
            System.err.println(maxPropMsg);
            
            if(DebugHelper.IS_DEBUG)
            {
                throw new IllegalStateException(maxPropMsg);
            }
        }
        
        for(UserDefinedProperty userProp : userDefinedProperties)
        {
            userProp.validate();
        }
        
        if(credentials == null)
        {
            credentials = new CredentialsConfig();
        }
        
        credentials.validate();
    }
}
