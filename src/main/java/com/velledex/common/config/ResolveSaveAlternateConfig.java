package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.common.crawl.CrawlRequest;
import com.velledex.common.crawl.ProtocolCrawlRequest;
import com.velledex.common.crawl.ProtocolCrawlRequest.ProtocolCrawlAction;
import com.velledex.common.database.cache.AccountDataFile;
import com.velledex.common.database.cache.FileBackedByteArray;
import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.web.http.HttpHeaders.HttpHeaderType;
import com.velledex.web.http.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains information used to describe the basic 'Save As' dialog box,
 * usually appearing in the process of resolving Conflict errors.
 */
public class ResolveSaveAlternateConfig implements MoboConfigBase 
{
   /**
    * ResolveDialogConfig also uses this as the maximum new-name length when no save alternate
    * dialog is configured.
    */
   public static final int DEFAULT_MAXNEWNAME_LENGTH = 100;

   private static final long serialVersionUID = -6039695628649838118L;
   
   // Constants
   private static final String NEWNAME_VAR = "NEWNAME_VALUE";
   
   // Default constructor values
   private String saveMineAlternateLabel = "Save my version as...";
   private String dialogCaption = "Save my version as...";
   private String locationLabel = "Location:";
   private String newNameLabel = "File:";
   
   // Replacements applied to the URL, the headers and the body of the request
   private ReplacementValuesConfig[] requestUrlChanges;
   private ReplacementValuesConfig[] requestHeaderChanges;
   private ReplacementValuesConfig[] requestBodyChanges;
   
   // Transcodes the new name before it is applied to the request
   private StringTranscoderConfig newNameTranscodings;
   
   // Marks the position in the body data up to which the body changes are applied
   private String endOfBodyParseIndicator;
   private Pattern endOfBodyParseIndicatorPattern;
   
   private int maxNewNameLength = DEFAULT_MAXNEWNAME_LENGTH;
   
   
   /**
    * Replaces the new name variable in a string with the given name, using a
    * ParsedRequestValue object.
    * 
    * @param primaryString String on which to apply the new file name
    * @param newItemName New file name value
    * 
    * @return Resulting string
    */
   private String applyNewName(String primaryString, String newItemName)
   {
      ParsedRequestValue newValue = new ParsedRequestValue();
      newValue.setName(NEWNAME_VAR);
      newValue.setValue(newItemName);
      
      try
      {
         primaryString = newValue.applyVariable(primaryString);
      }
      catch(NotFoundException absent)
      {
         // The variable is always set above
         assert false;
      }
      
      // With assertions disabled, a NotFoundException would leave primaryString unchanged.
      return primaryString;
   }
   
   /**
    * Determine the position at which the data matching the end of body
    * expression begins.
    * 
    * @return Index of the first match, the length of the data if there is no match,
    * or 0 if no indicator is configured.
    */
   private int findEOBPosition(String dataStream)
   {
      assert dataStream != null;

      int result = 0;
      
      // A null stream and an unset indicator both give 0.
      if (dataStream != null && endOfBodyParseIndicatorPattern != null)
      {
         Matcher matcher = endOfBodyParseIndicatorPattern.matcher(dataStream);
         
         if (matcher.find())
         {
            result = matcher.start();
         }
         else
         {
            // No end of body indicator is found, so use the whole length
            result = dataStream.length();
         }
      }
      
      return result;
   }
   
   private String transcodeName(String nameInput)
   {
      return newNameTranscodings != null ? newNameTranscodings.transcode(nameInput) : nameInput;
   }
   
   
   /**
    * Rewrites the first action of the pending request so that it saves the item
    * under the given name.
    * 
    * @param pendingItem Pending request to update
    * @param desiredFileName New name chosen by the user
    * @return The updated request
    */
   public CrawlRequest updatePendingItem(CrawlRequest pendingItem, String desiredFileName)
   {
      assert pendingItem instanceof ProtocolCrawlRequest;
      
      // Only the first action of the sequence is rewritten. Requests of another type, or with a
      // null or empty sequence, are returned unchanged.
      if (pendingItem instanceof ProtocolCrawlRequest && ((ProtocolCrawlRequest)pendingItem)._sequence != null && ((ProtocolCrawlRequest)pendingItem)._sequence.length > 0)
      {
         ProtocolCrawlAction action = ((ProtocolCrawlRequest)pendingItem)._sequence[0];
         // The transcoded name goes into the request, while the display name set below keeps the
         // name exactly as given.
         String publishItemName = transcodeName(desiredFileName);
         
         try
         {
            // The URL is assigned before the headers and body are rewritten. If those steps fail
            // with IOException or ParseException, the request is returned with the new URL but the
            // old headers and body.
            action._url = updatePendingItem(action._url, publishItemName, requestUrlChanges);
            
            updatePendingItem(action, publishItemName, pendingItem);
            
            // Update any meta info about the request
            if (pendingItem.getWriteRequestMetaInfo() != null)
            {
               pendingItem.getWriteRequestMetaInfo().setDisplayName(desiredFileName);
            }
         }
         catch(IOException nofile)
         {
            System.err.println("Error reading pending item request: " + pendingItem);
            nofile.printStackTrace();
         }
         catch(ParseException nofile)
         {
            System.err.println("Error reading pending item request: " + pendingItem);
            nofile.printStackTrace();
         }
      }
      else
      {
         System.err.println("Not updating pending item, type=" + pendingItem.getClass().getName());
      }
      
        
      return pendingItem;
   }

   // Applies the given replacements to the source text, then the new name
   private String updatePendingItem(String source, String newName, ReplacementValuesConfig[] additionalConfigs)
   {
      String results = source;
      
      // Replacements run before the new name is applied, so a replacement can insert the new-name
      // variable and have it filled in the same call. The name is applied even when no
      // replacements are configured.
      if (additionalConfigs != null)
      {
         for (ReplacementValuesConfig itemChange : additionalConfigs)
         {
            results = itemChange.applyReplacement(results);
         }
      }
      
      results = applyNewName(results, newName);
      
      return results;
   }
   
   /**
    * Rewrites the body, then the headers, of the first action. The headers come last so that the
    * Content-Length set for the new body also passes through the header replacements.
    */
   private ProtocolCrawlAction updatePendingItem(ProtocolCrawlAction action, String newName, CrawlRequest parentRequest) throws IOException, ParseException
   {
      // Wrap the action data in a request to work on its headers
      HttpRequest requestInfo = new HttpRequest(action._verb, action._url, action._headers, null);

      // The body is only rewritten if there are body changes configured
      if (requestBodyChanges != null && requestBodyChanges.length > 0)
      {
         // The old body is released only after the new body has been built, because the body
         // rewrite reads the current _bodyData through the first action of parentRequest.
         AccountDataFile oldBody = action._bodyData;
         
         Integer newBodyLength = new Integer(0);
         action._bodyData = updatePendingItem(parentRequest, newName, requestBodyChanges, newBodyLength);
         
         if (oldBody != null)
         {
            // Release the previous body file
            oldBody.cleanup();
         }
         
         // Modify the Content-Length field of the header
         requestInfo.getHeaders().setValue(HttpHeaderType.CONTENT_LENGTH, String.valueOf(action._bodyData.getBytes().length));
      }
      
      // Apply the header changes to the headers, including the updated Content-Length
      action._headers = updatePendingItem(requestInfo.getHeaders().toString(), newName, requestHeaderChanges);
      
      return action;
   }
   
   // Applies the body changes to the part of the body before the end of body indicator
   // and returns the new body data
   private AccountDataFile updatePendingItem(CrawlRequest parentRequest, String newName, ReplacementValuesConfig[] bodyChanges, Integer newBodyLength) throws IOException
   {
      assert parentRequest instanceof ProtocolCrawlRequest && ((ProtocolCrawlRequest)parentRequest)._sequence != null && ((ProtocolCrawlRequest)parentRequest)._sequence.length > 0;
      
      // The body is read from the first action of parentRequest, not from a passed action, so this
      // only fits when that is the action being rewritten.
      ProtocolCrawlAction action = ((ProtocolCrawlRequest)parentRequest)._sequence[0];
      byte[] bodyBytes = action._bodyData.getBytes();
      String bodyText = new String(bodyBytes);
      int eobPosition = bodyText.substring(0, findEOBPosition(bodyText)).getBytes().length;
      FileBackedByteArray fragLoader = new FileBackedByteArray(eobPosition, bodyBytes, parentRequest.getAcctUid());
      InputStream bufStream = null;
      
      try
      {
         fragLoader.overwriteFragment(updatePendingItem(new String(fragLoader.getBytesInMemory()), newName, bodyChanges).getBytes());
         bufStream = fragLoader.getBytes();
         newBodyLength = new Integer(fragLoader.getNewBodyLength());
         return new AccountDataFile(action._uid, parentRequest.getAcctUid(), bufStream);
      }
      finally
      {
         // The stream and the fragment loader are released here on success as well, once the
         // AccountDataFile has been constructed from the stream.
         if (bufStream != null)
         {
            try
            {
               bufStream.close();
            }
            catch(IOException e)
            {
               System.err.println("Error closing stream: " + e.getMessage());
            }
         }
         fragLoader.cleanup();
      }
   }

   public String getDialogCaption() throws NotFoundException
   {
      if (dialogCaption == null)
      {
         throw new NotFoundException("No save mine alternate caption");
      }
      
      return dialogCaption;
   }

   public String getEndOfBodyParseIndicator()
   {
      return endOfBodyParseIndicator;
   }

   public String getLocationLabel() throws NotFoundException
   {
      if (locationLabel == null)
      {
         throw new NotFoundException("No location label");
      }
      
      return locationLabel;
   }

   public int getMaxNewNameLength()
   {
      return maxNewNameLength;
   }

   public String getNewNameLabel() throws NotFoundException
   {
      if (newNameLabel == null)
      {
         throw new NotFoundException("No name label");
      }
      
      return newNameLabel;
   }

   public StringTranscoderConfig getNewNameTranscodings()
   {
      return newNameTranscodings;
   }

   public ReplacementValuesConfig[] getRequestBodyChanges()
   {
      return requestBodyChanges;
   }

   public ReplacementValuesConfig[] getRequestHeaderChanges()
   {
      return requestHeaderChanges;
   }

   public ReplacementValuesConfig[] getRequestUrlChanges()
   {
      return requestUrlChanges;
   }

   public String getSaveMineAlternateLabel() throws NotFoundException
   {
      if (saveMineAlternateLabel == null)
      {
         throw new NotFoundException("No save mine alternate label");
      }
      
      return saveMineAlternateLabel;
   }

   public void setDialogCaption(String dialogCaption)
   {
      this.dialogCaption = dialogCaption;
   }

   public void setEndOfBodyParseIndicator(String endOfBodyParseIndicator)
   {
      this.endOfBodyParseIndicator = endOfBodyParseIndicator;
      // Compiling here makes an invalid expression throw PatternSyntaxException when the
      // configuration is set, rather than during a rewrite. A null indicator is not accepted.
      this.endOfBodyParseIndicatorPattern = Pattern.compile(this.endOfBodyParseIndicator);
   }

   public void setLocationLabel(String locationLabel)
   {
      this.locationLabel = locationLabel;
   }

   public void setMaxNewNameLength(int maxNewNameLength)
   {
      this.maxNewNameLength = maxNewNameLength;
   }

   public void setNewNameLabel(String newNameLabel)
   {
      this.newNameLabel = newNameLabel;
   }

   public void setNewNameTranscodings(StringTranscoderConfig newNameTranscodings)
   {
      this.newNameTranscodings = newNameTranscodings;
   }

   public void setRequestBodyChanges(ReplacementValuesConfig[] requestBodyChanges)
   {
      this.requestBodyChanges = requestBodyChanges;
   }

   public void setRequestHeaderChanges(ReplacementValuesConfig[] requestHeaderChanges)
   {
      this.requestHeaderChanges = requestHeaderChanges;
   }

   public void setRequestUrlChanges(ReplacementValuesConfig[] requestUrlChanges)
   {
      this.requestUrlChanges = requestUrlChanges;
   }

   public void setSaveMineAlternateLabel(String saveMineAlternateLabel)
   {
      this.saveMineAlternateLabel = saveMineAlternateLabel;
   }


   /***************************************
    *        CONFIG VALIDATION METHODS        *
    ***************************************
    */
   /**
    * Validates configuration values. If invalid values exist, throws an IllegalArgumentException.
    */
   @Override
   public void validate()
   {
      // Labels are not checked. Only the nested transcoder and replacement configurations that are
      // set get validated, each array in order.
      if (newNameTranscodings != null)
      {
         newNameTranscodings.validate();
      }
      if (requestUrlChanges != null)
      {
         for (ReplacementValuesConfig request : requestUrlChanges)
         {
            request.validate();
         }
      }
      if (requestHeaderChanges != null)
      {
         for (ReplacementValuesConfig request : requestHeaderChanges)
         {
            request.validate();
         }
      }
      if (requestBodyChanges != null)
      {
         for (ReplacementValuesConfig request : requestBodyChanges)
         {
            request.validate();
         }
      }
   }

}
