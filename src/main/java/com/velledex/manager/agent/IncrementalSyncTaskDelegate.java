/*
 * Placeholder delegate: configuration ignores every parameter, and processing does no work and
 * returns null.
 */
package com.velledex.manager.agent;

import java.util.Map;

/**
 * Task delegate for incremental sync; does nothing.
 */
public class IncrementalSyncTaskDelegate extends AbstractTaskDelegate
{

   /**
    * {@inheritDoc}
    */
   @Override
   public void configureTask( Map configParams )
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String processTask( String processedMessages )
   {
      return null;
   }

}
