/*
 * Holds the settings for a setup wizard made of five dialogs, each with its own config object,
 * plus a flag for running the wizard on first install. The instance initializer creates all five
 * dialog configs, so a fresh object can be used at once. validate refills any dialog config that
 * was set to null and then validates each in turn. The static validateFieldLength is the length
 * check that the dialog configs call from their own validate methods.
 */
package com.velledex.common.config;

import com.velledex.utilities.DebugHelper;

public class SetupWizardConfig implements MoboConfigBase
{
    private static final long serialVersionUID = 7727920007729083404L;
    
    /**
     * Defaults to true; changed only through its setter.
     */
    private boolean runOnFirstTimeInstall = true;
    
    private PickSitesDialogConfig pickSitesDlg;
    private UserInfoDialogConfig userInfoDlg;
    private SyncCustomizationDialogConfig syncCustomizationDlg;
    private ConfirmationDialogConfig confirmationDlg;
    private FavoritesImportDialogConfig favoritesImportDlg;
    
    {
        pickSitesDlg = new PickSitesDialogConfig();
        userInfoDlg = new UserInfoDialogConfig();
        syncCustomizationDlg = new SyncCustomizationDialogConfig();
        confirmationDlg = new ConfirmationDialogConfig();
        favoritesImportDlg = new FavoritesImportDialogConfig();
    }
    
    /**
     * A null value always passes. A longer value than maxFieldLen throws IllegalArgumentException
     * with the field name, limit and value only when DebugHelper.IS_DEBUG is set; otherwise the
     * call has no effect. For maxFieldLen 20 and a 21-character label, the debug setting alone
     * decides whether it throws.
     */
    public static void validateFieldLength(String fieldName, String fieldValue, int maxFieldLen)
    {
        if((fieldValue != null) && (fieldValue.length() > maxFieldLen))
        {
            String errMessage = fieldName + " exceeds max length: " + maxFieldLen + "\n\tfieldValue=" + fieldValue;
            if(DebugHelper.IS_DEBUG)
            {
                throw new IllegalArgumentException(errMessage);
            }
        }
    }
    
    public ConfirmationDialogConfig getConfirmationDlg()
    {
        return confirmationDlg;
    }
    
    public FavoritesImportDialogConfig getFavoritesImportDlg()
    {
        return favoritesImportDlg;
    }
    
    public PickSitesDialogConfig getPickSitesDlg()
    {
        return pickSitesDlg;
    }
    
    public SyncCustomizationDialogConfig getSyncCustomizationDlg()
    {
        return syncCustomizationDlg;
    }
    
    public UserInfoDialogConfig getUserInfoDlg()
    {
        return userInfoDlg;
    }
    
    public boolean isRunOnFirstTimeInstall()
    {
        return runOnFirstTimeInstall;
    }
    
    public void setConfirmationDlg(ConfirmationDialogConfig confirmationDlg)
    {
        this.confirmationDlg = confirmationDlg;
    }
    
    public void setFavoritesImportDlg(FavoritesImportDialogConfig favoritesImportDlg)
    {
        this.favoritesImportDlg = favoritesImportDlg;
    }
    
    public void setPickSitesDlg(PickSitesDialogConfig pickSitesDlg)
    {
        this.pickSitesDlg = pickSitesDlg;
    }
    
    public void setRunOnFirstTimeInstall(boolean runOnFirstTimeInstall)
    {
        this.runOnFirstTimeInstall = runOnFirstTimeInstall;
    }
    
    public void setSyncCustomizationDlg(SyncCustomizationDialogConfig syncCustomizationDlg)
    {
        this.syncCustomizationDlg = syncCustomizationDlg;
    }
    
    public void setUserInfoDlg(UserInfoDialogConfig userInfoDlg)
    {
        this.userInfoDlg = userInfoDlg;
    }
    
    public void validate()
    {
        // A setter can store null; each null slot is refilled with a default config here, before
        // the validate calls below, which would otherwise throw NullPointerException on it.
        if(pickSitesDlg == null)
        {
            pickSitesDlg = new PickSitesDialogConfig();
        }
        
        if(userInfoDlg == null)
        {
            userInfoDlg = new UserInfoDialogConfig();
        }
        
        if(syncCustomizationDlg == null)
        {
            syncCustomizationDlg = new SyncCustomizationDialogConfig();
        }
        
        if(confirmationDlg == null)
        {
            confirmationDlg = new ConfirmationDialogConfig();
        }
        
        if(favoritesImportDlg == null)
        {
            favoritesImportDlg = new FavoritesImportDialogConfig();
        }
        
        // Each dialog config checks its own limits, such as caption length, through
        // validateFieldLength.
        pickSitesDlg.validate();
        userInfoDlg.validate();
        syncCustomizationDlg.validate();
        confirmationDlg.validate();
        favoritesImportDlg.validate();
    }
}
