package com.velledex.common.config;

/**
 * Configuration to determine how the metadata of the file/folder should be parsed.
 */
public class DisplayMetadataConfig implements MoboConfigBase {
  /**
   * Keep this value fixed so that stored serialized configs stay readable.
   */
  private static final long serialVersionUID = -1205946470484481928L;

  /**
   * ParsedRequestValue to parse the location of the file/folder.
   */
  private ParsedRequestValue itemLocation;

  /**
   * ParsedRequestValue to parse the name of a file/folder.
   */
  private ParsedRequestValue itemName;

  /**
   * @return the itemLocation
   */
  public ParsedRequestValue getItemLocation() {
    return itemLocation;
  }

  /**
   * @return the itemName
   */
  public ParsedRequestValue getItemName() {
    return itemName;
  }

  /**
   * @param itemLocation the itemLocation to set
   */
  public void setItemLocation(ParsedRequestValue itemLocation) {
    this.itemLocation = itemLocation;
  }

  /**
   * @param itemName the itemName to set
   */
  public void setItemName(ParsedRequestValue itemName) {
    this.itemName = itemName;
  }

  /**
   * Both parsers are optional. Each one that is set validates itself, and an empty config passes.
   */
  @Override
  public void validate() {
    if (itemName != null)
      itemName.validate();
    if (itemLocation != null)
      itemLocation.validate();
  }
}
