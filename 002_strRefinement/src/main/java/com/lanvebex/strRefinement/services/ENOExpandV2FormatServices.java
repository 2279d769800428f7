/*
 * Builds the JSON request bodies for a version 2 progressive expand service, using jakarta.json
 * builders from shared static factories. getProgressiveQueryTemplate wraps one root id, a filter
 * and optional aggregation processors into a batch holding a single expand, with limits read from
 * ENOStrRefinementSettings. convertToProgressiveExpandMultiRoots takes a filter keyed by union,
 * intersection or minus. Unless the operator is minus, it groups the expand stages by root and
 * hands each group to _convertToProgressiveExpandQuery. That method turns each stage's sequence,
 * path, config and volume criteria into include and exclude lists. _buildFilter then combines the
 * stages, and _buildTruncate builds the optional truncate processor. buildV2GraphProperty
 * separately turns the type and query fields of an expand into uql descending conditions.
 */
package com.lanvebex.strRefinement.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonValue;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 
 *	Service d'outils pour formater les requetes V2.0 <br>
 *
 */
public class ENOExpandV2FormatServices {
	// Static JSON factories
    private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory _jsonReaderFactory = Json.createReaderFactory(null);

    /**
     * Same request as the three-argument form, with an empty aggregation_processors array.
     */
    public static JsonObject getProgressiveQueryTemplate(String physicalId, JsonObject filter) {
    	return ENOExpandV2FormatServices.getProgressiveQueryTemplate(physicalId, filter, _jsonBuilderFactory.createArrayBuilder().build());
    }
	
    /**
     * Produces {"batch":{"expands":[one expand]},"outputs":{}}. The single expand carries a
     * time-stamped label, the root, the limits, the filter and the given aggregation processors as
     * passed.
     */
    public static JsonObject getProgressiveQueryTemplate(String physicalId, JsonObject filter, JsonArray aggregationProcessors) {
		// Initialize elements that depends on inputs
    	JsonObject root;
    	// An empty id yields an empty root object instead of one with a blank physical_id.
    	if (0 == physicalId.length()) {
    		root = _jsonBuilderFactory.createObjectBuilder().build();
    	} else {
    		root = _jsonBuilderFactory.createObjectBuilder().add("physical_id", physicalId).build();
    	}
		JsonObjectBuilder parametersBuilder = _jsonBuilderFactory.createObjectBuilder();
		// Both settings go through Integer.parseInt, so a value that is not integer text throws
		// NumberFormatException before anything is built.
		int limitMaxPath = Integer.parseInt(ENOStrRefinementSettings.get("ProgressiveExpandLimitMaxPath"));
		// A setting of -1 means no limit_max_path key at all; any other value, including 0, is
		// sent as is.
		if ( -1 != limitMaxPath ) {
			parametersBuilder.add("limit_max_path",limitMaxPath);
		}
		// The timeout key is always present, unlike limit_max_path.
		parametersBuilder.add("limit_timeout_in_ms",Integer.parseInt(ENOStrRefinementSettings.get("timeExpandSynthesis")));
		JsonObject parameters = parametersBuilder.build();
		JsonObject filterUpdated;
    	// An empty filter is replaced by {"or":{"filters":[]}}, so the expand always carries a
    	// filter with an operator key.
    	if (filter.isEmpty()) {
    		JsonArray initFilterArray = _jsonBuilderFactory.createArrayBuilder().build();
    		JsonObject initFilterOr = _jsonBuilderFactory.createObjectBuilder().add("filters",initFilterArray).build();
    		filterUpdated = _jsonBuilderFactory.createObjectBuilder().add("or",initFilterOr).build();
    	} else {
    		filterUpdated = filter;
    	}
		JsonArrayBuilder expandsArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
		JsonObjectBuilder expandBuilder = _jsonBuilderFactory.createObjectBuilder();
		// The label is "NGFilter_" followed by the current instant in ISO-8601 UTC form.
		expandBuilder.add("label","NGFilter_" + DateTimeFormatter.ISO_INSTANT.format(Instant.now()) );
		expandBuilder.add("root",root);
		expandBuilder.add("parameters",parameters);
		expandBuilder.add("filter",filterUpdated);
		expandBuilder.add("aggregation_processors",aggregationProcessors);// used to propagate the "truncate" property
		expandsArrayBuilder.add(expandBuilder);
		JsonObjectBuilder batchBuilder = _jsonBuilderFactory.createObjectBuilder();
		batchBuilder.add("expands",expandsArrayBuilder.build());
		// outputs is always sent as an empty object.
		JsonObjectBuilder outputBuilder = _jsonBuilderFactory.createObjectBuilder();
     	JsonObjectBuilder mainBuilder = _jsonBuilderFactory.createObjectBuilder();
     	mainBuilder.add("batch", batchBuilder.build() );
     	mainBuilder.add("outputs", outputBuilder.build() );
     	return mainBuilder.build();
	}
    
    /**
     * Returns one query per distinct root for union and intersection, and exactly one query for
     * minus. mode is passed through as the truncate mode: 1 routes config filters into the
     * truncate processor, 0 into the main filter.
     */
    public static JsonArray convertToProgressiveExpandMultiRoots(JsonObject filterV2, int mode) {
    	JsonArrayBuilder resultBuilder = _jsonBuilderFactory.createArrayBuilder();
		// Defaults to union/or, so a filter with none of the three keys is read as a union. When
		// several keys are present, union wins over intersection, and intersection wins over
		// minus.
		String filterOperatorName = "union", newFilterOperatorName = "or";
		if ( filterV2.containsKey("union") ) {
			filterOperatorName = "union"; newFilterOperatorName = "or";
		} else if ( filterV2.containsKey("intersection") ) {
			filterOperatorName = "intersection"; newFilterOperatorName = "and";
		} else if (filterV2.containsKey("minus") ) {
			filterOperatorName = "minus"; newFilterOperatorName = "and_not";
		}
		
		JsonObject filterOperator = filterV2.getJsonObject(filterOperatorName);
		String expandKey = "";
		// The stage array is read under expand or, failing that, expand3d; expand is preferred
		// when both exist.
		if (filterOperator.containsKey("expand") ) expandKey = "expand"; 
		else if (filterOperator.containsKey("expand3d") ) expandKey = "expand3d";
		JsonArray expands = filterOperator.getJsonArray(expandKey);

		
		// If operator is "minus" do not attempt to simplify
		// Else bundle the expand stages with the same root
		if ( filterOperatorName.equals("minus") ) {
			// For and_not, _buildFilter reads only the first two stages as left and right, so
			// minus stages are kept together and never split by root.
			resultBuilder.add(_convertToProgressiveExpandQuery(newFilterOperatorName, expands, mode));
		} else {
			// The root of a stage is the first id of its first root_path_physicalid path, so every
			// stage must carry that array with a non-empty first path.
			int nbExpands = expands.size();
			List<String> roots = new ArrayList();
			for (int i = 0; i < nbExpands; i++) {
				JsonObject expand = expands.getJsonObject(i);
				JsonArray path = expand.getJsonArray("root_path_physicalid");
				String root = path.getJsonArray(0).getString(0);
				roots.add(root);
			}
			// distinct keeps the first-seen order of roots. Example: stages with roots A, B, A
			// give roots [A, B]; the A query holds stages 0 and 2, and the B query holds stage 1,
			// each keeping the original relative order.
			roots =roots.stream().distinct().collect(Collectors.toList());
			for (String root : roots) {
				JsonArrayBuilder subExpandsBuilder = _jsonBuilderFactory.createArrayBuilder();
				for (int i = 0; i < nbExpands; i++) {
					JsonObject expand = expands.getJsonObject(i);
					JsonArray path = expand.getJsonArray("root_path_physicalid");
					if (path.getJsonArray(0).getString(0).equals(root)) {
						subExpandsBuilder.add(expand);
					}
				}
				// Each group is converted on its own, so the returned array has one entry per
				// distinct root.
				resultBuilder.add(_convertToProgressiveExpandQuery(newFilterOperatorName, subExpandsBuilder.build(),mode));
			}
		}
		
		
		return resultBuilder.build();
    }
    
    /**
     * Converts expand stages into a progressive expand query with its filter and truncate aggregation processor
     * @param operator
     * @param expands
     * @param truncateMode
     * @return
     */
    private static JsonObject _convertToProgressiveExpandQuery(String operator, JsonArray expands, int truncateMode) {
    	
    	// For each stage this builds one main filter and, depending on truncateMode, entries in
    	// truncateFirstBuilder and truncateSecondBuilder. Index i of both arrays must belong to
    	// the same stage, because _buildTruncate reads them in pairs. The result is
    	// {"filter":...}, plus an aggregation_processors array holding the truncate object only
    	// when some truncate entry is non-empty.
    	JsonObjectBuilder resultBuilder = _jsonBuilderFactory.createObjectBuilder();
    	int nbExpands = expands.size();

		// trueFilter is the match-everything filter used when a stage has no include criteria.
		JsonObject trueFilter = _jsonBuilderFactory.createObjectBuilder().add("all",1).build();
		JsonObject emptyFilter = _jsonBuilderFactory.createObjectBuilder().build();
        JsonArray emptyArray = _jsonBuilderFactory.createArrayBuilder().build();

        JsonArrayBuilder filterBuilder = _jsonBuilderFactory.createArrayBuilder();

        JsonArrayBuilder truncateConfig = _jsonBuilderFactory.createArrayBuilder();
        JsonArrayBuilder truncateFirstBuilder = _jsonBuilderFactory.createArrayBuilder();
        JsonArrayBuilder truncateSecondBuilder = _jsonBuilderFactory.createArrayBuilder();
       
    	// For each expand stage
        for (int i = 0; i < nbExpands; i++) {
            JsonObject filter = expands.getJsonObject(i);

            JsonObjectBuilder truncateBuilder = _jsonBuilderFactory.createObjectBuilder();
        	// Test if the filter contains a sequence_filter
            List sequenceKeep = new ArrayList(); // list of item to be kept by the inner filter
            List sequenceRemove = new ArrayList(); // list of item to be removed by the inner filter
            // useAndNot and sequenceGreedy are reset for every stage. useAndNot switches the stage
            // filter to the and_not shape; sequenceGreedy makes the first keep sequence also act
            // as a truncate criterion.
            int useAndNot = 0;
            int sequenceGreedy = 0;
            // sequence_filter
            if (filter.containsKey("sequence_filter") ==true) {
                JsonArray sequenceFilters = filter.getJsonArray("sequence_filter");
                int sequenceCount = sequenceFilters.size();
                
                for (int j = 0; j < sequenceCount; j++) {
                    JsonObject sequenceFilter = sequenceFilters.getJsonObject(j);
                    // extract options i.e. keep or remove
                    JsonArray optionArray = sequenceFilter.getJsonArray("option");
                    // Only the first option string counts, and a missing or non-string first
                    // element gives seq_keep. Anything other than seq_remove is treated as a keep,
                    // and seq_cut additionally marks the stage greedy.
                    String option = optionArray.getString(0, "seq_keep");
                    
                    // extract sequence of filter to be applied
                    JsonArray definitions = sequenceFilter.getJsonArray("definition");
                    int definitionsize  = definitions.size();
                   
                    // uql expression to compute the intersection of the subquery belonging to the "same" filter
                    ArrayList sequencekeep_singlefilter = new ArrayList(); // list of item to be kept by the inner filter
                    ArrayList sequenceremove_singlefilter= new ArrayList(); // list of item to be removed by the inner filter
                    for (int k = 0; k < definitionsize; k++) {
                        JsonObject definition = definitions.getJsonObject(k);
                    	// Definitions without q.query are skipped entirely, even when they list
                    	// types.
                    	if ( definition.containsKey("q.query")) {
                            String uql = definition.getString("q.query");
                            if ( definition.containsKey("type_filter_bo") ) {
                            	JsonArray types = definition.getJsonArray("type_filter_bo");
                        		int nbTypes = types.size();
                        		String typeString = "";
                        		if (0 != nbTypes) {
                                    String subtypeSeparator =" OR ";
                        			String typeList = "(";
                                    for (int l = 0; l < nbTypes; l++) {
                                    	typeList = typeList + "[ds6w:type]:" + types.getString(l) + subtypeSeparator;
                                    }
                                    // The trailing separator is cut off. Example: types ["A","B"]
                                    // give "([ds6w:type]:A OR [ds6w:type]:B)".
                                    typeString = typeList.substring(0, typeList.length()-subtypeSeparator.length()) + ")";
                        		}
                        		// With the example above and a query q, the uql becomes
                        		// "(([ds6w:type]:A OR [ds6w:type]:B) AND q)". An empty
                        		// type_filter_bo array still wraps the query as "(q)".
                        		uql = "(" + (0 == typeString.length()?uql:typeString + " AND " + uql) + ")";
                            }
                            if (option.equals("seq_remove")) {
                            	sequenceremove_singlefilter.add(uql);
                        		useAndNot = 1;
                            } else {
                            	sequencekeep_singlefilter.add(uql);
                        		// Greedy stays 0 only while no keep definition seen so far is
                        		// seq_cut. Once a seq_cut appears it becomes 1, and every later
                        		// keep leaves it at 1.
                        		if(0 == sequenceGreedy && !option.equals("seq_cut")) sequenceGreedy = 0; else sequenceGreedy = 1;
                            }
                    	}
                    }
                    // Each sequence_filter entry contributes at most one keep list and one remove
                    // list, and empty lists are dropped. So an entry with only seq_remove
                    // definitions adds nothing to sequenceKeep.
                    if (0 != sequencekeep_singlefilter.size()) sequenceKeep.add(sequencekeep_singlefilter);
                    if (0 != sequenceremove_singlefilter.size()) sequenceRemove.add(sequenceremove_singlefilter);
                	
                }
            }
            JsonArray keep = emptyArray;
            JsonArray remove = emptyArray;
           
            // root_path_physicalid
            JsonArray roots = emptyArray;
            
	        if (filter.containsKey("root_path_physicalid") ==true) {
	            JsonArray path = filter.getJsonArray("root_path_physicalid");
	             int pathSize = path.size();
	             JsonArrayBuilder explicitPaths = _jsonBuilderFactory.createArrayBuilder();
	             for(int j = 0; j < pathSize; j++) {
	            	 JsonArray actualRoot = path.getJsonArray(j);
	            	 // A path holding a single id produces no prefix entry; only paths of two or
	            	 // more ids become physical_id_path objects.
	            	 if(1 < actualRoot.size()) {
	            		 JsonObjectBuilder pathBuilder = _jsonBuilderFactory.createObjectBuilder();
	            		 pathBuilder.add("physical_id_path", actualRoot);
	            		 explicitPaths.add(pathBuilder.build());
	            	 }
	             }
	             roots = explicitPaths.build();
	        }
            // find_path_filter
            JsonArray avoid = emptyArray;
	        // Only find paths are turned into avoided prefixes; they end up on the exclude side of
	        // the stage.
	        if (filter.containsKey("find_path_filter") ==true) {
	            JsonArray findPathFilters = filter.getJsonArray("find_path_filter");
	            int findPathFiltersSize = findPathFilters.size();
	            JsonArrayBuilder explicitPaths = _jsonBuilderFactory.createArrayBuilder();
	            for (int j = 0; j < findPathFiltersSize; j++) {
	           	 	JsonObject findPathFilter = findPathFilters.getJsonObject(j);
	           	 	String option = "remove";
	           	 	// A missing or malformed option array is caught and treated as remove.
	           	 	try {
		                JsonArray options = findPathFilter.getJsonArray("option");
		                option = options.getString(0, "remove");
	           	 	} catch (Exception e) {
	           	 		option = "remove";
	           	 	}
	           	 	// Only remove options produce avoided paths; any other option is ignored.
	           	 	// useAndNot is set even when the entry lists no paths, which yields an and_not
	           	 	// whose right side has an empty filters array.
	           	 	if(option.equals("remove") ) {
	           	 		useAndNot = 1;
		           	 	JsonArray paths = findPathFilter.getJsonArray("path_physicalid");
		           	 	int pathsSize = paths.size();
		           	 	for(int k= 0; k < pathsSize; k++) {
		           	 		JsonArray actualPath = paths.getJsonArray(k);
		           	 		JsonObjectBuilder pathBuilder = _jsonBuilderFactory.createObjectBuilder();
		           	 		pathBuilder.add("physical_id_path", actualPath);
		           	 		explicitPaths.add(pathBuilder.build());
		           	 	}
	           	 	}
	            }
	            avoid = explicitPaths.build();
	        }

            // prebuild config_filter injection
            JsonObjectBuilder configBuilder = _jsonBuilderFactory.createObjectBuilder();
            // config_filter_id takes priority and is copied as an object; otherwise config_filter
            // is copied as a string. With neither key, configfilter stays empty.
            String configKey = "config_filter";
            if( filter.containsKey("config_filter_id")) {
            	configKey = "config_filter_id";
            } 
            
            if( filter.containsKey(configKey)) {
            	if(configKey.equals("config_filter_id") ) {
            		configBuilder.add(configKey, filter.getJsonObject(configKey));
            	} else {
            		configBuilder.add(configKey, filter.getString(configKey));
            	}
            } 
            JsonObject configfilter = configBuilder.build();
            
            // volumic filter
	        String volumeOperator = "and";
            JsonArrayBuilder volume = _jsonBuilderFactory.createArrayBuilder();
            if (filter.containsKey("volume_filter") ==true) {
            	// build 
            	JsonObject volumeInputs = filter.getJsonObject("volume_filter");
            	String operatorName = "and";
	            // A volume_filter without an and key is read as or, so its array must then sit
	            // under or.
	            if(volumeInputs.containsKey("and") ) {
	            	operatorName = "and";
	            } else {
	            	operatorName = "or";
	            }
	            volumeOperator = operatorName;
	            JsonArray inputs = volumeInputs.getJsonArray(operatorName);
	            
	            // Volume sub-filters are copied as they stand; _volumeFormat converts them later.
	            for (JsonValue input : inputs) {
	            	volume.add(input);
	            }
            }
            
            JsonArray volumeSubFilters = volume.build();
            
            JsonObjectBuilder mainFilterBuilder = _jsonBuilderFactory.createObjectBuilder();
            JsonObjectBuilder includeAggregationProcessor = _jsonBuilderFactory.createObjectBuilder();
            // Second include containing remaining items
            JsonArrayBuilder includeBuilder = _jsonBuilderFactory.createArrayBuilder();

            // Remaining item to exclude for the subexpand
            JsonArrayBuilder excludeBuilder = _jsonBuilderFactory.createArrayBuilder();
            
			// In truncate mode 1 every stage pushes exactly one entry onto each truncate array,
			// using {} where it has nothing, which keeps the indexes aligned. In mode 0 a stage
			// pushes onto both arrays only when its keep sequence is greedy, with {} as the first
			// entry.
			if (1 == truncateMode) truncateFirstBuilder.add(configfilter.isEmpty()?emptyFilter:configfilter);

            // With no keep sequence, mode 1 still pushes an empty second entry so both arrays grow
            // together.
            if (0 == sequenceKeep.size()) {
				if (1 == truncateMode) truncateSecondBuilder.add(emptyFilter);
            } else {
	            keep = _sequenceFilterFormat(sequenceKeep);
	            int keepSize = keep.size();
	            for(int k = 0; k < keepSize; k++) {
	            	includeBuilder.add(keep.getJsonObject(k));
	            }
	            
            	// For a greedy stage the first formatted keep sequence becomes the second truncate
            	// entry. keepSize cannot be 0 here, because sequenceKeep is non-empty.
            	if( sequenceGreedy ==1 ) {
            		truncateSecondBuilder.add( 0 == keepSize? emptyFilter : keep.getJsonObject(0) );
    				if (0 == truncateMode) truncateFirstBuilder.add(emptyFilter);
            	} else if (1 == truncateMode) truncateSecondBuilder.add(emptyFilter);
            
            }
            // Each removed sequence becomes an exclusion; useAndNot was already set when it was
            // collected.
            if (0 != sequenceRemove.size()) {
            	remove = _sequenceFilterFormat(sequenceRemove);
	            int removeSize = remove.size();
	            for(int k=0; k< removeSize; k++) {
	            	excludeBuilder.add(remove.getJsonObject(k));
	            }
            }
            // Root paths restrict the stage through a prefix filter on the include side, while
            // avoided paths go to the exclude side.
            if (0 != roots.size()) {
            	includeBuilder.add(_explicitPathsFormat(roots));
            }
            
            if (0 != avoid.size()) {
             	excludeBuilder.add(_explicitPathsFormat(avoid));
            }
            // In mode 0 the config filter joins the include list; in mode 1 it was already routed
            // to the truncate arrays instead.
            if (0 == truncateMode && !configfilter.isEmpty()) {
            	includeBuilder.add(configfilter);
            }
           
            if(0 != volumeSubFilters.size()) {
            	includeBuilder.add(_volumeFormat(volumeOperator, volumeSubFilters));
            }
            JsonArray includeSecond = includeBuilder.build();
            // A stage with no include criteria matches everything: include becomes [{"all":1}].
            if(0 == includeSecond.size()) {
            		includeSecond = _jsonBuilderFactory.createArrayBuilder().add(trueFilter).build();
            }
            // Removals from sequences or find paths turn the stage into
            // {"and_not":{"left":{"and":{"filters":include}},"right":{"or":{"filters":exclude}}}}.
            if(1 == useAndNot) {
            	JsonArray findPathArray = excludeBuilder.build();
	            
	            JsonObjectBuilder inc = _jsonBuilderFactory.createObjectBuilder().add("filters", includeSecond);
                JsonObjectBuilder incObject = _jsonBuilderFactory.createObjectBuilder().add("and", inc.build() );
	           
	            JsonObjectBuilder currentExclusion = _jsonBuilderFactory.createObjectBuilder().add("filters", findPathArray);
                JsonObjectBuilder excObject = _jsonBuilderFactory.createObjectBuilder().add("or", currentExclusion.build());
                
                mainFilterBuilder.add("and_not", _jsonBuilderFactory.createObjectBuilder().add("left", incObject.build()).add("right", excObject.build()).build() );
            } else {
                // Without removals the stage is just {"and":{"filters":include}}. A stage with no
                // criteria at all becomes {"and":{"filters":[{"all":1}]}}, the shape _buildFilter
                // recognises as match-all.
                includeAggregationProcessor.add("filters", includeSecond);
                mainFilterBuilder.add("and", includeAggregationProcessor.build());
            }
           
            filterBuilder.add(mainFilterBuilder.build());

            truncateConfig.add(truncateBuilder.build());
        }
        resultBuilder.add("filter",_buildFilter(operator, filterBuilder.build()));
        JsonObject truncate = _buildTruncate(operator,truncateFirstBuilder.build(),truncateSecondBuilder.build());
        // The processor is omitted when _buildTruncate returns an empty object.
        if (!truncate.isEmpty()) {
        	resultBuilder.add("aggregation_processors",_jsonBuilderFactory.createArrayBuilder().add(truncate).build());
        }
        
    	return resultBuilder.build();
    }

    /**
     * Combines the per-stage filters under operator, and an empty array becomes {"all":1}. For
     * and_not only elements 0 and 1 are read, so at least two stages are required.
     */
    protected static JsonObject _buildFilter(String operator, JsonArray filterArray) {
    	JsonObjectBuilder resultBuilder = _jsonBuilderFactory.createObjectBuilder();
        int filterArrayLength = filterArray.size();
        if (0 == filterArrayLength) {
        	resultBuilder.add("all", 1);
        } else {
            // (left AND True ) and_not (empty_and) 
            int useAndNot = operator.equals("and_not")?1:0;
            if (1 == useAndNot) {
            	JsonObject leftFilter = filterArray.getJsonObject(0);
            	JsonObject rightFilter = filterArray.getJsonObject(1);
            	
 	            JsonObject leftComparator = _jsonBuilderFactory.createObjectBuilder().add("all", 1).build();
	            JsonObjectBuilder inc = _jsonBuilderFactory.createObjectBuilder().add("filters", _jsonBuilderFactory.createArrayBuilder().add(leftComparator).build());
	            JsonObjectBuilder incObject = _jsonBuilderFactory.createObjectBuilder().add("and", inc.build());
	            // The match-all stage shape {"and":{"filters":[{"all":1}]}} is serialised so that
	            // stages can be compared to it; the comparison is on serialised text, not on
	            // structure.
	            String rightFilterCorrespondingToComparator = incObject.build().toString();
	            if ( leftFilter.toString().equals(rightFilter.toString()) && leftFilter.toString().equals(rightFilterCorrespondingToComparator)) {
            		// <comparator> and_not <comparator> --> synthesize to all
	            	resultBuilder.add("all", 1);
	            } else if ( rightFilter.toString().equals(rightFilterCorrespondingToComparator)) {
	            	// <A> and_not <comparator> --> synthesize to <A>
	            	JsonArray filterArrayIntermediate = _jsonBuilderFactory.createArrayBuilder().add(filterArray.getJsonObject(0)).build();
            		JsonObjectBuilder inc2 = _jsonBuilderFactory.createObjectBuilder().add("filters", filterArrayIntermediate);
            		resultBuilder.add("and", inc2.build());
	            } else {
            		// General case:
            		// {"and_not":{"left":{"and":{"filters":[left]}},"right":{"or":{"filters":[right]}}}}.
            		JsonArray filterArrayIntermediate = _jsonBuilderFactory.createArrayBuilder().add(filterArray.getJsonObject(0)).build();
            		JsonObjectBuilder inc2 = _jsonBuilderFactory.createObjectBuilder().add("filters", filterArrayIntermediate);
            		JsonObjectBuilder middleRes = _jsonBuilderFactory.createObjectBuilder().add("and",inc2.build());
                	JsonArray filterArrayIntermediate2 = _jsonBuilderFactory.createArrayBuilder().add(filterArray.getJsonObject(1)).build();
                	JsonObjectBuilder inc3 = _jsonBuilderFactory.createObjectBuilder().add("filters",filterArrayIntermediate2 );
                	
                	JsonObjectBuilder rightRes = _jsonBuilderFactory.createObjectBuilder().add("or",inc3.build());
                	JsonObjectBuilder andNotRes = _jsonBuilderFactory.createObjectBuilder().add("left",middleRes.build()).add("right",rightRes.build());
                	resultBuilder.add(operator, andNotRes.build());
                }
             } else {
             	// Other operators, such as or and and, simply wrap all stage filters, e.g.
             	// {"or":{"filters":[...]}}.
             	JsonObjectBuilder inc = _jsonBuilderFactory.createObjectBuilder().add("filters",filterArray);
            	resultBuilder.add(operator, inc.build());
            }
        }
		return resultBuilder.build();
    }
    
    /**
     * Returns {"truncate":{...}} when any stage has a non-empty first or second entry, and {}
     * otherwise. truncate2 must be at least as long as truncate1, since both are read at every
     * index of truncate1.
     */
    protected static JsonObject _buildTruncate(String operator, JsonArray truncate1, JsonArray truncate2) {
		JsonObjectBuilder resultBuilder = _jsonBuilderFactory.createObjectBuilder();
        int truncate1Length = truncate1.size();
        int truncateRequired = 0;
        for (int i = 0; i < truncate1Length; i++) {
        	// Stops at the first stage with any non-empty entry; if every entry is {}, no truncate
        	// is built.
        	if (!truncate1.getJsonObject(i).isEmpty() || !truncate2.getJsonObject(i).isEmpty()) {
        		truncateRequired = 1;
        		break;
        	}
        }
        if (1 == truncateRequired) {
        	JsonObjectBuilder truncateBuilder = _jsonBuilderFactory.createObjectBuilder();
        	// (left AND True ) and_not (empty_and) 
            int useAndNot = operator.equals("and_not")?1:0;
            // For and_not, the entries of stage 0 form the left part and those of stage 1 the
            // right part, with match_only_refs set to 1. Index 0 and index 1 must exist in both
            // arrays.
            if (1 == useAndNot) {
            	JsonArrayBuilder subLeftTruncateBuilder = _jsonBuilderFactory.createArrayBuilder();
            	// Empty {} entries are left out, so a side can end up with an empty filters array.
            	if (!truncate1.getJsonObject(0).isEmpty()) subLeftTruncateBuilder.add(truncate1.getJsonObject(0));
            	if (!truncate2.getJsonObject(0).isEmpty()) subLeftTruncateBuilder.add(truncate2.getJsonObject(0));
            	JsonObjectBuilder subLeftTruncateBuilder2 = _jsonBuilderFactory.createObjectBuilder().add("filters",subLeftTruncateBuilder.build());
            	JsonObjectBuilder subLeftTruncate = _jsonBuilderFactory.createObjectBuilder().add("and", subLeftTruncateBuilder2.build());
            	JsonObjectBuilder leftTruncate = _jsonBuilderFactory.createObjectBuilder().add("filters",subLeftTruncate.build());
 	            JsonObjectBuilder leftTruncate2 = _jsonBuilderFactory.createObjectBuilder().add("and", leftTruncate.build());
	
            	JsonArrayBuilder subRightTruncateBuilder = _jsonBuilderFactory.createArrayBuilder();
            	if (!truncate1.getJsonObject(1).isEmpty()) subRightTruncateBuilder.add(truncate1.getJsonObject(1));
            	if (!truncate2.getJsonObject(1).isEmpty()) subRightTruncateBuilder.add(truncate2.getJsonObject(1));
            	JsonObjectBuilder subRightTruncateBuilder2 = _jsonBuilderFactory.createObjectBuilder().add("filters",subRightTruncateBuilder.build());
            	JsonObjectBuilder subRightTruncate = _jsonBuilderFactory.createObjectBuilder().add("and", subRightTruncateBuilder2.build());
            	JsonObjectBuilder rightTruncate = _jsonBuilderFactory.createObjectBuilder().add("filters",subRightTruncate.build());
 	            JsonObjectBuilder rightTruncate2 = _jsonBuilderFactory.createObjectBuilder().add("or", rightTruncate.build());

            	JsonObjectBuilder truncateRtn = _jsonBuilderFactory.createObjectBuilder().add("left", leftTruncate2.build()).add("right", rightTruncate2.build());
            	truncateBuilder.add("match_only_refs", 1);
         		truncateBuilder.add("and_not", truncateRtn.build());
            } else {
            	// Each stage's non-empty entries are anded, and stages whose entries are both
            	// empty add nothing. Example in mode 1 with operator or, first=[cfg,{}] and
            	// second=[{},{}]: the result is
            	// {"match_only_refs":1,"or":{"filters":[{"and":{"filters":[cfg]}}]}}.
            	JsonArrayBuilder truncateArray = _jsonBuilderFactory.createArrayBuilder();
            	for (int i = 0; i < truncate1Length; i++) {
            		JsonArrayBuilder subTruncateArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
            		if (!truncate1.getJsonObject(i).isEmpty()) subTruncateArrayBuilder.add(truncate1.getJsonObject(i));
            		if (!truncate2.getJsonObject(i).isEmpty()) subTruncateArrayBuilder.add(truncate2.getJsonObject(i));
            		JsonArray subTruncateArray = subTruncateArrayBuilder.build();
            		if (0 != subTruncateArray.size()) {
	            		JsonObjectBuilder subTruncateArrayBuilder2 = _jsonBuilderFactory.createObjectBuilder().add("filters",subTruncateArray);
	            		JsonObjectBuilder subTruncateArrayBuilder3 = _jsonBuilderFactory.createObjectBuilder().add("and", subTruncateArrayBuilder2.build());
	            		truncateArray.add(subTruncateArrayBuilder3.build());
            		}
            	}
            	JsonObjectBuilder truncateArray2 = _jsonBuilderFactory.createObjectBuilder().add("filters",truncateArray.build());
            	truncateBuilder.add("match_only_refs", 1);
            	truncateBuilder.add(operator,truncateArray2.build() );
            }
            resultBuilder.add("truncate", truncateBuilder.build());
        }
        return resultBuilder.build();
    }
    
    /**
     * Each inner list becomes one {"sequence_filter":{"sequence":[{"uql":...},...]}} object,
     * keeping both list order and string order.
     */
    private static JsonArray _sequenceFilterFormat (List<ArrayList<String>> sequences) {
    	JsonArrayBuilder resultBuilder = _jsonBuilderFactory.createArrayBuilder();
    	int nbSequences = sequences.size();
    	for (int i = 0; i < nbSequences; i++) {
    		ArrayList<String> sequence = sequences.get(i);
        	JsonArrayBuilder uqlArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
	    	for (int j =0; j < sequence.size(); j++) {
	    		JsonObjectBuilder uqlObjectBuilder = _jsonBuilderFactory.createObjectBuilder();
	    		uqlObjectBuilder.add("uql", sequence.get(j));
	    		uqlArrayBuilder.add(uqlObjectBuilder.build());
	    	}
        	JsonObjectBuilder sequenceBuilder = _jsonBuilderFactory.createObjectBuilder().add("sequence", uqlArrayBuilder.build());
        	JsonObjectBuilder command = _jsonBuilderFactory.createObjectBuilder().add("sequence_filter", sequenceBuilder.build());
        	resultBuilder.add(command.build());
    	}
    	
    	return resultBuilder.build();
    }
    
    /**
     * Wraps an array of physical_id_path objects as {"prefix_filter":{"prefix_path":list}}. Used
     * both for included root paths and for avoided find paths.
     */
    private static JsonObject _explicitPathsFormat (JsonArray list) {
    	JsonObjectBuilder command = _jsonBuilderFactory.createObjectBuilder();
		JsonObjectBuilder prefix_filter = _jsonBuilderFactory.createObjectBuilder().add("prefix_path", list);
		command.add("prefix_filter", prefix_filter.build());
    	return command.build();
    }

    /**
     * Dispatches each sub-filter on its box, sphere or assemblyshape key and recurses for nested
     * and/or groups. An entry with none of these keys is dropped. The result is
     * {operator:{"filters":[...]}}.
     */
    private static JsonObject _volumeFormat(String operator, JsonArray volumicFilters ) {
        JsonArrayBuilder volume = _jsonBuilderFactory.createArrayBuilder();
		int nbVolumicFilters =volumicFilters.size();
        for (int i = 0; i < nbVolumicFilters; i++) {
        	JsonObject currentFilter = volumicFilters.getJsonObject(i);
        	if (currentFilter.containsKey("box")) {
        		volume.add(_volumeBoxFilterFormat(currentFilter));
        	} else if (currentFilter.containsKey("sphere")) {
        		volume.add(_volumeSphereFilterFormat(currentFilter));
        	} else if (currentFilter.containsKey("assemblyshape")) {
            	volume.add(_volumeAssemblyShapeFilterFormat(currentFilter));
        	} else if (currentFilter.containsKey("and") || currentFilter.containsKey("or")) {
        		// Nested operator level: format it recursively
        		String operatorName = "and";
	            // A nested group holding both keys is read as and.
	            if(currentFilter.containsKey("and") ) {
	            	operatorName = "and";
	            } else {
	            	operatorName = "or";
	            }
        		volume.add(_volumeFormat(operatorName, currentFilter.getJsonArray(operatorName)));
        	}
        }
        JsonObjectBuilder command = _jsonBuilderFactory.createObjectBuilder().add("filters", volume.build());
        JsonObjectBuilder caller = _jsonBuilderFactory.createObjectBuilder().add(operator,command.build());
        
        return caller.build();
    }
    
    /**
     * Starts from the builder that ENOStrRefinementUtils.clone returns for the box inputs, then
     * overwrites corner_min, corner_max and transformation_matrix, since add on a
     * JsonObjectBuilder replaces an existing key.
     */
    private static JsonObject _volumeBoxFilterFormat (JsonObject boxFilter) {
    	JsonObjectBuilder command  = _jsonBuilderFactory.createObjectBuilder();
    	JsonObject inputs = boxFilter.getJsonObject("box");
	    JsonObjectBuilder boxInputs = ENOStrRefinementUtils.clone(inputs);
	    
	    String[] keys = {"corner_min", "corner_max"};
	    for (String key:keys) {
	        JsonArray originalJsonArray = inputs.getJsonArray(key);
	        JsonArrayBuilder newJsonArrayBuilder = _jsonBuilderFactory.createArrayBuilder();
	        // Only the first three values of each corner are read. A JSON number is taken
	        // directly; a string falls back to Double.valueOf, so "2.5" becomes 2.5, while a
	        // non-numeric string throws NumberFormatException from the catch block.
	        for (int i = 0; i <3 ; i++) {
	    		try {
	       		    newJsonArrayBuilder.add(originalJsonArray.getJsonNumber(i).doubleValue());
	    		} catch (Exception e) {
	    			newJsonArrayBuilder.add(Double.valueOf(originalJsonArray.getString(i)).doubleValue());
	    		}
	        }
	        boxInputs.add(key,newJsonArrayBuilder.build());
	    }
	    JsonArray originalMatrix = inputs.getJsonArray("transformation_matrix");
	    JsonArrayBuilder newMatrixBuilder = _jsonBuilderFactory.createArrayBuilder();
	    // Without a transformation_matrix, a 12-value default is sent: a 3×3 identity followed by
	    // three zeros.
	    if (null == originalMatrix) {
	    	double[] defaultMatrix = {1,0,0,0,1,0,0,0,1,0,0,0};
	    	for (int i = 0; i < 12 ; i++) {
   	    		newMatrixBuilder.add(defaultMatrix[i]);
	    	}
	    } else {
		    // Exactly 12 values are read, each number or numeric string converted to a double.
		    for (int i = 0; i < 12 ; i++) {
		    	try {
		    		newMatrixBuilder.add(originalMatrix.getJsonNumber(i).doubleValue());
		    	} catch (Exception e) {
		    		newMatrixBuilder.add(Double.valueOf(originalMatrix.getString(i)).doubleValue());
		    	}
		    }
	    }
	    boxInputs.add("transformation_matrix",newMatrixBuilder.build());
	    command.add("box_filter", boxInputs.build() );
	    return command.build();
    }
    
    /**
     * Applies the same coercion as for boxes: three center values and the radius are read as
     * numbers, or parsed from strings, and then written over the cloned inputs.
     */
    private static JsonObject _volumeSphereFilterFormat (JsonObject sphereFilter) {
    	JsonObjectBuilder command  = _jsonBuilderFactory.createObjectBuilder();
    	JsonObject inputs = sphereFilter.getJsonObject("sphere");
	    JsonObjectBuilder sphereInputs = ENOStrRefinementUtils.clone(inputs);
	    
	    JsonArray center = inputs.getJsonArray("center");
	    JsonArrayBuilder newCenterBuilder = _jsonBuilderFactory.createArrayBuilder();
	    
	    for (int i = 0; i < 3 ; i++) {
	    	try {
	    		newCenterBuilder.add(center.getJsonNumber(i).doubleValue());
	    	} catch (Exception e) {
	    		newCenterBuilder.add(Double.valueOf(center.getString(i)).doubleValue());
	    	}
	    }
	    
	    double radius;
	    try {
	    	// radius may be a JSON number or a numeric string.
	    	radius = inputs.getJsonNumber("radius").doubleValue();
	    } catch (Exception e) {
	    	radius = Double.valueOf(inputs.getString("radius")).doubleValue();
	    }
	    sphereInputs.add("center",newCenterBuilder.build());
	    sphereInputs.add("radius",radius);

	    command.add("sphere_filter", sphereInputs.build() );
	    return command.build();
    }
    
    /**
     * _volumeFormat only calls this when the entry has an assemblyshape key, so the
     * assembly_shape_path branch runs only when both keys are present. That branch passes the
     * given object through and puts distance beside it at the top level. The other branch nests
     * distance and intersection_mode inside assembly_shape_filter.
     */
    private static JsonObject _volumeAssemblyShapeFilterFormat (JsonObject ashFilter) {
    	JsonObjectBuilder command  = _jsonBuilderFactory.createObjectBuilder();
        JsonObjectBuilder assemblyShapeBuilder = _jsonBuilderFactory.createObjectBuilder(); 
        if(ashFilter.containsKey("assembly_shape_path")) {
            command.add("assembly_shape_filter", ashFilter.getJsonObject("assembly_shape_path"));
            if( ashFilter.containsKey("distance")) {
    	        double distance;
    		    try {
    		    	distance = ashFilter.getJsonNumber("distance").doubleValue();
    		    } catch (Exception e) {
    		    	distance = Double.valueOf(ashFilter.getString("distance")).doubleValue();
    		    }
                command.add("distance", distance);
            }
        } else {
        	JsonObject assemblyShape = ashFilter.getJsonObject("assemblyshape");
        	JsonObjectBuilder root_path = _jsonBuilderFactory.createObjectBuilder();
        	// Only the first root path is used as the shape path.
        	root_path.add("physical_id_path", assemblyShape.getJsonArray("root_path_physicalid").getJsonArray(0));
            assemblyShapeBuilder.add("assembly_shape_path", root_path.build());
	    
	        double distance;
		    try {
		    	distance = assemblyShape.getJsonNumber("distance").doubleValue();
		    } catch (Exception e) {
		    	distance = Double.valueOf(assemblyShape.getString("distance")).doubleValue();
		    }
           assemblyShapeBuilder.add("distance", distance);
           assemblyShapeBuilder.add("intersection_mode", assemblyShape.getString("intersection_mode"));
           command.add("assembly_shape_filter", assemblyShapeBuilder.build() );
        }
        return command.build();
    }

    /**
     * Returns {} for null and a copy of graph when present. Otherwise it returns up to three uql
     * conditions: plain keys go to descending_condition, _bo keys to descending_condition_object,
     * and _rel keys to descending_condition_relation.
     */
    public static JsonObject buildV2GraphProperty(JsonObject expand) {
    	JsonObjectBuilder builder =  _jsonBuilderFactory.createObjectBuilder();
        if(null != expand) {
            if(expand.containsKey("graph") ) {
                builder.add("graph", expand.getJsonObject("graph"));
            } else {
                // The three arrays are parallel: index i pairs a key suffix with its taxonomy
                // prefix and its output key. The plain suffix has an empty taxonomy, so its terms
                // read flattenedtaxonomies:"/T".
                String[] keySuffixes = new String[]{"","_bo","_rel"};
                String[] taxonomies = new String[]{"","types","reltypes"};
                String[] conditionKeys = new String[]{"descending_condition","descending_condition_object","descending_condition_relation"};
                String or_sep = " OR ";
                int or_length = or_sep.length();
                String and_sep = " AND ";
                String query;
                String query_type ;
                String query_notype;
                String taxonomy;
                JsonArray includedTypes;
                JsonArray excludedTypes;
                for (int i = 0; i < keySuffixes.length; i++) {
                    taxonomy = taxonomies[i];
                    query = expand.getString("q.iterative_filter_query" + keySuffixes[i],"");
                    includedTypes = expand.getJsonArray("type_filter" + keySuffixes[i]);
                    excludedTypes = expand.getJsonArray("no_type_filter" + keySuffixes[i]);
                    if (null == includedTypes) {
                        query_type ="";
                    } else {
                        query_type = "";
                        for (int j = 0; j < includedTypes.size(); j++) {
                            query_type = query_type + "(" + "flattenedtaxonomies:\"" + taxonomy + "/" + includedTypes.getString(j)  + "\")" + or_sep;
                        }
                        // Each type gives a term (flattenedtaxonomies:"taxonomy/type"), joined
                        // with OR and with the trailing OR removed. An empty array leaves the
                        // string empty, so no type clause is added.
                        query_type = query_type.endsWith(or_sep)?query_type.substring(0,query_type.length()-or_length):query_type;
                    }
                    if (null == excludedTypes) {
                        query_notype = "";
                    } else {
                        query_notype = "";
                        for (int j = 0; j < excludedTypes.size(); j++) {
                            query_notype = query_notype + "(" + "flattenedtaxonomies:\"" + taxonomy + "/" + excludedTypes.getString(j)  + "\")" + or_sep;
                        }
                        query_notype = query_notype.endsWith(or_sep)?query_notype.substring(0,query_notype.length()-or_length):query_notype;
                    }
                    // finalize query
                    if(0 != query_type.length()) {
                        // Example for _bo: q.iterative_filter_query_bo x and type_filter_bo ["A"]
                        // give x AND ((flattenedtaxonomies:"types/A")), which is then wrapped once
                        // more when stored as uql.
                        query_type = "(" + query_type + ")";
                        query = query + ((0 == query.length())? "": and_sep) + query_type;
                    }
                    if(0 != query_notype.length()) {
                        query_notype = "NOT (" + query_notype + ")";
                        // Exclusion terms are built the same way as inclusions, negated and
                        // appended with " AND ".
                        query = query + ((0 == query.length())? "": and_sep) + query_notype;
                    }
    
                    // A suffix with no query and no type terms adds no key. The outer parentheses
                    // are added only when an inclusion or exclusion term was added, so a bare
                    // query is sent unchanged.
                    if(0 != query.length()) {
                        JsonObjectBuilder conditionBuilder = _jsonBuilderFactory.createObjectBuilder();
                        conditionBuilder.add("uql", (0 == query_type.length()) && (0 == query_notype.length()) ? query: "(" + query + ")");
                        builder.add(conditionKeys[i], conditionBuilder.build() );
                    }
                }
    
            }
        }
        return builder.build();
    }

}
