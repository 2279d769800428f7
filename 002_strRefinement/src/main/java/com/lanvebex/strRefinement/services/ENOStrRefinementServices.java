/*
 * Exposes static entry points for running, reading and updating structure refinement filters,
 * mostly delegating to one shared ENOStrRefinementMgt and to ENOStrRefinementUtils. Execution
 * calls pass the filter, an expand path of 0, and an options object whose "queryFormat" comes from
 * the manager. Reads go through the manager with "queryFormat" 0 and unwrap the stored
 * "ENOStrSpecDesc" object. updateFilterPersistencyFromPublicSpec merges a public spec onto that
 * stored data. Failures in reads, updates and conversion back to the public form are reported as
 * ENOStrRefinementException, most with a localized message from ENOStrRefinementNls.
 */
package com.lanvebex.strRefinement.services;

import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.List;

import matrix.db.Context;
import matrix.util.StringList;

public class ENOStrRefinementServices {

	/**
	 * Single manager instance shared by every instance-method call here; getFiltersFromRoot calls
	 * a static method of the same class instead.
	 */
	private static final ENOStrRefinementMgt _strRefinementMgt = new ENOStrRefinementMgt();
	private static final ENOStrRefinementNls _resourcesMgr = new ENOStrRefinementNls();
	/**
	 * Created with no configuration, giving the default builder factory; it builds every options
	 * object and the update result.
	 */
	private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
	
	public ENOStrRefinementServices() {}

	/**
	 * Wraps the id as {"filterId": id} and runs it the same way as the JsonObject overload.
	 */
	public static JsonObject executeFilter(Context context, String filterId) throws ENOStrRefinementException {
		try {		
			
            final int expandMaxPath = 0;
			final JsonObject filter = Json.createObjectBuilder().add("filterId", filterId).build();
			final JsonObject options = _jsonBuilderFactory.createObjectBuilder().add("queryFormat", _strRefinementMgt.getQueryFormat()).build();
			return _strRefinementMgt.executeFilter(context, filter, expandMaxPath, options);
			
		} catch (ENOStrRefinementException exc) {
			throw exc;
		}
		
	}
	
	
	/**
	 * Takes a complete filter object and passes it to the manager unchanged.
	 */
	public static JsonObject executeFilter(Context context, JsonObject filter) throws ENOStrRefinementException {
		try {		
			
            final int expandMaxPath = 0;
			final JsonObject options = _jsonBuilderFactory.createObjectBuilder().add("queryFormat", _strRefinementMgt.getQueryFormat()).build();
			return _strRefinementMgt.executeFilter(context, filter, expandMaxPath, options);
			
		} catch (ENOStrRefinementException exc) {
			throw exc;
		}
		
	}
	
	public static StringList getFiltersFromRoot(Context context, String objectId) throws FrameworkException
	{
		try {
			return ENOStrRefinementMgt.getFiltersFromRoot(context, objectId);
		} catch(FrameworkException exc) {
			throw exc;
		}

	}
	
	
	public static JsonObject getFilterForExpand(Context context, JsonObject expandCriteria, JsonObject options) throws Exception {
		try {
			return _strRefinementMgt.getFilterForExpand( context,  expandCriteria,  options);
		} catch(Exception exc) {
			throw exc;
		}
	}
	
	public static JsonObject  convertPublicSpecToFilterPersistency(Context context, JsonObject filterSpec) throws Exception
	{
		try {
			
			return ENOStrRefinementUtils.convertPublicSpecToFilterPersistency(context, filterSpec);

		} catch(Exception exc) {
			throw exc;
		}
	}

	public static JsonObject updateFilterPersistencyFromPublicSpec(Context context, String filterId
			                                                      , JsonObject filterSpec) throws Exception {
		String filterTitle="";
		String filterDescription="";
		JsonArray filterData=null;
		String filterName = "";
		try {			
			// controls the JsonObject filterSpec : title, description and filter can be "missing" but at least one has to exist and be valid
			filterTitle = filterSpec.getString("title", "");
			// title and description default to empty when absent, and an empty value counts as
			// absent; "filter" is null when absent and throws if present but not an object.
			filterDescription = filterSpec.getString("description", "");
			JsonObject publicFilterDefinition = filterSpec.getJsonObject("filter");
			final List<String> forbiddenCharactersForTitle = ENOStrRefinementUtils.getForbiddenCharactersForFilterTitle();

			// A single forbidden character anywhere in a non-empty title rejects the spec; the
			// description check below works the same way.
			if (0 != filterTitle.length()) {
				for (int i = 0, size = forbiddenCharactersForTitle.size(); i < size; ++i ) {
			        if (-1 != filterTitle.indexOf(forbiddenCharactersForTitle.get(i))) {
						throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.InvalidCharacter", "'title'"));
			        }
			    }
			}
			final List<String> forbiddenCharactersForDescription = ENOStrRefinementUtils.getForbiddenCharactersForFilterDescription();
			if (0 != filterDescription.length()) {
				for (int i = 0, size = forbiddenCharactersForDescription.size(); i < size; ++i ) {
			        if (-1 != filterDescription.indexOf(forbiddenCharactersForDescription.get(i))) {
						throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.InvalidCharacter", "'description'"));
			        }
			    }
			}
			
			// At least one of the three keys must carry a value; otherwise the spec is rejected
			// before the stored filter is read.
			if ((null == publicFilterDefinition) && filterTitle.isEmpty() && filterDescription.isEmpty()) {
				throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.KeyUndefined", "'title' / 'description' / 'filter'"));
			} else {
				// retrieve the existing filter data
				JsonObject filterObj = _getFilterData(context, filterId);
				// Values missing from the spec are filled from the stored filter: for a spec with
				// only "title": "A", the result keeps title "A" and takes the description and
				// filter components from storage.
				String filterRootPhysicalId = filterObj.getString("rootPhysicalId");
				filterName = filterObj.getString("filterName");
				filterTitle = filterTitle.isEmpty() ? filterObj.getString("filterTitle") : filterTitle;
				filterDescription = filterDescription.isEmpty() ? filterObj.getString("filterDescription") : filterDescription;
				
				if (null == publicFilterDefinition) {
					filterData = filterObj.getJsonArray("filterUIComponents");
				} else {
					// A new filter definition is converted against the stored root physical id, so
					// this method keeps the existing root.
					filterData = ENOStrRefinementUtils.convertPublicFilterSpecToFilterPersistency(context, filterRootPhysicalId, publicFilterDefinition, null);
				}
			}

		} catch(Exception exc) {
			// Every failure, including the validation exceptions above, is rewrapped with the
			// InvalidSpecification message and the original message as its argument.
			throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.InvalidSpecification", exc.getMessage()));
		}
		JsonObjectBuilder filterDataToModify = _jsonBuilderFactory.createObjectBuilder();
		filterDataToModify.add("title", filterTitle);																		
		filterDataToModify.add("description", filterDescription);
		filterDataToModify.add("filterSpec", filterData);
		// The name always comes from storage, so the caller's spec cannot rename the filter.
		filterDataToModify.add("name", filterName);
		return filterDataToModify.build();
	}
	
	public static JsonObject convertFilterPersistencyToPublicSpec(Context context, String filterId)  throws Exception {
		try {
			// Any failure is rethrown as an ENOStrRefinementException carrying only the original
			// message.
			final JsonObject options = _jsonBuilderFactory.createObjectBuilder().add("queryFormat", 0).build();
			JsonObject filter =_strRefinementMgt.getStrRefinementFromId(context, filterId, options);
			filter = filter.getJsonObject("ENOStrSpecDesc");
			return ENOStrRefinementUtils.convertFilterPersistencyToPublicSpec(context, filter);
		
		} catch(Exception exc) {
			throw new ENOStrRefinementException(exc.getMessage());
		}
	}
	
	public static String getFilteredObject(Context context, String filterId)  throws ENOStrRefinementException {
		try {
			// _getFilterData already wraps failures with FilterAccessFailed, so that message can
			// appear nested inside the one built here.
			final JsonObject filterObj = _getFilterData(context, filterId);
			return filterObj.getString("rootPhysicalId");
		} catch (Exception exc) {
			throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.FilterAccessFailed", exc.getMessage()));
		}
	}
	
	// controls default on the filter...
	private static JsonObject _getFilterData(Context context, String filterId)  throws ENOStrRefinementException {
		try { 
			final JsonObject options = _jsonBuilderFactory.createObjectBuilder().add("queryFormat", 0).build();
			JsonObject strRefinement = _strRefinementMgt.getStrRefinementFromId(context, filterId, options);
			// A null lookup and a reply with an "error" key both become exceptions, which the
			// catch below rewraps with FilterAccessFailed.
			if (null == strRefinement) {	
				throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.InvalidFilterAccess", ""));
			}
			if (strRefinement.containsKey("error")){
				throw new ENOStrRefinementException(strRefinement.getString("error"));
			}
			// The nested object is null if "ENOStrSpecDesc" is absent; callers then fail on their
			// first getString.
			strRefinement = strRefinement.getJsonObject("ENOStrSpecDesc");
			
			return strRefinement;
			
		} catch (Exception exc) {
			throw new ENOStrRefinementException(ENOStrRefinementNls.get("ENONGF.FilterAccessFailed", exc.getMessage()));		
		}		
	}

	
}
