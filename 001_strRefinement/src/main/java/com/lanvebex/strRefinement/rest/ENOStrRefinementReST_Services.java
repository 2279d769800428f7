/*
 * Exposes JAX-RS endpoints under /Filter that create, update, look up, list and execute structure
 * refinement filters, handing the actual work to one shared ENOStrRefinementMgt. Each endpoint
 * first obtains a matrix context from the inherited getAuthenticatedContext. It then reads query
 * parameters or a JSON body, calls the manager, and returns the manager's JsonObject as text. The
 * batch endpoints take a JSON array and split the per-item outcomes into "success" and "failure"
 * arrays, leaving out either array when it is empty. Errors are returned as single-key JSON
 * objects built by _getError, with 400, 500 or 501 depending on the endpoint and the exception.
 */
package com.lanvebex.strRefinement.rest;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.strRefinement.services.ENOStrRefinementException;
import com.lanvebex.strRefinement.services.ENOStrRefinementMgt;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Every endpoint path below is relative to this one. For example, the single-filter lookup is
 * served at /Filter/getFilter and the batch id lookup at /Filter/getFiltersFromIds.
 */
@Path("/Filter")
public class ENOStrRefinementReST_Services extends RestService {

	/**
	 * ReST services to integrate STRUCTURE based refinement :
	 * 
	 * Create refinement
	 * Update refinement
	 * Return refinement
	 * List refinements
	 * List refinements for roots
	 * Execute refinement
	 * Execute refinement specification
	 * Get default name of refinement
	 * 
	 */

	private static final String STRREFINEMENT_TYPE_SPEC	= "ENOStrRefinementSpecification";
	private static final String STRREFINEMENT_TYPE_TEMPLATE	= "ENOStrRefinementTemplate";

	/**
	 * These are the characters _isSafe rejects in addition to a backslash. They are joined into
	 * one regex character class, so adding an entry extends the check for both create and update.
	 * The first entry sits right after the escaped backslash and gets no escape of its own, so it
	 * must be a character that is already literal inside a class.
	 */
	private static final String [] STRREFINEMENT_XSS_NOT_ALLOWED = { "<", ">", "/", "@" };

	/**
	 * One manager instance serves every request and every resource instance. Each call hands it
	 * the request's own context, so this class keeps no per-request state in fields.
	 */
	private static final ENOStrRefinementMgt _strRefinementMgt = new ENOStrRefinementMgt();

	/**
	 * These factories use the default configuration (a null config map) and are shared by all
	 * endpoints. Every builder and reader in this class is created from them.
	 */
	private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
	private static final JsonReaderFactory _jsonReaderFactory = Json.createReaderFactory(null);

	private final String _theClassName = getClass().getName();
	/**
	 * The logger is named after the runtime class. Each endpoint logs entry when it starts, but
	 * exit is logged only on the success path, so an entry with no matching exit marks a request
	 * that ended in an error response.
	 */
	private final XLogger _log = XLoggerFactory.getXLogger(getClass().getName());		

	/**
	 * Getting refinements using ids
	 *
	 * @param httpRequest Current servlet request
	 * 
	 */  
	@POST
	@Path("/getFiltersFromIds")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getFiltersFromIds(@Context HttpServletRequest httpRequest) {
		
		// Reads a JSON array of filter ids and answers {"success":[...],"failure":[...]} with
		// status 200, even when some or all ids fail. For ["A","B"] where only A is found, the
		// result is {"success":[{"A":{...}}],"failure":[{"filterId":"B","msg":"Filter does not
		// exist","eventID":"error"}]}.
		_log.entry("getFiltersFromIds");
		
		int iStatusCode = 500;
		String strMessage ="";
		matrix.db.Context context = null;
		JsonArray jaIds;
		JsonReader hdlFilterIds;
		ServletInputStream inputStream = null;
		JsonObjectBuilder joBuilder = null;
		JsonObject joQueryOptions = null;

		try{
			// Authentication happens before the body is touched, so an unauthenticated caller gets
			// the fixed 500 message and the stream is never read. The lookups here pass false as
			// the second argument, while getDefaultName, create, update, execute and expand pass
			// true.
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {			
			
			iStatusCode = 500;
			_log.error("getFiltersFromIds",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		try {
			// The body must be a top-level JSON array, and each element is read with getString, so
			// the ids must be JSON strings.
			inputStream = httpRequest.getInputStream();
			
			hdlFilterIds = _jsonReaderFactory.createReader(inputStream);
			
			jaIds = hdlFilterIds.readArray();
			
			hdlFilterIds.close();
			
			joBuilder = _jsonBuilderFactory.createObjectBuilder();
			JsonArrayBuilder jaSuccessArray = _jsonBuilderFactory.createArrayBuilder();
			JsonArrayBuilder jaErrorArray = _jsonBuilderFactory.createArrayBuilder();
			// The same default options are reused for every id in this request. They hold only
			// queryFormat, as reported by the manager.
			joQueryOptions = _jsonBuilderFactory.createObjectBuilder()
            			.add("queryFormat", _strRefinementMgt.getQueryFormat())
            			.build();
			
			
			for( int index = 0 ; index < jaIds.size() ; index++ ){
				String id = jaIds.getString(index);
				JsonObject joStrRef = _strRefinementMgt.getStrRefinementFromId(context, id, joQueryOptions);

				// Each id has one of three outcomes. A null or empty object counts as missing. An
				// object with an "error" key goes to failure with its message and its filterTitle,
				// or "" when filterTitle is absent. Anything else puts its ENOStrSpecDesc object
				// under the id.
				if(null != joStrRef && !joStrRef.isEmpty()){
					if(joStrRef.containsKey("error")){
						JsonObjectBuilder joFilterIdNotFound = _jsonBuilderFactory.createObjectBuilder();
						joFilterIdNotFound.add("filterId",id);
						joFilterIdNotFound.add("msg",joStrRef.getString("error"));
						joFilterIdNotFound.add("eventID", "error");
						joFilterIdNotFound.add("filterTitle", joStrRef.getString("filterTitle", ""));
						jaErrorArray.add(joFilterIdNotFound.build());
						
					}else{
						System.out.println("ENOStrSpecDesc");
						JsonObjectBuilder joBuList = _jsonBuilderFactory.createObjectBuilder();
						// Successes and failures go into separate arrays, so positions in the
						// output do not line up with positions in the input. Callers must match
						// results to the requested ids by key.
						joBuList.add(id, joStrRef.getJsonObject("ENOStrSpecDesc"));
						jaSuccessArray.add(joBuList.build());
					}
				}else{
					JsonObjectBuilder joFilterIdNotFound = _jsonBuilderFactory.createObjectBuilder();
					joFilterIdNotFound.add("filterId", id)
									.add("msg","Filter does not exist")
									.add("eventID", "error");
					
					jaErrorArray.add(joFilterIdNotFound.build());
				}
			}
			
			JsonArray jaErrors = jaErrorArray.build();
			JsonArray jaSuccess = jaSuccessArray.build();
			
			// A key is added only when its array is non-empty, so an empty id array yields {}.
			// Callers must treat a missing key as an empty list.
			if(0 != jaSuccess.size()){
				joBuilder.add("success",jaSuccess);
			}			
			
			if(0 != jaErrors.size()){
				joBuilder.add("failure", jaErrors);
			}
			
			
			_log.exit();

			return  Response.status(200).entity(joBuilder.build().toString()).build();
		} catch (MatrixException exp) {

			_log.error("getFiltersFromIds",exp);
			iStatusCode = 500;
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();

		}catch (IOException exp) {

			// Covers failures getting or reading the request stream. Control then falls through to
			// the shared return after the try.
			_log.error("getFiltersFromIds",exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";
		}
		// Reached only after an IOException.
		return  Response.status(iStatusCode).entity(strMessage).build();
	}

	/**
	 * Getting default name of refinement
	 *
	 * @param httpRequest Current servlet request
	 * 
	 */  
	@GET
	@Path("/getDefaultName")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getDefaultName(@Context HttpServletRequest httpRequest,
			@QueryParam("filterName") String strPreviousFilterName) {

		// Answers {"defaultName": ...}, computed by the manager from the optional filterName query
		// parameter. That parameter is null when it is absent and is passed on unchanged.
		_log.entry("getDefaultName");
		_log.debug("expected previous Filter Name [{}]", strPreviousFilterName);

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		try{
			context = getAuthenticatedContext(httpRequest, true);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("getDefaultName",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}

		try {

			// Any failure here, including a null name that the builder refuses to add, ends in the
			// 500 branch below with the exception text escaped by _getError.
			String sDefaultName = _strRefinementMgt.getDefaultName(STRREFINEMENT_TYPE_SPEC, context, strPreviousFilterName);

			JsonObjectBuilder jobuilder = _jsonBuilderFactory.createObjectBuilder();
			jobuilder.add("defaultName", sDefaultName);

			_log.exit();

			return Response.status(iStatusCode).entity(jobuilder.build().toString()).build();
		
		} catch (Exception exp) {

			iStatusCode = 500;
			_log.error("getDefaultName",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}

	/**
	 *
	 * @param httpRequest Current servlet request
	 * @return JsonObject
	 * 
	 */  
	@GET
	@Path("/getFilter")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getFilter(@Context HttpServletRequest httpRequest, @QueryParam("filterName") String strFilterName) {

		// Returns the manager's object for the named filter exactly as it was produced. Unlike
		// retrieveFilters, this endpoint neither unwraps the "filter" array nor turns an empty
		// result into an error.
		_log.entry("getFilter");
		_log.debug("expected Filter Name [{}]", strFilterName);

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		try{
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("getFilter",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}

		try {
			JsonObject joStrRef = _strRefinementMgt.getStrRefinement(STRREFINEMENT_TYPE_SPEC, context, strFilterName);

			_log.exit();

			// If the manager returns null, the toString call throws here and the catch below
			// reports a 500 whose message text is null.
			return  Response.status(iStatusCode).entity(joStrRef.toString()).build();
		} catch (Exception exp) {
			iStatusCode = 500;
			_log.error("getFilter",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}
	
	/**
	 *
	 * @param httpRequest Current servlet request
	 * @return JsonObject
	 * 
	 */  
	@GET
	@Path("/getFilterFromId")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getFilterFromId(@Context HttpServletRequest httpRequest, 
										@QueryParam("filterId") String strFilterId,
										@QueryParam("qryOptions") String strQryOptions) {

		// Single-id version of getFiltersFromIds. It also accepts caller-supplied query options as
		// a JSON string in the qryOptions parameter.
		_log.entry("getFilterFromId");
		_log.debug("expected Filter pId [{}]", strFilterId);

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		try{
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("getFilterFromId",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}

		try {
			
			JsonObject joQueryOptions;
			// These default options are used when qryOptions is absent, empty, or cannot be read
			// as a JSON object.
			joQueryOptions = _jsonBuilderFactory.createObjectBuilder()
        			.add("queryFormat", _strRefinementMgt.getQueryFormat())
        			.build();
			
    		JsonReader hdlQueryOptions = null;
			JsonObject joArgs = null; 
			// Get the query options as JsonObject
	       	try{
	       		
	       		// Parsed options replace the defaults as a whole rather than being merged into
	       		// them. So qryOptions={"x":1} sends {"x":1} with no queryFormat, and a caller who
	       		// wants a format must include it.
	       		if(null != strQryOptions && 0 != strQryOptions.length()){
	       		
	       			// The reader works on streams, so the parameter text is turned into UTF-8
	       			// bytes first. A JSON array or malformed text makes readObject throw, and the
	       			// defaults are kept.
	       			ByteArrayInputStream inputDataStream = new ByteArrayInputStream(strQryOptions.getBytes(StandardCharsets.UTF_8));
	       			
	       			hdlQueryOptions = _jsonReaderFactory.createReader(inputDataStream);	    
	       			
	       			joArgs = hdlQueryOptions.readObject();
	       			
	       			hdlQueryOptions.close();
	       			
	       			joQueryOptions = joArgs;
	       		}
			}catch(Exception exp){
				// unreadable options: keep the default query options
			}
			
			JsonObject joStrRef = _strRefinementMgt.getStrRefinementFromId(context, strFilterId, joQueryOptions);
			
			// A null or empty result is reported as 500 with a fixed message. A result that
			// carries an "error" key is not checked here and is returned with 200.
			if(null == joStrRef || joStrRef.isEmpty()){
				iStatusCode = 500;
				strMessage = "{\"error\": \"Filter does not exist\"}";
				return  Response.status(iStatusCode).entity(strMessage).build();
			}

			_log.exit();

			return  Response.status(iStatusCode).entity(joStrRef.toString()).build();
		} catch (Exception exp) {
			iStatusCode = 500;
			_log.error("getFilterFromId",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}

	/**
	 *
	 * @param httpRequest Current servlet request
	 * @return JsonObject
	 * 
	 */  
	@POST
	@Path("/getBasicsInDBFromIds")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getBasicsInDBFromIds(@Context HttpServletRequest httpRequest) {

		// Batch lookup like getFiltersFromIds, except that every entry in both arrays is an object
		// keyed by the requested id. This lets callers match failures to ids by key as well.
		_log.entry("getBasicsInDBFromIds");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		JsonArray jaIds;
		JsonReader hdlFilterIds;
		ServletInputStream inputStream = null;
		String strMessage ="";
		try{

			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("getBasicsInDBFromIds",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}

		try {
			inputStream = httpRequest.getInputStream();
			
			hdlFilterIds = _jsonReaderFactory.createReader(inputStream);
			
			jaIds = hdlFilterIds.readArray();
			
			hdlFilterIds.close();
			
			JsonObjectBuilder jbuilder = _jsonBuilderFactory.createObjectBuilder();
			JsonArrayBuilder jaSuccessArray = _jsonBuilderFactory.createArrayBuilder();
			JsonArrayBuilder jaErrorArray = _jsonBuilderFactory.createArrayBuilder();
			
			for( int index = 0 ; index < jaIds.size() ; index++ ){
				String id = jaIds.getString(index);
				
				// The manager's answer is read in three shapes. An empty object means the filter
				// is missing, an "error" key must hold a JSON object, and otherwise the data must
				// sit under the id itself.
				JsonObject joStrRef = _strRefinementMgt.getBasicsInDBFromIds(context, id);

				if(0 != joStrRef.size()){
					
					if(joStrRef.containsKey("error")){
						
						// If "error" holds a string instead of an object, getJsonObject throws
						// ClassCastException and the request ends in the generic 500 branch.
						JsonObject joValue = joStrRef.getJsonObject("error");
						
						JsonObjectBuilder jobBuBuilder = _jsonBuilderFactory.createObjectBuilder();
		            	jobBuBuilder.add(id,joValue);
		        		jaErrorArray.add(jobBuBuilder.build());

					}else{
						// The manager must key its data by this exact id. Otherwise getJsonObject
						// returns null, adding null to the builder throws, and the whole request
						// becomes a 500.
						JsonObject joValue = joStrRef.getJsonObject(id);
						
						JsonObjectBuilder jobBuBuilder = _jsonBuilderFactory.createObjectBuilder();
		            	jobBuBuilder.add(id,joValue);
		        		jaSuccessArray.add(jobBuBuilder.build());
					}

				}else{
					
					JsonObject joValue = _jsonBuilderFactory.createObjectBuilder().add("filterId", id).add("msg", "Filter does not exist").add("eventID", "error").build();
					
					JsonObjectBuilder jobBuBuilder = _jsonBuilderFactory.createObjectBuilder();
	            	jobBuBuilder.add(id,joValue);
	        		jaErrorArray.add(jobBuBuilder.build());
				}
			}
			
			JsonArray jaErrors = jaErrorArray.build();
			JsonArray jaSuccess = jaSuccessArray.build();
			
			if(0 != jaSuccess.size()){
				jbuilder.add("success",jaSuccess);
			}			
			
			if(0 != jaErrors.size()){
				jbuilder.add("failure", jaErrors);
			}
			
			_log.exit();

			return  Response.status(iStatusCode).entity(jbuilder.build().toString()).build();
		} catch (ENOStrRefinementException exp) {
			// A manager-reported ENOStrRefinementException maps to 501 here, while any other
			// exception maps to 500. In both cases results already gathered for earlier ids are
			// dropped.
			iStatusCode = 501;
			_log.error("getBasicsInDBFromIds",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();

		} catch (Exception exp) {
			iStatusCode = 500;
			_log.error("getBasicsDBFromIds",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}

	/**
	 *
	 * @param httpRequest Current servlet request
	 *        Required parameter is a JSON array of filter names
	 *
	 * @return JsonObject
	 */  
	@POST
	@Path("/retrieveFilters")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response retrieveFilters(@Context HttpServletRequest httpRequest) {

		// Batch lookup by filter name. Success entries are the filter objects themselves and are
		// not keyed by name, while failure entries carry filterName.
		_log.entry("retrieveFilters");

		int iStatusCode = 200;
		String strMessage ="";
		matrix.db.Context context = null;
		JsonArray jaNames;
		JsonReader hdlFilterNames;
		ServletInputStream inputStream = null;

		try{
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("filterNames",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		try {
			inputStream = httpRequest.getInputStream();
			
			hdlFilterNames = _jsonReaderFactory.createReader(inputStream);
			
			jaNames = hdlFilterNames.readArray();
			
			hdlFilterNames.close();
			
			JsonArrayBuilder jaSuccessArray = _jsonBuilderFactory.createArrayBuilder();
			JsonArrayBuilder jaErrorArray = _jsonBuilderFactory.createArrayBuilder();
			
			for( int index = 0 ; index < jaNames.size() ; index++ ){
				String name = jaNames.getString(index);

		        JsonObject joStrRef = _strRefinementMgt.getStrRefinement(STRREFINEMENT_TYPE_SPEC, context, name);

				// A name that no filter has gives {"filter":[]} and is reported as not existing.
				if(0 != joStrRef.size() && !jakarta.json.JsonValue.EMPTY_JSON_ARRAY.equals(joStrRef.get("filter"))){
					
					// A non-empty result that has neither "filter" nor "error" passes the test
					// above, because get returns null and null is not the empty array. It then
					// matches neither branch, so that name appears in neither output array.
					if(joStrRef.containsKey("filter")){
						
						JsonArray arr = joStrRef.getJsonArray("filter");
						
						// Only the first match is kept, so {"filter":[{a},{b}]} contributes {a}
						// alone.
						JsonObject jsonObjects = arr.getJsonObject(0);
						
						jaSuccessArray.add(jsonObjects);
						
					}else if(joStrRef.containsKey("error")){
						
						JsonObjectBuilder joFilterError = _jsonBuilderFactory.createObjectBuilder();
						joFilterError.add("filterName",name);
						joFilterError.add("msg",joStrRef.getString("error"));
						joFilterError.add("eventID", "error");
						
						jaErrorArray.add(joFilterError.build());
											
					}
				}else{
					JsonObjectBuilder joFilterNotFound = _jsonBuilderFactory.createObjectBuilder();
					joFilterNotFound.add("filterName",name);
					joFilterNotFound.add("msg","Filter does not exist");
					joFilterNotFound.add("eventID", "error");
					
					jaErrorArray.add(joFilterNotFound.build());
				}
			}
			
			JsonObjectBuilder jbuilder = _jsonBuilderFactory.createObjectBuilder();
			JsonArray jaErrors = jaErrorArray.build();
			JsonArray jaSuccess = jaSuccessArray.build();
			
			if(0 != jaSuccess.size()){
				jbuilder.add("success",jaSuccess);
			}			
			
			if(0 != jaErrors.size()){
				jbuilder.add("failure", jaErrors);
			}
			
			
			_log.exit();

			return  Response.status(iStatusCode).entity(jbuilder.build().toString()).build();
		} catch (MatrixException exp) {

			// A manager failure for one name discards the results gathered so far and returns only
			// the escaped error object.
			_log.error("retrieveFilters",exp);
			iStatusCode = 500;
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();

		}catch (IOException exp) {

			_log.error("getFiltersFromIds",exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";
		}
		// Reached only after an IOException. Every other path returns inside the try or one of its
		// catch blocks.
		return  Response.status(iStatusCode).entity(strMessage).build();
		
	}

	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        Required parameter is a JSON array of root ids
	 * @return JsonObject
	 */
	
	@POST
	@Path("/retrieveFiltersForRoots")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response retrieveFiltersForRoots(@Context HttpServletRequest httpRequest) {

		// For each root id, asks the manager for the filters on that root. The "filters" object is
		// kept only when it contains that root as a key; a non-empty result lacking either is left
		// out of both arrays.
		_log.entry("retrieveFilters");

		int iStatusCode = 200;
		String strMessage ="";
		matrix.db.Context context = null;
		JsonArray jaRoots;
		JsonReader hdlFilterRoots;
		ServletInputStream inputStream = null;

		try{
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("filterNames",exp);
			strMessage = "{\"error\":\"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		try {
			inputStream = httpRequest.getInputStream();
			
			hdlFilterRoots = _jsonReaderFactory.createReader(inputStream);
			
			jaRoots = hdlFilterRoots.readArray();
			
			hdlFilterRoots.close();
			
			JsonObjectBuilder jbFilters = _jsonBuilderFactory.createObjectBuilder();
			JsonArrayBuilder jaSuccessArray = _jsonBuilderFactory.createArrayBuilder();
			JsonArrayBuilder jaErrorArray = _jsonBuilderFactory.createArrayBuilder();
			
	        JsonObject joStrRef;
			
			for( int index = 0 ; index < jaRoots.size() ; index++ ){
			    String root = jaRoots.getString(index);
			    
			    // This manager call takes its arguments in the order type, root, context. The
			    // other manager calls in this class take the context before the filter name.
			    joStrRef = _strRefinementMgt.getStrRefinementsForRoot(STRREFINEMENT_TYPE_SPEC, root, context);

				if(0 != joStrRef.size()){
					
					if(joStrRef.containsKey("filters")){
						
						JsonObject joFilter = joStrRef.getJsonObject("filters");
						
						if(joFilter.containsKey(root)){
							// The whole "filters" object is added, not just the entry for this
							// root, so it can carry any other keys the manager put there.
							jaSuccessArray.add(joFilter);						
						}
						
					}
				}else{
					// Only an empty manager result produces a failure entry. The entry carries
					// just msg and eventID, so a caller can tell which root failed only by
					// comparing against the success keys.
					JsonObjectBuilder joFilterNotFound = _jsonBuilderFactory.createObjectBuilder();
					joFilterNotFound.add("msg","no filter on that root");
					joFilterNotFound.add("eventID", "error");
					
					jaErrorArray.add(joFilterNotFound.build());
				}
			}
			
			JsonArray jaErrors = jaErrorArray.build();
			JsonArray jaSuccess = jaSuccessArray.build();
			
			if(0 != jaSuccess.size()){
				jbFilters.add("success",jaSuccess);
			}			
			
			if(0 != jaErrors.size()){
				jbFilters.add("failure", jaErrors);
			}
			
			
			_log.exit();

			return  Response.status(iStatusCode).entity(jbFilters.build().toString()).build();
		} catch (Exception exp) {

			// Any exception, including a malformed body or a non-string element, yields 500 and
			// drops the results gathered so far.
			_log.error("retrieveFilters",exp);
			iStatusCode = 500;
			strMessage = _getError("error", exp.getMessage());
			return  Response.status(iStatusCode).entity(strMessage).build();
		}
		
	}

	/**
	 * Function to verify if filter is already exist to not double-create it.
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contained the filter name
	 *        
	 * @return Boolean under String format
	 * 
	 */
	@GET
	@Path("/checkExistingFilterName")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response checkExistingFilterName(@Context HttpServletRequest httpRequest, @QueryParam("filterName") String strFilterName) {

		// Replies with the bare text true or false, which is itself valid JSON, rather than with
		// an object.
		_log.entry("checkExistingFilterName");
		_log.debug("expected Filter Name [{}]", strFilterName);

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		try{
			context = getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("checkExistingFilterName",exp);
			strMessage = "{\"error\": \"Can not authenticate the session\"}";

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}

		try {
			
			// The manager takes the context, then the name, then the type. A null filterName, from
			// an absent query parameter, is passed through as is.
			Boolean boolExist = _strRefinementMgt.strRefinementExists(context,strFilterName, STRREFINEMENT_TYPE_SPEC);
			
			_log.exit();

			return  Response.status(iStatusCode).entity(boolExist.toString()).build();
		} catch (FrameworkException exp) {
			
			// A FrameworkException from the manager maps to 501; every other exception falls to
			// the 500 branch below.
			iStatusCode = 501;
			_log.error("checkExistingFilterName",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
			
		} catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("checkExistingFilterName",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}

	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contain a JSON object describing the filter
	 *          
	 * @return JsonObject
	 * 
	 */
	@POST
	@Path("/createFilter")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response createFilter(@Context HttpServletRequest httpRequest) {

		// Works in three stages, each returning on failure before the next starts: parse the body
		// and check required fields, screen the free-text fields with _isSafe, then create.
		// Nothing reaches the manager unless the request passes both earlier stages.
		_log.entry("createFilter");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		String strName = null;
		JsonArray jaUIComponents = null;		
		JsonObject joResponse = null;
		String strDescrVal = "";
		String strTitle = "";
		String rootId = "";
		String rootServiceId = "";

		try{
			// Unlike the lookups, an authentication failure here returns the exception's own
			// message through _getError instead of a fixed text.
			context = getAuthenticatedContext(httpRequest, true);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("createFilter",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		try {
			// A body that is not a JSON object makes _getReqAsJson throw
			// ENOStrRefinementException, so it gets the 400 InvalidRequest answer, just like a
			// missing field. A field of the wrong JSON type makes getString throw
			// ClassCastException, which gets the 500 answer instead.
			JsonObject joArgs = _getReqAsJson(httpRequest.getInputStream(),"Create Filter");

			if(joArgs.containsKey("filterName")){
				strName  = joArgs.getString("filterName");
			} else {
				throw new ENOStrRefinementException("Missing required parameter name");
			}
			
			if(joArgs.containsKey("rootPhysicalId")){
				rootId  = joArgs.getString("rootPhysicalId");
			} else {
				throw new ENOStrRefinementException("Missing required parameter physicalid");
			}

			// Optional, and defaults to "", as do filterDescription and filterTitle below. Only
			// filterName, rootPhysicalId and filterUIComponents are required.
			rootServiceId = joArgs.getString("rootServiceId", "");

			if(joArgs.containsKey("filterUIComponents")){
				jaUIComponents = joArgs.getJsonArray("filterUIComponents");					
			} else {
				throw new ENOStrRefinementException("Missing required parameter filterUIComponents");
			}
	      	
			if(joArgs.containsKey("filterDescription")){
				strDescrVal = joArgs.getString("filterDescription");
			}
			
			if(joArgs.containsKey("filterTitle")){
				strTitle = joArgs.getString("filterTitle");
			}			
		} catch (ENOStrRefinementException e) {
			_log.error("createFilter",e);
			strMessage = _getError("InvalidRequest", e.getMessage());
			return Response.status(400).entity(strMessage).build();
		} catch (Exception exp) {
			_log.error("createFilter",exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";

			return Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		try {
			// Only the name, title and description go through _isSafe; rootPhysicalId,
			// rootServiceId and the UI component array do not. For example, "Bolt%2FM8" decodes to
			// "Bolt/M8" and is rejected with 400, while "Bolt M8" passes.
			if (!_isSafe(strName) || !_isSafe(strTitle) || !_isSafe(strDescrVal))
				throw new ENOStrRefinementException("Invalid sequence of characters found. Filter not updated.");
		} catch (ENOStrRefinementException exp) {
			_log.error("safety", exp);
			iStatusCode = 400;
			strMessage = _getError("error", exp.getMessage());
			return Response.status(iStatusCode).entity(strMessage).build();
		} catch (RuntimeException exp) {
			iStatusCode = 400;
			strMessage = _getError("error", exp.getMessage());
			return Response.status(iStatusCode).entity(strMessage).build();
		}
		
		try {
			
			joResponse = _strRefinementMgt.createStrRefinement(STRREFINEMENT_TYPE_SPEC, context, strName, strDescrVal, jaUIComponents, rootId, strTitle, rootServiceId);

			_log.exit();

			return  Response.status(iStatusCode).entity(joResponse.toString()).build();
		} catch (ENOStrRefinementException exp) {
			_log.error("createFilter", exp);
			// Manager rejections come back as 400 under the key "Error". Other error bodies in
			// this class use "error", "InvalidRequest" or "Invalid Request" as the key, so clients
			// should read the single key whatever its name.
			strMessage = _getError("Error", exp.getMessage());
			iStatusCode = 400;

			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			_log.error("createFilter", exp);
			iStatusCode = 500;
			strMessage = _getError("error", exp.getMessage());
			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}

	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contain a JSON object describing the filter
	 *          
	 * @return JsonObject
	 * 
	 */
	@POST
	@Path("/updateFilter")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response updateFilter(@Context HttpServletRequest httpRequest) {

		// Follows the same three-stage flow as createFilter. It identifies the filter by the
		// required filterId and never reads rootPhysicalId or rootServiceId, so this endpoint
		// passes no root to the manager.
		_log.entry("updateFilter");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		String strName = null;
		String strDescription = "";
		JsonArray jaUIComponents = null;
		String strTitle = "";
		String strFilterId = null;
		JsonObject joResponse = null;

		try{
			context = getAuthenticatedContext(httpRequest, true);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("updateFilter",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		try {
			JsonObject joArgs = _getReqAsJson(httpRequest.getInputStream(),"Update Filter");

			if(joArgs.containsKey("filterName")){
				strName  = joArgs.getString("filterName");
			} else {
				throw new ENOStrRefinementException("Missing required parameter name");
			}

			if(joArgs.containsKey("filterUIComponents")){
				jaUIComponents = joArgs.getJsonArray("filterUIComponents");					
			} else {
				throw new ENOStrRefinementException("Missing required parameter filterUIComponents");
			}
	      	
			if(joArgs.containsKey("filterDescription")){
				strDescription = joArgs.getString("filterDescription");
			}
			
			if(joArgs.containsKey("filterTitle")){
				strTitle = joArgs.getString("filterTitle");
			}
			
			if(joArgs.containsKey("filterId")){
				strFilterId = joArgs.getString("filterId");
			} else {
				throw new ENOStrRefinementException("Missing required parameter filterId");
			}

		} catch (ENOStrRefinementException e) {
			_log.error("updateFilter",e);
			strMessage = _getError("InvalidRequest", e.getMessage());
			return Response.status(400).entity(strMessage).build();
		} catch (Exception exp) {
			_log.error("updateFilter",exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";

			return Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		try {
			// The same screening as in create: name, title and description must each decode
			// cleanly and contain no backslash or listed character.
			if (!_isSafe(strName) || !_isSafe(strTitle) || !_isSafe(strDescription))
				throw new ENOStrRefinementException("Invalid sequence of characters found. Filter not updated.");
		} catch (ENOStrRefinementException exp) {
			_log.error("safety", exp);
			iStatusCode = 400;
			strMessage = _getError("error", exp.getMessage());
			return Response.status(iStatusCode).entity(strMessage).build();
		} catch (RuntimeException exp) {
			iStatusCode = 400;
			strMessage = _getError("error", exp.getMessage());
			return Response.status(iStatusCode).entity(strMessage).build();
		}
		
		try {
			
			// The manager takes type, context, name, description, components, title and id, in
			// that order. The id comes last, unlike in the lookups.
			joResponse = _strRefinementMgt.updateStrRefinement(STRREFINEMENT_TYPE_SPEC, context, strName, strDescription, jaUIComponents, strTitle, strFilterId);

			_log.exit();

			return  Response.status(iStatusCode).entity(joResponse.toString()).build();

		} catch (ENOStrRefinementException exp) {
			_log.error("updateFilter", exp);
			strMessage = _getError("error", exp.getMessage());
			iStatusCode = 400;

			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			_log.error("updateFilter", exp);
			iStatusCode = 500;
			strMessage = _getError("error", exp.getMessage());
			return  Response.status(iStatusCode).entity(strMessage).build();
		}
	}
	
	// Rejects input whose URL-decoded form contains a backslash or any of STRREFINEMENT_XSS_NOT_ALLOWED
	private boolean _isSafe(String strInput) {
		// Returns true for null. Callers default the title and description to "", so absent values
		// are still tested, against an empty string.
		boolean boolOK = true;
		
		try {
			if(strInput != null) {
				// Decoding first means percent-encoded forms are caught as well: "a%3Cb" decodes
				// to "a<b" and is rejected. A "+" becomes a space before the test, and matches()
				// has to cover the whole decoded string, which is why the pattern is wrapped in
				// ".*".
				boolOK = !URLDecoder.decode(strInput, "UTF-8").matches(".*[\\\\" + String.join("\\\\", STRREFINEMENT_XSS_NOT_ALLOWED) + "].*");	
			}	
		} catch (UnsupportedEncodingException exp) {
			_log.error("isSafe", exp);
			// The exception is rethrown unchecked, so callers can catch it in the same
			// RuntimeException clause as the IllegalArgumentException that URLDecoder throws for
			// bad escapes.
			throw new RuntimeException(exp.getCause());
		}
		
		return boolOK;
	}

	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contain the filter input parameters as JSON object
	 *        
	 * @return JsonObject		
	 */

	@POST
	@Path("/executeFilter")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response executeFilter(@Context HttpServletRequest httpRequest) {

		// Runs a filter, using the request body as the input parameters together with the default
		// query options.
		_log.entry("executeFilter");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		boolean boolWithObjectLevelPolicy = true;
		
    	// Get the current context
		try{
			context = getAuthenticatedContext(httpRequest, boolWithObjectLevelPolicy);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("executeFilter",exp);
			strMessage = _getError("error", exp.getMessage());

			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		// Get the reqData as JsonObject
		try{
			JsonObject joInputParameters = _getReqAsJson(httpRequest.getInputStream(),"Execute Filter");
	       	
			JsonObject joQueryOptions = _jsonBuilderFactory.createObjectBuilder()
        			.add("queryFormat", _strRefinementMgt.getQueryFormat())
        			.build();
			
			// The body is forwarded whole and none of its fields are checked here. An
			// ENOStrRefinementException from reading the body or from the manager becomes a 400.
			JsonObject joResults  = _strRefinementMgt.executeFilter(context,joInputParameters, 0 , joQueryOptions);
			
			_log.exit();

			return  Response.status(iStatusCode).entity(joResults.toString()).build();
			
		} catch (ENOStrRefinementException exp) {
			
			_log.error("executeFilter", exp);
			strMessage = _getError("error", exp.getMessage());
			iStatusCode = 400;

			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			
			_log.error("executeFilter", exp);
			iStatusCode = 500;
			// Any other exception, whether from reading or from execution, gets the fixed "Can not
			// read arguments" text. The real cause appears only in the log.
			strMessage = "{\"error\": \"Can not read arguments\"}";

			return Response.status(iStatusCode).entity(strMessage).build();				
		}
	}


	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contain the filter specification as JSON object
	 *        
	 * @return JsonObject		
	 */

	@POST
	@Path("/executeFilterSpecification")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response executeFilterSpecification(@Context HttpServletRequest httpRequest) {

		// Like executeFilter, but the body is forwarded alone, with no query options.
		_log.entry("executeFilterSpecification");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage ="";
		boolean boolWithObjectLevelPolicy = true;
		
    	// Get the current context
		try{
			context = getAuthenticatedContext(httpRequest, boolWithObjectLevelPolicy);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("executeFilterSpecification",exp);
			strMessage = _getError("error", exp.getMessage());
			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		// Get the reqData as JsonObject
		try{
			JsonObject joInputParameters = _getReqAsJson(httpRequest.getInputStream(),"Execute Filter Specification");
	       	
			// A body that is not a JSON object surfaces here as ENOStrRefinementException and gets
			// the 400 branch.
			JsonObject joResults  = _strRefinementMgt.executeFilterSpecification(context, joInputParameters);
			
			_log.exit();

			return  Response.status(iStatusCode).entity(joResults.toString()).build();
			
		} catch (ENOStrRefinementException exp) {
			
			_log.error("executeFilterSpecification", exp);
			strMessage = _getError("error", exp.getMessage());
			iStatusCode = 400;
			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			
			_log.error("executeFilterSpecification", exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read arguments\"}";
			return Response.status(iStatusCode).entity(strMessage).build();				
		}
	}

	/**
	 * 
	 * @param httpRequest Current servlet request
	 * 		  rootID
	 * 		  specification
	 * 		  options
	 *        
	 * @return JsonObject		
	 */

	@POST
	@Path("/getFilterQuery")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getFilterQuery(@Context HttpServletRequest httpRequest) {

		// Builds a query from a root id and a specification array. The context is obtained only to
		// refuse unauthenticated callers and is then discarded, because buildCVQuery takes no
		// context.
		_log.entry("getFilterQuery");

		int iStatusCode = 200;
		String strMessage ="";
		String strRootId = "";
		JsonArray jaSpec = null;
		JsonObject joOptions = null;

		try{
			getAuthenticatedContext(httpRequest, false);
			
		}catch (Exception exp) {
			
			iStatusCode = 500;
			_log.error("getFilterQuery",exp);
			strMessage = _getError("error", exp.getMessage());
			return  Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		// Get the reqData as JsonObject
		try{
			JsonObject joInputParameters = _getReqAsJson(httpRequest.getInputStream(),"Get Filter Query");

			if(joInputParameters.containsKey("rootID")){
				strRootId  = joInputParameters.getString("rootID");
			} else {
				throw new ENOStrRefinementException("Missing required parameter: rootID");
			}
			
			if(joInputParameters.containsKey("specification")){
				jaSpec = joInputParameters.getJsonArray("specification");
			} else {
				throw new ENOStrRefinementException("Missing required parameter: specification");
			}

	       	// The options field is optional. getJsonObject yields null when the key is absent, and
	       	// that null is passed on; a value that is not an object throws ClassCastException and
	       	// gets the 500 answer.
	       	joOptions = joInputParameters.getJsonObject("options");
			
		} catch (ENOStrRefinementException exp) {
			
			_log.error("getFilterQuery", exp);
			strMessage = _getError("Invalid Request", exp.getMessage());
			iStatusCode = 400;
			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			
			_log.error("getFilterQuery", exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";
			return Response.status(iStatusCode).entity(strMessage).build();				
		}

		// This call sits outside both try blocks, so any exception it throws leaves the method
		// without being turned into one of the JSON error bodies above.
		JsonObject joResults = _strRefinementMgt.buildCVQuery(strRootId, jaSpec, joOptions);

		_log.exit();

		return  Response.status(iStatusCode).entity(joResults.toString()).build();
		
	}
	
	/**
	 * 
	 * @param httpRequest Current servlet request
	 *        - The http request must contain the expand parameters as JSON object
	 *        
	 * @return JsonObject		
	 */

	@POST
	@Path("/getFilterForExpand")
	@Produces({MediaType.APPLICATION_JSON,"application/ds-json",MediaType.APPLICATION_XML})
	public Response getFilterForExpand(@Context HttpServletRequest httpRequest) {

		// Forwards the body to the manager with an empty options object. Manager rejections give
		// 400 under "Invalid Request", and other failures get a fixed 500 text.
		_log.entry("getFilterForExpand");

		int iStatusCode = 200;
		matrix.db.Context context = null;
		String strMessage = "";
		
    	// Get the current context
		try {
			context = getAuthenticatedContext(httpRequest, true);	
		} catch (Exception exp) {
			iStatusCode = 500;
			_log.error("getFilterForExpand", exp);
			strMessage = _getError("error", exp.getMessage());
			return Response.status(iStatusCode).entity(strMessage).build();				
		}
		
		// Get the reqData as JsonObject
		try{
			JsonObject joInputParameters = _getReqAsJson(httpRequest.getInputStream(), "Get Filter For Expand");	
			// The options are always empty here, unlike executeFilter, which sends the manager's
			// queryFormat.
			JsonObject joOptions = _jsonBuilderFactory.createObjectBuilder().build();
			
			JsonObject joResults = _strRefinementMgt.getFilterForExpand(context, joInputParameters, joOptions);
			
			_log.exit();

			return  Response.status(iStatusCode).entity(joResults.toString()).build();
			
		} catch (ENOStrRefinementException exp) {
			_log.error("getFilterForExpand", exp);
			strMessage = _getError("Invalid Request", exp.getMessage());
			iStatusCode = 400;
			return  Response.status(iStatusCode).entity(strMessage).build();
		} catch (Exception exp) {
			_log.error("getFilterForExpand", exp);
			iStatusCode = 500;
			strMessage = "{\"error\": \"Can not read request\"}";
			return Response.status(iStatusCode).entity(strMessage).build();				
		}
	}
		
	/**
	 * Reads exactly one JSON object from the stream and returns it non-null, since readObject
	 * either returns or throws. Any failure, whether malformed JSON, a top-level array or an I/O
	 * error, is rethrown as ENOStrRefinementException with the original message, so callers report
	 * a bad body as 400. strRequest only names the request in the stdout trace.
	 */
	private JsonObject _getReqAsJson(InputStream inputStream , String strRequest) throws ENOStrRefinementException{
	
    	JsonReader hdlInputParameters = null;
		JsonObject joArgs = null; 
		// Get the reqData as JsonObject

    	try{
			hdlInputParameters = _jsonReaderFactory.createReader(inputStream);	    
			joArgs = hdlInputParameters.readObject();	
			// The reader is closed only on success. When reading fails, the exception skips this
			// line.
			hdlInputParameters.close();
		}catch(Exception exp){
			
			String strError = exp.getMessage();
			System.out.println(" ===> "+strRequest+" failed !");
			System.out.println(" Error = "+strError);
			throw new ENOStrRefinementException(strError);
		}
			
		return joArgs;
	}

	/** An error body {key: message} as JSON, with the message escaped. */
	private static String _getError(String key, String msg) {
		// Going through the JSON builder escapes quotes and control characters, so the message Bad
		// "x" becomes {"error":"Bad \"x\""}. String.valueOf turns a null message into the text
		// null, so the builder never receives null.
		return _jsonBuilderFactory.createObjectBuilder().add(key, String.valueOf(msg)).build().toString();
	}

}
