/*
 * Holds the favorites-import dialog caption, limited to CAPTION_MAX_LEN characters, which
 * validate() passes to SetupWizardConfig.validateFieldLength.
 */
package com.velledex.common.config;

public class FavoritesImportDialogConfig implements MoboConfigBase {

	private static final long serialVersionUID = 1L;
	private static final int CAPTION_MAX_LEN = 130;
	
	private String _caption = "Optimize your favorite sites with a dedicated cache:";
	
	/** 
	 * Truncates the caption to the max caption length.
	 */
	public String getCaption() {
		// Math.min keeps substring in range for shorter captions, and a null caption throws
		// NullPointerException here.
		return this._caption.substring(0, Math.min(CAPTION_MAX_LEN, this._caption.length()));
	}

	public void setCaption(String caption) {
		this._caption = caption;
	}
			
	@Override
	public void validate() {
		SetupWizardConfig.validateFieldLength("caption", this._caption, CAPTION_MAX_LEN);
	}
}
