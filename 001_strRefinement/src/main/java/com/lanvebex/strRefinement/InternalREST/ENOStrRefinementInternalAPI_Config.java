/*
 * Lists the two REST resource classes served under the /resources/FilterInternal application path,
 * returned in a new array on each call.
 */
package com.lanvebex.strRefinement.InternalREST;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/FilterInternal")
public class ENOStrRefinementInternalAPI_Config extends ModelerBase
{

  public Class <?> [] getServices()
  {
    return new Class <?> [] { ENOStrRefinementInternalREST_Services.class,ENOStrRefinementReST_ExplicitMgt.class };
  }
}
