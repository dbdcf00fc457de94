package com.velledex.manager.servers;

import java.util.List;

/**
 * Local access to the manager server
 */
public interface LocalManagerServerAPI {

   /**
    * Get all registered client information
    * @param clientType class type
    * @return List containing ClientInformation
    */
   public List getClients(Class clientType);
}
