/*
 * Builds an ObjectManagerMatcher on the "domain" field. A null domain adds no "domain" entry to
 * _fields at all.
 */
package com.velledex.common.datausage;

import com.velledex.common.database.core.ObjectManagerMatcher;

public class DataUsageAggregatedManagerMatcher extends ObjectManagerMatcher
{

  private static final long serialVersionUID = -6724570390566128445L;
  
  public DataUsageAggregatedManagerMatcher(final String domain)
  {
    super();
    if ( domain != null )
      _fields.put( "domain", domain );
  }
  
  

}
