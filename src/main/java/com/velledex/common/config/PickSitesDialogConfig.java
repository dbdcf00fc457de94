package com.velledex.common.config;

/**
 * PickSitesDialogConfig
 */
public class PickSitesDialogConfig implements MoboConfigBase {
  private static final int CAPTION_MAX_LEN = 130;
  private static final int LABEL_MAX_LEN = 80;

  private static final long serialVersionUID = -2511048848574338146L;

  /**
   * html caption for the pick-offline-sites dialog
   */
  private String caption = "Please select the sites that you want to make available offline:";

  /**
   * flag - whether or not to allow skipping of data import from the archive
   */
  private boolean allowSkipImport = true;

  /** label for the skip import button */
  private String skipImportLabel = "Skip import of data from archive";

  /** text of the message shown to warn about skipping import */
  private String skipImportWarningCaption = "Skip Import";

  public String getCaption() {
    // Truncated to CAPTION_MAX_LEN (130) characters. A longer caption yields its first 130
    // characters, and a null caption throws NullPointerException.
    return caption.substring(0, Math.min(CAPTION_MAX_LEN, caption.length()));
	}

  /**
   * @return this.skipImportLabel
   */
  public String getSkipImportLabel() {
	return skipImportLabel;
  }

  /**
   * @return skipImportWarningCaption
   */
  public String getSkipImportWarningCaption() {
    return skipImportWarningCaption;
  }

  /**
   * @return this.allowSkipImport
   */
  public boolean isAllowSkipImport() {
	return allowSkipImport;
  }

  public void setAllowSkipImport(boolean allowSkipImport) {
	this.allowSkipImport = allowSkipImport;
  }

  public void setCaption(String caption) {
    this.caption = caption;
	}

  /**
   * @param skipImportLabel
   */
  public void setSkipImportLabel(String skipImportLabel) {
	this.skipImportLabel = skipImportLabel;
  }

  /**
   * @param skipImportWarningCaption
   */
  public void setSkipImportWarningCaption(String skipImportWarningCaption) {
    this.skipImportWarningCaption = skipImportWarningCaption;
  }

  @Override
  public void validate() {
		// The limits are 130 characters for both captions and 80 for the label. The check itself
		// belongs to SetupWizardConfig.validateFieldLength.
		SetupWizardConfig.validateFieldLength("caption", caption, CAPTION_MAX_LEN);
		SetupWizardConfig.validateFieldLength("skipImportLabel", skipImportLabel, LABEL_MAX_LEN);
		SetupWizardConfig.validateFieldLength("skipImportWarningCaption", skipImportWarningCaption,
        CAPTION_MAX_LEN);
	}
}
