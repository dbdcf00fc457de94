/*
 * Holds the settings used to rebuild a form: DOM-mode rules, names of inputs to leave out,
 * form-control transforms, and a flag for using the submitted form's HTML. isExcludedInput checks
 * a name against the excluded entries. validate walks the excluded inputs, then the DOM-mode
 * rules, then the transforms, and lets the first element check that throws end the call; a
 * DOM-mode entry throws unless exactly one of match and destSelector is set.
 */
package com.velledex.common.config;

public class FormRecreateConfig implements MoboConfigBase {
  private static final long serialVersionUID = 5701620724190240552L;

  private DomModeConfig[] domMode;

  private ExcludedInputsConfig[] excludedInputs;

  private FormControlTransformsConfig[] formControlTransforms;

  /**
   * Whether the submitted form's html is used.
   */
  private boolean useSubmittedFormHtml = false;

  /**
   * @return the domMode
   */
  public DomModeConfig[] getDomMode() {
    return domMode;
  }

  /**
   * @return the excludedInputs
   */
  public ExcludedInputsConfig[] getExcludedInputs() {
    return excludedInputs;
  }

  /**
   * @return the formControlTransforms
   */
  public FormControlTransformsConfig[] getFormControlTransforms() {
    return formControlTransforms;
  }

  public boolean getUseSubmittedFormHtml() {
    return useSubmittedFormHtml;
  }

  /**
   * Scans the entries in order and stops at the first whose name equals inputName exactly
   * (String.equals, so case matters). With no excluded inputs set, every name gives false.
   */
  public boolean isExcludedInput(String inputName) {
    boolean isExcluded = false;

    if (this.excludedInputs != null) {
      for (ExcludedInputsConfig input : excludedInputs) {
        if (input.isExcluded(inputName)) {
          isExcluded = true;
          break;
        }
      }
    }

    return isExcluded;
  }

  /**
   * @param domMode the domMode to set
   */
  public void setDomMode(DomModeConfig[] domMode) {
    this.domMode = domMode;
  }

  /**
   * @param excludedInputs the excludedInputs to set
   */
  public void setExcludedInputs(ExcludedInputsConfig[] excludedInputs) {
    // A null argument leaves any earlier array in place instead of clearing it. Otherwise a copy
    // of the array is kept, unlike setDomMode and setFormControlTransforms, which store the
    // caller's array itself.
    if (excludedInputs != null) {
      this.excludedInputs = excludedInputs.clone();
    }
  }

  /**
   * @param formControlTransforms the formControlTransforms to set
   */
  public void setFormControlTransforms(FormControlTransformsConfig[] formControlTransforms) {
    this.formControlTransforms = formControlTransforms;
  }

  /**
   * @param useSubmittedFormHtml set whether submitted forms html is used
   */
  public void setUseSubmittedFormHtml(boolean useSubmittedFormHtml) {
    this.useSubmittedFormHtml = useSubmittedFormHtml;
  }

  @Override
  public void validate() {
    if (this.excludedInputs != null) {
      for (ExcludedInputsConfig excludedInput : this.excludedInputs) {
        excludedInput.validate();
      }
    }

    if (this.domMode != null) {
      for (DomModeConfig domMod : this.domMode) {
        domMod.validate();
      }
    }

    if (this.formControlTransforms != null) {
      for (FormControlTransformsConfig formControl : this.formControlTransforms) {
        formControl.validate();
      }
    }
  }
}
