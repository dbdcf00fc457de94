package com.velledex.common.config;

/**
 * Confirmation dialog that is displayed to the user and configurable by the service
 */
public class ConfirmationDialogConfig implements MoboConfigBase {
    private static final int CAPTION_MAX_LEN = 130;
    private static final long serialVersionUID = -414683945574671463L;

    /**
     * The caption to use at the top of the confirmation dialog displayed to the user. If caption is longer then {@link #CAPTION_MAX_LEN} characters it will be truncated.
     */
    private String caption = "Confirm your settings and click Finish when done.";

    private String summaryHeader = "Sites enabled:";

    /**
     * @return The caption to displayed to the user. If original caption is longer then max length, it will be truncated.
     */
    public String getCaption() {
        // Truncates instead of failing: a 200-character caption returns its first 130. Math.min
        // keeps shorter captions whole without an index error.
        return caption.substring(0, Math.min(CAPTION_MAX_LEN, caption.length()));
    }
    /**
     * @return header to display before the list of hosts to support caching for
     */
    public String getSummaryHeader() {
        return summaryHeader;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /**
     * @param summaryHeader
     *            Header to display before the list of hosts to support caching for
     */
    public void setSummaryHeader(String summaryHeader) {
        this.summaryHeader = summaryHeader;
    }

    @Override
    public void validate() {
        // Checks against the same CAPTION_MAX_LEN that getCaption truncates to.
        SetupWizardConfig.validateFieldLength("caption", caption, CAPTION_MAX_LEN);
    }
}
