/*
 * Lists the single REST resource class served under the /resources/FilterBIAPI application path,
 * returned in a new array.
 */
package com.lanvebex.strRefinement.rest;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/FilterBIAPI")
public class ENOStrRefinementAPI_Config extends ModelerBase
{

  public Class <?> [] getServices()
  {
    return new Class <?> [] { ENOStrRefinementReST_Services.class };
  }
}
