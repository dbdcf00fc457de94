/*
 * Holds the username field's label and its default domain and username, where a default written as
 * %NAME% stands for the environment variable NAME. The raw getters return the stored text, while
 * getDefaultDomain and getDefaultUsername resolve it through getDereferencedString.
 */
package com.velledex.common.config;

public class UsernameConfig implements MoboConfigBase
{
    private static final String ENVVAR_INDICATOR = "%";
    private static final int LABEL_MAX_LEN = 20;
    private static final long serialVersionUID = -6746725137872197642L;
    
    private String usernameLabel;
    
    private String usernameDefaultDomain;
    
    private String usernameDefaultUsername;
    
    {
        usernameLabel = "Username:";
        usernameDefaultDomain = "";
        usernameDefaultUsername = "";
    }
    
    /**
     * Only a value that both starts and ends with "%" is looked up: "%FOO%" returns
     * System.getenv("FOO"), which is null when that variable is not set. Any other value, such as
     * "FOO" or "%FOO", is returned unchanged.
     */
    public static String getDereferencedString(String value)
    {
        String result;
        
        if(value.startsWith(ENVVAR_INDICATOR) && value.endsWith(ENVVAR_INDICATOR))
        {
            result = System.getenv(value.substring(1, value.length() - 1));
        }
        else
        {
            result = value;
        }
        
        return result;
    }
    
    public String getDefaultDomain()
    {
        return getDereferencedString(usernameDefaultDomain);
    }
    
    public String getDefaultUsername()
    {
        return getDereferencedString(usernameDefaultUsername);
    }
    
    public String getUsernameDefaultDomain()
    {
        // Raw stored text, without the environment lookup that getDefaultDomain does.
        return usernameDefaultDomain;
    }
    
    public String getUsernameDefaultUsername()
    {
        return usernameDefaultUsername;
    }
    
    public String getUsernameLabel()
    {
        return usernameLabel;
    }
    
    public void setUsernameDefaultDomain(String usernameDefaultDomain)
    {
        this.usernameDefaultDomain = usernameDefaultDomain;
    }
    
    public void setUsernameDefaultUsername(String usernameDefaultUsername)
    {
        this.usernameDefaultUsername = usernameDefaultUsername;
    }
    
    public void setUsernameLabel(String usernameLabel)
    {
        this.usernameLabel = usernameLabel;
    }
    
    public void validate()
    {
        // Only the label has a length limit; the default domain and username are not checked.
        SetupWizardConfig.validateFieldLength("usernameLabel", usernameLabel, LABEL_MAX_LEN);
    }
}
