/*
 * Sink that receives each built logging event for delivery.
 */
package com.velledex.common.manager;

public interface MoboMmcLoggerRouter {
    
    public void log(MoboLoggingEvent loggingEvent);

}
