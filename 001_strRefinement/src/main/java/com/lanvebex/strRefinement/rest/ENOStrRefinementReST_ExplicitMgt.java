/*
 * Serves POST /ExplicitMgt/getGoodVersionsIds: it authenticates the caller, parses the request
 * body as one JSON object, and hands both to ENOStrPathRecoverMgt.getStrPaths, whose JSON result
 * is returned with status 200. Which authentication call is used depends on an environment
 * variable read at class load. A body that does not parse, or any exception from getStrPaths,
 * yields status 500 with a JSON error body.
 */
package com.lanvebex.strRefinement.rest;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.strRefinement.tools.ENOStrPathRecoverMgt;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

@Path("/ExplicitMgt")
public class ENOStrRefinementReST_ExplicitMgt  extends RestService
{
	private final Logger _log = Logger.getLogger("com.lanvebex.strRefinement.rest");
	static final boolean odt_permissive_mod=System.getenv("ODT_PATH_FILTER_PERMISSIVE_MODE")!=null;
	/**
	 * Read once when the class loads; when set, authenticate(request) is used instead of
	 * getAuthenticatedContext.
	 */
	static final boolean odt_mod=System.getenv("ADL_ODT_TMP")!=null;
	
	private Map<String, String> getHeadersInfo(HttpServletRequest request) {
		Map<String, String> map = new HashMap<String, String>();

		// The raw Enumeration is cast element by element, and getHeader gives one value per name,
		// so a repeated header keeps only that value.
		Enumeration headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String key = (String) headerNames.nextElement();
			String value = request.getHeader(key);
			map.put(key, value);
		}
		return map;

	}

	/**
	 * Reads a JSON object from the request body and returns the structure paths computed for it.
	 *
	 * @return Response with the JSON result, or status 500 on invalid input or failure.
	 */
	@POST
	@Path("/getGoodVersionsIds")
	@Produces({"application/json","application/ds-json","application/xml"})
	public Response getGoodVersionsIds( @Context HttpServletRequest request, InputStream input){

		_log.entering(getClass().getName(), "getGoodVersionsIds");
		Map<String, String> headersInfo = this.getHeadersInfo(request);
		if (headersInfo != null)
		{
			// only header names are printed, values may hold credentials
			System.out.println("\n getHeadersInfo  : " + headersInfo.keySet().toString() + "\n");
		}
		matrix.db.Context context=null;
		// In this mode an authentication exception is only logged, so execution continues with
		// context still null.
		if (odt_mod){
			try
			{
				context = authenticate(request);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				_log.throwing(getClass().getName(), "getGoodVersionsIds", ex);
			}
		}
		else{
			context = getAuthenticatedContext(request, true);
		}
		JsonReader jsonReader =null;
		JsonObject jsonObject=null;
		try {
			jsonReader = Json.createReader(input);
			// readObject throws when the body is empty or is valid JSON but not an object, such as
			// an array, which sends control to the 500 branch below.
			jsonObject=jsonReader.readObject();
		} catch (Exception e) {

			e.printStackTrace();
			_log.throwing(getClass().getName(), "getGoodVersionsIds", e);
			return Response.status(500).entity("{\"error\":\"not a valid input\"}").build();
		}

		if (jsonObject != null)
		{
			System.out.println("\n extract inputdata  : " + jsonObject.toString() + "\n");
		}

		ENOStrPathRecoverMgt MyCore = new ENOStrPathRecoverMgt();

		try
		{
			JsonObject jsonResult = MyCore.getStrPaths(context,jsonObject);

			_log.exiting(getClass().getName(), "getGoodVersionsIds");
			// The exit is logged only on this success path.
			return Response.status(200).entity(jsonResult.toString()).build();
		}
		catch(Exception ex)
		{
			System.out.println("{\nError getStrPaths:");
			ex.printStackTrace();
			_log.throwing(getClass().getName(), "getGoodVersionsIds", ex);
			// String.valueOf turns a null message into the text "null", since the builder's add
			// rejects a null string value.
			return Response.status(500).entity(Json.createObjectBuilder().add("Error getStrPaths", String.valueOf(ex.getMessage())).build().toString()).build();
		} 
	}
}
