package com.velledex.common.config;

/**
 * Groups the success and failure response matchers and the variables of one named response
 * handler. Validation requires a name or success cases.
 */
public class ResponseHandlerConfig implements MoboConfigBase
{
   private static final long serialVersionUID = -21357020358465069L;
   
   // Handler name
   private String name;
   // list of matchers to attempt
   private ResponseInterpreterConfig[] successCases = null;
   // list of matchers to attempt
   private ResponseInterpreterConfig[] failureCases = null;  
   // used to set vars in parser
   private ParsedRequestValue[] vars;  
   
   /**
    * Returns failure cases for this handler.
    * 
    * @return failureCases
    */
   public ResponseInterpreterConfig[] getFailureCases()
   {
      return failureCases;
   }

   /**
    * Returns name for this handler.
    * 
    * @return handlerName
    */
   public String getName()
   {
      return name;
   }

   /**
    * Returns success cases for this handler.
    * 
    * @return successCases
    */
   public ResponseInterpreterConfig[] getSuccessCases()
   {
      return successCases;
   }
   
   /**
    * Returns vars for this handler.
    * 
    * @return vars
    */
   public ParsedRequestValue[] getVars()
   {
      return vars;
   }

   /**
    * Sets the failure cases for this handler.
    * 
    * @param failureCases
    */
   public void setFailureCases(ResponseInterpreterConfig[] failureCases)
   {
      this.failureCases = failureCases;
   }

   /**
    * Sets name for this handler.
    * 
    * @param name for this handler.
    */
   public void setName(String name)
   {
      this.name = name;
   }

   /**
    * Sets success cases for this handler.
    * 
    * @param successCases
    */
   public void setSuccessCases(ResponseInterpreterConfig[] successCases)
   {
      this.successCases = successCases;
   }

   /**
    * Sets vars for this handler.
    * 
    * @param vars
    */
   public void setVars(ParsedRequestValue[] vars)
   {
      // The array is copied, so later changes to the caller's array do not affect this handler,
      // and a null argument throws NullPointerException. The other setters keep the caller's
      // arrays.
      this.vars = vars.clone();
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
      // Either a name or a success case array is enough. An empty success case array also passes
      // this check.
      if (name == null && successCases == null)
      {
         throw new IllegalArgumentException("Response handler name or at least one success case must " +
               "be provided for defined response handlers.");         
      }
      
      if (vars != null)
      {
         for (ParsedRequestValue var: vars)
         {
            var.validate();
         }
      }
      if (successCases != null)
      {
         for (ResponseInterpreterConfig success: successCases)
         {
            success.validate();
         }
      }
      if (failureCases != null)
      {
         for (ResponseInterpreterConfig failure: failureCases)
         {
            failure.validate();
         }
      }
   }
}
