/*
 * Exposes three HTTP endpoints under /Filter that convert between a public spec and a filter spec
 * by handing the work to the strRefinement services. Each endpoint first gets an authenticated
 * context from the request and answers 500 with a JSON error if that fails. It then reads either
 * the JSON body or the filterId query parameter, calls a converter, and returns the converter's
 * JSON with status 200. Every error in this class comes back as a one-field {"error": message}
 * object built by _getError. Body parsing goes through _getReqAsJson, which turns any read failure
 * into ENOStrRefinementException.
 */
package com.lanvebex.strRefinement.InternalREST;

import com.lanvebex.platform.restServices.RestService;
import com.lanvebex.strRefinement.services.ENOStrRefinementException;
import com.lanvebex.strRefinement.services.ENOStrRefinementServices;
import com.lanvebex.strRefinement.services.ENOStrRefinementUtils;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/Filter")
public class ENOStrRefinementInternalREST_Services extends RestService
{

  /**
   * Both factories are built once with no configuration and are shared by every request to this
   * resource.
   */
  static private final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
  static private final JsonReaderFactory  _jsonReaderFactory  = Json.createReaderFactory(null);

  private final String                    _theClassName       = this.getClass().getName();
  private final XLogger                   _log                = XLoggerFactory.getXLogger(this.getClass().getName());

  /**
   * Reads one spec object from the body and wraps it as {"items":[spec]} for the persistency
   * converter. It then reshapes the reply into title, description, filteredId and filterSpec, so
   * the reply's rootId comes back renamed as filteredId.
   */
  @POST
  @Path("/convertPublicSpecToFilterSpec")
  @Produces({ MediaType.APPLICATION_JSON,
      "application/ds-json", MediaType.APPLICATION_XML })
  public Response convertPublicSpecToFilterSpec(@Context HttpServletRequest request)
  {
    _log.entry("convertPublicSpecToFilterSpec");
    matrix.db.Context cx = null;
    try
    {
      // A failed authentication is answered with 500 and the exception's own message, and the body
      // is never read.
      cx = getAuthenticatedContext(request,true);
    }
    catch(Exception ex)
    {
      _log.error("convertToPersistency",ex);
      JsonObject errorObject = _getError(ex.getMessage());
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }

    try
    {
      JsonObject theReq     = _getReqAsJson(request.getInputStream(),
          "Convert Request");

      // The converter expects a list under "items", so the single request object becomes a
      // one-element array, e.g. {"title":"T"} is sent as {"items":[{"title":"T"}]}.
      JsonArrayBuilder arrayBuilder = _jsonBuilderFactory.createArrayBuilder();
      arrayBuilder.add(theReq);

      JsonArray items = arrayBuilder.build();

      JsonObject req = _jsonBuilderFactory.createObjectBuilder()
          .add("items", items)
          .build();

      JsonObject  resp = ENOStrRefinementServices.convertPublicSpecToFilterPersistency(cx, req);

      JsonObjectBuilder finalBuilder = _jsonBuilderFactory.createObjectBuilder();
      // If a key is missing from the converter reply or has another type, the call throws here.
      // That reaches the generic catch below and gives 500 with "Can not read request".
      finalBuilder.add("title",resp.getString("title"));
      finalBuilder.add("description",resp.getString("description"));
      finalBuilder.add("filteredId",resp.getString("rootId"));
      finalBuilder.add("filterSpec", resp.getJsonArray("filterSpec"));
      JsonObject finObj = finalBuilder.build();
      _log.exit();
      return Response.status(HttpServletResponse.SC_OK).
          entity(finObj).
          build();
    }
    catch(ENOStrRefinementException efe)
    {
      // ENOStrRefinementException, including a body that _getReqAsJson could not parse, is
      // answered with 400 and its message prefixed by "Invalid Request / ".
      _log.error("convertToPersistency",efe);
      JsonObject errorObject = _getError("Invalid Request / "+efe.getMessage());
      Response   resp        = Response.status(HttpServletResponse.SC_BAD_REQUEST).
          entity(errorObject).
          build();
      return resp;
    }
    catch(Exception ex)
    {
      _log.error("convertPublicSpecToFilterSpec",ex);
      JsonObject errorObject = _getError("Can not read request");
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }
  }

  /**
   * @param request
   * @return the public Spec the caller has to use further
   */
  @POST
  @Path("/convertVolatileFilterSpecToPublicSpec")
  @Produces({ MediaType.APPLICATION_JSON,
      "application/ds-json", MediaType.APPLICATION_XML })
  public Response convertVolatileFilterSpecToPublicSpec(@Context HttpServletRequest request)
  {
    _log.entry("convertVolatileFilterSpecToPublicSpec");
    matrix.db.Context cx = null;
    try
    {
      cx = getAuthenticatedContext(request,true);
    }
    catch(Exception ex)
    {
      _log.error("convertVolatileFilterSpecToPublicSpec",ex);
      JsonObject errorObject = _getError("Can not authenticate the session");
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }

    try
    {
      // The parsed body goes unwrapped to the utility converter, unlike the items wrapping in
      // convertPublicSpecToFilterSpec. The result is sent as a JSON string with 200.
      JsonObject theReq     = _getReqAsJson(request.getInputStream(),"Convert Request");

      JsonObject resp = ENOStrRefinementUtils.convertFilterPersistencyToPublicSpec(cx,theReq);
      _log.exit();
      return Response.status(HttpServletResponse.SC_OK).
          entity(resp.toString()).
          build();
    }
    catch(Exception ex)
    {
      // Every failure after authentication, including a body that cannot be parsed, is answered
      // here with 500 and the exception message, never 400.
      _log.error("convertVolatileFilterSpecToPublicSpec",ex);
      JsonObject errorObject = _getError(ex.getMessage());
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }

  }

  /**
   * @param request
   * @return the public Spec the caller has to use further
   */
  @GET
  @Path("/convertFilterIdSpecToPublicSpec")
  @Produces({ MediaType.APPLICATION_JSON,
      "application/ds-json", MediaType.APPLICATION_XML })
  public Response convertFilterIdSpecToPublicSpec(@Context final HttpServletRequest request,
      @QueryParam("filterId") final String filterId)
  {
    _log.entry("convertFilterIdSpecToPublicSpec");
    // JAX-RS leaves filterId null when the query parameter is absent, and it reaches the service
    // as is.
    _log.debug("expected Filter Id [{}]",filterId);
    matrix.db.Context cx = null;
    try
    {
      cx = getAuthenticatedContext(request,true);
    }
    catch(Exception ex)
    {
      _log.error("convertFilterIdSpecToPublicSpec",ex);
      JsonObject errorObject = _getError("Can not authenticate the session");
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }

    try
    {
      // No body is read here; only filterId tells the service what to convert.
      JsonObject resp = ENOStrRefinementServices.convertFilterPersistencyToPublicSpec(cx, filterId);
      _log.exit();
      return Response.status(HttpServletResponse.SC_OK).
          entity(resp.toString()).
          build();
    }
    catch(Exception ex)
    {
      _log.error("convertFilterIdSpecToPublicSpec",ex);
      JsonObject errorObject = _getError(ex.getMessage());
      Response   resp        = Response.status(HttpServletResponse.SC_INTERNAL_SERVER_ERROR).
          entity(errorObject.toString()).
          build();
      return resp;
    }
  }

  /**
   * Reads exactly one JSON object from the stream. Any failure, including a body whose top-level
   * value is not an object, is printed with whoIam as its label. It is then rethrown as
   * ENOStrRefinementException with the same message.
   */
  private JsonObject _getReqAsJson(InputStream str, String whoIam) throws ENOStrRefinementException
  {
    try
    {
      JsonReader r = _jsonReaderFactory.createReader(str);
      JsonObject obj = r.readObject();
      r.close();
      return obj;
    }
    catch(Exception ex)
    {
      String msg = ex.getMessage();
      System.out.println(" ===> "+whoIam+" failed ! Error = "+msg);
      throw new ENOStrRefinementException(msg);
    }
  }

  private JsonObject _getError(String msg)
  {
    JsonObjectBuilder errorBuilder = _jsonBuilderFactory.createObjectBuilder();
    // String.valueOf turns a null message into the text "null", because the JSON builder throws
    // NullPointerException on a null value.
    errorBuilder.add("error", String.valueOf(msg));
    return errorBuilder.build();
  }
}
