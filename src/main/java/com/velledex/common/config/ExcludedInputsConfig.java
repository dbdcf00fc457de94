package com.velledex.common.config;

/**
 * Names an input that is excluded.
 */
public class ExcludedInputsConfig implements MoboConfigBase {
  private static final long serialVersionUID = 5701620724190240552L;

  /**
   * The name of the excluded input.
   */
  private String name;

  /**
   * @return name
   */
  public String getName() {
    return name;
  }

  /**
   * Returns whether the given input name equals the excluded name.
   */
  public boolean isExcluded(String inputName) {
    // This is an exact, case-sensitive comparison, and name must be set before it is called. A
    // null inputName never matches.
    return name.equals(inputName);
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public void validate() {
  }
}
