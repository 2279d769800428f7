/*
 * Serves one POST endpoint, /ExplicitMgt/getGoodVersionsIds, which hands a JSON body to
 * ENOStrPathRecoverMgt.getStrPaths and returns that JSON result. Before the call it prints the
 * request header names, gets an authenticated context and parses the body. The odt_mod flag, read
 * from an environment variable, decides whether a failed authentication stops the request. Errors
 * come back as {"error": ...} strings. ENOStrRefinementException from getStrPaths gives 400, while
 * an unreadable body or any other failure gives 500.
 */
package com.lanvebex.strRefinement.InternalREST;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.strRefinement.services.ENOStrRefinementException;
import com.lanvebex.strRefinement.tools.ENOStrPathRecoverMgt;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/ExplicitMgt")
public class ENOStrRefinementReST_ExplicitMgt extends RestService
{

    private final String _theClassName = this.getClass().getName();
    private final XLogger _log = XLoggerFactory.getXLogger(this.getClass().getName());
    /**
     * Each flag is true when its environment variable exists, whatever its value, and is fixed
     * once the class is loaded.
     */
    final static boolean odt_permissive_mod = ( System.getenv("ODT_PATH_FILTER_PERMISSIVE_MODE")!=null);
    final static boolean odt_mod = ( System.getenv("ADL_ODT_TMP")!=null);

    /**
     * Maps each header name to its value. For a repeated header getHeader returns only the first
     * value, so any later values with that name are not kept.
     */
    private Map<String, String> getHeadersInfo(HttpServletRequest request)
    {
	Map<String, String> map = new HashMap<String, String>();

	Enumeration<String> headerNames = request.getHeaderNames();
	while (headerNames.hasMoreElements())
	{
	    String key = headerNames.nextElement();
	    String value = request.getHeader(key);
	    map.put(key, value);
	}

	return map;
    }


    @POST
    @Path("/getGoodVersionsIds")
    @Produces( { MediaType.APPLICATION_JSON, "application/ds-json", MediaType.APPLICATION_XML } )
    public Response getGoodVersionsIds(@Context HttpServletRequest request, InputStream json)
    {
	_log.entry("getGoodVersionsIds");
	
	Map<String, String> mapReq = getHeadersInfo(request);
	if(mapReq!= null){
	    // only header names are printed, values may carry credentials
	    System.out.println("\n getHeadersInfo  : "+mapReq.keySet().toString()+"\n");
	}
	
	matrix.db.Context cx = null;
	boolean isODTAuth = true;
	// With ADL_ODT_TMP set, a failed authentication is only logged and cx stays null when it is
	// passed to getStrPaths. Without that variable, any exception from getAuthenticatedContext
	// leaves this method uncaught.
	if(odt_mod){
	    try
	    {
		cx = getAuthenticatedContext(request, isODTAuth);
	    } 
	    catch (Exception ex)
	    {
		_log.error("getGoodVersionsIds", ex);
		// we will proceed without login
	    }
	}else{
	    cx = getAuthenticatedContext(request, isODTAuth);
	}
	
	// extract input data
	JsonObject inputdata = null;
	try
	{
	    // A body that is not a JSON object, or not JSON at all, ends in the catch below with 500
	    // and a fixed message. Parsing happens only after authentication.
	    JsonReader r = Json.createReader(json);
	    inputdata = r.readObject();
	}
	catch (Exception ex)
	{
	    _log.error("getGoodVersionsIds", ex);
	    // not a valid JSON
	    return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).entity( "{\"error\":\"not a valid input\"}").build();
	}

	if(inputdata != null){
	    System.out.println("\n extract inputdata  : "+inputdata.toString()+"\n");
	}
	
	// now try to provide some data
	try
	{
	    
	    // A new ENOStrPathRecoverMgt is built for each request and given the context and the
	    // parsed body.
	    ENOStrPathRecoverMgt obj = new ENOStrPathRecoverMgt();
	    JsonObject  output = obj.getStrPaths(cx, inputdata);
	
	    _log.exit();

	    return Response.status(HttpServletResponse.SC_OK).
		entity(output.toString()).
		build();


	}
	catch (ENOStrRefinementException ex)
	{
	    // String.valueOf keeps a null message from breaking the error builder and gives
	    // {"error":"null"} instead.
	    _log.error("getGoodVersionsIds", ex);
	    // input was wrong, return 400
	    return Response.status(HttpServletResponse.SC_BAD_REQUEST).  
		entity( Json.createObjectBuilder().add("error", String.valueOf(ex.getMessage())).build().toString()).
		build();
	}
	catch (Exception ex)
	{
	    System.out.println("\nError getStrPaths:" );
	    _log.error("getGoodVersionsIds", ex);
	        
	    // Concatenation also copes with a null message: it yields "getStrPaths / null".
	    String errorMsg = "getStrPaths / " + ex.getMessage();
	    return Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
		entity( Json.createObjectBuilder().add("error", errorMsg).build().toString()).
		build();
	}

    }
}
