package com.velledex.cache.config;

public class Configuration
{

   /*
    * This enumeration is used to define canned responses. These responses are returned by the
    * CacheEngine
    * when the CacheEngine FSM determines that this is the best way to handle a request. This is
    * necessary to
    * support this state because:
    * 1) All responses coming out of the CacheEngine must be in the form of the CacheLookupResult
    * object.
    * 2) This object cannot be used to handle a pass-through - that is it does not have the ability
    * to tell a client to go to original source on its own.
    * 
    * Do not add a canned response unless it absolutely required to. Such responses could include
    * errors.
    * The exception to this rule would be to add a response to communicate with the client as to
    * whether a
    * response was downloaded, or will be downloaded (pending). The CacheEngine FSM provides
    * insufficient information to determine the difference between Downloaded and Pending.
    */
   public enum CannedResponse
   {
      // The user is not currently logged in to Mobolize, or the user cannot authenticate with
      // access to the URL.
      CANNED_RESPONSE_NOTAUTHORIZED("NotAuthorized"),

      // The response is definitely not cachable. The way in which the CacheServer was configured is
      // being denied access.
      CANNED_RESPONSE_NOTFOUND("NotFound"),

      // The request was queued within the write request queue (after being similar to another
      // entry).
      CANNED_RESPONSE_REQUESTQUEUED("RequestQueued"),

      // A problem happened queuing a request. The instructions for this should be client
      // dependent,
      // but this can either be treated as a 404, or GoBack (do nothing).
      CANNED_RESPONSE_QUEUEREQUESTFAILED("QueueRequestFailed"),

      // Indicates that the client should abort its interaction and return to the original page. The
      // simplest way to do this is to send a 200 OK, with an empty body.
      CANNED_RESPONSE_GOBACK("GoBack");

      /**
       * Every canned response file name starts with this prefix, and isCannedResponse relies on it
       * alone.
       */
      public static final String CANNED_RESPONSE_FILENAME_PREFIX = "CannedResponse_";

      private final String _fileName;

      CannedResponse(String responseName)
      {
         // For example, "GoBack" becomes the file name "CannedResponse_GoBack".
         _fileName = CANNED_RESPONSE_FILENAME_PREFIX + responseName;
      }

      public static boolean isCannedResponse(String name)
      {
         // The check ignores case, so "cannedresponse_GoBack" also matches. Any name with this
         // prefix counts, even one that no constant defines. A null name throws
         // NullPointerException.
         return name.toUpperCase().startsWith(CANNED_RESPONSE_FILENAME_PREFIX.toUpperCase());
      }

      public String getFileName()
      {
         return _fileName;
      }
   }

}
