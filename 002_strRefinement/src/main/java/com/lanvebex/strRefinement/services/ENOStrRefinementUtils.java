/*
 * Checks filter specifications and converts them between a public JSON form and the stored form,
 * in both directions. On save, convertPublicSpecToFilterPersistency reads the single item, checks
 * its title and description, and calls convertPublicFilterSpecToFilterPersistency. That method
 * runs _checkPublicSpecification, which sends each criterion to a type-specific check, and then
 * builds an array: element 0 is the root settings under toFeedUI, and each later element holds one
 * specification's criteria. On load, convertFilterPersistencyToPublicSpec reads that array back by
 * position, adds Keep flags, trims tag values, asks the configuration service to load config data,
 * and turns volume numbers into display strings. All state is static: constant rule lists, size
 * limits and one JSON builder factory.
 */
package com.lanvebex.strRefinement.services;

import com.lanvebex.enovia.common.linkabledata.ENOLinkableData;
import com.lanvebex.enovia.xapps.dscfg.advfilter.factory.ConfigurationAdvFilterFactory;
import com.lanvebex.enovia.xapps.dscfg.advfilter.interfaces.ICfgAdvFilterServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;

/**
 * Collection of Refinement methods - conversion application data, check data ...
 */

public class ENOStrRefinementUtils {

	/**
	 * Builds the localized message for every ENOStrRefinementException thrown here; keys such as
	 * "ENONGF.KeyUndefined" receive the offending key name as their argument.
	 */
	private static final ENOStrRefinementNls _resourcesMgr = new ENOStrRefinementNls();
	/**
	 * A single factory created with a null configuration builds every JSON object and array in
	 * this class, shared by all the static methods.
	 */
	private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
	/**
	 * Allowed values of combinationOfSpecification at the filter root; "minus" also requires a
	 * minusIndex of 1 or 2.
	 */
	private static final List<String> _lSpecCombination = Arrays.asList("union","intersection","minus","minusIndex");
	/**
	 * Allowed "combination" values for nested groups, used both for attribute groups and for
	 * volume groups.
	 */
	private static final List<String> _lFilterCombination = Arrays.asList("all","any");
	/**
	 * Accepted criteriaType values, compared case-sensitively, so "Sequence" must be capitalized.
	 * _checkSequenceSpec also checks sequenceType against this list before it narrows the value to
	 * "attribute".
	 */
	private static final List<String> _lCriterionType = Arrays.asList("attribute","config","context","volume","Sequence","tag");
	/**
	 * Predicate "type" values that pass _checkAttributeSpec before its switch applies the operator
	 * and value rules for that type.
	 */
	private static final List<String> _lPredicateType = Arrays.asList("string","boolean","integer","real","dateTime");
	/**
	 * Operators for string predicates; the _lOpForAll operators are accepted on top of this list
	 * for every predicate type.
	 */
	private static final List<String> _lOpAttrString = Arrays.asList("equals","notEqual","contains","notContains","startsWith","endsWith");
	/**
	 * Operators for integer and real predicates; "between" reads attrValue_1 and attrValue_2
	 * instead of attrValue.
	 */
	private static final List<String> _lOpAttrNumerical = Arrays.asList("equals","lowerThan","greaterThan","strictlyLowerThan","strictlyGreaterThan","between");
	/**
	 * Operators for dateTime predicates; as with numbers, "between" switches the value keys to
	 * attrValue_1 and attrValue_2.
	 */
	private static final List<String> _lOpAttrDate = Arrays.asList("on","before","after","strictlyBefore","strictlyAfter","between");
	/**
	 * A boolean predicate accepts only equality, plus the emptiness tests from _lOpForAll.
	 */
	private static final List<String> _lOpAttrBoolean = Arrays.asList("equals");
	/**
	 * Emptiness tests accepted for any predicate type, in addition to that type's own list.
	 */
	private static final List<String> _lOpForAll = Arrays.asList("isEmpty","isNotEmpty");
	/**
	 * Characters rejected anywhere inside a string attribute value; every value is searched with
	 * indexOf for each entry of this list.
	 */
	private static final List<String> _lForbiddenCharactersForAttrValue = Arrays.asList(
		"\"",
		"[",	// List of values into string - result of contains, notContains ...
		"]"
	);
	/**
	 * Accepted volume "type" values. Each one decides which extra parameters _checkVolumeSpec
	 * requires: corners for box, center and radius for sphere, a path and a distance for proximity
	 * and space.
	 */
	private static final List<String> _lVolumeType = Arrays.asList(
		"box","sphere",
		"proximity","space"
	);
	/**
	 * Accepted intersection_mode values inside a volume's parameters.
	 */
	private static final List<String> _lVolumeMode = Arrays.asList("fully_in","fully_out","partly_in","partly_out","across");
	/**
	 * Characters rejected in a filter title, searched as substrings; the public getter lets
	 * callers apply or show the same list.
	 */
	private static final List<String> _lForbiddenCharactersForFilterTitle = Arrays.asList(
		"\"","#","$","%","*",",","?","\\","[","]","|",":","'",";","<",">","/","@");
	/**
	 * Smaller rejected set for the optional description, which is checked only when it is not
	 * empty.
	 */
	private static final List<String> _lForbiddenCharactersForFilterDescription = Arrays.asList("<",">","/","@");

	/**
	 * Largest allowed number of filterSpecifications entries; an empty array is rejected as well.
	 */
	private static final int  MAX_FILTER_SPECIFICATION  = 4;
	/**
	 * Limit compared with the attribute group counter, which starts at -1 and grows with each
	 * group met.
	 */
	private static final int  MAX_DEEP_ATTRIBUTE_GROUP = 4;
	/**
	 * Limit compared with the volume group counter, which follows the same counting as attribute
	 * groups.
	 */
	private static final int  MAX_DEEP_VOLUME_GROUP = 2;
	/**
	 * Largest number of paths in addedNodesList, and separately in excludedNodesList.
	 */
	private static final int  MAX_SELECTION_PATH = 50;
	/**
	 * Largest number of predicate keys allowed in a tagsDefinition object.
	 */
	private static final int  MAX_PREDICATE_TAG = 5;
	/**
	 * Largest number of value objects allowed under one tag predicate key.
	 */
	private static final int  MAX_VALUE_PREDICATE = 10;
	private static final Pattern _numericalPattern = Pattern.compile("^(\\+|\\-)?(([0-9])|(([0-9]*)\\.([0-9]+)))$");

	/**
	 * List of forbidden characters for title of filter data
	 * @return The list
	 */
	public static List<String> getForbiddenCharactersForFilterTitle(){ return _lForbiddenCharactersForFilterTitle; }

	/**
	 * List of forbidden characters for description of filter data
	 * @return The list
	 */
	public static List<String> getForbiddenCharactersForFilterDescription(){ return _lForbiddenCharactersForFilterDescription; }

	/**
	 * Convert and check public data to data used by service into application (persistence)
	 * @param iContext
	 * @param iPublicSpec json string with public API (see documentation)
	 * @return JsonObject to be used into pypersistency
	 * @throws Exception
	 */
	public static JsonObject convertPublicSpecToFilterPersistency(Context iContext, JsonObject iPublicSpec) throws Exception {

		// Declared outside the try so the result builder after the catch can read them; any
		// failure inside the try leaves by exception, so these empty defaults never reach the
		// output.
		String strFTitle		= "";
		String strDescription	= "";
		String strFRootPhysicalId			= "";
		JsonArray strFSpec	              	= null;
		try {
			// Array of filters managed by application - must be one
			JsonArray jaFilters = iPublicSpec.getJsonArray("items");
			// Exactly one item is accepted; zero items or several both raise InvalidFilterCount
			// with "1" as the expected count. A missing "items" key returns null, and the
			// NullPointerException is wrapped by the catch below.
			if ( 1 != jaFilters.size() )
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidFilterCount", String.valueOf(1)));
			// Only this first and only item is read from here on.
			JsonObject joFilter = jaFilters.getJsonObject(0);
			// Filter title
			strFTitle = joFilter.getString("title","");
			// Optionnal filter description
			strDescription = joFilter.getString("description","");
			// CHeck Title
			if ( 0 == strFTitle.length() ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'title'"));
			// Each forbidden character is searched as a substring and the first hit ends the call;
			// for example the title "Front/Left" is rejected because of "/".
			for (int index = 0, count = _lForbiddenCharactersForFilterTitle.size(); index < count; index++)
				if (-1 != strFTitle.indexOf(_lForbiddenCharactersForFilterTitle.get(index)))
					throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidCharacter", "'title'"));
			// Check description
			if (0 != strDescription.length()) {
				// An empty description is allowed and skips this scan, which uses the shorter
				// description list.
				for (int index = 0, count = _lForbiddenCharactersForFilterDescription.size(); index < count; index++)
					if (-1 != strDescription.indexOf(_lForbiddenCharactersForFilterDescription.get(index)))
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidCharacter", "'description'"));
			}
			// Filter data
			// - root = current object ID (filtered object)
			if (!joFilter.containsKey("referencedObject")) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilteredObjectUndefined"));
			// The filtered object must be a JSON object; its id is taken next.
			JsonObject joRoot = joFilter.getJsonObject("referencedObject");
			// "identifier" takes priority over "id". getString without a default throws when the
			// chosen key is missing or not a string, and the catch turns that into
			// InvalidSpecification.
			strFRootPhysicalId = joRoot.getString(joRoot.containsKey("identifier") ? "identifier" : "id");
			// - check filter specification
			if (!joFilter.containsKey("filter"))
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilterSpecificationUndefined", ""));
			// Options are null here, so config criteria go through the store service and not the
			// expand service.
			strFSpec = convertPublicFilterSpecToFilterPersistency(iContext, strFRootPhysicalId, joFilter.getJsonObject("filter"), null);
		} catch (Exception exc) {
			// Every failure above, including messages already localized by the nested checks, is
			// wrapped once more so the caller gets one exception type with the inner message
			// inside.
			throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidSpecification", exc.getMessage()));
		}
		// The stored record has title, description (possibly empty), rootId and the filterSpec
		// array, with the root settings first and one entry per specification after it.
		JsonObjectBuilder joResult = _jsonBuilderFactory.createObjectBuilder();
		joResult.add("title", strFTitle);
		joResult.add("description", strDescription);
		joResult.add("rootId", strFRootPhysicalId);
		joResult.add("filterSpec", strFSpec);
		return joResult.build();
	}

	/**
	 * Convert and check persistence values to external format known by customer
	 * @param iContext
	 * @param iPersistency filter data read from persistency
	 * @return JsonObject to be used by customer (existing filter)
	 * @throws Exception
	 */
	public static JsonObject convertFilterPersistencyToPublicSpec(Context iContext, JsonObject iPersistency) throws Exception {
		// Any failure during the conversion is rethrown below as ENOStrRefinementException
		// carrying only the original message.
		try {
			JsonObjectBuilder joResultBuilder = _jsonBuilderFactory.createObjectBuilder();
			// filterTitle is required: getString without a default throws when it is missing.
			joResultBuilder.add("title", iPersistency.getString("filterTitle") );
			// The description is copied only when it was stored, so the public output may have no
			// description key.
			if (iPersistency.containsKey("filterDescription") )
				joResultBuilder.add("description", iPersistency.getString("filterDescription") );
			// Filter data
			// - referenced object - filtered one
			{
				// The stored root id is sent to ENOLinkableData.encodeRoots as a one-element list,
				// and the value returned for that same id becomes referencedObject.
				String strRootId = iPersistency.getString("rootPhysicalId");
				List<String> oids = new ArrayList<String>();
				oids.add(strRootId);
				joResultBuilder.add("referencedObject", (JsonValue) ENOLinkableData.encodeRoots(iContext,oids).get(strRootId));
			}
			// - Filter specification
			// -- Reconstruct specification using IHM components descriptors into persistency
			// -- Just have to reorder the specification in right order based on toFeedUI order
			JsonArray jaFilterComps = iPersistency.getJsonArray("filterUIComponents");
			// --- Root = specification global to the filter
			JsonObject joRoot = jaFilterComps.getJsonObject(0).getJsonObject("toFeedUI");
			JsonObjectBuilder joFilterSpecBuilder = _jsonBuilderFactory.createObjectBuilder();

			// A root without a combination is reported as "union".
			String strComb = joRoot.getString("combinationOfSpecification","union");
			joFilterSpecBuilder.add("combinationOfSpecification",strComb);
			// Reverses the save mapping: stored "0" becomes "minusIndex-1", and anything else,
			// including the default "1" when the key is missing, becomes "minusIndex-2".
			if (strComb.equals("minus")) {
				joFilterSpecBuilder.add("minusIndex", "minusIndex-"+(joRoot.getString("minusIndex","1").equals("0") ? "1" : "2"));
			}
			// keepChildren is written at the root on save only when an attribute criterion was
			// met, so when it is missing the output defaults to true.
			joFilterSpecBuilder.add("keepChildren", joRoot.getBoolean("keepChildren", true) );

			JsonArrayBuilder jaSpecificationsBuilder = _jsonBuilderFactory.createArrayBuilder();
			// Starts at 1 to skip the root element read above.
			for (int data = 1, dataCount = jaFilterComps.size() ; data < dataCount ; data++) {
				JsonObject joSpecification = jaFilterComps.getJsonObject(data);
				JsonObjectBuilder joSpecificationBuilder = _jsonBuilderFactory.createObjectBuilder();

				// Criterion
				JsonArray jaCriteria = joSpecification.getJsonArray("toFeedUI");
				// -- For all criterion, make one builder
				JsonArrayBuilder jaArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
				// Each stored criterion is rebuilt by type; the order of criteria inside a
				// specification is kept.
				for (int p = 0 , pCount = jaCriteria.size() ; p < pCount ; p++) {
					JsonObject joCriterion = jaCriteria.getJsonObject(p);
					// -- For criterion add to list based on type
					String strType = joCriterion.getString("criteriaType");
					if (strType.equals("attribute")) {
						// An attribute criterion that already has Keep is copied unchanged;
						// otherwise a copy gets Keep set to true. The public output therefore
						// always carries the boolean that _checkPublicSpecification requires when
						// the filter is saved again.
						if (joCriterion.containsKey("Keep")) jaArrayBuilder.add(joCriterion);
						else {
							// Add metadata into returned value
							JsonObjectBuilder joCriterionBuilder = clone(joCriterion);
							joCriterionBuilder.add("Keep", true);
							jaArrayBuilder.add(joCriterionBuilder.build());
						}
					}
					else if (strType.equals("Sequence")) {
						// -- Only attribute sequences are returned
						// -- Just add tag for keep related JSON
						if (joCriterion.getString("sequenceType","").equals("attribute")) {
							// Keep is defaulted only on the top-level entries of allAttributes;
							// nested entries are copied as they are.
							JsonArray jaKeep = joCriterion.getJsonArray("allAttributes");
							int count = jaKeep.size();
							JsonObjectBuilder joCriterionBuilder = clone(joCriterion);
							JsonArrayBuilder jaAllAttrBuilder = _jsonBuilderFactory.createArrayBuilder();
							for (int k = 0 ; k < count; k++){
								// Check for metadata into persiitency - if not present add value to true
								JsonObject joKeep = jaKeep.getJsonObject(k);
								if (joKeep.containsKey("Keep")) jaAllAttrBuilder.add(joKeep);
								else {
									JsonObjectBuilder joKeepBuilder = clone(joKeep);
									joKeepBuilder.add("Keep", true);
									jaAllAttrBuilder.add(joKeepBuilder.build());
								}
							}
							// Adding a name that already exists in a JsonObjectBuilder replaces
							// its value, so this swaps the cloned allAttributes for the array with
							// Keep flags.
							joCriterionBuilder.add("allAttributes", jaAllAttrBuilder.build());
							jaArrayBuilder.add(joCriterionBuilder.build());
						}
					}
					else if (strType.equals("tag")) {
						// Public description = expected data for filter
						JsonObjectBuilder joCriterionBuilder = _jsonBuilderFactory.createObjectBuilder();
						// The tag criterion is rebuilt from scratch with only criteriaType and
						// tagsDefinition, so the stored allfilters and localfilters keys do not
						// appear in the public form.
						joCriterionBuilder.add("criteriaType", strType);
						JsonObject joAllfilters = joCriterion.getJsonObject("allfilters");
						JsonObject joLocalfilters = joCriterion.getJsonObject("localfilters");
						// At least one of the two stored maps must exist; a tag with neither is
						// rejected as InvalidTag.
						if ((null == joAllfilters) && (null == joLocalfilters)) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTag"));
						JsonObjectBuilder joPredicateCriterionBuilder = _jsonBuilderFactory.createObjectBuilder();
						if(null != joAllfilters) {
							// Each predicate key, such as "category/name", maps to an array of
							// value objects cut down to their type, object and excluded fields.
							for ( String strFt : joAllfilters.keySet().toArray(new String[0])) {
								JsonArray jaPredicate = joAllfilters.getJsonArray(strFt);
								JsonArrayBuilder jaTagPredicateArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
								for (int index =0, count = jaPredicate.size() ; index < count ; index++) {
									JsonObject joPredicate = jaPredicate.getJsonObject(index);
									JsonObjectBuilder joTagBuilder = _jsonBuilderFactory.createObjectBuilder();
									joPredicate.entrySet().forEach(field -> {
										if(field.getKey().equals("type") || field.getKey().equals("object") || field.getKey().equals("excluded") )
											joTagBuilder.add(field.getKey(), field.getValue());
									});
									jaTagPredicateArrayBuilder.add(joTagBuilder.build());
								}
								joPredicateCriterionBuilder.add(strFt, jaTagPredicateArrayBuilder.build());
							}
						}
						// localfilters is merged after allfilters, so a key present in both ends
						// with the localfilters array. On save both maps receive the same object,
						// so the merge gives back the original tagsDefinition.
						if(null != joLocalfilters) {
							for ( String strFt : joLocalfilters.keySet().toArray(new String[0])) {
								JsonArray jaPredicate = joLocalfilters.getJsonArray(strFt);
								JsonArrayBuilder jaTagPredicateArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
								for (int index =0, count = jaPredicate.size() ; index < count ; index++) {
									JsonObject joPredicate = jaPredicate.getJsonObject(index);
									JsonObjectBuilder joTagBuilder = _jsonBuilderFactory.createObjectBuilder();
									joPredicate.entrySet().forEach(field -> {
										if(field.getKey().equals("type") || field.getKey().equals("object") || field.getKey().equals("excluded") )
											joTagBuilder.add(field.getKey(), field.getValue());
									});
									jaTagPredicateArrayBuilder.add(joTagBuilder.build());
								}
								joPredicateCriterionBuilder.add(strFt, jaTagPredicateArrayBuilder.build());
							}
						}
						joCriterionBuilder.add("tagsDefinition", joPredicateCriterionBuilder.build());
						jaArrayBuilder.add(joCriterionBuilder.build());
					}
					else if (strType.equals("volume")) {
						// Volume data - values used by IHM must be converted
						// - copy all tags
						JsonObjectBuilder joCriterionBuilder = clone(joCriterion);
						// Only the first entry of allVolumes is converted for display and kept; a
						// missing or empty array leaves the cloned criterion unchanged.
						JsonArray jaVolumes = joCriterion.getJsonArray("allVolumes");
						if (null != jaVolumes && 0 != jaVolumes.size() ) {
							JsonObject joVolume = jaVolumes.getJsonObject(0);
							JsonObject joVolumeForUI = _updateVolumeOnDisplay(joVolume);
							JsonArray jaForUILvl0 = _jsonBuilderFactory.createArrayBuilder().add(joVolumeForUI).build();
							joCriterionBuilder.add("allVolumes",jaForUILvl0);
						}
						jaArrayBuilder.add(joCriterionBuilder.build());
					}
					else if (strType.equals("config")) {
						try {
							// The configuration service turns the stored config criterion into its
							// loaded form. The result is nested under
							// configurationFilterDefinition, and no other stored field is carried
							// over.
							JsonObject joResultFromLoad = new ConfigurationAdvFilterFactory()
								.getCfgAdvFilterServices()
								.getConfigCriterionForLoad(iContext, joCriterion);
							String strKeyResult = "configurationFilterDefinition";
							JsonObjectBuilder joCriterionBuilder = _jsonBuilderFactory.createObjectBuilder();
							joCriterionBuilder.add("criteriaType",strType );
							joCriterionBuilder.add(strKeyResult, joResultFromLoad );
							jaArrayBuilder.add(joCriterionBuilder.build());
						} catch (Exception exc) {
							// A service failure becomes InvalidConfiguration, and the outer catch
							// then rethrows it with only its message.
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidConfiguration", exc.getMessage()));
						}
					}
					else {
						// All other criterion need just to be added without any special data required
						jaArrayBuilder.add(joCriterion);
					}
				}
				// -- Current specification is ready
				// -- Just add current criterion into specification
				joSpecificationBuilder.add("filterCriteria",jaArrayBuilder.build());
				jaSpecificationsBuilder.add(joSpecificationBuilder.build());
			}
			// The public filter holds the combination, an optional minusIndex, keepChildren and
			// filterSpecifications, each of which has a filterCriteria array.
			joFilterSpecBuilder.add("filterSpecifications", jaSpecificationsBuilder.build());
			joResultBuilder.add("filter", joFilterSpecBuilder.build());
			return joResultBuilder.build();
		} catch (Exception exc) { throw new ENOStrRefinementException(exc.getMessage()); }
	}

	/*
	 * --------------------------------------------------------------------------------------
	 * Accessror
	 * --------------------------------------------------------------------------------------
	 */

	/**
	 * Convert public specification into JsonArray recognized by service
	 * @param iContext
	 * @param iRootPhysicalId physical id of the filtered object
	 * @param iPublicSpec filter specification build from Public API
	 * @param iOptions some options for management
	 * @return JsonArray version of internal format - directly push into persistency
	 */
	public static JsonArray convertPublicFilterSpecToFilterPersistency(Context iContext , String iRootPhysicalId, JsonObject iPublicSpec, JsonObject iOptions) throws Exception {
		// Validation runs before any conversion, so the code below can read keys such as
		// combinationOfSpecification without defaults.
		try {
			// Check data - if error exception launched there
			_checkPublicSpecification(iRootPhysicalId, iPublicSpec);
			// Data specification - keep root as is
			// Before returned valid values - need to check data and set values - specially for volume representation
			JsonObjectBuilder joFilterSpecRootBuilder = _jsonBuilderFactory.createObjectBuilder();

			// Root of filter - multi criterion - manage result inversion if necessary - specific case for minus
			String strComb = iPublicSpec.getString("combinationOfSpecification");
			joFilterSpecRootBuilder.add("combinationOfSpecification", strComb);
			if (strComb.equals("minus")) {
				// Public index may be given as "minusIndex-<n>" or "<n>"
				String strMinusIdx = iPublicSpec.getString("minusIndex");
				// Worked case: "minusIndex-1" is cut after its last '-' to "1" and stored as "0";
				// "2" or "minusIndex-2" is stored as "1". Validation lets only 1 or 2 reach this
				// line.
				joFilterSpecRootBuilder.add("minusIndex", (strMinusIdx.substring(strMinusIdx.lastIndexOf("-")+1).equals("1") ? "0" : "1"));
			}
			// Push the version of the specification used for the creation
			joFilterSpecRootBuilder.add("specVersion",ENOCVManager.getCurrentSpecVersion());
			// Fixed creation marker written into every root built by this method; the load path
			// does not read it back.
			joFilterSpecRootBuilder.add("createdBy", "CAA.1");
			JsonArray jaSpecifications = iPublicSpec.getJsonArray("filterSpecifications");
			int specCount = jaSpecifications.size();
			JsonArrayBuilder jaSpecificationsBuilder = _jsonBuilderFactory.createArrayBuilder();
			// For each specification
			// - each specification has a criterion list
			// - based on persistency API - each specification must be transformed into toFeedUI childs
			boolean writeKeepChildren = true;
			for (int i = 0 ; i < specCount ; i++) {
				JsonObject joSpecification = jaSpecifications.getJsonObject(i);
				JsonObjectBuilder joSpecificationBuilder = _jsonBuilderFactory.createObjectBuilder();
				// Criterion
				JsonArray jaCriteria = joSpecification.getJsonArray("filterCriteria");
				// - For all criterion, make one builder
				JsonArrayBuilder jaArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
				for (int p = 0 , pCount = jaCriteria.size() ; p < pCount ; p++) {
					JsonObject joCriterion = jaCriteria.getJsonObject(p);
					// For criterion add to list based on type
					String strType = joCriterion.getString("criteriaType");
					if (strType.equals("attribute")) {
						// keep children tag has to be in the root
						if (writeKeepChildren) {
							// Read without a default because validation has already required a
							// boolean keepChildren whenever an attribute criterion exists.
							joFilterSpecRootBuilder.add("keepChildren", iPublicSpec.getBoolean("keepChildren"));
							writeKeepChildren = false;
						}
						// Attribute criteria are stored exactly as received, including their Keep
						// flag and nested groups.
						jaArrayBuilder.add(joCriterion);
					}
					else if (strType.equals("Sequence")) {
						// Add keep children tag into the roots if not already exist
						if (joCriterion.getString("sequenceType").equals("attribute") && writeKeepChildren) {
							// Validation only requires keepChildren when an attribute criterion is
							// present; a missing one is stored as true, its default.
							joFilterSpecRootBuilder.add("keepChildren", iPublicSpec.getBoolean("keepChildren", true));
							writeKeepChildren = false;
						}
						// Sequences are stored unchanged; validation has already limited them to
						// the attribute type.
						jaArrayBuilder.add(joCriterion);
					}
					else if (strType.equals("config")) {
						try {
							ICfgAdvFilterServices itfCAF = new ConfigurationAdvFilterFactory().getCfgAdvFilterServices();

							JsonObject joResultFromExpand = null;
							String strKeyResult = "";
							// The store service is used unless options give action "expand"; null
							// options, as passed by convertPublicSpecToFilterPersistency, take the
							// store path.
							boolean isFromUI = !(null != iOptions && iOptions.getString("action","").equals("expand"));
							if (isFromUI) joResultFromExpand = itfCAF.getConfigCriterionForStore(iContext, joCriterion.getJsonObject(strKeyResult = "configurationFilterDefinition"));
							else joResultFromExpand = itfCAF.getConfigCriterionForExpand(iContext, joCriterion.getJsonObject(strKeyResult = "configurationFilterDefinition"));

							// Unlike the load path, the service result is spread directly into the
							// stored criterion next to criteriaType, not nested under
							// configurationFilterDefinition.
							JsonObjectBuilder joCriterionBuilder = _jsonBuilderFactory.createObjectBuilder();
							joCriterionBuilder.add("criteriaType",strType );
							joResultFromExpand.entrySet().forEach( field -> joCriterionBuilder.add(field.getKey(),field.getValue()) );

							jaArrayBuilder.add(joCriterionBuilder.build());
						} catch (Exception exc) {
							// Errors from the configuration service are reported as
							// InvalidConfiguration with their message.
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidConfiguration", exc.getMessage()));
						}
					}
					else if (strType.equals("tag")) {
						// The same tagsDefinition object is stored under both allfilters and
						// localfilters; the load path merges them back into one tagsDefinition.
						JsonObject joTags = joCriterion.getJsonObject("tagsDefinition");
						JsonObjectBuilder joCriterionBuilder = _jsonBuilderFactory.createObjectBuilder();
						joCriterionBuilder.add("criteriaType", strType);
						joCriterionBuilder.add("allfilters", joTags);
						joCriterionBuilder.add("localfilters", joTags);
						jaArrayBuilder.add(joCriterionBuilder.build());
					}
					else if (strType.equals("volume")) {
						// Volume data - values used by IHM must be converted
						// - copy all tags
						JsonObjectBuilder joCriterionBuilder = clone(joCriterion);
						// Only the first volume entry is converted: _updateVolumeOnCreate turns
						// string coordinates into numbers and fills in a default root path. Other
						// entries are dropped.
						JsonArray jaVolumes = joCriterion.getJsonArray("allVolumes");
						if (null != jaVolumes && 0 != jaVolumes.size() ) {
							JsonObject joVolume = jaVolumes.getJsonObject(0);
							JsonObject joVolumeUpdated = _updateVolumeOnCreate(joVolume, iRootPhysicalId);
							JsonArray jaForUILvl0 = _jsonBuilderFactory.createArrayBuilder().add(joVolumeUpdated).build();
							joCriterionBuilder.add("allVolumes",jaForUILvl0);
						}
						jaArrayBuilder.add(joCriterionBuilder.build());
					}
					else {
						// Context criteria go to storage unchanged after validation.
						jaArrayBuilder.add(joCriterion);
					}
				}
				joSpecificationBuilder.add("toFeedUI",jaArrayBuilder.build() );
				jaSpecificationsBuilder.add(joSpecificationBuilder.build());
			}
			// Add array with root first, then specifications
			JsonArrayBuilder joFilterSpecReturnedBuilder = _jsonBuilderFactory.createArrayBuilder();
			// The final layout is [{toFeedUI:{root settings}}, {toFeedUI:[criteria]}, ...], which
			// the load path reads back by position.
			joFilterSpecReturnedBuilder.add(_jsonBuilderFactory.createObjectBuilder().add("toFeedUI",joFilterSpecRootBuilder.build()));
			// The built specifications array is copied item by item after the root so that the
			// root stays at index 0.
			jaSpecificationsBuilder.build().forEach(item -> joFilterSpecReturnedBuilder.add(item));
			return joFilterSpecReturnedBuilder.build();
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------------------
	 * Save data management
	 * --------------------------------------------------------------------------------------
	 */
	private static void _checkPublicSpecification(String iRootPhysicalId, JsonObject iPublicSpec) throws Exception {
		// Runs every structural and value rule and throws on the first broken one; nothing is
		// returned, so a normal return means the specification passed.
		try {
			/*
			 * Mandatory values
			 */
			// Root id - reserved parameters
			if (0 == iRootPhysicalId.length()) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilteredObjectUndefined",""));
		  	// Filter specification
			if (null == iPublicSpec ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilterSpecificationUndefined",""));
			// Combination of specification
			String strCombination = iPublicSpec.getString("combinationOfSpecification","");
			// A missing combination gives "" and, like an unknown value, is reported as
			// KeyUndefined.
			if (!_lSpecCombination.contains(strCombination)) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'combinationOfSpecification'"));
			if (strCombination.equals("minus")) {
				// Worked cases: "minusIndex-2" is cut after its last '-' to "2" and accepted. With
				// no '-', lastIndexOf gives -1 and the whole string is kept, so "1" passes and "3"
				// fails; a missing key gives "" and fails.
				String strMinusIdx = iPublicSpec.getString("minusIndex","");
				strMinusIdx = strMinusIdx.substring(strMinusIdx.lastIndexOf("-")+1);
				if (!strMinusIdx.equals("1") && !strMinusIdx.equals("2"))
					throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "minusIndex"));
			}
			// Array of filter specifications - include several management data for gui
			JsonArray jaSpecifications = iPublicSpec.getJsonArray("filterSpecifications");
			// getJsonArray returns null when the key is absent, which gives this explicit error
			// instead of a NullPointerException.
			if (null == jaSpecifications) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'filterSpecifications'"));
			// Value for each specification
			int specCount = jaSpecifications.size();
			// One to MAX_FILTER_SPECIFICATION specifications are allowed; for example 5
			// specifications fail with the limit 4 in the message.
			if ((0 == specCount) || (MAX_FILTER_SPECIFICATION < specCount) ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.SpecificationsCount", String.valueOf(MAX_FILTER_SPECIFICATION)));
			/*
			 * Keep children - no information about specification level in Public API
			 */
			boolean iskeepchildren = false;
			// keepChildren counts as present only when it is a boolean; getBoolean throws for
			// other value types and that exception is swallowed, leaving the flag false.
			if (iPublicSpec.containsKey("keepChildren")) {
				try { iPublicSpec.getBoolean("keepChildren"); iskeepchildren = true; } catch(Exception exc){}
			}
			/*
			 * Check criterion - managed per specification
			 * - careful size limits set
			 */
			// Tag - counter used to evaluate the previous one inside specification to be 0
			int tagCounter = 0;
			for (int i = 0; i < specCount; i++) {
				// Flag used to manage specification
				int configCount	= 0;	// Configuration - unicity only per specification
				int contextCount	= 0;	// Context - unicity only per specification
				int volumeCount	= 0;	// Volume - unicity only per specification
				//
				JsonObject joSpecification = jaSpecifications.getJsonObject(i);
				// Test criterion existence - always
				if (!joSpecification.containsKey("filterCriteria")) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'filterCriteria'"));
				// Criterion inside specification
				JsonArray jaCriteria = joSpecification.getJsonArray("filterCriteria");
				// Scan all criterion for specification
				int criterionCount	= jaCriteria.size();
				for (int p = 0 ; p < criterionCount ; p++) {
					// Criterion type - must be one of those type
					JsonObject joCriterion = jaCriteria.getJsonObject(p);
					// A missing criteriaType gives "" and is reported through CriterionType, as an
					// unknown type is.
					String strType = joCriterion.getString("criteriaType","");
					if (!_lCriterionType.contains(strType)) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.CriterionType", strType));
					// ---------------------------------------------------------------
					// Manage criterion
					// ---------------------------------------------------------------
					if (strType.equals("attribute")) {
						try {
							// keepChildren is required only when the filter has an attribute
							// criterion.
							if (!iskeepchildren) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'keepChildren'"));
							// getString without a default throws when type is missing; an explicit
							// empty type gets its own message.
							String strObjectType = joCriterion.getString("type");
							if (strObjectType.isEmpty()) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilteredObjectTypeUndefined", ""));
							// Keep must be a JSON boolean; a missing key or any other type is
							// reported as KeyUndefined 'Keep'.
							try { joCriterion.getBoolean("Keep"); }
							catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'Keep'")); }
							String strExtension = joCriterion.getString("extension", "");
							// The type "anyObject" with a non-empty extension is rejected.
							if (strObjectType.equals("anyObject") && !strExtension.isEmpty())
								throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ExtensionUseless", strObjectType));
							// The depth counter starts at -1 so that the first group met raises it
							// to 0.
							_checkAttributeSpec(joCriterion.getJsonArray("allAttributes"),-1);
						}
						catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidAttribute", exc.getMessage())); }
					}
					else if (strType.equals("Sequence")) {
						// Sequence errors are wrapped as InvalidSequence, so the final message
						// nests the inner reason.
						try { _checkSequenceSpec(joCriterion); }
						catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidSequence", exc.getMessage())); }
					}
					else if (strType.equals("config")) {
						// A second config in the same specification is rejected before its
						// contents are checked.
						if (0 < configCount) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.CriterionTypeCount", strType));
						try { _checkConfigurationSpec(joCriterion); configCount++; }
						catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidConfiguration", exc.getMessage())); }
					}
					else if (strType.equals("context")) {
						// ONly one context max per specification
						if (0 < contextCount) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.CriterionTypeCount", strType));
						// The context check gets the root id so that every added or excluded path
						// can be required to start at it.
						try { _checkSelectionSpec(joCriterion, iRootPhysicalId); contextCount++;}
						catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidSelection", exc.getMessage())); }
					}
					else if (strType.equals("volume")) {
						// Only one volume criterion is allowed per specification; its allVolumes
						// tree is checked from depth -1.
						if (0 < volumeCount) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.CriterionTypeCount", strType));
						try {
							_checkVolumeSpec(joCriterion.getJsonArray("allVolumes"), iRootPhysicalId, -1);
							volumeCount++;
						}
						catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidVolume", exc.getMessage())); }
					}
					else if (strType.equals("tag")) {
						// Unlike the other types, tag errors are not wrapped in an extra message
						// here.
						if (0 < tagCounter) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.CriterionTypeCount", strType));
						_checkTagSpec(joCriterion); tagCounter++;
					}
				}
			}
		} catch (Exception exc) { throw exc; }
	}
	/*
	 * --------------------------------------------------------------------------
	 * Check contents
	 * --------------------------------------------------------------------------
	 */
	private static void _checkAttributeSpec(JsonArray iAllAttr, int iDeepCount ) throws Exception {
		// Walks an allAttributes array recursively. An entry with its own allAttributes is a group
		// that needs combination "all" or "any"; any other entry is a predicate that needs a uri,
		// a type and an operator allowed for that type.
		try {
			// All mendatory
			if (null == iAllAttr) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'allAttributes'"));
			// Scan attributes
			for (int a = 0 , aCount = iAllAttr.size() ; a < aCount ; a++) {
				// getJsonObject throws ClassCastException when an entry is not an object; the
				// caller's catch reports it as InvalidAttribute.
				JsonObject joAttribut = iAllAttr.getJsonObject(a);
				if (joAttribut.containsKey("allAttributes")) {
					// The counter is raised for each group entry in this array, siblings included,
					// and the raised value is passed down. From -1, groups nested five deep reach
					// 0 to 4 and pass; a sixth reaches 5 and fails.
					iDeepCount++;
					if ( MAX_DEEP_ATTRIBUTE_GROUP < iDeepCount )
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.GroupDepthExceeded", String.valueOf(MAX_DEEP_ATTRIBUTE_GROUP)));
					// Combination only for group as soon as type is set
					String strGroupComb = joAttribut.getString("combination","");
					// A group without a combination gives "" and is rejected as ValueUnknown.
					if ( !_lFilterCombination.contains(strGroupComb) ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", "'combination'"));
					// Scan into group
					_checkAttributeSpec(joAttribut.getJsonArray("allAttributes"), iDeepCount);
				}
				else {
					// On all - uri ...
					String strUri = joAttribut.getString("uri","");
					// Every predicate needs a non-empty uri.
					if ( 0 == strUri.length() ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'uri'"));
					// Possible predicate type
					String strPredicateType = joAttribut.getString("type","");
					// A missing or unknown predicate type is reported as KeyUndefined 'type'.
					if ( !_lPredicateType.contains(strPredicateType) ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'type'"));
					// The default "" matches no operator list, so every predicate must name an
					// operator.
					String strAttrOp = joAttribut.getString("attrOp","");
					// Manage value based on type
					switch(strPredicateType) {
						case "string":
							// A string predicate accepts the string operators or the emptiness
							// tests.
							if (!_lOpAttrString.contains(strAttrOp) && (!_lOpForAll.contains(strAttrOp)) )
								throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidOperator", strPredicateType));
							// attrValue is read as an array; getString throws for any entry that
							// is not a string, and that error reaches the caller's
							// InvalidAttribute wrapper.
							if (joAttribut.containsKey("attrValue")) {
								// Value content single or list values
								JsonArray jaValues = joAttribut.getJsonArray("attrValue");
								int countValue = jaValues.size();
								int countForbiddenValues = _lForbiddenCharactersForAttrValue.size();
								for (int v = 0 ; v < countValue ; v++){
									// Value to analyze
									String strValueAttr = jaValues.getString(v);
									// Check each forbidden character
									for (int f = 0 ; f < countForbiddenValues ; f++) {
										// For example, a value holding a double quote or a square
										// bracket is rejected, and the whole value is put in the
										// message.
										if (-1 != strValueAttr.indexOf(_lForbiddenCharactersForAttrValue.get(f)))
											throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidCharacter",strValueAttr));
									}
								}
							}
							break;
						case "boolean":
							if (!_lOpAttrBoolean.contains(strAttrOp) && (!_lOpForAll.contains(strAttrOp)) )
								throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidOperator", strPredicateType));
							// Value is allowed - could be a list
							if (joAttribut.containsKey("attrValue")) {
								// Here attrValue may be an array or a single string. An empty
								// array is rejected; the ClassCastException for a plain string
								// leads to the catch below.
								try {
									JsonArray jaValues = joAttribut.getJsonArray("attrValue");
									if ( (null == jaValues) || (0 == jaValues.size() ) ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", strPredicateType));
									for (int v = 0 ,listCount = jaValues.size(); v < listCount ; v++){
										// The match ignores case, so "TRUE" passes; an entry that
										// is not a string falls back to "" and is rejected.
										String strb = jaValues.getString(v,"").toLowerCase();
										if ( !(strb.equals("true") || strb.equals("false")) )
											throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", strPredicateType));
									}
								}
								catch (ClassCastException cce) {
									// Possible cast in JsonString
									String strVal = joAttribut.getString("attrValue","").toLowerCase();
									if (!(strVal.equals("true") || strVal.equals("false")))
										throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", strPredicateType));
								}
							}
							break;
						// "number", "integer" and "real" share the numeric operator list and value
						// checks.
						case "number":
						case "integer":
						case "real":
							if (!_lOpAttrNumerical.contains(strAttrOp) && (!_lOpForAll.contains(strAttrOp)) )
								throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidOperator", strPredicateType));
							if ("between".equals(strAttrOp)) {
								// Bounds are checked only when both keys exist; each must be a
								// JSON number, because getJsonNumber throws on a string such as
								// "5".
								if (joAttribut.containsKey("attrValue_1") && joAttribut.containsKey("attrValue_2") ) {
									if (!_isNumerical(joAttribut.getJsonNumber("attrValue_1")))
										throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "'attrValue_1'"));
									if (!_isNumerical(joAttribut.getJsonNumber("attrValue_2")))
										throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "'attrValue_1'"));
								}
							}
							else if (joAttribut.containsKey("attrValue")) {
								// A single numeric value must also be a JSON number and not a
								// numeric string.
								if (!_isNumerical(joAttribut.getJsonNumber("attrValue")))
									throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "'attrValue'"));
							}
							break;
						case "dateTime":
							if (!_lOpAttrDate.contains(strAttrOp) && (!_lOpForAll.contains(strAttrOp)) )
								throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidOperator", strPredicateType));
							// getString with a "" default turns a bound that is not a string into
							// "", which _checkDate rejects.
							if ("between".equals(strAttrOp)) {
								if (joAttribut.containsKey("attrValue_1") && joAttribut.containsKey("attrValue_2") ) {
									_checkDate(joAttribut.getString("attrValue_1",""));
									_checkDate(joAttribut.getString("attrValue_2",""));
								}
							}
							else if (joAttribut.containsKey("attrValue")) {
								// Here getString has no default, so a value that is not a string
								// throws ClassCastException.
								_checkDate(joAttribut.getString("attrValue"));
							}
							break;
					}
				}
			}
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------
	 * Sequence contents - only attribute criteria supported
	 * Example JSON applied on filter persistency
	 * {
	 * 	"toFeedUI": {
	 * 	    "filterCriteria": [
	 *  		{
	 *      	 	"criteriaType": "Sequence",
	 *      	 	"sequenceType": "attribute",
	 *      	 	"allAttributes": [],
	 *      		"enabledWhenFailed": false
	 *  		}
	 * 	    ]
	 * 	}
	 * }
	 * --------------------------------------------------------------------------
	 */
	private static void _checkSequenceSpec(JsonObject iSequenceSpec) throws Exception {
		// A Sequence must have sequenceType "attribute". Each entry of its allAttributes array is
		// an object that carries its own allAttributes list, and each list is checked from depth
		// -1.
		try {
			// One only allowed - This is the type of criterion
			String strSequenceType = iSequenceSpec.getString("sequenceType","");
			// A value outside the criterion list gives KeyUndefined, while a known type other than
			// attribute gives SequenceType; for example "volume" gets the second message and "foo"
			// the first.
			if (!_lCriterionType.contains(strSequenceType))
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'sequenceType'"));
			if (!strSequenceType.equals("attribute"))
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.SequenceType", strSequenceType));
			// Sequences is in fact all Attributes in array - so for each item check the attribute content
			JsonArray jaSequences = iSequenceSpec.getJsonArray("allAttributes");
			// An entry without its own allAttributes passes null, which _checkAttributeSpec
			// reports as KeyUndefined 'allAttributes'.
			for (int j = 0 , c = jaSequences.size() ; j < c ; j++)
				_checkAttributeSpec(jaSequences.getJsonObject(j).getJsonArray("allAttributes"),-1);
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------
	 * Configuration content
	 * Example JSON applied on filter persistency
	 * {
	 * 	"toFeedUI": {
	 * 	    "filterCriteria": [
	 *  		{
	 *      	 	"criteriaType": "config",
	 *      	 	"configurationFilterDefinition": {
	 *      	 		"finalUI": {},
	 *					"bindings": []
	 *      		}
	 *  		}
	 * 	    ]
	 * 	}
	 * }
	 * --------------------------------------------------------------------------
	 */
	private static void _checkConfigurationSpec(JsonObject iConfigurationSpec) throws Exception {

		try {
			String strKeyResult = "configurationFilterDefinition";
			// Only presence and a non-empty object are checked here; the configuration service
			// converts the contents on save and on load. getJsonObject throws when the value is
			// not an object.
			if ( !iConfigurationSpec.containsKey(strKeyResult)
				|| iConfigurationSpec.getJsonObject(strKeyResult).isEmpty() ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", strKeyResult));
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------
	 * Selection path
	 * Example JSON applied on filter persistency
	 * {
	 * 	"toFeedUI":{
	 *				"filterCriteria": [
	 *					{
	 *						"criteriaType": "context",
	 *		    			"addedNodesList":[],
	 *		    			"excludedNodesList:[]
	 *					}
	 *				]
	 * 			}
	 * }
	 * --------------------------------------------------------------------------
	 */
	private static void _checkSelectionSpec(JsonObject iSelectionSpec, String iRootId) throws Exception {

		try {
			// -1 marks an absent list and 0 an empty one; both count as having no path in the test
			// below.
			int addedCount = -1;
			JsonArray jaAdded = null;
			if (iSelectionSpec.containsKey("addedNodesList")) {
				jaAdded = iSelectionSpec.getJsonArray("addedNodesList");
				addedCount = null != jaAdded ? jaAdded.size() : -1;
			}
			int excludeCount = -1;
			JsonArray jaExcluded = null;
			if (iSelectionSpec.containsKey("excludedNodesList")) {
				jaExcluded = iSelectionSpec.getJsonArray("excludedNodesList");
				excludeCount = null != jaExcluded ? jaExcluded.size() : -1;
			}
			// At least one of the two lists must contain a path; missing or empty lists on both
			// sides are rejected.
			if ((1 > addedCount) && (1 > excludeCount) )
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'addedNodesList' / 'excludedNodesList'"));
			// Either list may hold at most 50 paths; the message names the added list when that
			// one is too long, and the excluded list otherwise.
			if ((MAX_SELECTION_PATH < addedCount ) || ( MAX_SELECTION_PATH < excludeCount) )
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.SelectionPathCount", addedCount > MAX_SELECTION_PATH ? "'addedNodesList'" : "'excludedNodesList'"));
			// check added & excluded
			if (0 < addedCount) _checkPath("'addedNodesList'",iRootId, jaAdded);
			if (0 < excludeCount) _checkPath("'excludedNodesList'",iRootId, jaExcluded);
			// A path cannot be both added and excluded
			if (0 < addedCount && 0 < excludeCount) {
				// Paths are compared by their JSON text. For example, if added path 1 equals
				// excluded path 2, DuplicateSelectionPath receives "1" and "2", both counted from
				// 1; at most 50×50 comparisons are made.
				for (int a = 0 ; a < addedCount; a++) {
					String strAddedPath = jaAdded.getJsonArray(a).toString();
					for (int e = 0 ; e < excludeCount; e++) {
						if ( strAddedPath.equals(jaExcluded.getJsonArray(e).toString()) )
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.DuplicateSelectionPath", String.valueOf(a+1), String.valueOf(e+1)));
					}
				}
			}
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------
	 * Volume
	 * Example JSON applied on filter persistency
	 * {
	 * 	"toFeedUI":{
	 *			"filterCriteria": [
	 *				{
	 *					"criteriaType": "volume",
	 *		    			"allVolumes":[
	 *						{
	 *							"parameters":{
	 *								"type":"box",
	 *								"intersection_mode":"fully_in",
	 *								"corner_min":["10","10","10"],
	 *								"corner_max":["100","100","100"],
	 *								"transformation_matrix":[1,0,0,0,1,0,0,0,1,0,0,0]
	 *							}
	 *						}
	 *					]
	 *				}
	 *		]
	 *	}
	 * }
	 * --------------------------------------------------------------------------
	 */
	private static void _checkVolumeSpec(JsonArray iAllVolume, String iRootId, int iDeepCount ) throws Exception {

		// Walks an allVolumes array in the same way as attributes: an entry with its own
		// allVolumes is a group needing a combination, and any other entry must carry checked
		// parameters. The root id is passed down for proximity paths.
		try {
			if (null == iAllVolume) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'allVolumes'"));
			for (int a = 0 , aCount = iAllVolume.size() ; a < aCount ; a++) {
				JsonObject joVolume = iAllVolume.getJsonObject(a);
				if (joVolume.containsKey("allVolumes")) {
					// ---------------------------------------------------------
					// Sub volumes : Top level - combination is mandatory
					// ---------------------------------------------------------
					iDeepCount++;
					// Counting as for attributes from -1, groups nested three deep reach 0 to 2
					// and pass, and a fourth reaches 3 and fails; sibling groups also raise the
					// count.
					if ( MAX_DEEP_VOLUME_GROUP < iDeepCount )
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.GroupDepthExceeded", String.valueOf(MAX_DEEP_VOLUME_GROUP)));
					// Combination only for group as soon as type is set
					String strGroupComb = joVolume.getString("combination","");
					if ( !_lFilterCombination.contains(strGroupComb) ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", "'combination'"));
					// Scan into group
					_checkVolumeSpec(joVolume.getJsonArray("allVolumes"), iRootId, iDeepCount);
				}
				else {
					// On one volume checkt values
					// - mandatory key - 'parameters'
					if (!joVolume.containsKey("parameters")) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.KeyUndefined", "'parameters'"));
					// From here on joVolume points at the parameters object, not the volume entry.
					joVolume = joVolume.getJsonObject("parameters");
					String strIntersection = joVolume.getString("intersection_mode","");
					// The type has no default, so getString throws when it is missing, and the
					// caller reports that as InvalidVolume.
					String strType = joVolume.getString("type");
					// Intersection mode
					if ( !_lVolumeMode.contains(strIntersection) )
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", "'intersection _mode'"));
					// Type of volume
					if (!_lVolumeType.contains(strType)) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueUnknown", strType));
					// Specfici for volume
					if(strType.equals("box")) {
						// Each box corner must be exactly three numeric strings.
						_checkPoint("box / corner_min", joVolume.getJsonArray("corner_min"));
						_checkPoint("box / corner_max", joVolume.getJsonArray("corner_max"));
					}
					else if(strType.equals("sphere")) {
						_checkPoint("sphere / center", joVolume.getJsonArray("center"));
						// The radius must be a numeric JSON string; a JSON number falls back to
						// the "" default and is rejected.
						if ( !_isNumerical(joVolume.getString("radius","")) )
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "sphere 'radius'"));
					}
					else if (strType.equals("proximity")) {
						// Each proximity path must start at the filtered root id.
						_checkPath("proximity", iRootId, joVolume.getJsonArray("root_path_physicalid"));
						if ( !_isNumerical(joVolume.getString("distance","")) )
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "proximity 'distance'"));
					}
					else if (strType.equals("space")) {
						// A space volume passes an empty root id, and _checkPath skips the
						// first-node test for "space", so only the path array's presence is
						// checked.
						_checkPath("space", "", joVolume.getJsonArray("root_path_physicalid"));
						if ( !_isNumerical(joVolume.getString("distance","")) )
							throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.ValueOf", "space 'distance'"));
					} 
				}
			}
		}
		catch (Exception exc) { throw exc;}
	}

	/*
	 * --------------------------------------------------------------------------
	 * Tag
	 * --------------------------------------------------------------------------
	 */
	private static void _checkTagSpec(JsonObject iTagSpec) throws Exception {
		try {
			// tagsDefinition is optional; a tag criterion without it passes unchecked.
			if (iTagSpec.containsKey("tagsDefinition")) {
				JsonObject joTagsHosts = iTagSpec.getJsonObject("tagsDefinition");
				// A null or empty tagsDefinition gives a count below 1 and is rejected as
				// InvalidTag.
				int tagHostCount = null != joTagsHosts ? joTagsHosts.keySet().size() : -1;
				if (1 > tagHostCount)
					throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTag"));
				String[] strPredicates = joTagsHosts.keySet().toArray(new String[0]);
				int countPredicate = strPredicates.length;
				// At most five predicate keys, such as "Color/Red", are allowed.
				if (MAX_PREDICATE_TAG < countPredicate) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicateCount", String.valueOf(MAX_PREDICATE_TAG)));	}
				for (int a = 0 ; a < countPredicate ; a++) {
					String strPredicate = strPredicates[a];
					// String.split drops trailing empty strings, so "Color/Red" gives two parts
					// and passes, while "Color" or "Color/" gives one part and is rejected.
					String[] strPredicateUnit = strPredicate.split("/"); // expected strPredicateUnit = {"<category>","<name>"}
					if (2 > strPredicateUnit.length) {
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicate") + " - " + strPredicate);
					}
					// Check values
					JsonArray jaValues = joTagsHosts.getJsonArray(strPredicate);
					int countValue = jaValues.size();
					// More than ten value objects under one predicate key are rejected.
					if (MAX_VALUE_PREDICATE < countValue) {
						throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicateCValueCount", String.valueOf(MAX_VALUE_PREDICATE)));
					}
					for ( int v = 0 ; v < countValue ; v++ ) {
						// Each value must be JsonObject with type and object tag
						JsonObject joTagSelect = jaValues.getJsonObject(v);
						String[] strKeys = joTagSelect.keySet().toArray(new String[0]);
						int countKeys = strKeys.length;
						int countFound = 0;
						// Only the keys object, type and excluded are allowed. object and type
						// must both be present (countFound 2), and excluded, if present, must be a
						// boolean. The value index in the message counts from 0.
						for (int k = 0 ; k < countKeys ; k++) {
							if (strKeys[k].equals("object") || strKeys[k].equals("type")) countFound++;
							else if (strKeys[k].equals("excluded")) {
								try { joTagSelect.getBoolean("excluded"); }
								catch (Exception exc) { throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicateValue", strPredicate+"("+String.valueOf(v)+")")); }
							}
							else throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicateValue", strPredicate+"("+String.valueOf(v)+")"));
						}
						if (2 != countFound) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidTagPredicateValue", strPredicate+"("+String.valueOf(v)+")"));
					}
				}
			}
		} catch (Exception exc) { throw exc; }
	}

	/*
	 * --------------------------------------------------------------------------
	 * Utilities
	 * --------------------------------------------------------------------------
	 */
	private static void _checkPath(String iPathType, String iRootId, JsonArray iPaths) throws Exception {

		// A missing path list is reported with the kind of path being checked.
		if ((null == iPaths)) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.PathTypeNotFound", iPathType));
		// Selection lists must contain paths longer than the root alone; other callers allow
		// single-node paths.
		boolean checkNotMinOneNode = iPathType.equals("'addedNodesList'") || iPathType.equals("'excludedNodesList'");
		for (int p = 0 , pCount = iPaths.size() ; p < pCount ; p++) {
			JsonArray jaPath = iPaths.getJsonArray(p);
			// For selection lists a one-node path fails. Otherwise, apart from "space", the first
			// node must equal the root id: [root, a] passes and [a, b] fails, with the path index
			// counted from 1.
			if ((checkNotMinOneNode) && (1 == jaPath.size()))                         throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidRootPath", iPathType, String.valueOf(p+1)));
			else if ((!iPathType.equals("space") && (!iRootId.equals(jaPath.getString(0)))) )  throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidRootPath", iPathType, String.valueOf(p+1)));
		}
	}

	private static void _checkPoint(String iPointType, JsonArray iPoint) throws Exception {
		// A point must be an array of exactly three numeric strings; getString throws for number
		// entries.
		if (null == iPoint)                           throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.PointNotDefined", iPointType));
		int countValue = iPoint.size();
		if (3 != countValue)                          throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.PointValuesCount", iPointType));
		for (int v = 0 ; v < countValue ; v++) {
			String strValue = iPoint.getString(v);
			if (!_isNumerical(strValue))              throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.PointValue", iPointType, String.valueOf(v+1)));
		}
	}

	private static boolean _isNumerical(String iValue) {
		// Tries a long first and then a double: "12", "-0.5" and "1e3" pass, while "12a" and ""
		// fail.
		if (null == iValue || iValue.isEmpty() )        return false;
		try { Long.parseLong(iValue); return true; }
		catch (Exception exc) {
			try { Double.parseDouble(iValue); return true;}
			catch (Exception exc2) {}
		}
		return false;
	}

	private static boolean _isNumerical(JsonNumber iValue) {
		if (null == iValue )        return false;
		// longValueExact accepts integral values such as 3; it throws for 2.5, which is then read
		// through doubleValue.
		try { iValue.longValueExact(); return true; }
		catch (Exception exc) {
			try { iValue.doubleValue(); return true;}
			catch (Exception exc2) {}
		}
		return false;
	}

	private static void _checkDate(String iDate) throws Exception {

		if (null == iDate ) throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.DateValueUndefined",""));
		// Date.valueOf takes the JDBC escape form year-month-day; other separators or a time part
		// throw IllegalArgumentException, which is reported as InvalidDateValue with the value.
		try { Date.valueOf(iDate); }
		catch (Exception exc) {
			throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidDateValue",iDate));
		}
	}

	// --------------------------------------------------------------------------
	// Json clone
	// --------------------------------------------------------------------------
	/**
	 * Utility - copy of a JsonObject into a builder
	 * @param iJsonObject
	 * @return JsonObjectBuilder copy of iJsonObject
	 */
	public static JsonObjectBuilder clone(JsonObject iJsonObject) {
		// Copies each top-level entry into a new builder, adding nested values as the same
		// instances, so callers can later replace single keys with add.
		JsonObjectBuilder jObjectBuilder = _jsonBuilderFactory.createObjectBuilder();
		iJsonObject.entrySet().forEach(field-> {
			jObjectBuilder.add(field.getKey(),field.getValue());
		});
		return jObjectBuilder;
	}

	/**
	 * Utility - copy of a JsonArray into a builder
	 * @param iJsonArray
	 * @return JsonArrayBuilder copy of iJsonArray
	 */
	public static JsonArrayBuilder clone(JsonArray iJsonArray) {
		// Array counterpart: adds each element as it is to a new builder for callers to extend.
		JsonArrayBuilder jArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
		iJsonArray.forEach(item-> {
			jArrayBuilder.add(item);
		});
		return jArrayBuilder;
	}

	/*
	 * --------------------------------------------------------------------------
	 * Volume representation update - stored values are numbers, displayed values are strings
	 * --------------------------------------------------------------------------
	 */
	private static JsonObject _updateVolumeOnCreate(JsonObject iVolumeSpec, String iRootId) {

		// Initialize result
		JsonObjectBuilder joVolumeBuilder = clone(iVolumeSpec);
		// Allvolumes
		JsonArray jaAllVolumes = iVolumeSpec.getJsonArray("allVolumes");
		// A missing allVolumes counts as 0 entries, and an empty allVolumes array is then written
		// into the result.
		int lvl0Count = null != jaAllVolumes ? jaAllVolumes.size() : 0;
		JsonArrayBuilder jaArrayUI = _jsonBuilderFactory.createArrayBuilder();
		for (int a = 0 ; a < lvl0Count ; a++) {
			JsonObject joData = jaAllVolumes.getJsonObject(a);
			// Entries without their own allVolumes are single volumes converted by
			// _updateBasicVolumeOnCreate; groups recurse with the same root id.
			if (null == joData.getJsonArray("allVolumes"))
				jaArrayUI.add(_updateBasicVolumeOnCreate(joData, iRootId)) ;
			else
				jaArrayUI.add(_updateVolumeOnCreate(joData, iRootId));
		}
		// Replaces the cloned allVolumes with the converted entries.
		joVolumeBuilder.add("allVolumes", jaArrayUI.build());
		return joVolumeBuilder.build();
	}

	private static JsonObject _updateBasicVolumeOnCreate(JsonObject iBasicVolume, String iRootId) {

		JsonObjectBuilder joVolumeBuilder = clone(iBasicVolume);
		JsonObject joSubParams = iBasicVolume.getJsonObject("parameters");
		if (null != joSubParams) {
			// Copy parameters
			JsonObjectBuilder joSubParamBuilder = clone(joSubParams);
			// root id
			if (!joSubParams.containsKey("root_path_physicalid")) {
				JsonArrayBuilder jaPathBuilder = _jsonBuilderFactory.createArrayBuilder();
				jaPathBuilder.add(_jsonBuilderFactory.createArrayBuilder().add(iRootId).build());
				joSubParamBuilder.add("root_path_physicalid", jaPathBuilder.build());
			}
			// The type decides which parameters are turned into numbers; any other type keeps its
			// cloned parameters.
			String strType = joSubParams.getString("type");
			// Updated parameter
			switch(strType) {

				case "box":
					// intersection
					joSubParamBuilder.add("intersection_mode", joSubParams.getString("intersection_mode"));
					String[] strCorner = {"corner_min","corner_max"};
					for (String strPoint : strCorner) {
						JsonArray jaPoint = joSubParams.getJsonArray(strPoint);
						JsonArrayBuilder jaPointBuilder  = _jsonBuilderFactory.createArrayBuilder();
						// Each of the first three coordinates may be a JSON number or a numeric
						// string and is stored as a double, so "10" becomes 10.0.
						for (int c = 0 ; c < 3 ; c++) {
							try {
								jaPointBuilder.add(jaPoint.getJsonNumber(c).doubleValue());
							} catch (Exception exc) {
								jaPointBuilder.add(Double.valueOf(jaPoint.getString(c)).doubleValue());
							}
						}
						joSubParamBuilder.add(strPoint, jaPointBuilder.build());
					}
					JsonArray jaMatrix = joSubParams.getJsonArray("transformation_matrix");
					JsonArrayBuilder jaMatrixBuilder = _jsonBuilderFactory.createArrayBuilder();
					// With no matrix, the default twelve values make the display formula return
					// each corner unchanged.
					if ( null == jaMatrix) {
						double []fValue = {1,0,0,0,1,0,0,0,1,0,0,0};
						for (int m = 0 ; m < 12 ; m++) jaMatrixBuilder.add(fValue[m]);
					} else for (int m = 0 ; m < 12 ; m++) {
						try {
							jaMatrixBuilder.add(jaMatrix.getJsonNumber(m).doubleValue());
						} catch (Exception exc) {
							jaMatrixBuilder.add(Double.valueOf(jaMatrix.getString(m)).doubleValue());
						}
					}
					joSubParamBuilder.add("transformation_matrix", jaMatrixBuilder.build());
					break;

				case "sphere":					
					JsonArray jaCenter = joSubParams.getJsonArray("center");
					JsonArrayBuilder jaCenterBuilder = _jsonBuilderFactory.createArrayBuilder();
					for (int c = 0 ; c < 3 ; c++)  {
						try {
							jaCenterBuilder.add(jaCenter.getJsonNumber(c).doubleValue());
						} catch (Exception exc) {
							jaCenterBuilder.add(Double.valueOf(jaCenter.getString(c)).doubleValue());
						}
					}
					double fRadius = 0;
					// The radius is taken as a JSON number, or else parsed from its string form.
					try {
						fRadius = joSubParams.getJsonNumber("radius").doubleValue();
					} catch (Exception exc) { fRadius = Double.valueOf(joSubParams.getString("radius"));}
					joSubParamBuilder.add("center", jaCenterBuilder.build());
					joSubParamBuilder.add("radius",fRadius);
					break;

				case "space":
				case "proximity":
					// Only the first stored path is kept, wrapped back into a one-element list;
					// for example [[r,a],[r,b]] becomes [[r,a]]. The null branch wraps the whole
					// list instead.
					JsonArray jaPathIdsForProximity = joSubParams.getJsonArray("root_path_physicalid");
					JsonArray jaPathIdForProximity = jaPathIdsForProximity.getJsonArray(0);
					if ( null == jaPathIdForProximity) {
						JsonArrayBuilder jaPathIdForProximityBuilder = _jsonBuilderFactory.createArrayBuilder();
						jaPathIdForProximityBuilder.add(jaPathIdsForProximity);
						jaPathIdForProximity = jaPathIdForProximityBuilder.build();
					}
					else {
						JsonArrayBuilder jaPathIdForProximityBuilder = _jsonBuilderFactory.createArrayBuilder();
						jaPathIdForProximityBuilder.add(jaPathIdForProximity);
						jaPathIdForProximity = jaPathIdForProximityBuilder.build();
					}
					double fDistance = 0;
					// The distance is stored as a double, read as a number or parsed from a
					// string.
					try {
						fDistance = joSubParams.getJsonNumber("distance").doubleValue();
					} catch (Exception exc) { fDistance = Double.valueOf(joSubParams.getString("distance"));}
					joSubParamBuilder.add("root_path_physicalid",jaPathIdForProximity);
					joSubParamBuilder.add("distance", fDistance) ;
					break;
			}
			// Parameters updated
			joVolumeBuilder.add("parameters", joSubParamBuilder.build());
		}
		// Object updated
		return joVolumeBuilder.build();
	}

	// Update volume for GUI display - only received one volume as params.
	private static JsonObject _updateVolumeOnDisplay(JsonObject iVolumeSpec) {

		// Initialize result
		JsonObjectBuilder joVolumeBuilder = clone(iVolumeSpec);
		// Allvolumes
		JsonArray jaAllVolumes = iVolumeSpec.getJsonArray("allVolumes");
		// Mirrors _updateVolumeOnCreate for loading: a missing allVolumes gives an empty array,
		// and each entry is either a single volume or a group to recurse into.
		int lvl0Count = null != jaAllVolumes ? jaAllVolumes.size() : 0;
		JsonArrayBuilder jaArrayUI = _jsonBuilderFactory.createArrayBuilder();
		for (int a = 0 ; a < lvl0Count ; a++) {
			JsonObject joData = jaAllVolumes.getJsonObject(a);
			// Single volumes are converted to display strings; groups recurse.
			if (null == joData.getJsonArray("allVolumes"))
				jaArrayUI.add(_updateBasicVolumeOnDisplay(joData)) ;
			else
				jaArrayUI.add(_updateVolumeOnDisplay(joData));
		}
		joVolumeBuilder.add("allVolumes", jaArrayUI.build());
		return joVolumeBuilder.build();
	}

	private static JsonObject _updateBasicVolumeOnDisplay(JsonObject iBasicVolume) {

		JsonObjectBuilder joVolumeBuilder = clone(iBasicVolume);
		JsonObject joSubParams = iBasicVolume.getJsonObject("parameters");
		if (null != joSubParams) {
			// Copy parameters except transformation matrix
			JsonObjectBuilder joSubParamBuilder = _jsonBuilderFactory.createObjectBuilder();
			joSubParams.entrySet().forEach(item-> {
				String strKey =item.getKey();
				if (!strKey.equals("transformation_matrix"))
					joSubParamBuilder.add(strKey,item.getValue());
			});
			String strType = joSubParams.getString("type");
			// Updated parameter
			switch(strType) {
				case "box":
					// Transformation matrix
					JsonArray jaMatrix = joSubParams.getJsonArray("transformation_matrix");
					// A missing matrix uses the default twelve values, which leave the corners
					// unchanged; stored values may be numbers or numeric strings.
					double []fMatrix = null;
					if (null == jaMatrix) fMatrix = new double[] {1,0,0,0,1,0,0,0,1,0,0,0};
					else {
						fMatrix = new double[12];
						for (int a = 0 ; a < 12 ; a++) {
							try {
								fMatrix[a] = jaMatrix.getJsonNumber(a).doubleValue();
							} catch (Exception exc) {
								fMatrix[a] = Double.parseDouble(jaMatrix.getString(a));
							}
						}
					}

					// Corners min / max with matrix applied
					String[] strCornerId = {"corner_min","corner_max"};
					for (String strCorner : strCornerId) {
						JsonArray jaCorner = joSubParams.getJsonArray(strCorner);
						// Each corner coordinate is read as a number or parsed from a string
						// before the matrix is applied.
						double []fCorner = new double[3];
						for (int a = 0 ; a < 3 ; a++)  {
							try {
								fCorner[a] = jaCorner.getJsonNumber(a).doubleValue();
							} catch (Exception exc) {
								fCorner[a] = Double.parseDouble(jaCorner.getString(a));
							}
						}
						JsonArrayBuilder jaCornerBuilder = _jsonBuilderFactory.createArrayBuilder();
						// Each output coordinate is the product of its matrix row with the input
						// corner, plus matrix term 9, 10 or 11. With the default matrix and
						// corner_min ["10","10","10"] each value becomes "10.0". With row 0 =
						// 1,0,0 and term 9 = 5, x = 10 gives "15.0". Results are written as
						// strings.
						jaCornerBuilder.add(String.valueOf(fCorner[0]*fMatrix[0]+fCorner[1]*fMatrix[1]+fCorner[2]*fMatrix[2]+fMatrix[9]));
						jaCornerBuilder.add(String.valueOf(fCorner[0]*fMatrix[3]+fCorner[1]*fMatrix[4]+fCorner[2]*fMatrix[5]+fMatrix[10]));
						jaCornerBuilder.add(String.valueOf(fCorner[0]*fMatrix[6]+fCorner[1]*fMatrix[7]+fCorner[2]*fMatrix[8]+fMatrix[11]));
						joSubParamBuilder.add(strCorner, jaCornerBuilder.build());
					}
					break;
				case "sphere":
					JsonArray jaCenter = joSubParams.getJsonArray("center");
					JsonArrayBuilder jaCenterBuilder = _jsonBuilderFactory.createArrayBuilder();
					for (int c = 0 ; c < 3 ; c++)  {
						// Numeric center coordinates become strings through String.valueOf, so 10
						// becomes "10.0"; values already stored as strings are kept.
						try {
							jaCenterBuilder.add(String.valueOf(jaCenter.getJsonNumber(c).doubleValue()));
						} catch (Exception exc) {
							jaCenterBuilder.add(jaCenter.getString(c));
						}
					}
					String strRadius = "";
					try {
						// The radius becomes a string in the same way, so a stored 25 is shown as
						// "25.0".
						strRadius = String.valueOf(joSubParams.getJsonNumber("radius").doubleValue());
					} catch (Exception exc) { strRadius = joSubParams.getString("radius");}
					joSubParamBuilder.add("center", jaCenterBuilder.build());
					joSubParamBuilder.add("radius",strRadius);
					break;
				case "space":
				case "proximity":
					String strDistance = "0.0";
					// The distance is rewritten as a string only when present; if the key is
					// missing, the "0.0" default is not written.
					if(joSubParams.containsKey("distance")) {
						try {
							strDistance = String.valueOf(joSubParams.getJsonNumber("distance").doubleValue());
						} catch (Exception exc) {strDistance = joSubParams.getString("distance");}
						joSubParamBuilder.add("distance",strDistance);
					} 
					break;
			}
			// The rebuilt parameters replace the cloned ones when the volume is returned.
			joSubParams = joSubParamBuilder.build();
		}
		joVolumeBuilder.add("parameters", joSubParams);
		return joVolumeBuilder.build();
	}
}
