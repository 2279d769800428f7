/*
 * Stores structure refinement filters and templates as business objects, each holding a JSON
 * specification in the ENOStrSpecDesc attribute plus a Title, and linked by paths to its root, its
 * configurations and the kept, removed and proximity nodes chosen in the UI. Create and update
 * write the JSON first and then rebuild those paths. Reads parse the JSON, upgrade older layouts
 * through _updateSpecDesc and attach a freshly built CV query. executeFilter depends on that read
 * step, because it runs the filterCVQuery that step produces through CVExpandV2 or CVMultiExpand.
 * Static fields hold the shared JSON factories, the expand-service bit mask and the excludeRoot
 * setting.
 */
package com.lanvebex.strRefinement.services;

import com.lanvebex.cv.query.expandV2.CVExpandV2;
import com.lanvebex.cv.query.multiexpand.CVMultiExpand;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.i3dx.kwe.I3DXBOProxy;
import com.lanvebex.i3dx.kwe.I3DXProxyBuilder;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.search.AttributeRefinement;
import com.matrixone.search.MatrixSearch;
import com.matrixone.search.SearchRecord;
import com.matrixone.search.SearchRefinement;
import com.matrixone.search.SearchResult;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.Path;
import matrix.db.Policy;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holds no instance fields: every setting and factory it uses is static, so separate instances
 * share the same query-format state, including the _computeCVQueryOnServer flag that buildCVQuery
 * writes.
 */
public class ENOStrRefinementMgt{

	// Resources/Messages services
	private static final ENOStrRefinementNls _resourcesMgr = new ENOStrRefinementNls();


	/*
	 * Data Persistency implementation
	 * 
	 * The ENOStrRefinementSpecification preserves all information about its Specification by using the following Attributes:
	 * - Title: used for UI display
	 * - ENOStrSpecDesc: JSON including rootPhysicalId, filterUIComponents and refVersion (version of the persistency format)
	 * 
	 */

	private static final String STRREFINEMENT_VAULT 		= null;	// Use current vault
	/**
	 * Revision used when an object is looked up by type and name in strRefinementExists and
	 * _getStrRefinementFromFilterName; createStrRefinement instead creates objects with the first
	 * revision string of the policy.
	 */
	private static final String STRREFINEMENT_DEFAULT_REVISION	= "A";
	private static final String[] STRREFINEMENT_VERSIONS = {"V1", "20x.03"};
	/**
	 * Resolves to the last entry of STRREFINEMENT_VERSIONS, i.e. "20x.03". It is written as
	 * refVersion on every create and update, and _updateSpecDesc rewrites any stored refVersion
	 * containing "V1" to it.
	 */
	private static final String STRREFINEMENT_CURRENT_VERSION = STRREFINEMENT_VERSIONS[STRREFINEMENT_VERSIONS.length - 1];
	private static final String STRREFINEMENT_POLICY 		= "ENOStrRefinementPolicy"; // Policy used for the ENOStrRefinement type
	private static final String STRREFINEMENT_TYPE_SPEC	= "ENOStrRefinementSpecification";
	private static final String STRREFINEMENT_TYPE_TEMPLATE	= "ENOStrRefinementTemplate";

	/**
	 * Three forms of the same attribute name are kept: this Object-typed key suits the
	 * Map<Object,String> given to DomainObject.setAttributeValues, the SELECT_ form is used in
	 * select lists and MQL prints, and the _STRING form builds the AttributeType in
	 * updateStrRefinement.
	 */
	private static final Object ATTRIBUTE_ENOStrSpecDesc 		= "ENOStrSpecDesc";
	private static final String SELECT_ATTRIBUTE_ENOStrSpecDesc 	= "attribute[ENOStrSpecDesc]";
	private static final String ATTRIBUTE_ENOStrSpecDesc_STRING	= "ENOStrSpecDesc";

	private static final Object ATTRIBUTE_Title 		= "Title";
	private static final String SELECT_ATTRIBUTE_Title 	= "attribute[Title]";
	private static final String ATTRIBUTE_Title_STRING	= "Title";

	/**
	 * Path counts selected at the end of the print in getStrRefinementFromId; their values are not
	 * read, but their presence lengthens the dump so that index 8 exists and the kept, removed and
	 * proximity paths are then fetched.
	 */
	private static final String PATH_ENOStrRefRemove_Count= "paths[ENOStrRefinementAbstract.ENOStrRefRemove].count";
	private static final String PATH_ENOStrRefKeep_Count= "paths[ENOStrRefinementAbstract.ENOStrRefKeep].count";
	private static final String PATH_ENOStrRefProximity_Count= "paths[ENOStrRefinementAbstract.ENOStrRefProximity].count";

	/**
	 * Path type names: ROOT and CONFIGURATION are written by _addPathToRoot and
	 * _addPathToConfiguration, KEEP, REMOVE and PROXIMITY by _addSelectedPath; getFiltersFromRoot
	 * queries ROOT paths to find the filters of a root, and _getLogicalIds_Paths builds the same
	 * names from the short suffix.
	 */
	private static final String PATH_STRREFINEMENT_REMOVE 	= "ENOStrRefinementAbstract.ENOStrRefRemove";
	private static final String PATH_STRREFINEMENT_KEEP 	= "ENOStrRefinementAbstract.ENOStrRefKeep";
	private static final String PATH_STRREFINEMENT_PROXIMITY= "ENOStrRefinementAbstract.ENOStrRefProximity";
	private static final String PATH_STRREFINEMENT_ROOT	= "ENOStrRefinementAbstract.ENOStrRefRoot";
	private static final String PATH_STRREFINEMENT_CONFIGURATION= "ENOStrRefinementAbstract.ENOStrRefConfiguration";

	/**
	 * Field separator for every MQL dump; readers split on the regex "\\|" because String.split
	 * treats a bare "|" as alternation. String.split also drops trailing empty fields, which is
	 * why several readers test the array length before reading optional fields.
	 */
	private static final String RECORD_SEPARATOR = "|";

	private static final String SELECT_PHYSICALID 		= "physicalid";
	private static final String SELECT_Description 	= "description";
	private static final String SELECT_Name 	= "name";
	private static final String SELECT_Modified 	= "modified";
	private static final String SELECT_Type		= "type";
	private static final String SELECT_Owner	= "owner";
	private static final String SELECT_Revision = "revision";
	private static final String SELECT_Maturity = "current";
	private static final String SELECT_Project = "project";

	/**
	 * Factories created once with no configuration and reused by every method for building and
	 * parsing JSON.
	 */
	private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
	private static final JsonReaderFactory _jsonReaderFactory = Json.createReaderFactory(null);

	/**
	 * Read by _updateSpecDesc to decide whether to attach filterCVQuery; buildCVQuery sets it to 1
	 * on each call.
	 */
	private static int _computeCVQueryOnServer = 1; // 1: CVQuery is computed on server side

	/**
	 * Maps each expand service name to one bit, so a query format is an OR of these values;
	 * getQueryFormat(String[]) builds such masks and buildCVQuery tests them to decide which query
	 * keys survive.
	 */
	private static final JsonObject  EXPAND_SERVICES = _jsonBuilderFactory.createObjectBuilder()
			.add("none", 		0)
			.add("progressive", 	1)
			.add("expand", 		2)
			.add("expand3d", 	4)
			.build();

	/**
	 * 1 | 2 | 4 gives 7, so by default all three query kinds are kept.
	 */
	private static final int _defaultExpandServices =  
			EXPAND_SERVICES.getInt("progressive") |
			EXPAND_SERVICES.getInt("expand") |
			EXPAND_SERVICES.getInt("expand3d");


	/**
	 * Mask used by buildCVQuery when the options carry no queryFormat.
	 */
	private static int _queryFormat = _defaultExpandServices; // bit mask of EXPAND_SERVICES: 1: progressive, 2: expand, 4: expand3d
	/**
	 * Read from settings when the class loads; if the value is missing or not a decimal integer,
	 * Integer.parseInt throws and class initialisation fails. buildCVQuery and getFilterForExpand
	 * pass it on as excludeRoot.
	 */
	private static int _excludeRoot = Integer.parseInt(ENOStrRefinementSettings.get("ExcludeRootForAttribute"));

	/*
	 *  partialPath is a special flag used until PartialPaths/Interfaces are properly supported
	 */

	private static int _partialPath = 0;

	/*
	 * Get all the filters attached to a root
	 */
	public  JsonObject getStrRefinementsForRoot(String refinementType, String rootPhysicalId, Context context) throws MatrixException {

		// The reply has the shape {"filters" or "templates": {rootPhysicalId: [{name, filterId,
		// filterTitle}, ...]}}, with an empty inner object when nothing matches. Any failure,
		// including an unknown refinementType, aborts the transaction and returns null instead of
		// throwing.
		JsonObjectBuilder result = _jsonBuilderFactory.createObjectBuilder();
		try{
			ArrayList<String> filterCollection = new ArrayList<String>();
			/*
			 * We have to check/get first if we have ENOStrRefinementSpecification associated to rootPhysicalId
			 */
			StringList strRefinementsAssociated = getFiltersFromRoot(context, rootPhysicalId); 
			// Filters found through ENOStrRefRoot paths take priority; the attribute-text search
			// below runs only when no such path references the root.
			String[] filterAssociated = strRefinementsAssociated.toStringArray();

			String command = "";
			// Minimum field count of a record whose title is empty: a path-based record dumps
			// physicalid|name|title, i.e. 2 fields plus the optional title.
			int nbFields = 2;
			if(0 != filterAssociated.length){

				for(String filterPhysicalId : filterAssociated){
					command = "print bus $1 select $2 $3 $4 dump $5";
					// One print per filter id; each output becomes one record in filterCollection
					// and is parsed by the same loop as the query results.
					String records = MqlUtil.mqlCommand( 
							context,
							command,
							new String[]{
									filterPhysicalId,
									SELECT_PHYSICALID,
									SELECT_Name,
									SELECT_ATTRIBUTE_Title,
									RECORD_SEPARATOR});
					filterCollection.add(records);
				}
			}else{ /* No filters has been attached to this ROOT yet */
				// temp query prefixes each record with type, name and revision, so the minimum
				// becomes 5 and the wanted fields shift three places to the right.
				nbFields += 3; // Type, Name, Revision

				/*
				 * Search the filters whose ENOStrSpecDesc references the root
				 */

				String where = "";
				where += SELECT_ATTRIBUTE_ENOStrSpecDesc + " ~= '{\"rootPhysicalId\":\"";
				where += rootPhysicalId;
				where += "\"*'";

				// The where clause matches ENOStrSpecDesc text beginning
				// {"rootPhysicalId":"<root>", the first key written by _buildENOStrSpecDescAsJSON,
				// so only filters of this root and of refinementType are returned.
				command = "temp query bus $1 $2 $3 where $4 select $5 $6 $7 dump $8";
				String queryResults = MqlUtil.mqlCommand( 
						context,
						command, 
						new String[]{
								refinementType,
								"*",
								"*",
								where,
								SELECT_PHYSICALID,
								SELECT_Name,
								SELECT_ATTRIBUTE_Title,
								RECORD_SEPARATOR});

				// One record per output line; empty output yields a single empty string, which the
				// length test below skips.
				String[] filtersResults = queryResults.split("\n");
				for(String items : filtersResults){
					filterCollection.add(items);
				}
			}

			/*
			 * We have all the required filters. We want to return the following structure:
			 * "name": filterSpecificName,
			 * "filterId": filterPhysicalId,
			 * "filterTitle": filterTitle (if not provided = filterName)
			 * 
			 */

			JsonArrayBuilder arrayFiltersBuilder = _jsonBuilderFactory.createArrayBuilder();
			JsonObjectBuilder filtersBuilder = _jsonBuilderFactory.createObjectBuilder();
			int filterIndex = 0;
			String[] filterCollectionTab = filterCollection.toArray(new String[0]);
			for(filterIndex=0;filterIndex<filterCollectionTab.length;filterIndex++){
				String filterData = filterCollectionTab[filterIndex];
				String[] info = filterData.split("\\|");
				int nbElements = info.length;
				// Records with fewer than two fields, such as empty lines, are skipped.
				if(1 < nbElements){

					/*
					 * When creating Filters, Name/Title is automaticaly filled with filterName
					 * thus, protection is required here
					 */

					int lastIndex = nbElements - ((nbElements > nbFields) ? 1 : 0);
					String  filterPhysicalId = info[lastIndex - 2],
							filterName = info[lastIndex - 1],
							filterTitle= (nbElements > nbFields) ? info[lastIndex] : filterName;

					// Create Object for a filter
					JsonObjectBuilder filterIdBuilder = _jsonBuilderFactory.createObjectBuilder();
					filterIdBuilder.add("name", filterName);
					filterIdBuilder.add("filterId", filterPhysicalId);
					filterIdBuilder.add("filterTitle", filterTitle);

					// Populate Array of filter for a same Root
					arrayFiltersBuilder.add(filterIdBuilder.build());
				}
			}
			// build() empties the builder, so the array is built once and that array is added.
			JsonArray arrayFilters = arrayFiltersBuilder.build();
			// The root key is added only when at least one filter was found, so callers see an
			// empty object rather than an empty array.
			if(0 < arrayFilters.size()){
				filtersBuilder.add(rootPhysicalId, arrayFilters);
			}

			// The type is checked only after the queries ran; an unknown type throws into the
			// catch below, which returns null.
			if(refinementType.equals(STRREFINEMENT_TYPE_SPEC)){
				result.add("filters", filtersBuilder.build());
			}else if(refinementType.equals(STRREFINEMENT_TYPE_TEMPLATE)){
				result.add("templates", filtersBuilder.build());
			}else {
				throw new MatrixException("getStrRefinementsForRoot, unknow Refinement type"+ refinementType);
			}

		}catch(Exception ex){
			ex.printStackTrace();
			ContextUtil.abortTransaction(context);
			return null;

		}
		return result.build();

	}

	/**
	 * rootPhysicalId is added first; the where clause in getStrRefinementsForRoot depends on the
	 * stored text starting with that key.
	 */
	private JsonObjectBuilder _buildENOStrSpecDescAsJSON(String rootPhysicalId, String filterName, JsonArray filterUIComponents, String refVersion){

		JsonObjectBuilder result = _jsonBuilderFactory.createObjectBuilder();
		result.add("rootPhysicalId", rootPhysicalId);
		result.add("filterUIComponents", filterUIComponents);
		result.add("refVersion", refVersion);
		return result;
	}

	/**
	 * Runs one search with page size and find limit at Integer.MAX_VALUE and offset 0, so all
	 * matches come back in a single page. The search is wrapped in a read transaction
	 * (startTransaction with false) that is committed on success; on failure it is aborted and the
	 * error rethrown as a MatrixException.
	 */
	private static SearchResult _getMatrixSearchResult(Context context, SearchRefinement[] refinement) throws MatrixException {

		int offset = 0;
		int size =  Integer.MAX_VALUE;

		SearchResult results = null;

		try {  
			ContextUtil.startTransaction(context, false);

			MatrixSearch search = new MatrixSearch();
			search.setPageSize(size);
			search.setFindLimit(size);

			results = search.search(context, refinement, offset);

			ContextUtil.commitTransaction(context);

		}catch(Exception ex){
			// On failure the transaction is aborted and the error is passed on.
			ContextUtil.abortTransaction(context);
			ex.printStackTrace();
			throw new MatrixException(ex);
		}

		return results;
	}

	/**
	 * Asks the policy for its revision string first without opening it; only an empty answer
	 * triggers an open, a second call and a close. createStrRefinement passes 0 and 0 and uses the
	 * result as the revision of the new object.
	 */
	private static String getRevisionString(Context context, String policyName, int ignoreBeforeThisMajor, 
			int ignoreAfterThisMajor) throws MatrixException{

		String revisionString = "";
		Policy policy = new Policy(policyName);

		revisionString = policy.getRevisionString(context, ignoreBeforeThisMajor, ignoreAfterThisMajor);
		if("".equals(revisionString)){
			policy.open(context);
			revisionString = policy.getRevisionString(context, ignoreBeforeThisMajor, ignoreAfterThisMajor);
			policy.close(context);
		}
		return revisionString;
	}


	/**
	 * Moves the object to the InWork state through MQL. On failure it aborts the transaction and
	 * rethrows; createStrRefinement calls it only after its own commit, and only when the
	 * NGFCreateInWork expression is true.
	 */
	private void SetInWorkAsCurrentState(Context context, String ObjectPid) throws ENOStrRefinementException, MatrixException{
		try{
			MqlUtil.mqlCommand(context, false, true, "mod bus $1 current $2", true, new String[]{ObjectPid, "InWork"});
		}catch(Exception ex){
			ContextUtil.abortTransaction(context);
			ex.printStackTrace();
			throw ex;
		}			
	}
	/**
	 * Creation runs in one update transaction: create the object, set the description, write
	 * ENOStrSpecDesc and Title, add root, configuration and selected paths, then commit. After the
	 * commit it may move the object to InWork and reads back owner, revision, maturity and project
	 * for the reply. Any exception aborts the transaction and is rethrown.
	 */
	public JsonObject createStrRefinement(String refinementType, Context context, 
			String filterName,	// Name of the filter				
			String description, 	// Descrption
			JsonArray filterUIComponents, // Filter specification entered in the UI:
			// It is an array 
			String rootPhysicalId,
			String filterTitle,
			String configurationPhysicalId // Stored as rootServiceId when not empty
	) throws ENOStrRefinementException, MatrixException{

		JsonObjectBuilder filterJSONResult = _jsonBuilderFactory.createObjectBuilder();

		try{
			String policyName, vault, revision;
			int modified = 1;

			ContextUtil.startTransaction(context, true);

			// Instantiate the object
			DomainObject boFilter = DomainObject.newInstance(context);

			revision = STRREFINEMENT_DEFAULT_REVISION; // is equal to "A"
			policyName = STRREFINEMENT_POLICY;		// is equal to "ENOStrRefinementPolicy"
			vault = STRREFINEMENT_VAULT;			// Don't set: use the context
			String minorRevision = getRevisionString(context, policyName, 0, 0); 

			String expressionResult = "";
			// modified acts as a flag: 1 means the new object is moved to InWork after the commit.
			modified = 0;
			try{
				// list expression prints nothing when NGFCreateInWork is not defined, and then the
				// value print is skipped. An MQL error sets the result to null, which keeps the
				// default state.
				expressionResult = MqlUtil.mqlCommand(context, "list expression $1", new String[]{"NGFCreateInWork"});
				if(!expressionResult.isEmpty()){
					expressionResult = MqlUtil.mqlCommand(context, "print expression $1 select $2 dump $3", new String[]{"NGFCreateInWork", "value", RECORD_SEPARATOR});
				}
			}catch(MatrixException ex){
				System.out.println("****ENOStrRefinementServer - createStrRefinement: catch due to mql print expression - keep Private state");
				expressionResult = null;
			}
			// Only a value equal to "true", in any case, selects InWork; null, empty or any other
			// value leaves the state the policy gives at creation.
			if((null != expressionResult) && (!expressionResult.isEmpty()) && (expressionResult.equalsIgnoreCase("true"))){
				modified = 1;
			}

			// vault is null here, which by the constant's own comment means the current vault; the
			// revision is the policy's first revision string, not STRREFINEMENT_DEFAULT_REVISION.
			boFilter.createObject(
					context,
					refinementType, 
					filterName,
					minorRevision,
					policyName,
					vault);

			/*
			 * 2) add Description
			 */ 

			boFilter.setDescription(context, description);

			/*
			 * 3) add Attributes with the specification
			 */

			JsonObjectBuilder ENOStrSpecDescJsonBuilder = _buildENOStrSpecDescAsJSON(rootPhysicalId, filterName, filterUIComponents, STRREFINEMENT_CURRENT_VERSION);
			// configurationPhysicalId must not be null; an empty string means no rootServiceId is
			// stored.
			if(0 != configurationPhysicalId.length()) {
				ENOStrSpecDescJsonBuilder.add("rootServiceId", configurationPhysicalId);
			}
			JsonObject ENOStrSpecDescJson = ENOStrSpecDescJsonBuilder.build();
			Map<Object, String> mapAttributes = new HashMap<Object, String>();
			mapAttributes.put(ATTRIBUTE_ENOStrSpecDesc, ENOStrSpecDescJson.toString());
			mapAttributes.put(ATTRIBUTE_Title, filterTitle);
			// ENOStrSpecDesc receives the JSON text and Title receives filterTitle, both in one
			// call.
			boFilter.setAttributeValues(context, mapAttributes);

			/*
			 * 4) add Path to:
			 * → Configuration
			 * → Root
			 */

			_addPathToRoot(context, boFilter, rootPhysicalId);
			// _addPathToRoot and _addPathToConfiguration catch their own exceptions and return a
			// boolean that is not checked here, so a failure in either does not stop the creation.
			// _addSelectedPath below throws on any failure instead, which reaches the catch and
			// aborts the whole creation.
			_addPathToConfiguration(context, boFilter, _getConfigurationIds(filterUIComponents));
			// 5) add the selected paths

			_addSelectedPath(context, boFilter, _getSelectedPathsInFilter(filterUIComponents));


			// The commit happens before the state change and before the physical id is read back,
			// so those steps see the committed object.
			ContextUtil.commitTransaction(context);

			/*
			 * Retrieve result
			 * → Retrieve physical ID
			 * → Retrieve Desc information
			 * → Create the "message" as JSON (is almost the same as <static getStrRefinement>
			 */
			String filterId = boFilter.getInfo(context, SELECT_PHYSICALID);
			if(modified == 1){
				SetInWorkAsCurrentState(context, filterId);
			}
			JsonObjectBuilder filterJSON = _buildENOStrSpecDescAsJSON(rootPhysicalId, filterName, filterUIComponents, STRREFINEMENT_CURRENT_VERSION);
			filterJSON.add("filterTitle", filterTitle);
			filterJSON.add("filterDescription", description);

			// getBasicsInDBFromIds keys its data by the id only for ENOStrRefinementSpecification;
			// for a template it returns an "error" key, getJsonObject(filterId) gives null, and
			// the owner, revision, maturity and project fields are left out.
			JsonObject basics = getBasicsInDBFromIds(context, filterId).getJsonObject(filterId);
			if(null != basics){
				filterJSON.add("filterOwner", basics.getString("owner"));
				filterJSON.add("filterRevision", basics.getString("revision"));
				filterJSON.add("filterMaturity", basics.getString("maturity"));
				filterJSON.add("filterProject", basics.getString("project"));
			}

			JsonArrayBuilder arrayFiltersBuilder = _jsonBuilderFactory.createArrayBuilder();
			arrayFiltersBuilder.add(filterJSON.build());

			// Reply: {"filter" or "template": [spec], "filterId": id}. An unknown type is only
			// detected here, after the commit.
			if(refinementType.equals(STRREFINEMENT_TYPE_SPEC)){
				filterJSONResult.add("filter", arrayFiltersBuilder.build());
				filterJSONResult.add("filterId", filterId);
			}else if(refinementType.equals(STRREFINEMENT_TYPE_TEMPLATE)){
				filterJSONResult.add("template", arrayFiltersBuilder.build());
				filterJSONResult.add("filterId", filterId);
			}else {
				throw new ENOStrRefinementException("unknow Refinement type = " + refinementType); 
			}

		}catch(Exception ex){
			ContextUtil.abortTransaction(context);
			ex.printStackTrace();
			throw ex;
		}
		return filterJSONResult.build();
	}

	/**
	 * Updates a filter in place without its own transaction: reads the stored ENOStrSpecDesc to
	 * keep its rootPhysicalId, writes the new specification and Title, sets the description, then
	 * deletes every path and recreates root, configuration and selected paths. The root therefore
	 * cannot be changed by an update, and the reply carries no filterId or owner fields.
	 */
	public JsonObject updateStrRefinement(String refinementType, 
			final Context context, 
			String name, 
			String description, 
			JsonArray filterUIComponents,
			String newFilterTitle, // Title of the filter	
			String filterPhysicalId // Id of the filter
	) throws ENOStrRefinementException, MatrixException{

		JsonObjectBuilder filterJSONResult = _jsonBuilderFactory.createObjectBuilder();
		JsonArrayBuilder arrayFiltersBuilder = _jsonBuilderFactory.createArrayBuilder();

		StringList selectAttributes = new StringList();
		selectAttributes.add(SELECT_ATTRIBUTE_ENOStrSpecDesc);
		selectAttributes.add(SELECT_Name);
		selectAttributes.add(SELECT_PHYSICALID);
		selectAttributes.add(SELECT_ATTRIBUTE_Title);

		//Declare the collection where the object will be place after select
		BusinessObjectWithSelectList objectList = new BusinessObjectWithSelectList();

		//get the details of  object(s) .
		StringList btnlist = new StringList(filterPhysicalId);
		// Only one id is requested, so the first entry is the filter itself.
		objectList = BusinessObject.getSelectBusinessObjectData(context, btnlist,selectAttributes);

		BusinessObjectWithSelect selectObject = (BusinessObjectWithSelect) objectList.get(0);


		/* 
		 * Should update:
		 * → Title
		 * → Path
		 * → Filters
		 */

		/*
		 * Get ENOStrSpecDesc - retrieve ROOT ID from the last stored JSON Description
		 */

		String ENOStrSpecDesc = selectObject.getSelectData(SELECT_ATTRIBUTE_ENOStrSpecDesc); 
		JsonReader ENOStrSpecDescJsonReader = _jsonReaderFactory.createReader( new StringReader( ENOStrSpecDesc));
		JsonObject oldENOStrSpecDescJson = ENOStrSpecDescJsonReader.readObject();
		ENOStrSpecDescJsonReader.close();

		// The root comes from the stored JSON, not from the caller; getString throws if the key is
		// missing.
		String rootPhysicalId = oldENOStrSpecDescJson.getString("rootPhysicalId");

		/*
		 * Create a new JSON which contains the new Filtering configuration: Selected Filters/Root ID/...
		 */
		JsonObjectBuilder newENOStrSpecDescJsonBuilder = _buildENOStrSpecDescAsJSON(rootPhysicalId, name, filterUIComponents, STRREFINEMENT_CURRENT_VERSION);
		// The configuration stored at creation is kept.
		if(oldENOStrSpecDescJson.containsKey("rootServiceId")) newENOStrSpecDescJsonBuilder.add("rootServiceId", oldENOStrSpecDescJson.get("rootServiceId"));

		/*
		 * Create the Attribute Lists which contain the ENOStrSpecDesc/Title
		 */
		JsonObject ENOStrSpecDescJson = newENOStrSpecDescJsonBuilder.build();
		AttributeList attributes = new AttributeList();
		// Title and ENOStrSpecDesc are replaced together; the new JSON keeps rootServiceId from
		// the old one but otherwise reflects only the caller's filterUIComponents.
		attributes.add(new Attribute(new AttributeType(ATTRIBUTE_ENOStrSpecDesc_STRING), ENOStrSpecDescJson.toString()));
		attributes.add(new Attribute(new AttributeType(ATTRIBUTE_Title_STRING), newFilterTitle));

		/*
		 * Set: Title and ENOStrSpecDesc.
		 */

		selectObject.setAttributeValues(context, attributes);
		selectObject.update(context);

		/*
		 * Domain Object to commit Description and delete currently all Attached filter
		 */
		DomainObject boFilter = new DomainObject(selectObject);
		boFilter.setDescription(context, description);

		// deleteAllPaths also removes the root and configuration paths, which is why they are
		// re-added just below from the stored root id and the new components.
		boFilter.deleteAllPaths(context);

		_addPathToRoot(context, boFilter, rootPhysicalId);
		_addPathToConfiguration(context, boFilter, _getConfigurationIds(filterUIComponents));

		// 5) add the selected paths
		_addSelectedPath(context, boFilter, _getSelectedPathsInFilter(filterUIComponents));

		/*
		 * Create JSON format for the result:
		 */

		JsonObjectBuilder filtersUIComponentsJSON = _buildENOStrSpecDescAsJSON(rootPhysicalId, name ,  filterUIComponents , STRREFINEMENT_CURRENT_VERSION);
		filtersUIComponentsJSON.add("filterTitle", newFilterTitle);
		filtersUIComponentsJSON.add("filterDescription", description);

		arrayFiltersBuilder.add(filtersUIComponentsJSON.build());

		if(refinementType.equals(STRREFINEMENT_TYPE_SPEC)){
			filterJSONResult.add("filter", arrayFiltersBuilder.build());
		}else if(refinementType.equals(STRREFINEMENT_TYPE_TEMPLATE)){
			filterJSONResult.add("template", arrayFiltersBuilder.build());
		}else { 
			throw new ENOStrRefinementException("unknow Refinement type = " + refinementType); 
		}

		return filterJSONResult.build();

	}

	/**
	 * Looks up the object with this type, name and revision "A". Boolean.parseBoolean ignores
	 * case, so a dumped "TRUE" gives true and any other text gives false.
	 */
	public boolean strRefinementExists(Context context, String filterName, String type) throws FrameworkException {

		String cmd = "print bus $1 $2 $3 select exists dump";
		String result = MqlUtil.mqlCommand(context, cmd, new String[]{type, filterName, STRREFINEMENT_DEFAULT_REVISION}); 
		return Boolean.parseBoolean(result);
	}

	/**
	 * Dump fields in order: 0 ENOStrSpecDesc, 1 description, 2 Title, 3 name, 4 revision, 5
	 * current state, 6 owner, 7 project, 8-10 path counts. The reply is {"ENOStrSpecDesc": {...}}
	 * on success, {"error": message, "filterTitle": title} when the stored JSON cannot be parsed,
	 * {"error": "invalidRoot"} when the root is gone, and null when reading fails.
	 */
	public JsonObject getStrRefinementFromId(final Context context, String filterPhysicalId, JsonObject queryOptions) throws FrameworkException{

		JsonObjectBuilder specDesc = _jsonBuilderFactory.createObjectBuilder();
		try{
			String[] results = MqlUtil.mqlCommand(context,  
					"print bus $1 select $2 $3 $4 $5 $6 $7 $8 $9 $10 $11 $12 dump $13",
					new String[]{
							filterPhysicalId,
							SELECT_ATTRIBUTE_ENOStrSpecDesc,
							SELECT_Description,
							SELECT_ATTRIBUTE_Title,
							SELECT_Name,
							SELECT_Revision,
							SELECT_Maturity,
							SELECT_Owner,
							SELECT_Project,
							PATH_ENOStrRefKeep_Count,
							PATH_ENOStrRefRemove_Count,
							PATH_ENOStrRefProximity_Count,
							RECORD_SEPARATOR}
					).split("\\|");

			JsonReader ENOStrSpecDescJsonReader;
			JsonObject oldENOStrSpecDescJson;
			int resultsLength = results.length;

			// An empty dump gives [""], which fails to parse and takes the error branch below; a
			// dump made only of separators gives no elements and an empty reply.
			if(0 != resultsLength){
				String ENOStrSpec;

				ENOStrSpec = results[0];
				oldENOStrSpecDescJson = null;

				try{
					ENOStrSpecDescJsonReader = _jsonReaderFactory.createReader( new StringReader( ENOStrSpec));
					oldENOStrSpecDescJson = ENOStrSpecDescJsonReader.readObject();
					ENOStrSpecDescJsonReader.close();
				}catch(Exception ex){
					/*
					 * Retrieve JSON failed, ENOStrSpecDesc may contains a wrong JSON format. In that case, we just ignore to restore this filter
					 */
					String title = ((2 < resultsLength) ? results[2] : "");
					// The title is taken from index 2 only if the split kept it; the message is
					// printed and the error returned to the caller, so one corrupt filter does not
					// stop a listing.
					String msg = "Restore Filter " + ((0 != title.length()) ? (" '" + title + "' ") : "") + " failed ! (1)";
					System.out.println(" ===> " + msg);
					System.out.println(" Error = " + ex.getMessage());

					specDesc.add("error", ex.getMessage());
					specDesc.add("filterTitle", title);
				}
				if(null != oldENOStrSpecDescJson){
					String rootPhysicalId = oldENOStrSpecDescJson.getString("rootPhysicalId");

					/*
					 * The root must still exist
					 */
					if(_isRelativeRootValid(context, rootPhysicalId)){
						try{
							// queryOptions flows through _updateSpecDesc into buildCVQuery, so it
							// decides which query kinds end up in filterCVQuery.
							JsonObjectBuilder filterDesc = _updateSpecDesc(context, filterPhysicalId, oldENOStrSpecDescJson, queryOptions);
							filterDesc.add("rootPhysicalId", rootPhysicalId);

							/*
							 * Merge ENOStrSpecDesc with the other information on the filter
							 */

							if(1 < resultsLength){
								filterDesc.add("filterDescription", results[1]);
							}
							if(2 < resultsLength){
								filterDesc.add("filterTitle", results[2]);
							}
							if(3 < resultsLength){
								filterDesc.add("filterName", results[3]);
							}
							if(4 < resultsLength){
								filterDesc.add("filterRevision", results[4]);
							}
							if(5 < resultsLength){
								filterDesc.add("filterMaturity", results[5]);
							}
							if(6 < resultsLength){
								filterDesc.add("filterOwner", results[6]);
							}
							if(7 < resultsLength){
								filterDesc.add("filterProject", results[7]);
							}

							/*
							 * Add the kept/removed/proximity paths
							 */
							if(8 < resultsLength){

								// Reached only when the dump kept a field at index 8, the keep
								// count. Each path type is read twice, once for logical ids and
								// once for physical ids, and both are added only when the logical
								// list is not empty.
								String keptLogicalIds, keptPhysicalIds;
								keptLogicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefKeep", "logicalid");

								keptPhysicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefKeep", "physicalid");
								if(!keptLogicalIds.isEmpty()){
									filterDesc.add("addedNodesList_LogicalID", keptLogicalIds);
									filterDesc.add("addedNodesList_PhysicalID", keptPhysicalIds);
								}

								/*
								 * Get ENOStrRefRemove
								 */
								String excludedLogicalIds, excludedPhysicalIds;
								excludedLogicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefRemove", "logicalid");

								excludedPhysicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefRemove", "physicalid");

								if(!excludedLogicalIds.isEmpty()){

									filterDesc.add("excludedNodesList_LogicalID", excludedLogicalIds);
									filterDesc.add("excludedNodesList_PhysicalID", excludedPhysicalIds);
								}

								/*
								 * Get ENOStrRefProximity
								 */
								String proximityLogicalIds, proximityPhysicalIds;
								proximityLogicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefProximity", "logicalid");
								proximityPhysicalIds = _getLogicalIds_Paths(context, filterPhysicalId, "ENOStrRefProximity", "physicalid");
								if(!proximityLogicalIds.isEmpty()){

									filterDesc.add("proximityNodesList_LogicalID", proximityLogicalIds);
									filterDesc.add("proximityNodesList_PhysicalID", proximityPhysicalIds);
								}
							}
							specDesc.add("ENOStrSpecDesc", filterDesc.build());
						}catch(Exception ex){
							System.out.println(" getStrRefinementFromId / Build Filter Specification failed, error = " + ex.getMessage());

							// A failure here aborts the transaction and returns null, which
							// executeFilter reports as a missing or inaccessible filter.
							ContextUtil.abortTransaction(context);
							ex.printStackTrace();
							return null;
						}
					}else{
						specDesc.add("error", "invalidRoot");
					}
				}
			}
		}catch(Exception ex){
			System.out.println(" getStrRefinementFromId / Access to filter failed, error = " + ex.getMessage());

			ContextUtil.abortTransaction(context);
			ex.printStackTrace();
			return null;
		}

		return specDesc.build();
	}

	/**
	 * Reads every path of type ENOStrRefinementAbstract.<pathName> on the filter and returns one
	 * list per path of the quoted ids of its elements, formatted by ArrayList.toString, e.g.
	 * [["a", "b"], ["c"]]. token selects which id is read, "logicalid" or "physicalid". An empty
	 * map gives the empty string.
	 */
	private String _getLogicalIds_Paths(Context context, String filterPhysicalId, String pathName, String token) throws FrameworkException{

		String logicalids = "";
		StringList selectStmts 	= new StringList();

		String[] bids = new String[1];
		bids[0] = filterPhysicalId;

		selectStmts.add("paths[ENOStrRefinementAbstract." + pathName + "].path.element");

		DomainObject bo = DomainObject.newInstance(context, filterPhysicalId);

		MapList selectBusObjPathResults = DomainObject.getInfo(context, bids, selectStmts);
		Map<?, ?> objectMaps = (Map<?, ?>) selectBusObjPathResults.get(0);

		int nbNodes = 0;
		// The number of entries in the map from the path-element select is used as the count of
		// element indexes to read.
		Set<?> objectEntry = objectMaps.entrySet();

		if(objectEntry.isEmpty()){
			// Keep as is
		}else{

			for(Object entry : objectEntry){
				nbNodes = nbNodes + 1;
			}

			List<ArrayList<String>> paths = new ArrayList<ArrayList<String>>();
			for(int nodeIndex = 0; nodeIndex < nbNodes;nodeIndex++) {

				/*
				 * Retrieve FULL Path
				 */ 
				StringList selectPath = bo.getInfoList(context, "paths[ENOStrRefinementAbstract." + pathName + "].path.element[" + nodeIndex +"]."+ token);

				// For element index nodeIndex the select above returns that element's id across
				// all paths, so each list in paths holds one position, not one path.
				ArrayList<String> nodeList = new ArrayList<String>();

				int i = 0; //starting from 0
				while (i < selectPath.size()) {

					String nodeId = (String) selectPath.get(i); // get the element

					// Empty ids are dropped, so a shorter path simply contributes nothing at
					// deeper positions.
					if(!nodeId.isEmpty()){
						nodeList.add("\"" + nodeId + "\"");
					}
					i++;
				}
				paths.add(nodeList);
			}

			/*
			 * paths contains one list per path element index:
			 * from [[0,2,4,6],[10,a,7e]]
			 * we have to create
			 * [[0,10],[2,a],[4,7e],[6]]
			 */

			List<ArrayList<String>> weaved = new ArrayList<ArrayList<String>>();
			// The number of output lists is the size of the first position list; output list k
			// collects entry k of every position list. If the first list is empty the result is
			// "[]", which callers see as a non-empty string.
			for(int level = 0; level < paths.get(0).size(); level++){
				ArrayList<String> mergedNodeSublist = new ArrayList<String>();
				for(int nodeIndex = 0; nodeIndex < nbNodes; nodeIndex++){
					if(paths.get(nodeIndex).size() > level){
						String id = paths.get(nodeIndex).get(level);
						if(!id.isEmpty()){
							mergedNodeSublist.add(id);
						}
					}
				}
				weaved.add(mergedNodeSublist); 
			}

			logicalids = weaved.toString();
		}
		return logicalids;
	}

	/**
	 * Dump fields in order: 0 owner, 1 modified, 2 Title, 3 name, 4 type, 5 revision, 6 current, 7
	 * project. Only an ENOStrRefinementSpecification yields {filterPid: {...}}; any other type, or
	 * a FrameworkException from the print, yields {"error": {filterId, msg, eventID: "error"}}.
	 */
	public JsonObject getBasicsInDBFromIds(Context context, String filterPid) throws ENOStrRefinementException{
		JsonObjectBuilder	basics = _jsonBuilderFactory.createObjectBuilder();
		try{
			String[] results = null;
			results = MqlUtil.mqlCommand(context,  
					"print bus $1 select $2 $3 $4 $5 $6 $7 $8 $9 dump $10",
					new String[]{
							filterPid,
							SELECT_Owner,
							SELECT_Modified,
							SELECT_ATTRIBUTE_Title,
							SELECT_Name,
							SELECT_Type,
							SELECT_Revision,
							SELECT_Maturity,
							SELECT_Project,
							RECORD_SEPARATOR}
					).split("\\|");
			if(0 != results.length){

				String FilterBasicsInformation = null;
				JsonObjectBuilder info = _jsonBuilderFactory.createObjectBuilder();
				info.add("filterId", filterPid);
				info.add("owner", results[0]);
				info.add("modified", results[1]);
				info.add("filterTitle", results[2]);
				info.add("filterName", results[3]);

				info.add("revision", results[5]);
				info.add("maturity", results[6]);
				info.add("project", results[7]);

				if(!results[4].equals(STRREFINEMENT_TYPE_SPEC)){
					JsonObjectBuilder match = _jsonBuilderFactory.createObjectBuilder();
					match.add("filterId", filterPid);
					match.add("msg", "Filter does not exist");
					FilterBasicsInformation = "error";
					match.add("eventID", FilterBasicsInformation);
					basics.add("error", match.build());
				}else{
					FilterBasicsInformation = filterPid;
					basics.add(FilterBasicsInformation, info.build());
				}
			}
		}catch(FrameworkException ex){ // Filter does not exist
			JsonObjectBuilder match = _jsonBuilderFactory.createObjectBuilder();
			match.add("filterId", filterPid);
			match.add("msg", "Filter does not exist");
			String FilterBasicsInformation = "error";
			match.add("eventID", FilterBasicsInformation);
			basics.add("error", match.build());
			return basics.build();
		}

		return basics.build();
	}

	/**
	 * True only if Integer.parseInt accepts s: "42" and "-7" pass, while "4.2", "3000000000"
	 * (beyond int range) and null give false.
	 */
	public boolean isAnInteger(String s) {
		boolean isValidInteger = false;
		try
		{
			Integer.parseInt(s);

			// s is a valid integer

			isValidInteger = true;
		}
		catch (NumberFormatException ex)
		{
			// s is not an integer
		}

		return isValidInteger;
	}

	/**
	 * Returns the print output for the filter of this type and name at revision "A", selecting
	 * only ENOStrSpecDesc.
	 */
	private String _getStrRefinementFromFilterName(Context context, String filterName, String type) throws FrameworkException {

		String cmd = "print bus $1 $2 $3 select $4";
		String result = MqlUtil.mqlCommand(context, cmd, new String[]{type, filterName, STRREFINEMENT_DEFAULT_REVISION, SELECT_ATTRIBUTE_ENOStrSpecDesc}); 
		return result;
	}


	/**
	 * Builds a business-object proxy for ENOStrRefinementSpecification and returns the name it
	 * reports; any failure is rethrown as a FrameworkException.
	 */
	public String getDefaultName(String mcnType,
			Context context, String name) throws MatrixException {
		String defaultName = null;

		try {
			I3DXProxyBuilder builder = new I3DXProxyBuilder();
			I3DXBOProxy proxy = builder.buildBusinesssObjectProxy(context, STRREFINEMENT_TYPE_SPEC, null);
			defaultName = proxy.getValue(context, SELECT_Name).asString();
			return defaultName;
		} catch (Exception ex) {
			throw new FrameworkException(ex);
		}

	}

	/*
	 * Get all filters of type refinementType with the given name.
	 */
	public JsonObject getStrRefinement(String refinementType, 
			Context context, 
			String filterName) throws MatrixException {

		// Finds all objects of refinementType with one full search, then keeps those whose name
		// equals filterName exactly and case-sensitively. Each match becomes either {"error":
		// "invalidRoot"} or its upgraded specification with description, title, name, revision,
		// maturity, owner and project. If the first match has an invalid root, the whole reply is
		// {"error": "invalidRoot"}; otherwise it is {"filter" or "template": [...]}.
		JsonObjectBuilder result = _jsonBuilderFactory.createObjectBuilder();

		// Filter Type in where clause
		AttributeRefinement attributeRefinement = new AttributeRefinement("TYPE", refinementType);
		SearchRefinement searchRefs[] = new SearchRefinement[] {attributeRefinement};

		// All objects of the type are fetched in one search, then filtered by exact name in the
		// loop below. A failed search throws.
		SearchResult searchResult = _getMatrixSearchResult(context, searchRefs);
		SearchRecord[] searchRecords = searchResult.getRecords();

		String[] physicalIds = new String[searchRecords.length];

		for (int i = 0; i < physicalIds.length; i++) {
			// getMXId gives the object id of each hit; these ids feed the single batched select
			// below.
			physicalIds[i] = searchRecords[i].getMXId();
		}

		StringList selectBusStmtList = new StringList();
		selectBusStmtList.add(SELECT_ATTRIBUTE_ENOStrSpecDesc);
		selectBusStmtList.add(SELECT_PHYSICALID);
		selectBusStmtList.add(SELECT_Name);
		selectBusStmtList.add(SELECT_Description);
		selectBusStmtList.add(SELECT_ATTRIBUTE_Title);
		selectBusStmtList.add(SELECT_Revision);
		selectBusStmtList.add(SELECT_Maturity);
		selectBusStmtList.add(SELECT_Owner);
		selectBusStmtList.add(SELECT_Project);

		// Create JSON Array
		JsonArrayBuilder resultArrayBuilder = _jsonBuilderFactory.createArrayBuilder();

		//Get the data of the object
		BusinessObjectWithSelectList filterObjectList = BusinessObject.getSelectBusinessObjectData(context, physicalIds, selectBusStmtList);

		for (int j = 0; j < filterObjectList.size(); j++) {
			BusinessObjectWithSelect filterObject = (BusinessObjectWithSelect) filterObjectList.get(j);
			if(0 == filterName.compareTo(filterObject.getSelectData(SELECT_Name).toString())){
				String ENOStrSpecDesc = filterObject.getSelectData(SELECT_ATTRIBUTE_ENOStrSpecDesc); 

				JsonReader ENOStrSpecDescJsonReader = _jsonReaderFactory.createReader( new StringReader( ENOStrSpecDesc));
				JsonObject ENOStrSpecDescJson = ENOStrSpecDescJsonReader.readObject();
				ENOStrSpecDescJsonReader.close();

				// Parsing and getString run without a try, so a malformed ENOStrSpecDesc on any
				// matching object throws out of this method.
				String rootPhysicalId = ENOStrSpecDescJson.getString("rootPhysicalId");

				// Add filter in Array
				JsonObjectBuilder filterJSON = _jsonBuilderFactory.createObjectBuilder();

				/* 
				 * Check that the root still exists
				 */
				 if(!_isRelativeRootValid(context, rootPhysicalId)){
				 	filterJSON.add("error", "invalidRoot"); 
				 }else{
				 	// getQueryFormat() returns the default mask 7, so the attached filterCVQuery
				 	// keeps all three query kinds.
				 	int queryFormat = getQueryFormat();
				 	filterJSON = _updateSpecDesc(context, filterObject.getSelectData(SELECT_PHYSICALID), ENOStrSpecDescJson, _jsonBuilderFactory.createObjectBuilder().add("queryFormat", queryFormat).build());
 
				 	filterJSON.add("rootPhysicalId", rootPhysicalId);

				filterJSON.add("filterPhysicalid", filterObject.getSelectData(SELECT_PHYSICALID));

				filterJSON.add("filterDescription", filterObject.getSelectData(SELECT_Description));
				filterJSON.add("filterTitle", filterObject.getSelectData(SELECT_ATTRIBUTE_Title));
				filterJSON.add("filterName", filterObject.getSelectData(SELECT_Name));

				filterJSON.add("filterRevision", filterObject.getSelectData(SELECT_Revision));
				filterJSON.add("filterMaturity", filterObject.getSelectData(SELECT_Maturity));
				filterJSON.add("filterOwner",    filterObject.getSelectData(SELECT_Owner));
				filterJSON.add("filterProject",  filterObject.getSelectData(SELECT_Project));
				}
				resultArrayBuilder.add(filterJSON.build());
			}
		}

		JsonArray resultArray = resultArrayBuilder.build();
		// Only the first entry is checked for an error; later invalid-root entries stay in the
		// array as {"error": "invalidRoot"}.
		if(!resultArray.isEmpty() && resultArray.getJsonObject(0).containsKey("error")) {
			result.add("error", "invalidRoot");
		}else{
			if(refinementType.equals(STRREFINEMENT_TYPE_SPEC)){
				result.add("filter", resultArray);
			}else if(refinementType.equals(STRREFINEMENT_TYPE_TEMPLATE)){
				result.add("template", resultArray);
			}else{
				throw new MatrixException("unknow Refinement type" + refinementType);
			}
		}

		return result.build();
	}

	/**
	 * Builds the query set for one filter: the V1 query from ENOCVManager, its conversion to the
	 * progressive V2 form, and, when the model build succeeds, the model's own V2 query. Options
	 * may override queryFormat, excludeRoot and partialPath; queryV2FromModel defaults to 1 and
	 * multiRoot to 0. The final object keeps only the keys allowed by the queryFormat bits.
	 */
	public JsonObject buildCVQuery(String rootPhysicalId, JsonArray filterUIComponents, JsonObject options) {

		_computeCVQueryOnServer = 1;
		int currentQueryFormat = _queryFormat;
		int excludeRoot = _excludeRoot;
		int partialPath = _partialPath;

		// Overrides apply only when options is non-null and non-empty; a missing key keeps the
		// static default through getInt's fallback.
		if((null != options) && (0 != options.size())){
			currentQueryFormat = options.getInt("queryFormat", currentQueryFormat);
			excludeRoot = options.getInt("excludeRoot", excludeRoot);
			partialPath = options.getInt("partialPath", partialPath);
		}
		int page = 0;
		int queryV2FromModel = (null != options) ? options.getInt("queryV2FromModel", 1) : 1;
		int multiRoot		 = (null != options) ? options.getInt("multiRoot", 0) : 0;

		JsonObject cvQueryV1 = ENOCVManager.buildCVQueryV1(rootPhysicalId, filterUIComponents, excludeRoot);
		JsonArray progressiveQueryTemplate   = convertToProgressiveExpandQuery(cvQueryV1.getJsonObject("CVQuery"), page);

		JsonArray cvQueryV2 = _jsonBuilderFactory.createArrayBuilder().build();
		int buildCVQueryV2Failed = 0;

		try{ 
			cvQueryV2 = ENOCVManager.buildCVQueryV2(rootPhysicalId, filterUIComponents, excludeRoot, page);
		}catch(Exception ex){
			// When the V2 build fails, cvQueryV2 stays an empty array and the one converted from V1 is used.
			buildCVQueryV2Failed = 1;
		}
		JsonObjectBuilder cvQuery = _clone(cvQueryV1);
		/*
		 * Add to the query
		 * - The CVQueryV2 from the model (queryV2FromModel is 1 and the build succeeded), plus the one converted from V1 when they differ
		 * - Otherwise the CVQueryV2 converted from V1
		 */
		if(1 == queryV2FromModel && 0 == buildCVQueryV2Failed){
			// With multiRoot 0 only the first model query is used; with multiRoot 1 the whole
			// array is also kept as CVQueryV2mr.
			cvQuery.add("CVQueryV2", cvQueryV2.getJsonObject(0));
			if(1 == multiRoot){
				cvQuery.add("CVQueryV2mr", cvQueryV2);
			}

			// Check if the V1 to V2 conversion matches the model.
			String model_V2 = ""; for(JsonValue v : cvQueryV2) {model_V2 += v.toString();}
			String model_V1 = ""; for(JsonValue v : progressiveQueryTemplate) {model_V1 += v.toString();}
			// The model and V1-converted arrays are compared as concatenated JSON text; when they
			// differ the converted form is kept as CVQueryV2fromV1, as the array for multiRoot 1
			// and as its first object otherwise.
			if(!model_V2.equals(model_V1)){
				cvQuery.add("CVQueryV2fromV1", ((1 == multiRoot) ? progressiveQueryTemplate : progressiveQueryTemplate.getJsonObject(0)));				
			}
		}else {
			// Used when queryV2FromModel is not 1 or the model build threw: the V1-converted query
			// takes the CVQueryV2 slot.
			cvQuery.add("CVQueryV2", progressiveQueryTemplate.getJsonObject(0));
			if(1 == multiRoot){
				cvQuery.add("CVQueryV2mr", progressiveQueryTemplate);
			}
		}

		JsonObject cvQueryTMP = cvQuery.build();
		JsonObjectBuilder cvQueryBuilder = _jsonBuilderFactory.createObjectBuilder();

		// Copied into an effectively final local so the lambda can read it.
		final int filterOutQueryFormat = currentQueryFormat;
		cvQueryTMP.entrySet().forEach(s -> {
			String key = s.getKey();
			// Example: queryFormat 1 keeps CVQueryV2 and drops CVQuery and CVQuery3D; 7 keeps all
			// three. CVQueryV2mr and CVQueryV2fromV1 pass whenever present, and any other key of
			// the V1 query is dropped.
			if(key.equals("CVQueryV2") && (0 != (filterOutQueryFormat & EXPAND_SERVICES.getInt("progressive")))){
				cvQueryBuilder.add(key, s.getValue());
			}else if(key.equals("CVQuery") && (0 != (filterOutQueryFormat & EXPAND_SERVICES.getInt("expand")))){
				cvQueryBuilder.add(key, s.getValue());
			}else if(key.equals("CVQuery3D") && (0 != (filterOutQueryFormat & EXPAND_SERVICES.getInt("expand3d")))){
				cvQueryBuilder.add(key, s.getValue());
			}else if(key.equals("CVQueryV2mr")){
				cvQueryBuilder.add(key, s.getValue());
			}else if(key.equals("CVQueryV2fromV1")){
				cvQueryBuilder.add(key, s.getValue());
			}
		});

		return cvQueryBuilder.build();
	}

	public String getCurrentSpecVersion() {
		return ENOCVManager.getCurrentSpecVersion();
	}

	/**
	 * Copies the entries into a new builder so keys can be added or replaced;
	 * JsonObjectBuilder.add replaces a key that already exists.
	 */
	private static JsonObjectBuilder _clone(JsonObject jsonObject){
		JsonObjectBuilder jsonObjectCloneBuilder = _jsonBuilderFactory.createObjectBuilder();
		jsonObject.entrySet().forEach(s -> {
			jsonObjectCloneBuilder.add(s.getKey(), s.getValue());
		});
		return jsonObjectCloneBuilder;
	}

	/*
	 * JSON ENOStrSpecDesc changed to more efficiency. If none existing key do not
	 * align with the new format then this service reformat ENOStrSpecDesc.
	 * This Method should be call each time ENOStrSpecDesc is retrieve from the DB.
	 */
	private JsonObjectBuilder _updateSpecDesc(Context context, String filterPhysicalId, JsonObject oldENOStrSpecDescJson, JsonObject queryOptions){

		/*
		 * Create a new JSON SpecDesc from the stored one
		 */
		JsonObjectBuilder newENOStrSpecDescJsonBuilder = _clone(oldENOStrSpecDescJson);

		// Every read specification gets a serviceId, copied from rootServiceId, or "" when none
		// was stored at creation.
		String serviceId = oldENOStrSpecDescJson.getString("rootServiceId", "");
		newENOStrSpecDescJsonBuilder.add("serviceId", serviceId);
		// getString throws if rootPhysicalId is missing; the components are normalised to the
		// toFeedUI layout before the query is built from them.
		JsonArray filterUIComponents = _upgradeFilterSpecification(oldENOStrSpecDescJson.getString("rootPhysicalId"), oldENOStrSpecDescJson.getJsonArray("filterUIComponents"));
		newENOStrSpecDescJsonBuilder.add("filterUIComponents", filterUIComponents);

		String refVersion = oldENOStrSpecDescJson.getString("refVersion");
		// indexOf matches "V1" anywhere in the text; the current version "20x.03" does not contain
		// it, so an upgraded specification is left alone next time. A missing refVersion makes
		// getString throw.
		int idx = refVersion.indexOf("V1"); // Upgrade format from V1 to the current format
		if(-1 != idx){
			newENOStrSpecDescJsonBuilder.add("refVersion", STRREFINEMENT_CURRENT_VERSION);
			// V1 specifications get empty filterDescription and filterTitle keys;
			// getStrRefinementFromId and getStrRefinement add the database values afterwards,
			// which replace them.
			newENOStrSpecDescJsonBuilder.add("filterDescription", "");
			newENOStrSpecDescJsonBuilder.add("filterTitle", "");
		}

		String rootPhysicalId = oldENOStrSpecDescJson.getString("rootPhysicalId");
		if(1 == _computeCVQueryOnServer){
			JsonObject cvQuery = buildCVQuery(rootPhysicalId, filterUIComponents, queryOptions);
			// filterCVQuery is held as JSON text, not as an object; executeFilter parses it back.
			newENOStrSpecDescJsonBuilder.add("filterCVQuery", cvQuery.toString());
		}

		return newENOStrSpecDescJsonBuilder;
	}

	/*
	 * Support evolution: upgrade the filter Specification to the toFeedUI format,
	 * with a leading toFeedUI combinationOfSpecification holding the rootIds.
	 * 
	 * Support both enviromment with and without toFeedUI within the filterUIComponents
	 */

	private JsonArray _upgradeFilterSpecification(String root, JsonArray filters){

		JsonArray result = null;

		/*
		 * Step0 → identify if interaction are with or without toFeedUI
		 * Simple solution: try/catch
		 */
		int firstFilterToPatch = 0;
		// Empty filters make getJsonObject(0) below throw IndexOutOfBoundsException, which is not
		// caught here.
		int filtersNbElement = filters.size();

		try{
			// Probe only: firstFilterToPatch becomes 1 when element 0 is an object whose toFeedUI
			// is absent or an object, and stays 0 when either cast throws ClassCastException.
			filters.getJsonObject(0).getJsonObject("toFeedUI");
			firstFilterToPatch = 1;
		}catch (ClassCastException e){
			firstFilterToPatch = 0;
		}

		JsonArrayBuilder rootIdArray = _jsonBuilderFactory.createArrayBuilder();

		// One root per element from firstFilterToPatch on; e.g. three elements with an object
		// first element give rootIds [root, root].
		for(int l=firstFilterToPatch;l<filtersNbElement;l++){
			rootIdArray.add(root);
		}
		JsonArray rootId = rootIdArray.build();

		/*
		 *  This JSON will be used later anyway, begin to build it
		 */

		JsonObjectBuilder combinationOfSpecification = _jsonBuilderFactory.createObjectBuilder();
		combinationOfSpecification.add("combinationOfSpecification", "union");
		combinationOfSpecification.add("keepChildren", true);
		// Have to create the "RootId" Array. 
		combinationOfSpecification.add("rootIds", rootId);

		// Leading element {"toFeedUI": {"combinationOfSpecification": "union", "keepChildren":
		// true, "rootIds": [...]}}, used by every branch that has to insert one.
		JsonObject toFeedUIcombinationOfSpecification = _jsonBuilderFactory.createObjectBuilder().add("toFeedUI", combinationOfSpecification.build()).build();

		try{

			JsonObject firstFilter = filters.getJsonObject(0);
			if(firstFilter.containsKey("toFeedUI")){

				/*
				 * We have to check if combinationOfSpecification exists:
				 * - insert it if not found
				 * - make sure that rootIds exists in the combinationOfSpecification JSON and update if required
				 */
				JsonObject toFeedUIdescription = firstFilter.getJsonObject("toFeedUI");
				// A combinationOfSpecification already present is kept; only a missing rootIds is
				// added, by rebuilding the array with a new first element and the rest unchanged.
				if(toFeedUIdescription.containsKey("combinationOfSpecification")){ // Exists
					/*
					 * Check: rootIds exists ? if not add it
					 */
					if(!toFeedUIdescription.containsKey("rootIds")){
						JsonObjectBuilder toFeedUIdescriptionBuilder = _clone(toFeedUIdescription);
						toFeedUIdescriptionBuilder.add("rootIds", rootId);
						JsonArrayBuilder filtersToFlat = _jsonBuilderFactory.createArrayBuilder();
						filtersToFlat.add(_jsonBuilderFactory.createObjectBuilder().add("toFeedUI", toFeedUIdescriptionBuilder.build()).build());

						for(int l=1;l<filtersNbElement;l++){
							filtersToFlat.add(filters.getJsonObject(l));
						}
						filters = filtersToFlat.build();
					}
				}else{
					// Inserted into the leading toFeedUI, whose own keys are kept.
					JsonObjectBuilder toFeedUIdescriptionBuilder = _clone(toFeedUIcombinationOfSpecification.getJsonObject("toFeedUI"));
					// Defaults go in first and the stored toFeedUI keys after, so stored values
					// win on any shared key.
					toFeedUIdescription.forEach(toFeedUIdescriptionBuilder::add);
					filters = _jsonBuilderFactory.createArrayBuilder(filters).set(0, _jsonBuilderFactory.createObjectBuilder().add("toFeedUI", toFeedUIdescriptionBuilder).build()).build();
				}
				result = filters;
			}else{
				// Structure without toFeedUI: wrap the whole specification after the combinationOfSpecification
				JsonArrayBuilder filtersToFlat = _jsonBuilderFactory.createArrayBuilder();
				// First element without toFeedUI: the result is [[leading, {"toFeedUI":
				// filters}]], the whole old array nested under one toFeedUI and wrapped in an
				// outer array.
				filtersToFlat.add(toFeedUIcombinationOfSpecification);
				filtersToFlat.add(_jsonBuilderFactory.createObjectBuilder().add("toFeedUI", filters).build());
				result = _jsonBuilderFactory.createArrayBuilder().add(filtersToFlat.build()).build();
			}

		}catch (ClassCastException e){ // Structure without toFeedUI. Add them all

			// Filter does not contain toFeedUI. Add them to the filterUIComponents all single row.
			JsonArrayBuilder filterUIComponents = _jsonBuilderFactory.createArrayBuilder(); 

			// Reached when element 0 or its toFeedUI is not an object: the result is [[leading,
			// {"toFeedUI": e0}, {"toFeedUI": e1}, ...]]; a non-object element makes
			// getJsonObject(i) throw out of the method.
			filterUIComponents.add(toFeedUIcombinationOfSpecification);
			for(int i=0;i<filtersNbElement;i++){
				JsonObjectBuilder tmp = _jsonBuilderFactory.createObjectBuilder();
				tmp.add("toFeedUI", filters.getJsonObject(i));
				filterUIComponents.add(tmp.build());
			}
			result = _jsonBuilderFactory.createArrayBuilder().add(filterUIComponents.build()).build();
		}

		return result;		
	}

	/**
	 * Runs a stored filter. The request must carry filterId and may carry appQueryParam.
	 * queryFormat picks the engine: exactly 1 (progressive) uses CVExpandV2, any other value
	 * CVMultiExpand. The reply is {"filteredRoot": root, "filtered": engine result}, or null when
	 * the retrieved filter has no ENOStrSpecDesc.
	 */
	public JsonObject executeFilter( Context context,
			JsonObject request,
			int queryFormat,
			JsonObject queryOptions
			) throws ENOStrRefinementException{


		JsonObject result = null;

		if(null == context || null == request){ // Invalid arguments
			throw new ENOStrRefinementException("executeFilter: Invalid Arguments");
		}
		try{
			String filterPhysicalId = request.getString("filterId", "");
			if(0 == filterPhysicalId.length()){
				throw new ENOStrRefinementException("Invalid 'filterID' argument");
			}
			/*
			 * Check filter spec
			 */
			JsonObject retrieveFilter = getStrRefinementFromId(context, filterPhysicalId, queryOptions);

			// null means the read failed; an "error" key means unparsable JSON or an invalid root.
			if(null == retrieveFilter){
				throw new ENOStrRefinementException("Filter does not exist or you are not granted to access filter");
			}else if(retrieveFilter.containsKey("error")){
				throw new ENOStrRefinementException("Retrieve filter failed: " + retrieveFilter.getString("error"));
			}else if(!retrieveFilter.containsKey("ENOStrSpecDesc")){
				return result;
			}

			JsonObject oldENOStrSpecDescJSON = retrieveFilter.getJsonObject("ENOStrSpecDesc");

			/*
			 * 2) Build CVQuery expand/progressive
			 */
			String rootPhysicalId = oldENOStrSpecDescJSON.getString("rootPhysicalId");

			// queryOptions decided which keys filterCVQuery holds, so its queryFormat must include
			// the bit of the branch chosen below: the progressive branch reads CVQueryV2 and the
			// other reads CVQuery, and a missing key ends in the generic "Filtering failed"
			// exception.
			JsonString filterCVQuery = oldENOStrSpecDescJSON.getJsonString("filterCVQuery");
			JsonReader jsonBuilderReader = _jsonReaderFactory.createReader(new StringReader(filterCVQuery.getString()));
			JsonObject cvQuery = jsonBuilderReader.readObject();
			jsonBuilderReader.close();

			JsonObject queryParams = request.getJsonObject("appQueryParam");

			JsonObject filteredResult;

			if(EXPAND_SERVICES.getInt("progressive") == queryFormat){
				/*
				 * Progressive Expand
				 */
				JsonObject progressiveExpandQueryTemplate = ENOExpandV2FormatServices.getProgressiveQueryTemplate(rootPhysicalId, cvQuery.getJsonObject("CVQueryV2").getJsonObject("filter"));
				JsonObject fullyResolved = _updateProgressiveExpandQueryWithAppParams(_jsonBuilderFactory.createObjectBuilder()
						.add("CVQueryV2", progressiveExpandQueryTemplate).build(), queryParams);

				/*
				 * Do Execute
				 */
				ByteArrayInputStream filterAsInputStream = new ByteArrayInputStream(fullyResolved.toString().getBytes(StandardCharsets.UTF_8));
				// Both engines read the query as UTF-8 JSON bytes from a stream and return JSON
				// text, which is parsed into the reply.
				CVExpandV2 cvExpandV2 = new CVExpandV2(context);
				String filteredResultAsString = cvExpandV2.runString(filterAsInputStream);

				JsonReader jsonReaderFiltered = _jsonReaderFactory.createReader(new StringReader(filteredResultAsString));
				filteredResult = jsonReaderFiltered.readObject();
				jsonReaderFiltered.close();
			}else{
				/*
				 * Multi Expand
				 */
				JsonObject fullyResolved = _updateMultiExpandQueryWithAppParams(cvQuery, queryParams);

				ByteArrayInputStream filterAsInputStream = new ByteArrayInputStream(fullyResolved.toString().getBytes(StandardCharsets.UTF_8));
				CVMultiExpand cvMultiExpand = new CVMultiExpand(context);
				String filteredResultAsString = cvMultiExpand.runString(filterAsInputStream);

				JsonReader jsonReaderFiltered = _jsonReaderFactory.createReader(new StringReader(filteredResultAsString));
				filteredResult = jsonReaderFiltered.readObject();
				jsonReaderFiltered.close();
			}

			JsonObjectBuilder modelBuilder = _jsonBuilderFactory.createObjectBuilder();
			modelBuilder.add("filteredRoot", rootPhysicalId);
			modelBuilder.add("filtered", filteredResult);
			result = modelBuilder.build();
		}catch(FrameworkException ex){
			// Every exception from the try, including the ENOStrRefinementExceptions raised above,
			// leaves as a new ENOStrRefinementException with a prefixed message.
			throw new ENOStrRefinementException("Retrieve filter failed: " + ex.getMessage());
		}catch(FederatedSearchException e){
			throw new ENOStrRefinementException("Filtering failed: " + e.getMessage());
		}catch(Exception e){
			throw new ENOStrRefinementException("Filtering failed: " + e.getMessage());
		}

		return result;
	}

	/*
	 * Execute a transient filter specification on a root.
	 * Returns { "results": [physicalid, ...] }
	 */

	public JsonObject executeFilterSpecification(Context context, JsonObject filterUIComponents) throws ENOStrRefinementException {

		// Input is {"root_physicalid": id, "filters": [{option?, predicate, operator, tags}]}; the
		// reply lists the physicalid attribute values found in the engine's results.
		JsonObject result = null;

		/* Parsing */
		if(!filterUIComponents.containsKey("root_physicalid")){ // Invalid arguments
			throw new ENOStrRefinementException("Invalid argument: \"root_physicalid\" not found");
		}else if(!filterUIComponents.containsKey("filters")){
			throw new ENOStrRefinementException("Invalid argument: \"filters\" not found");
		}

		try{
			/*
			 * 1) Build query
			 */
			JsonObject cvQuery = _buildCVQueryForSpecification(context, filterUIComponents);

			/*
			 * 2) Execute it
			 */
			try{
				// Errors from query building arrive prefixed "Parse of Filter Specification
				// failed"; errors from execution get "Filtering failed" first, and the outer catch
				// then adds "Build of Query failed", e.g. "Build of Query failed: Filtering
				// failed: ...".
				ByteArrayInputStream filterAsInputStream = new ByteArrayInputStream(cvQuery.toString().getBytes(StandardCharsets.UTF_8));
				CVMultiExpand cvMultiExpand = new CVMultiExpand(context);
				String filteredResultAsString = cvMultiExpand.runString(filterAsInputStream);

				JsonReader jsonReaderFiltered = _jsonReaderFactory.createReader(new StringReader(filteredResultAsString));
				JsonObject filterResult = jsonReaderFiltered.readObject();
				jsonReaderFiltered.close();

				JsonArrayBuilder physicalIdsBuilder = _jsonBuilderFactory.createArrayBuilder();
				String keywords = "physicalid";

				JsonArray data = filterResult.getJsonArray("results");
				int resultsSize = data.size();
				for(int element = 0; element < resultsSize; element++) {
					JsonObject resultsArrayElement = data.getJsonObject(element);
					// Result entries without attributes are skipped; each attribute named
					// physicalid adds its value, so one entry can contribute more than one id.
					if(resultsArrayElement.containsKey("attributes")){
						JsonArray arrayAttributesArray = resultsArrayElement.getJsonArray("attributes");
						int arrayAttributeSize = arrayAttributesArray.size();
						for(int attributeElement = 0; attributeElement < arrayAttributeSize; attributeElement++){
							JsonObject arrayAttributeElement = arrayAttributesArray.getJsonObject(attributeElement);
							if(arrayAttributeElement.getString("name").equals(keywords)){
								physicalIdsBuilder.add(arrayAttributeElement.getString("value"));
							}
						}
					}
				}
				JsonArray nodes = physicalIdsBuilder.build();
				JsonObjectBuilder jsonResultBuilder = _jsonBuilderFactory.createObjectBuilder();
				jsonResultBuilder.add("results", nodes);
				result = jsonResultBuilder.build();

			}catch(FederatedSearchException e){
				throw new ENOStrRefinementException("Filtering failed: " + e.getMessage());
			}catch(Exception ex){
				throw new ENOStrRefinementException("Filtering failed: " + ex.getMessage());
			}
		}catch(ENOStrRefinementException e){
			throw new ENOStrRefinementException("Build of Query failed: " + e.getMessage());
		}

		return result;
	}

	public JsonObject getProgressiveQueryTemplate(String rootPhysicalId, JsonObject filterCVQuery) {
		return ENOExpandV2FormatServices.getProgressiveQueryTemplate(rootPhysicalId, filterCVQuery);		
	}

	/**
	 * Delegates to the multi-root conversion with the given page; buildCVQuery passes page 0.
	 */
	public JsonArray convertToProgressiveExpandQuery(JsonObject cvQuery, int page) {	
		return ENOExpandV2FormatServices.convertToProgressiveExpandMultiRoots(cvQuery,page);
	}

	/*
	 * Update the CVQueryV2 with the App Query:
	 * the graph built from the App Query is added to each expand of the batch.
	 */

	private JsonObject _updateProgressiveExpandQueryWithAppParams(JsonObject cvQuery, JsonObject appQueryParam){

		// cvQuery must be {"CVQueryV2": {..., "batch": {"expands": [...]}}}. The reply is the
		// inner CVQueryV2 object, not wrapped, with batch replaced by {"expands": [...]} in which
		// each expand carries a "graph" built from appQueryParam; other batch keys are not carried
		// over.
		JsonObject queryV2 					= cvQuery.getJsonObject("CVQueryV2");

		JsonObject v2Graph					= ENOExpandV2FormatServices.buildV2GraphProperty(appQueryParam);

		JsonArray expands 					= queryV2.getJsonObject("batch").getJsonArray("expands");

		JsonArrayBuilder expandsBuilder 	= null;
		JsonObjectBuilder CVQueryBuilder 	= null, batchBuilder = null;

		/*
		 * Build new "batch": add the graph to each expand
		 */
		expandsBuilder = _jsonBuilderFactory.createArrayBuilder();

		for(int expandsIndex=0;expandsIndex<expands.size();expandsIndex++) {

			JsonObjectBuilder expandsBuilderSID = _clone(expands.getJsonObject(expandsIndex));
			expandsBuilderSID.add("graph", v2Graph);

			expandsBuilder.add(expandsBuilderSID.build());
		}
		expands = expandsBuilder.build();

		batchBuilder = _jsonBuilderFactory.createObjectBuilder();
		batchBuilder.add("expands", expands);

		CVQueryBuilder = _clone(queryV2);
		CVQueryBuilder.add("batch", batchBuilder);

		return CVQueryBuilder.build();
	}

	private JsonObject _updateMultiExpandQueryWithAppParams(JsonObject cvQuery, JsonObject appQueryParam){

		// Builds the multi-expand query from the stored V1 query: top-level label, select_bo,
		// select_rel and non-filter parameters, then the union, intersection or minus block whose
		// expands each receive the filter parameters.
		JsonObject resultsQueryV1 = cvQuery.getJsonObject("CVQuery");

		JsonObjectBuilder CVQueryFilterBuilder = _jsonBuilderFactory.createObjectBuilder();
		// physicalid and ds6w:type lead both select lists; the same names in appQueryParam are
		// skipped so they are not listed twice.
		JsonArrayBuilder select_bo= _jsonBuilderFactory.createArrayBuilder().add("physicalid").add("ds6w:type");
		JsonArrayBuilder select_rel= _jsonBuilderFactory.createArrayBuilder().add("physicalid").add("ds6w:type");
		JsonArray no_type_filter_bo = _jsonBuilderFactory.createArrayBuilder().add("PLMConnection").add("PLMPort").build();

		// The label is "ExecuteFilter_" followed by the current instant in ISO-8601 UTC form.
		String resultsLabel = "ExecuteFilter" + "_" + java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now());

		JsonObjectBuilder result = _jsonBuilderFactory.createObjectBuilder(),
				boBuilder     = _jsonBuilderFactory.createObjectBuilder(), 
				filtersBuilder= _jsonBuilderFactory.createObjectBuilder();
		// Without appQueryParam the defaults exclude PLMConnection and PLMPort objects and use
		// expand_iter "-1"; with it, those exclusions apply only if the caller passes them.
		if(null == appQueryParam){
			boBuilder.add("select_bo",	select_bo.build());
			boBuilder.add("select_rel", select_rel.build());

			filtersBuilder.add("no_type_filter_bo", no_type_filter_bo);
			filtersBuilder.add("expand_iter","-1");
		}else{
			JsonArray select_bo_from_Params =  appQueryParam.getJsonArray("select_bo");
			if(null != select_bo_from_Params){
				for(int bosIndex=0;bosIndex<select_bo_from_Params.size();bosIndex++) {
					String name = select_bo_from_Params.getString(bosIndex);
					if(name.equals("physicalid") || name.equals("ds6w:type")){
						continue;
					}
					select_bo.add(name);
				}
			}

			JsonArray select_rel_from_Params =  appQueryParam.getJsonArray("select_rel");
			if(null != select_rel_from_Params){
				for(int relsIndex=0;relsIndex<select_rel_from_Params.size();relsIndex++) {
					String name = select_rel_from_Params.getString(relsIndex);
					if(name.equals("physicalid") || name.equals("ds6w:type")){
						continue;
					}
					select_rel.add(name);
				}
			}
			boBuilder.add("select_bo",	select_bo.build());
			boBuilder.add("select_rel", select_rel.build());

			/*
			 * Split global Params in dedicated JSON Object
			 */
			appQueryParam.entrySet().forEach(s -> {
				String key = s.getKey();
				// Keys whose name contains type_filter_bo, type_filter_rel or
				// q.iterative_filter_query, such as no_type_filter_bo, go into every expand; other
				// keys go to the top level beside the selects.
				if(!key.equals("select_bo") && (!key.equals("select_rel")) && (!key.equals("expand_iter"))){
					if( (-1 == key.indexOf("type_filter_bo")) && 
							(-1 == key.indexOf("type_filter_rel")) &&
							(-1 == key.indexOf("q.iterative_filter_query"))){ // not a filter parameter
						boBuilder.add(key, s.getValue());
					}else{
						filtersBuilder.add(key, s.getValue());
					}
				}
			});
			// expand_iter is set on each expand as a string, defaulting to "-1".
			filtersBuilder.add("expand_iter",		appQueryParam.getString("expand_iter","-1"));
		}
		JsonObject boSelects = boBuilder.build();
		JsonObject filtersParams = filtersBuilder.build();

		result.add("label", resultsLabel);
		boSelects.entrySet().forEach(s -> {
			result.add(s.getKey(), s.getValue());
		});

		String queryOperation = "";
		// The operation is picked in the order union, intersection, minus; a CVQuery holding none
		// of them leaves the key empty and the lookup below returns null.
		if(resultsQueryV1.containsKey("union")){
			queryOperation = "union";
		}else if(resultsQueryV1.containsKey("intersection")){
			queryOperation = "intersection";
		}else if(resultsQueryV1.containsKey("minus")){
			queryOperation = "minus";
		}
		JsonObject queryOperationValue = resultsQueryV1.getJsonObject(queryOperation);

		JsonObjectBuilder queryOperationValueClone = _jsonBuilderFactory.createObjectBuilder();
		queryOperationValue.entrySet().forEach(s -> {
			queryOperationValueClone.add(s.getKey(), s.getValue());
		});

		// expand3d is used when present, otherwise expand.
		String expandOrExpand3d = (queryOperationValue.containsKey("expand3d")) ? "expand3d" : "expand";
		JsonArray expands =  queryOperationValue.getJsonArray(expandOrExpand3d);

		/*
		 * We have to add in each Expand operations within expand queries	
		 */
		long expandsArraySize = expands.size();
		JsonArrayBuilder expandsClone = _jsonBuilderFactory.createArrayBuilder();

		for(int expandIndex = 0; expandIndex < expandsArraySize; expandIndex++) {

			JsonObject expandDomElement = expands.getJsonObject(expandIndex);

			// Filter parameters are added first and the expand's own entries after, so the stored
			// expand wins on any shared key.
			JsonObjectBuilder expandDomElementClone = _jsonBuilderFactory.createObjectBuilder();

			/*
			 * Filter parameters and expand_iter
			 */
			filtersParams.entrySet().forEach(s -> {
				expandDomElementClone.add(s.getKey(), s.getValue());
			});

			/*
			 * Merge with found expand
			 */
			expandDomElement.entrySet().forEach(s -> {
				expandDomElementClone.add(s.getKey(), s.getValue());
			});

			expandsClone.add(expandDomElementClone.build());
		}

		queryOperationValueClone.add(expandOrExpand3d, expandsClone.build());
		result.add(queryOperation, queryOperationValueClone.build());

		return result.build();
	}

	/*
	 * Build Advanced filter Query (CVQuery) from the filter Specification:
	 * each filter provides option (keep/remove/cut), predicate, operator (equals/between) and tags.
	 * 
	    {"no_type_filter_bo": ["PLMConnection","PLMPort"], 
	    "root_path_physicalid": [["<rootPhysicalId>"]],
	    "sequence_filter": [{
	        "option": ["seq_keep"],
	        "definition": [{"q.query": "([predicate]:tag1) OR ([predicate]:tag2)"}]
	    }]
	   }
	 */

	private JsonObject _buildCVQueryForSpecification(Context context, JsonObject specification) throws ENOStrRefinementException {

		try{
			// Transient specifications are combined as a union.
			String nextOperator 		= "union";
			String rootPhysicalId		= specification.getString("root_physicalid");

			JsonArray filterUIComponents= specification.getJsonArray("filters");
			int structureFilterSize 	= filterUIComponents.size();

			/*
			 * Filters of the "sequence_filter" section of the query
			 */
			JsonArrayBuilder sequenceFilter = _jsonBuilderFactory.createArrayBuilder();
			for(int filterUIComponentsIndex=0;filterUIComponentsIndex<structureFilterSize;filterUIComponentsIndex++){

				JsonObject filterUI = filterUIComponents.getJsonObject(filterUIComponentsIndex);


				/*
				 * option: keep, remove or cut
				 */
				String seq_type = "seq_keep";
				// option is optional and case-insensitive, defaulting to keep; keep, remove and
				// cut map to seq_keep, seq_remove and seq_cut, and anything else throws.
				if(filterUI.containsKey("option")){
					String editorOption = filterUI.getString("option").toLowerCase(); 
					if(editorOption.equals("keep") || editorOption.equals("remove") || editorOption.equals("cut")){
						seq_type = "seq_" + editorOption;
					}else{ // Invalid option
						throw new ENOStrRefinementException("Invalid option: " + editorOption);
					}
				}
				// verify if operator valid "equals" or "between"

				String attribute = filterUI.getString("predicate");
				// predicate and operator are required: a missing one makes getString throw, which
				// the catch at the end turns into a parse failure.
				String operator = filterUI.getString("operator").toLowerCase();
				if(!operator.equals("equals") && !operator.equals("between")){ // Invalid operator
					throw new ENOStrRefinementException("Invalid Operator: " + operator);
				}

				/*
				 * Very simple. If equ/between
				 */
				String q_semantic_filter = "";
				JsonArray tagList = filterUI.getJsonArray("tags");

				int tagsListSize = tagList.size();
				// An empty tags array is rejected for both operators.
				if(0 == tagsListSize){
					throw new ENOStrRefinementException("Invalid Tags for Predicate: " + attribute);
				}
				if(operator.equals("equals")){
					/*
					 * Equals: OR between all the tags provided
					 */

					String preOperator = ":";
					// Equals example: predicate color with tags [red, blue] gives "([color]:red)
					// OR ([color]:blue) OR ", trimmed below to drop the trailing OR.
					for(int tagsIndex=0;tagsIndex<tagsListSize;tagsIndex++){
						String value = tagList.getString(tagsIndex);
						q_semantic_filter += "([" + attribute + "]" + preOperator + value + ")" + " OR ";

					}
				}else if(operator.equals("between")){
					/*
					 * Between: first tag as lower bound, second tag (or first one) as upper bound
					 */
					String gte = tagList.getString(0), lte = tagList.getString(1, gte);
					// Between example: tags [1, 5] give "([w] >= 1) AND ([w] <= 5)"; a single tag
					// [3] uses 3 for both bounds because getString(1, gte) falls back when index 1
					// is missing. Tags beyond the second are ignored.
					q_semantic_filter += "([" + attribute + "] >= " + gte + ") AND ([" + attribute + "] <= " + lte + ")";
				}
				if(q_semantic_filter.endsWith(" OR ")){
					q_semantic_filter = q_semantic_filter.substring(0, q_semantic_filter.length() - 4); // remove last OR
				}
				// Each component becomes one sequence_filter entry, in input order, with its
				// option and a single q.query definition.
				sequenceFilter.add(_jsonBuilderFactory.createObjectBuilder()
						.add("option", _jsonBuilderFactory.createArrayBuilder().add(seq_type))
						.add("definition", _jsonBuilderFactory.createArrayBuilder()
								.add(_jsonBuilderFactory.createObjectBuilder().add("q.query", q_semantic_filter))));
			}

			/*
			 * Common parameters
			 */
			JsonArray jsonArraySemanticFilters = _jsonBuilderFactory.createArrayBuilder()
					.add(_jsonBuilderFactory.createObjectBuilder()
							.add("no_type_filter_bo", _jsonBuilderFactory.createArrayBuilder().add("PLMConnection").add("PLMPort"))
							.add("root_path_physicalid", _jsonBuilderFactory.createArrayBuilder().add(_jsonBuilderFactory.createArrayBuilder().add(rootPhysicalId)))
							.add("sequence_filter", sequenceFilter))
					.build();

			JsonObjectBuilder jsonBuilder = _jsonBuilderFactory.createObjectBuilder();
			jsonBuilder.add("expand", jsonArraySemanticFilters);

			JsonObject queryFilter = jsonBuilder.build();

			String resultsLabel = "AdvFilterTransient" + "_" + java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now());
			JsonArray boSelects 	= _jsonBuilderFactory.createArrayBuilder().add("physicalid").build();

			/*
			 * Build New Root 
			 */
			JsonObjectBuilder rootCVQuery = _jsonBuilderFactory.createObjectBuilder();

			rootCVQuery.add("label", resultsLabel);
			rootCVQuery.add("select_bo",boSelects);


			// Reply: {"label": "AdvFilterTransient_<instant>", "select_bo": ["physicalid"],
			// "union": {"expand": [{no_type_filter_bo, root_path_physicalid: [[root]],
			// sequence_filter}]}}.
			rootCVQuery.add(nextOperator, queryFilter);

			return rootCVQuery.build(); // CVQuery for execute selection
		}catch(Exception ex){
			// Every failure, including the ENOStrRefinementExceptions above, is rethrown with the
			// prefix "Parse of Filter Specification failed: ".
			throw new ENOStrRefinementException("Parse of Filter Specification failed: " + ex.getMessage());
		}
	}

	/*
	 * Returns [added paths, removed paths, proximity paths] found in the filter specification
	 */

	private JsonArray _getSelectedPathsInFilter(JsonArray filterUIComponents){

		// Reads components from index 1 on, skipping the leading combinationOfSpecification
		// element; each later element's toFeedUI must be an array of criteria objects. The reply
		// is [[added lists], [removed lists], [proximity lists]], the layout _addSelectedPath
		// expects.
		JsonArray addedNodesListLogicalIds;
		JsonArray excludedNodes = null;

		JsonArrayBuilder result 			 = _jsonBuilderFactory.createArrayBuilder(),
				addedResult 			 = _jsonBuilderFactory.createArrayBuilder(),
				removedResult 			 = _jsonBuilderFactory.createArrayBuilder(),
				proximityPathResult 	 = _jsonBuilderFactory.createArrayBuilder();

		int filterUIComponentsSize 		 	 = filterUIComponents.size();
		for(int filterUIComponentsIndex=1;filterUIComponentsIndex<filterUIComponentsSize;filterUIComponentsIndex++){

			// Retrieve JSON object
			JsonArray filterUIComponentRow= filterUIComponents.getJsonObject(filterUIComponentsIndex).getJsonArray("toFeedUI");

			JsonObject addedExcluded	 = null;
			JsonObject volume = null;

			/*
			 * Iterate on Row and choose the one which is important for us
			 */
			int filterUIComponentRowSize = filterUIComponentRow.size();

			// No break: when a row has several context or volume criteria, the last one of each
			// kind is used.
			for(int filterUIComponentRowIndex=0;filterUIComponentRowIndex<filterUIComponentRowSize;filterUIComponentRowIndex++){
				JsonObject	filterType = filterUIComponentRow.getJsonObject(filterUIComponentRowIndex);
				String 		criteriaType = filterType.getString("criteriaType", "N/A");
				if(criteriaType.equals("context")){
					addedExcluded = filterType;
				}else if(criteriaType.equals("volume")){
					volume = filterType;
				}
			}

			/*
			 * Process "context" result
			 */
			if(null != addedExcluded){

				// Each row contributes its addedNodesList and excludedNodesList as one entry each,
				// so entry k of the added list is the k-th row that had one, not necessarily row
				// k.
				if(null != (addedNodesListLogicalIds= addedExcluded.getJsonArray("addedNodesList"))){
					JsonArrayBuilder addedNodes = _jsonBuilderFactory.createArrayBuilder();
					addedNodesListLogicalIds.forEach(s -> {
						addedNodes.add(s);
					});	
					addedResult.add(addedNodes);
				}

				if(null != (excludedNodes = addedExcluded.getJsonArray("excludedNodesList"))){
					JsonArrayBuilder nodes = _jsonBuilderFactory.createArrayBuilder();
					excludedNodes.forEach(s -> {
						nodes.add(s);
					});
					removedResult.add(nodes);
				}
			}
			/*
			 * Process "volume" result and check if result contains any proximity path
			 */
			if(null != volume){
				JsonArray volumes = volume.getJsonArray("allVolumes");
				// Only the first entry of allVolumes is searched; its nested allVolumes are walked
				// by _retrieveProximityPath.
				_retrieveProximityPath(volumes.getJsonObject(0), proximityPathResult);
			}
		}

		/*
		 * Build global results
		 */
		result.add(addedResult.build());
		result.add(removedResult.build());
		result.add(proximityPathResult.build());

		return result.build();
	}

	/**
	 * Walks volumes.allVolumes: an entry without its own allVolumes is a leaf, and an entry with
	 * one is searched recursively. Each leaf whose parameters.type is "proximity" adds
	 * [root_path_physicalid[0]], a node list holding one path. The object passed in is not itself
	 * checked as a leaf.
	 */
	private void _retrieveProximityPath(JsonObject volumes, JsonArrayBuilder builder){
		/*
		 * Volumes can include "allVolumes" inside a "allVolumes": walk them recursively
		 */

		JsonArray allVolumes = volumes.getJsonArray("allVolumes");
		int allVolumesSize = (null != allVolumes) ? allVolumes.size() : 0;

		for(int allVolumesIndex = 0; allVolumesIndex < allVolumesSize; allVolumesIndex++) {
			JsonObject volume = allVolumes.getJsonObject(allVolumesIndex);
			if(null == volume.getJsonArray("allVolumes")){

				JsonObject parameters = volume.getJsonObject("parameters");

				/*
				 * "parameters": {
				 *      "type": "proximity"
				 */
				if(null != parameters){

					if(parameters.getString("type", "N/A").equals("proximity")){
						// Take root_path_physicalid[0]
						JsonArray p = parameters.getJsonArray("root_path_physicalid").getJsonArray(0);
						if(null != p){
							JsonArrayBuilder path = _jsonBuilderFactory.createArrayBuilder();
							path.add(p);
							builder.add(path);
						}
					}
				}
			}else{
				/*
				 * Recurse into nested volumes
				 */
				_retrieveProximityPath(volume, builder);
			}
		}

	}

	/*
	 * Retrieve Query Format used for expand interation
	 */

	public int getQueryFormat(){
		// Returns the fixed default 7, not the current _queryFormat.
		return _defaultExpandServices;
	}


	/**
	 * ORs the bits of known service names; unknown names are ignored and "none" adds 0. Example:
	 * {"progressive", "expand3d"} gives 1 | 4 = 5; an empty array gives 0.
	 */
	public int getQueryFormat(String[] services){

		int result = 0;
		int servicesLength = services.length;
		for(int serviceIndex=0;serviceIndex<servicesLength;serviceIndex++){
			if (EXPAND_SERVICES.containsKey(services[serviceIndex])){
				result |= EXPAND_SERVICES.getInt(services[serviceIndex]);
			}
		}
		return result;
	}

	/*
	 * Compute IDs of all configuration used within the FilterSpecification
	 */
	private String[] _getConfigurationIds(JsonArray filterUIComponents){

		// A HashSet removes duplicate configuration ids, so each is linked once; the order of the
		// returned array is not defined.
		HashSet<String> configurationIds = new HashSet<String>();

		int filterUIComponentsSize 					= filterUIComponents.size();
		for(int filterUIComponentsIndex=1;filterUIComponentsIndex<filterUIComponentsSize;filterUIComponentsIndex++){

			// Retrieve JSON object
			JsonArray filterUIComponentRow= filterUIComponents.getJsonObject(filterUIComponentsIndex).getJsonArray("toFeedUI");

			JsonObject configurations	 = null;

			/*
			 * Iterate on Row and choose the one which is important for us
			 */
			int filterUIComponentRowSize = filterUIComponentRow.size();

			// Only the first config criterion of each row is read, and only if its
			// config_filter_id has a non-empty physical_id.
			for(int filterUIComponentRowIndex=0;filterUIComponentRowIndex<filterUIComponentRowSize;filterUIComponentRowIndex++){
				JsonObject	filterType = filterUIComponentRow.getJsonObject(filterUIComponentRowIndex);
				String 		criteriaType = filterType.getString("criteriaType", "N/A");
				if(criteriaType.equals("config")){
					configurations = filterType;
					break;
				}
			}

			if(null != configurations){
				if(configurations.containsKey("config_filter_id")){
					JsonObject config_filter_id = configurations.getJsonObject("config_filter_id");
					String configuration = config_filter_id.getString("physical_id", "");
					if(!configuration.isEmpty()){
						configurationIds.add(configuration);
					}
				}
			}
		}

		String[] configurationIdArray = new String[configurationIds.size()];
		configurationIds.toArray(configurationIdArray);
		return configurationIdArray;
	}

	/*
	 * ENOStrRefinementAbstract.PATH_STRREFINEMENT_ROOT
	 */
	private static boolean _addPathToRoot(Context context, BusinessObject boRefinement, String rootId){
		// Creates the single-bus root path; any exception is swallowed and reported as false.
		boolean created = false;
		try{
			int puid = 0;
			String[] bids = {rootId};

			created = _addPathType(context, boRefinement, PATH_STRREFINEMENT_ROOT, bids, puid); 
		}catch(Exception ex){
			created = false;
		}
		return created;
	}

	/*
	 * ENOStrRefinementAbstract.PATH_STRREFINEMENT_CONFIGURATION
	 */
	private static boolean _addPathToConfiguration(Context context, BusinessObject boRefinement, String[] configurationsId){

		// One path per configuration id. The result is true once the loop ends, whatever each
		// _addPathType returned, and also for an empty array; an exception gives false.
		boolean created = false;
		try{
			int puid = 0;
			int configurationIdSize = configurationsId.length;
			for(int configurationIdIndex=0;configurationIdIndex<configurationIdSize;configurationIdIndex++){
				String[] bids = {configurationsId[configurationIdIndex]};
				created = _addPathType(context, boRefinement, PATH_STRREFINEMENT_CONFIGURATION, bids, puid); 
			}
			created = true;												
		}catch(Exception ex){
			created = false;
		}

		return created;	
	}

	/**
	 * Builds one path of the given type on boRefinement from bids. With puid 0 every token is a
	 * business object and elements are created with a position; otherwise even indexes are
	 * business objects and odd ones connections, e.g. [b1, c1, b2] gives bus, connection, bus.
	 * Each element is filled from the dump logicalid|majorid|type|updatestamp. Empty tokens are
	 * skipped but still count for the even/odd choice.
	 */
	@SuppressWarnings("unchecked")
	private static boolean _addPathType(Context context, 
			BusinessObject boRefinement, 
			String path, 
			String[] bids, 
			int puid) throws MatrixException, FrameworkException{
		/*
		 * Add list of path with position
		 */

		int pathNode = 0;
		int position = 1;

		List<Path.Element> paths = new ArrayList<Path.Element>();
		int tokenCount = bids.length;
		for (int tokenIndex = 0; tokenIndex < tokenCount; tokenIndex++ ) {

			String token = bids[tokenIndex];
			String type = (0 == puid) ? "bus" : (0 == (tokenIndex % 2)) ? "bus" : "connection";
			if(0 != token.length()){

				boolean isActive = true;

				/*
				 * DB Access bus & connection
				 */
				String[] queryResults = null;
				String selectResult = "";
				try{

					if(type.equals("bus")){
						selectResult =  MqlUtil.mqlCommand(context,  
								"print bus $1 select $2 $3 $4 $5 dump $6",
								new String[]{
										token,
										"logicalid",
										"majorid",
										SELECT_Type,
										"updatestamp",
										RECORD_SEPARATOR}
								);
					}else{ // Connection
						selectResult =  MqlUtil.mqlCommand(context,  
								"print connection $1 select $2 $3 $4 $5 dump $6",
								new String[]{
										token,
										"logicalid",
										"majorid",
										SELECT_Type,
										"updatestamp",
										RECORD_SEPARATOR}
								);
					}
					queryResults = selectResult.split("\\|");
					Path.Element element;
					if(0 == puid){
						element = new Path.Element(pathNode, position, queryResults[2], token, queryResults[1], queryResults[0], queryResults[3], isActive);
					}else{ // No Position
						element = new Path.Element(pathNode, queryResults[2], token, queryResults[1], queryResults[0], queryResults[3], isActive);
					}
					paths.add(element);
				}catch(FrameworkException ex){
					System.out.println(" => Create path <" + path + "> failed, error = " + ex.getMessage());
					throw ex;
				}
			}
		}

		int pathSize = paths.size();
		// When every token is empty no path is added and false is returned.
		if(0 == pathSize){
			return false; // Must have an entry
		}

		try{
			AttributeList attributes = new AttributeList();
			Path.Element allNodesList[] 	 = new Path.Element[pathSize];
			allNodesList 			 = paths.toArray(allNodesList);

			// The path is created with no attributes; the result is true when addPath returns an
			// object.
			return (null != boRefinement.addPath(context, path, allNodesList, attributes));
		}catch(MatrixException ex){
			System.out.println(" => Add path <" + path + "> failed, error = " + ex.getMessage());
			throw ex;
		}
	}

	/*
	 * _addSelectedPath
	 *
	 *	Register the kept/removed/proximity paths driven by Volume/Contexts
	 *
	 */

	private static boolean _addSelectedPath(Context context, 
			BusinessObject boRefinement, 
			JsonArray selectedPath) throws ENOStrRefinementException{

		// selectedPath must hold three arrays, at 0 kept, 1 removed, 2 proximity, as built by
		// _getSelectedPathsInFilter. They are written in that order, and any failure is rethrown
		// as an ENOStrRefinementException with the same message, so a failure in the kept paths
		// prevents the other two.
		boolean pathIsValid = false;

		JsonArray pathsKept = selectedPath.getJsonArray(0),	// ENOStrRefKeep
				pathRemoved = selectedPath.getJsonArray(1),	// ENOStrRefRemove	   	
				pathProximity = selectedPath.getJsonArray(2);	// ENOStrRefProximity	   

		String errors = "";

		try{
			/*
			 * Retrieve path path Kept → many bus
			 */
			if(null != pathsKept){
				pathIsValid = _addSelectedPathType(context, boRefinement, PATH_STRREFINEMENT_KEEP, pathsKept);
			}

			/*
			 * Retrieve path path Removed → many bus
			 */
			if(null != pathRemoved){
				pathIsValid = _addSelectedPathType(context, boRefinement, PATH_STRREFINEMENT_REMOVE, pathRemoved);
			}			
			/*
			 * Retrieve path path Proximity → many bus
			 */
			if(null != pathProximity){
				pathIsValid = _addSelectedPathType(context, boRefinement, PATH_STRREFINEMENT_PROXIMITY, pathProximity);
			}

		}catch(Exception ex){
			throw new ENOStrRefinementException(ex.getMessage());
		}

		return pathIsValid;
	}


	/*
	 * selectedPath is an array of node lists, each node list holding paths of ids
	 * (bus and connection ids alternating).
	 */

	private static boolean _addSelectedPathType(Context context, 
			BusinessObject boRefinement, 
			String pathName, 
			JsonArray selectedPath) throws Exception{

		// Every path inside every node list becomes its own path object of type pathName, written
		// with puid 1, so ids alternate bus and connection. Exceptions from _addPathType propagate
		// unchanged.
		if(null != selectedPath){

			try{
				int uid = 0,
						nodeIndex =0,
						nodeIndexSize = 0;

				int puid = 1;

				JsonArray nodeList;
				int nodeListSize = 0;

				// Get paths
				nodeIndexSize = selectedPath.size();

				for(nodeIndex=0;nodeIndex<nodeIndexSize;nodeIndex++){
					nodeList = selectedPath.getJsonArray(nodeIndex);
					if(null != nodeList){

						nodeListSize = nodeList.size();

						for(uid=0;uid<nodeListSize;uid++){
							JsonArray specPath = nodeList.getJsonArray(uid);

							int size = specPath.size();
							String[] bids = new String[size];
							for(int i=0;i<size;i++){
								bids[i] = specPath.getString(i)	;										
							}
							_addPathType(context, boRefinement, pathName, bids, puid);
						}
					}
				}
			}catch(Exception ex){
				throw ex;
			}

			return true;
		}else{
			return false;
		}
	}


	/**
	 * Queries ENOStrRefRoot paths containing rootId, selecting the owner's physicalId; each output
	 * line is split on "|" and its second field is kept. Empty output yields an empty list.
	 */
	public static StringList getFiltersFromRoot(Context context, String rootId) throws FrameworkException {

		StringList stringArrayList = new StringList();
		try {
			String relName = PATH_STRREFINEMENT_ROOT;

			String[] filtersResults = MqlUtil.mqlCommand( context, 
					"query path type $1 containsany $2 select $3 dump $4",
					new String[]{relName, rootId, "owner.physicalId", RECORD_SEPARATOR}).split("\n");

			int filtersResultsSize = filtersResults.length;
			if(0 < filtersResultsSize){

				if(0 != filtersResults[0].length()){
					for(int filtersResultIndex=0;filtersResultIndex < filtersResultsSize; filtersResultIndex++){
						String filter = filtersResults[filtersResultIndex];
						stringArrayList.add( filter.split("\\|")[1]);
					}
				}
			}
		} catch (FrameworkException e) {
			throw e;
		}
		return stringArrayList;
	}

	/**
	 * @param context
	 * @param specRead (JsonObject):
	 * {"referencedObject":{"identifier":...},
	 * 	"filter": {...}}
	 * @return specWrite (JsonObject) with "filter" and, when present, "aggregation_processors"
	 * @throws Exception 
	 */

	public JsonObject getFilterForExpand(Context context, JsonObject specRead, JsonObject queryOptions) throws Exception {

		// Starts as an empty object and is replaced only on success, since any failure throws.
		JsonObject specWrite = _jsonBuilderFactory.createObjectBuilder().build();

		JsonObject referencedObject = specRead.getJsonObject("referencedObject");
		JsonObject filterSpec = specRead.getJsonObject("filter");
		try {
			String rootId = "";
			// identifier is preferred over id; without either, the method throws
			// FilteredObjectUndefined, which the catch below rewraps as InvalidSpecification.
			if(referencedObject.containsKey("identifier") || referencedObject.containsKey("id")) {

				rootId = referencedObject.getString((referencedObject.containsKey("identifier") ? "identifier" : "id"));

				// The public filter specification is converted to the stored filterUIComponents
				// layout for the expand action before the query is built.
				JsonArray filters = ENOStrRefinementUtils.convertPublicFilterSpecToFilterPersistency(context, rootId, filterSpec, 
						_jsonBuilderFactory.createObjectBuilder().add("action", "expand").build());

		 	// The queryOptions passed in are replaced: only the progressive bit is set,
		 	// excludeRoot comes from the settings and partialPath is 1. buildCVQuery therefore
		 	// keeps CVQueryV2 and drops CVQuery and CVQuery3D.
		 	queryOptions = _jsonBuilderFactory.createObjectBuilder()
		 										.add("queryFormat", EXPAND_SERVICES.getInt("progressive"))
		 										.add("excludeRoot", _excludeRoot)
		 										.add("partialPath",	1)
		 										.build();
		 	JsonObject jsonContainingCVQueryV2KeyWord = buildCVQuery(rootId, filters, queryOptions);

		 	jsonContainingCVQueryV2KeyWord = jsonContainingCVQueryV2KeyWord.getJsonObject("CVQueryV2");
						JsonObjectBuilder model = _jsonBuilderFactory.createObjectBuilder();
						// Only filter, and aggregation_processors when present, are copied from
						// CVQueryV2 into the reply.
						model.add("filter", jsonContainingCVQueryV2KeyWord.getJsonObject("filter"));
						if(jsonContainingCVQueryV2KeyWord.containsKey("aggregation_processors")) {
							model.add("aggregation_processors", jsonContainingCVQueryV2KeyWord.getJsonArray("aggregation_processors"));
						}
						specWrite = model.build();
			}else {
				throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.FilteredObjectUndefined"));
			}
		}catch(Exception e) {
			// Every failure, including a missing referencedObject, is rethrown with the localised
			// InvalidSpecification message carrying the original message.
			throw new ENOStrRefinementException(_resourcesMgr.get("ENONGF.InvalidSpecification", e.getMessage()));						
		}

		return specWrite;
	}

	/*
	 * Use it each time the ENOStrSpecDesc is retrived from DB
	 */
	private static boolean _isRelativeRootValid(Context context, String rootId){
		// True only if the print answers true for exists; a MatrixException from the print gives
		// false.
		boolean result = false;
		try{
			String exists = MqlUtil.mqlCommand( context,
					"print bus $1 select exists dump",
					new String[]{rootId});
			if(Boolean.parseBoolean(exists)){
				result = true;
			}
		}catch(MatrixException e) {
			result = false;
		}
		return result;
	}

	/**
	 * Builds an instance and obtains a context through an anonymous-context callback that returns
	 * the context it receives, then resets that context; no service method is called.
	 */
	public static void main(String[] args) throws MatrixException{
		ENOStrRefinementMgt ngfMgt = new ENOStrRefinementMgt();
		Context context = (Context) ContextUtil.runInAnonymousContext(new ContextUtil.Callable() {
			@Override
			public Object call(Context context) throws MatrixException {    
				return context;
			}
		});
		context.resetContext("Test Everything", "1", "");
	}
}
