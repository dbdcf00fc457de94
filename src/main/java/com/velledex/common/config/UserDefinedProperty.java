/*
 * Describes one extra property held by UserInfoDialogConfig: a name, a friendly name, a label and
 * whether it is required. Only the label has a rule, a 20-character limit checked through
 * SetupWizardConfig.validateFieldLength, which throws only in debug mode.
 */
package com.velledex.common.config;

public class UserDefinedProperty
implements MoboConfigBase
{
    /**
     * Limit for the label; a null label passes the check.
     */
    private static final int PROPERTY_LABEL_MAX_LEN = 20;    
    
    private static final long serialVersionUID = 626758387865579149L;
    
    private String _propertyFriendlyName;
    
    private String _propertyLabel;
    
    private String _propertyName;
    
    private boolean _required;
    
    public String getPropertyFriendlyName()
    {
        return _propertyFriendlyName;
    }
    
    public String getPropertyLabel()
    {
        return _propertyLabel;
    }
    
    public String getPropertyName()
    {
        return _propertyName;
    }
    
    public boolean isRequired()
    {
        return _required;
    }
    
    public void setPropertyFriendlyName(String propertyFriendlyName)
    {
        _propertyFriendlyName = propertyFriendlyName;
    }
    
    public void setPropertyLabel(String propertyLabel)
    {
        _propertyLabel = propertyLabel;
    }
    
    public void setPropertyName(String propertyName)
    {
        _propertyName = propertyName;
    }
    
    public void setRequired(boolean required)
    {
        _required = required;
    }
    
    public void validate()
    {
        SetupWizardConfig.validateFieldLength("propertyLabel", _propertyLabel, PROPERTY_LABEL_MAX_LEN);
    }
}
