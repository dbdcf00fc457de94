package com.velledex.common.config;

import com.velledex.common.database.cache.WriteRequestMetaInfo;
import com.velledex.utilities.StringHelper;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpRequest;

/**
 * Contains information about the Resolve Dialog which will be displayed during Conflict
 * and Error resolution for a website.
 */
public class ResolveDialogConfig implements MoboConfigBase 
{
   private static final long serialVersionUID = 1960618714779061215L;
   
   private String dialogCaption = "<html>To resolve the conflict/error, choose one of the following options:</html>";
   
   private String overwriteTheirsLabel = "Overwrite their version with mine";
   private String discardMineLabel = "Discard my version";
   private String viewMineLabel = "View my version";
   
   /**
    * Limits passed to StringHelper.truncateMiddle when a parsed name or location is stored. See
    * parseOriginalItemName and parseOriginalItemLocation.
    */
   private int maxOriginalItemNameLength = 40;
   private int maxOriginalItemLocationLength = 35;
   
   /**
    * Returns the text which identifies the 'View My Version' menu option.
    * 
    * @return Menu label text
    */
   public String getViewMineLabel() throws NotFoundException
   {
      // The defaults are non-null, so this throws only after the label was explicitly set to null.
      // initializeWriteRequestMetaInfo reads the field directly and copies a null through instead
      // of throwing.
      if (viewMineLabel == null)
      {
         throw new NotFoundException("No view mine label");
      }
      
      return viewMineLabel;
   }
   
   /**
    * Set text which identifies the 'View My Version' menu option.
    * 
    * This option is the mechanism by which a user may view the original version they
    * conflicted with.
    * 
    * @param viewMineLabel Menu label text
    */
   public void setViewMineLabel(String viewMineLabel)
   {
      this.viewMineLabel = viewMineLabel;
   }

   // Configurations for the alternate save dialog
   private ResolveSaveAlternateConfig saveAlternateDialog;
   
   /**
    * These parsers also hold state. Each parse call writes the truncated value back into them, and
    * initializeWriteRequestMetaInfo copies that value on the next call.
    */
   private ParsedRequestValue originalItemName;
   private ParsedRequestValue originalItemLocation;
   
   
   /**
    * Set the configuration containing information about the
    * default 'Save my version as...' prompt.
    * 
    * @param conf New save-as configuration
    */
   public void setSaveAlternateDialog(ResolveSaveAlternateConfig conf)
   {
      this.saveAlternateDialog = conf;
   }
   
   /**
    * Get the configuration containing information about the
    * default 'Save my version as...' prompt.
    * 
    * @return Save-as configuration detailing the submission
    */
   public ResolveSaveAlternateConfig getSaveAlternateDialog() throws NotFoundException
   {
      if (saveAlternateDialog == null)
      {
         throw new NotFoundException("No save alternate config");
      }
      
      return saveAlternateDialog;
   }
   
   
   /**
    * Returns the label which appears in the Resolve Dialog Caption.
    * This informs the user about the purpose of the dialog.
    * 
    * @return Resolve Dialog Caption text 
    */
   public String getDialogCaption() throws NotFoundException
   {
      if (dialogCaption == null)
      {
         throw new NotFoundException("No caption text");
      }
      
      return dialogCaption;
   }
   
   /**
    * Set text which is displayed in the Resolve Dialog Caption.
    * This informs the user about the purpose of the dialog.
    * 
    * @param dialogCaption Resolve Dialog Caption text
    */
   public void setDialogCaption(String dialogCaption)
   {
      this.dialogCaption = dialogCaption;
   }

   /** 
    * Returns text label for the 'Overwrite their version with mine' menu option.
    * 
    * This option allows the user to resolve an overwrite conflict by explicitly stating the intent to
    * overwrite the server-side version regardless of whether it has changed since they last viewed it.
    * 
    * @return Menu label text
    */
   public String getOverwriteTheirsLabel() throws NotFoundException
   {
      if (overwriteTheirsLabel == null)
      {
         throw new NotFoundException("No overwrite theirs label");
      }
      
      return overwriteTheirsLabel;
   }
   
   /**
    * Sets the text label for the 'Overwrite their version with mine' menu option.
    * 
    * This option allows the user to resolve an overwrite conflict by explicitly stating the intent to
    * overwrite the server-side version regardless of whether it has changed since they last viewed it.
    * 
    * @param overwriteTheirsLabel Menu label text
    */
   public void setOverwriteTheirsLabel(String overwriteTheirsLabel)
   {
      this.overwriteTheirsLabel = overwriteTheirsLabel;
   }

   /**
    * Returns the text label for the 'Discard my version' menu option.
    * 
    * This option allows the user to resolve a publish-in-progress conflict by cancelling the
    * publish and leaving the server-side version as it is.
    * 
    * @return Menu label text
    */
   public String getDiscardMineLabel() throws NotFoundException
   {
      if (discardMineLabel == null)
      {
         throw new NotFoundException("No discard mine label");
      }
      
      return discardMineLabel;
   }

   /**
    * Sets the text label for the 'Discard my version' menu option.
    * 
    * This option allows the user to resolve a publish-in-progress conflict by cancelling the
    * publish and leaving the server-side version as it is.
    * 
    * @param discardMineLabel Menu label text
    */
   public void setDiscardMineLabel(String discardMineLabel)
   {
      this.discardMineLabel = discardMineLabel;
   }

   public int getMaxOriginalItemLocationLength()
   {
      return maxOriginalItemLocationLength;
   }

   public void setMaxOriginalItemLocationLength(int maxCaptionLength)
   {
      this.maxOriginalItemLocationLength = maxCaptionLength;
   }
   
   public int getMaxOriginalItemNameLength()
   {
      return maxOriginalItemNameLength;
   }
   
   public void setMaxOriginalItemNameLength(int maxCaptionLength)
   {
      this.maxOriginalItemNameLength = maxCaptionLength;
   }
   
   /**
    * Returns the parser configuration which extracts the name of the item affected
    * by the pending action.
    * 
    * @return Parser configuration
    */
   public ParsedRequestValue getOriginalItemName() throws NotFoundException
   {
      if (originalItemName == null)
      {
         throw new NotFoundException("No original name configuration set");
      }
      
      return originalItemName;
   }
   
   /**
    * Sets the regular expression parser configuration to extract the name of the item
    * affected by the pending action.
    * 
    * @param originalItemName Parser configuration
    */
   public void setOriginalItemName(ParsedRequestValue originalItemName)
   {
      this.originalItemName = originalItemName;
   }
  
   /**
    * Returns the parser configuration which extracts the full path or URL to the item
    * affected by the pending action, as reported by the host.
    * 
    * @return Parser configuration, or null if none is set
    */
   public ParsedRequestValue getOriginalItemLocation()
   {
      return originalItemLocation;
   }
   
   /**
    * Sets the regular expression parser configuration to extract the full path or URL
    * to the item affected by the pending action, as reported by the host.
    * 
    * @param originalItemLocation Parser configuration
    */
   public void setOriginalItemLocation(ParsedRequestValue originalItemLocation)
   {
      this.originalItemLocation = originalItemLocation;
   }

   /**
    * Parses the original item name from the response and substitutes it into the
    * dialog texts stored in the meta info structure.
    * 
    * @param parseString Text to parse
    * @param fromResponse Request associated with the response
    * @param requestInfo Meta info structure to update
    * @return Updated meta info structure
    */
   private WriteRequestMetaInfo parseOriginalItemName(String parseString, HttpRequest fromResponse, WriteRequestMetaInfo requestInfo)
   {
      try
      {
         // Any NotFoundException in this block, from a missing parser or from substitution, leaves
         // requestInfo with whatever had already been applied.
         Object valueObj = getOriginalItemName().parse(parseString, fromResponse, requestInfo.getAcctUid());
         
         assert valueObj instanceof String;
         // With assertions disabled, a non-String result is ignored, and the substitution below
         // uses the value the parser already held.
         if (valueObj instanceof String)
         {
            String value = (String)valueObj;
            String truncVal = StringHelper.truncateMiddle(value, maxOriginalItemNameLength);
            
            // The meta info keeps the full, untruncated name. The location, by contrast, is stored
            // truncated.
            requestInfo.setResolveOriginalItemName(value);
            
            // The config keeps the truncated value, which is used for substitution in the dialog texts
            getOriginalItemName().setValue(truncVal);
         }
         
         requestInfo = substituteValues(getOriginalItemName(), requestInfo);
      }
      catch(NotFoundException ex)
      {
         // Not found, so no changes to info structure
      }
      
      return requestInfo;
   }
   
   /**
    * Works like parseOriginalItemName, except that a missing location parser is allowed and both
    * the meta info and the parser keep only the truncated location.
    */
   private WriteRequestMetaInfo parseOriginalItemLocation(String parseString, HttpRequest fromResponse, WriteRequestMetaInfo requestInfo)
   {
      // No location parser configured, so no changes to info structure
      if (getOriginalItemLocation() == null)
      {
         return requestInfo;
      }
      
      try
      {
         Object valueObj = getOriginalItemLocation().parse(parseString, fromResponse, requestInfo.getAcctUid());
         
         assert valueObj instanceof String;
         if (valueObj instanceof String)
         {
            // Both the info structure and the config keep the truncated value
            String value = (String)valueObj;
            String truncVal = StringHelper.truncateMiddle(value, maxOriginalItemLocationLength);
            requestInfo.setResolveOriginalItemLocation(truncVal);
            getOriginalItemLocation().setValue(truncVal);
         }
         
         requestInfo = substituteValues(getOriginalItemLocation(), requestInfo);
      }
      catch(NotFoundException ex)
      {
         // Not found, so no changes to info structure
      }
      
      return requestInfo;
   }

   // Applies the parser's variable to the dialog texts already stored in requestInfo
   private WriteRequestMetaInfo substituteValues(ParsedRequestValue parser, WriteRequestMetaInfo requestInfo) throws NotFoundException
   {
      // These four calls are not guarded. A NotFoundException from one skips the rest and reaches
      // the caller's catch, which keeps the partly substituted texts.
      requestInfo.setResolveDialogCaption(parser.applyVariable(requestInfo.getResolveDialogCaption())); 
      requestInfo.setResolveOverwriteTheirsLabel(parser.applyVariable(requestInfo.getResolveOverwriteTheirsLabel())); 
      requestInfo.setResolveDiscardMineLabel(parser.applyVariable(requestInfo.getResolveDiscardMineLabel())); 
      requestInfo.setResolveViewMineLabel(parser.applyVariable(requestInfo.getResolveViewMineLabel())); 
      
      // Only the caption and the save-mine label take the variable. The location and new-name
      // labels of the save dialog are copied unchanged. Each is guarded on its own, so one missing
      // text does not block the other.
      if (saveAlternateDialog != null)
      {
         try
         {
            requestInfo.setResolveSaveAlternateDialogCaption(parser.applyVariable(requestInfo.getResolveSaveAlternateDialogCaption())); 
         }
         catch(NotFoundException ex)
         {
            // Not found, so no changes to the request info objects
         }

         try
         {
            requestInfo.setResolveSaveMineAlternateLabel(parser.applyVariable(requestInfo.getResolveSaveMineAlternateLabel())); 
         }
         catch(NotFoundException ex)
         {
            // Not found, so no changes to the request info objects
         }
      }
      
      return requestInfo;
   }

   /**
    * Copies the configured template texts into requestInfo. Substitution then works only on those
    * copies, so the fields of this config stay unsubstituted for the next parse.
    */
   private WriteRequestMetaInfo initializeWriteRequestMetaInfo(WriteRequestMetaInfo requestInfo)
   {
      requestInfo.setResolveDialogCaption(dialogCaption);
      requestInfo.setResolveOverwriteTheirsLabel(overwriteTheirsLabel);
      requestInfo.setResolveDiscardMineLabel(discardMineLabel);
      requestInfo.setResolveViewMineLabel(viewMineLabel);
      
      // If there is a save alternate dialog, copy settings into the meta info structure
      if (saveAlternateDialog != null)
      {
         try
         {
            requestInfo.setResolveSaveAlternateDialogCaption(saveAlternateDialog.getDialogCaption());
         }
         catch (NotFoundException noobj)
         {
            // Leave request info without a value
         }

         try
         {
            requestInfo.setResolveSaveMineAlternateLabel(saveAlternateDialog.getSaveMineAlternateLabel());
         }
         catch (NotFoundException noobj)
         {
            // Leave request info without a value
         }

         try
         {
            requestInfo.setResolveSaveAlternateLocationLabel(saveAlternateDialog.getLocationLabel());
         }
         catch (NotFoundException noobj)
         {
            // Leave request info without a value
         }

         try
         {
            requestInfo.setResolveSaveAlternateNewNameLabel(saveAlternateDialog.getNewNameLabel());
         }
         catch (NotFoundException noobj)
         {
            // Leave request info without a value
         }

      }

      // Copy the current location and name values
      if (originalItemLocation != null)
      {
         // This is the value the previous parse call left in the parser, or its initial value. It
         // is replaced later only when the new response yields a String.
         requestInfo.setResolveOriginalItemLocation(originalItemLocation.getValue());
      }
      if (originalItemName != null)
      {
         requestInfo.setResolveOriginalItemName(originalItemName.getValue());
      }
      
      return requestInfo;
   }

   /**
    * Retrieves the relevant information from a dialog box which should describe an error due to a publish conflict
    * or save request conflict, and sets those data values in a WriteRequestMetaInfo structure which this method initializes.
    * 
    * It is important that this method contain all relevant information to construct a dialog box, since the stored
    * WriteRequestMetaInfo is used at the time the user wishes to resolve the dialog.
    * 
    * @param bodyText Text of the page which may contain information about the error
    */
   public WriteRequestMetaInfo parse(String bodyText, HttpRequest fromResponse, WriteRequestMetaInfo requestInfo)
   {
      // Order matters. Initialization must come first so the texts exist before substitution. The
      // name is then substituted before the location, each step working on the result of the one
      // before.
      requestInfo = parseOriginalItemName(bodyText, fromResponse, initializeWriteRequestMetaInfo(requestInfo));
      requestInfo = parseOriginalItemLocation(bodyText, fromResponse, requestInfo);
      // Derivative values are set in the above methods through calls to substituteValues
      
      // Set maximum field lengths
      try
      {
         // Without a save alternate dialog, getSaveAlternateDialog throws, and
         // ResolveSaveAlternateConfig.DEFAULT_MAXNEWNAME_LENGTH (100) is used instead.
         requestInfo.setResolveSaveAlternateMaxNewNameLength(getSaveAlternateDialog().getMaxNewNameLength());
      }
      catch(NotFoundException ex)
      {
         requestInfo.setResolveSaveAlternateMaxNewNameLength(ResolveSaveAlternateConfig.DEFAULT_MAXNEWNAME_LENGTH);
      }
      
      return requestInfo;
   }
   
   /**
    * Validates configuration values. If invalid values exist, throws an IllegalArgumentException.
    */
   @Override
   public void validate()
   {
      // If an alternate save dialog is specified, it must also be valid
      if (saveAlternateDialog != null)
      {
         // Unset nested configurations are allowed and skipped; only those present are checked.
         saveAlternateDialog.validate();
      }
      
      // Verify that the internal parsers are correctly configured
      if (originalItemName != null)
      {
         originalItemName.validate();
      }
      if (originalItemLocation != null)
      {
         originalItemLocation.validate();
      }
   }
}
