/*
 * Turns a front-end filter specification into query JSON in two formats. The specification is a
 * JsonArray whose element 0 carries the options, and the later elements, or all elements in the
 * initial format, are specifications holding elementary filters. The first format loops over
 * activated specifications and gathers context, sequence, attribute, tag, configuration and volume
 * parts into one query per specification. It then wraps them under a combination key with an
 * expand or expand3d list and adds a 3D copy in which seq_cut becomes seq_keep. The second format
 * groups specifications by root id, builds and / and_not trees of keep and remove filters for each
 * group, and passes them to ENOExpandV2FormatServices for the final filter and truncate objects.
 * Each public entry point sets the per-thread _excludeRootMode before any builder runs; every
 * attribute, sequence and tag builder reads it to decide whether a physicalid clause for the root
 * opens each definition.
 */
package com.lanvebex.strRefinement.services;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReaderFactory;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds the CVQuery from the overview specification.
 */
public class ENOCVManager {
    /**
     * Known query versions in ascending order. _upgradeQuery finds a query's version here and
     * applies one migration step for each later entry, so the last element is the target of every
     * upgrade.
     */
    private static final String[] versionsCVQuery = {"420.6.1"} ;
    /**
     * Taken from the array instead of being written out, so appending a version changes both the
     * upgrade target and the value returned by getCurrentSpecVersion.
     */
    private static final String lastCVQueryVersion = versionsCVQuery[versionsCVQuery.length-1] ;
    /**
     * Factory with default configuration, shared by all calls. Every builder is created per call
     * from it and stays local, so threads share no builder state.
     */
    private static final JsonBuilderFactory _jsonBuilderFactory = Json.createBuilderFactory(null) ;
    private static final JsonReaderFactory  _jsonReaderFactory  = Json.createReaderFactory(null) ;

    /**
     * Literal put in place of a missing value by the string, boolean and date builders, so a
     * clause is still produced with this word as its value instead of being dropped.
     */
    private static final String ATTRIBUTE_NOT_VALUATED = "NotValuated" ;

    /**
     * Characters that _addEscapeChar prefixes with a backslash before a user value goes into a
     * query string. The backslash is itself listed, so a backslash already in the input is
     * doubled.
     */
    private static char[] escapeCharArray = { '(', ')', '{', '}', '?', '*', '=', ':', '<', '>', '\\', } ;

    // Initial value, then set to 1 (root excluded from the queries) or 0 by the public entry points
    private static final ThreadLocal<Integer> _excludeRootMode = ThreadLocal.withInitial(() -> -1) ;

    /**
     * Functional API
     * Return a CVQuery JsonObject from input string representing the beginning of the graph as well as the specification: a JsonArray with each elementary filter defined in the Spec UI
     * @param strRootId
     * @param aSpecifications
     * @param rootExcluded 1 to exclude the root from the queries
     * @return
     */
    public static JsonObject
    buildCVQueryV1(String strRootId, JsonArray aSpecifications, int rootExcluded) {
        // Public entry for the first output format. It returns {"CVQuery": ..., "CVQuery3D": ...}
        // from _buildCVQuery, or this empty object when the version check below fails or the
        // overview element cannot be read.
        JsonObject jsCVQuery = _jsonBuilderFactory.createObjectBuilder().build() ;

        // This per-thread field is read by every attribute, sequence and tag builder. All builders see
        // the mode set by the most recent entry-point call of their thread, so it has to be assigned here, before
        // _buildCVQuery runs. Any value other than 1 means the root is kept.
        _excludeRootMode.set((1 == rootExcluded) ? 1 : 0) ;

        // Compares the last known version with this literal. With the single entry in
        // versionsCVQuery it holds. Once a version is appended, the builder below runs only if
        // this literal is updated with it.
        final boolean bIsLastVersion = lastCVQueryVersion.equals("420.6.1");

        if (bIsLastVersion) jsCVQuery = _buildCVQuery(strRootId, aSpecifications) ;

        return jsCVQuery ;
    }
    /**
     * Version every query is upgraded to, that is, the last entry of versionsCVQuery.
     */
    public static String getCurrentSpecVersion() { return lastCVQueryVersion ; }
    /**
     * IO API - Build the complete CVQuery from index graph fed by the FE
     * @param strRootId Start of current filters
     * @param aSpecifications array of JsonObject representing the Specification - 1st JsonObject is representing the overview specification (including meta-data/options), and following allow to describe each elementary filter
     * @return
     */
    private static JsonObject
    _buildCVQuery(String strRootId, JsonArray aSpecifications) {
        // Builds the first-format query. It reads the options from element 0 of aSpecifications,
        // aligns one root id with each specification, and builds one query for each qualifying
        // activated specification, in forward or reverse order. It then wraps the list under the
        // combination key and hands it to _upgradeAndCompleteQuery. This object is returned
        // unchanged when neither input format is recognised.
        JsonObject jsCVQuery = _jsonBuilderFactory.createObjectBuilder().build() ;

        //Initialization of variables
        String strSpecVersion = "?" ;
        // One built query per specification that passes the activation test in the loop, in the
        // order the loop visits them.
        ArrayList < JsonObject > jaCVQueries = new ArrayList < JsonObject > () ;
        // Volume filter count of the first processed specification that had any. Only whether it
        // is zero matters: it chooses expand3d over expand for the whole result.
        int nVolumeFiltersFound = 0 ;

        // Becomes 1 once element 0 matches either format. The whole build below runs only then.
        int			nFeedUICount  = 0 ;
        // Option defaults. The initial format leaves all of them in place, because its jsFeedUI is
        // an empty object and every read below falls back to its default.
        boolean     bKeepChildren = true ;
        String      strCombinationOfSpecification = "union" ;
        String      strMinusIndex = "1" ;

        int nFirstSpecIndex = 1 ;	// On the left of associated root id -> Begin by second element of array of array.

        // Options object of the overview. In the initial format it is replaced by an empty object,
        // so every option read below returns its default.
        JsonObject jsFeedUI = null ;
        try { // Latest formats
            // The overview format is detected by how this cast fails. When "toFeedUI" of element 0
            // is an object, specs start at index 1 (nFirstSpecIndex = 1). When it is an array, getJsonObject
            // throws ClassCastException and the initial format below is tried. When both casts
            // fail, nFeedUICount stays 0 and an empty object is returned.
            jsFeedUI = aSpecifications.getJsonObject(0) ;
            jsFeedUI = jsFeedUI.getJsonObject("toFeedUI") ;
            nFeedUICount = 1 ;
        } catch (ClassCastException e) {
            try { // Initial format (Generic). "toFeedUI" is an array : "indexedSpecAndFilters" : [ { "toFeedUI" : [ {<spec0>}, {<filter0>}, ..., {<filterN>}], "rootIds" : [ "-", "id0", "id1", ..., "idN-1" ] } ]
                // Only checks that toFeedUI is an array. The value is thrown away, because in this
                // format element 0 is a specification and carries no options.
                aSpecifications.getJsonObject(0).getJsonArray("toFeedUI") ;

                nFeedUICount = 1 ;
                // Specifications start at element 0 here, so later index arithmetic shifts by one
                // compared with the latest format.
                nFirstSpecIndex = 0 ;
                jsFeedUI = _jsonBuilderFactory.createObjectBuilder().build() ;
            } catch (ClassCastException e2) {
                // Neither format matched. The message is logged, nFeedUICount stays 0 and the
                // method returns the empty object.
                System.out.println(" ===> ENOCVManager / buildCVQuery failed !");
                System.out.println(e2.getMessage());
            }
        }

        if (1 == nFeedUICount) {

            // Counts element 0 too. In the latest format the specifications therefore sit at
            // indexes 1 to nLists-1. Example: an overview and 3 specs give nLists 4.
            int nLists = aSpecifications.size() ;  // nb elementary filters in this reordered graph

            // getBoolean throws NullPointerException for a missing key and ClassCastException for
            // a non-boolean value. A string keeps children unless it is exactly "false", and a
            // missing key keeps them.
            try { bKeepChildren = jsFeedUI.getBoolean("keepChildren") ;
            } catch (ClassCastException e) { bKeepChildren = ! jsFeedUI.getString("keepChildren", "true").equals("false") ;
            } catch (NullPointerException e) { bKeepChildren = true ; }

            // The "?" default matches no entry of versionsCVQuery. _upgradeQuery then migrates it
            // from the first version, and that step returns the query unchanged.
            strSpecVersion = jsFeedUI.getString("specVersion", "?") ;
            // Becomes the single top-level key of the result. _upgradeAndCompleteQuery looks for
            // intersection or minus in it and falls back to union for the 3D copy.
            strCombinationOfSpecification = jsFeedUI.getString("combinationOfSpecification", "union") ;
            // Read as a string. It only has an effect under the minus combination, where "0"
            // reverses the loop over specifications.
            strMinusIndex = jsFeedUI.getString("minusIndex", "1") ;

            // Filling list of rootIds: one per entry of aSpecifications, so index i is spec i in
            // both formats.
            JsonArrayBuilder jabRootIds = _jsonBuilderFactory.createArrayBuilder() ;

            for ( int nIndex = 0 ; nIndex < nLists ; nIndex++ ) {
                jabRootIds.add(strRootId) ;
            }
            JsonArray jarDefaultRootIds = jabRootIds.build() ;
            JsonArray jarRootIds ;
            try {
                // A missing key gives null, and the size call then throws NullPointerException.
                // The broad catch below handles that the same way as a rootIds value that is not
                // an array.
                jarRootIds = jsFeedUI.getJsonArray("rootIds") ;
                int nSize = jarRootIds.size() ;
                // An empty rootIds array falls back to the default list. That list has nLists
                // entries all equal to strRootId, so every spec index still finds an id.
                if    ( 0 == nSize )    jarRootIds = jarDefaultRootIds ;
                else {
                    // In the latest format the given ids start at spec 1, so a dash is put in
                    // front to shift them. Example: rootIds [a, b] becomes [-, a, b], and spec 2
                    // reads b.
                    if ( 1 == nFirstSpecIndex ) {	// "-" is expected as the first Id of rootIds! Not used.
                        JsonArrayBuilder jabRootIdsWithDash = _jsonBuilderFactory.createArrayBuilder() ;
                        jabRootIdsWithDash.add("-") ;
                        jarRootIds.forEach(k -> jabRootIdsWithDash.add(k)) ;

                        jarRootIds = jabRootIdsWithDash.build() ;
                    }
                }
            } catch (Exception e) { // rootIds missing or not an array
                // Same layout as the dash case above: a dash, then strRootId once for each
                // specification from index 1, which gives nLists entries.
                if ( 1 == nFirstSpecIndex ) {
                    JsonArrayBuilder jabDefaultRootIdsWithDash = _jsonBuilderFactory.createArrayBuilder() ;
                    jabDefaultRootIdsWithDash.add("-") ;
                    for ( int nIndex = nFirstSpecIndex ; nIndex < nLists ; nIndex++ ) {
                        jabDefaultRootIdsWithDash.add(strRootId) ;
                    }
                    jarRootIds = jabDefaultRootIdsWithDash.build() ;
                } else {
                    jarRootIds = jarDefaultRootIds ;
                }
            }

            // Number of activated specifications
            int nRoots = 0 ;
            // Counts activated specifications. The count decides below whether a specification
            // with no activated filter still yields a query. An entry that is not a JSON object is
            // logged and not counted.
            for ( int nIndex = nFirstSpecIndex ; nIndex < nLists ; nIndex++ ) {
                try {
                    nRoots = (_isModelActivated(aSpecifications.getJsonObject(nIndex))) ? nRoots+1: nRoots ;
                } catch (Exception e) {
                    System.out.println(" ===> ENOCVManager / _buildCVQuery - Filter Specification ("+nIndex+" / "+nLists +") is not defined") ;
                }
            }

            int nForLoopStep = (0 == strCombinationOfSpecification.compareTo("minus")) && (0 == strMinusIndex.compareTo("0")) ? -1 : +1 ; // Reversed loop in case of "minus" spec with minus index "0".

            // The loop starts at the first specification when going forward and at the last when
            // going backward. Example: latest format, nLists 4, minus with index "0" gives a start
            // of 3 and a step of -1.
            int nIndexSpec = (1 == nForLoopStep) ? nFirstSpecIndex : nLists-1 ;
            // When there is no spec after the overview (nLists == nFirstSpecIndex), the loop body never runs,
            // and the fallback query built from rootIds[nFirstSpecIndex] is produced instead.
            boolean bNoMoreLoop = 0 >= (nLists-nFirstSpecIndex) ;
            while (false == bNoMoreLoop) {
                // Root id aligned with this specification. In the latest format index 0 of the
                // list holds the dash and is never read here.
                String strSpecRootId = jarRootIds.getString(nIndexSpec) ;
                JsonObject jsSpec = aSpecifications.getJsonObject(nIndexSpec) ;
                // A specification without an isActivated key counts as activated; see
                // _isModelActivated.
                boolean bIsFeedNodeActivated = _isModelActivated(jsSpec)  ;

                if (bIsFeedNodeActivated) {
                    // Per-specification collectors, each filled in filter order: sequence-type
                    // results from attribute and sequence filters, configuration, context and
                    // volume.
                    ArrayList < JsonObject > jaListSQFilters    = new  ArrayList < JsonObject > () ;
                    ArrayList < JsonObject > jaListConfFilters  = new  ArrayList < JsonObject > () ;
                    ArrayList < JsonObject > jaListCtxFilters   = new  ArrayList < JsonObject > () ;
                    ArrayList < JsonObject > jaListVolFilters   = new  ArrayList < JsonObject > () ;

                    // Empty unless a tag filter is found. Each tag filter replaces the array, so
                    // with several tag filters only the last one's filters are kept.
                    JsonArray jaTags = _jsonBuilderFactory.createArrayBuilder().build() ;

                    // The specification must hold a toFeedUI array, because its size is read below
                    // without a null check.
                    JsonArray jaSpecFeedUI = jsSpec.getJsonArray("toFeedUI") ;

                    // Counts every activated filter whatever its criteriaType, including types
                    // that match no branch below.
                    int nActivatedSpecFeedUI = 0 ;
                    for ( int nF = 0 ; nF < jaSpecFeedUI.size() ; nF++ ) {
                        JsonObject jsFilter = jaSpecFeedUI.getJsonObject(nF) ;
                        if (true == _isModelActivated(jsFilter)) {
                            nActivatedSpecFeedUI++ ;
                            // criteriaType is required on an activated filter. Matching is exact
                            // and case sensitive, so "Sequence" and "subGroup" are both listed for
                            // the sequence builder.
                            String strFilterType = jsFilter.getString("criteriaType") ;

                            // The attribute result is added as returned. The sequence and volume
                            // branches below first drop empty results.
                            if        ( 0 == strFilterType.compareTo("attribute")) {    jaListSQFilters.add(_buildCVQueryForAttribute(strSpecRootId, jsFilter, bKeepChildren)) ;
                            } else if ( 0 == strFilterType.compareTo("config")   ) {    jaListConfFilters.add(_buildCVQueryForConfig(jsFilter)) ;
                            } else if ( 0 == strFilterType.compareTo("Sequence") ||
                                    0 == strFilterType.compareTo("subGroup") ) {
                                JsonObject jsJsonObject = _buildCVQueryForSequence(strSpecRootId, jsFilter, bKeepChildren) ;
                                // An empty result means the sequence type is not attribute, or no
                                // entry produced a definition, so nothing is added to
                                // sequence_filter.
                                if ( ! jsJsonObject.isEmpty()  ) {
                                    jaListSQFilters.add(jsJsonObject) ;
                                }
                            } else if ( 0 == strFilterType.compareTo("context")   ){    jaListCtxFilters.add(_buildCVQueryForContext(jsFilter)) ;
                            } else if ( 0 == strFilterType.compareTo("tag")  ){         jaTags = _buildCVQueryForTags(strSpecRootId, jsFilter) ;
                            } else if ( 0 == strFilterType.compareTo("volume")     ){
                                // Non-empty results have the form {"volume_filter": {...}}. The
                                // empty object means the first volume group had no activated
                                // entry.
                                JsonObject jsVolume = _buildCVQueryForVolume(jsFilter) ;
                                if ( ! jsVolume.isEmpty() ) { jaListVolFilters.add(jsVolume) ; }
                            }
                        }
                    }

                    if( 1 == nRoots ||                     // 1st case - there is a single activated specification
                            (1 < nRoots && 0 < nActivatedSpecFeedUI) ) {    // 2nd case - there are more than one activated specifications, but in this one there are activated filters
                        // Two examples of the test above. A single activated specification yields
                        // a query even without filters, rooted at its own root id. With two
                        // activated specifications, one whose filters are all deactivated yields
                        // nothing.
                        JsonObjectBuilder jobCVQ = _jsonBuilderFactory.createObjectBuilder() ;

                        // ================================================
                        // Sub-part of current query
                        // 							CONTEXT
                        // ================================================
                        JsonArray jaContexts = null ;
                        int nContextFilters = jaListCtxFilters.size() ;
                        // Only the first context filter is read. Its added paths replace the
                        // default root path, which otherwise is [[strSpecRootId]].
                        if(( 0 != nContextFilters ) && jaListCtxFilters.get(0).containsKey("added")) {
                            jaContexts = jaListCtxFilters.get(0).getJsonArray("added");
                        } else {
                            // The default path is this specification's root id alone, and it is
                            // wrapped again below so the key holds a list of paths: [[id]].
                            JsonArray jaAddedContext = _jsonBuilderFactory.createArrayBuilder().add(strSpecRootId).build() ;
                            jaContexts = _jsonBuilderFactory.createArrayBuilder().add(jaAddedContext).build() ;
                        }
                        jobCVQ.add("root_path_physicalid", jaContexts);

                        // ================================================
                        // Sub-part of current query containing Filters for sequencial visibility
                        // ================================================
                        int nSequencialFilters = jaListSQFilters.size() ;
                        int nTags = jaTags.size() ;

                        // To keep order : Sequential filters, then Tags
                        if((0 != nSequencialFilters) || (0 != nTags)) {
                            // Emitted only when there is something to add, so a query without
                            // sequence filters or tags has no sequence_filter key.
                            JsonArrayBuilder jabSQF = _jsonBuilderFactory.createArrayBuilder() ;
                            for (int nFS = 0 ; nFS < nSequencialFilters ; nFS++) {  jabSQF.add(jaListSQFilters.get(nFS)) ; }

                            for (int nTS = 0 ; nTS < nTags ; nTS++) {  jabSQF.add(jaTags.get(nTS)) ; }

                            jobCVQ.add("sequence_filter", jabSQF.build()) ;
                        }

                        // ================================================
                        // Sub-part of current query
                        // 							CONFIGURATION
                        // ================================================
                        int nConfilter = jaListConfFilters.size() ;
                        if(0 != nConfilter){
                            // The last configuration filter wins. Its key decides how the value is
                            // read: config_filter_id carries an object and config_filter a string,
                            // as produced by _buildCVQueryForConfig.
                            JsonObject jsSelectedConf = jaListConfFilters.get(nConfilter-1) ;
                            String strConfig = jsSelectedConf.containsKey("config_filter_id") ? "config_filter_id" : "config_filter" ;
                            if(strConfig.equals("config_filter_id"))
                                jobCVQ.add(strConfig, jsSelectedConf.getJsonObject(strConfig)) ;
                            else
                                jobCVQ.add(strConfig, jsSelectedConf.getString(strConfig)) ;
                        }

                        // ================================================
                        // Sub-part of current query
                        //  Add 'find_path_filter' if exists
                        // ================================================
                        if(( 0 != nContextFilters ) && jaListCtxFilters.get(0).containsKey("excluded")) {
                            // The excluded value is a one-element array holding the remove option
                            // and the paths. It is copied as is under find_path_filter.
                            JsonArray jaExcluded = jaListCtxFilters.get(0).getJsonArray("excluded") ;
                            jobCVQ.add("find_path_filter", jaExcluded);
                        }
                        // ================================================
                        // Sub-part of current query
                        //  Add 'volume_filter' if exists
                        // ================================================
                        int nVolumeFilters = jaListVolFilters.size() ;
                        // Keeps the first non-zero count, so a later specification without volumes
                        // does not reset it to zero.
                        nVolumeFiltersFound = (0 == nVolumeFiltersFound) ? nVolumeFilters : nVolumeFiltersFound ;
                        // Only the first volume filter of the specification is used. Its inner
                        // object is taken out of the volume_filter wrapper added by
                        // _buildCVQueryForVolume.
                        if(0 != nVolumeFilters ) {  	jobCVQ.add("volume_filter", jaListVolFilters.get(0).getJsonObject("volume_filter")) ; }

                        // ================================================
                        // Current CVQuery - final
                        // ================================================
                        jaCVQueries.add(jobCVQ.build()) ;
                    }
                }
                nIndexSpec += nForLoopStep ;
                // The loop stops one step past either end. With nFirstSpecIndex = 1 and nLists = 4, forward
                // visits 1, 2, 3 and stops at 4. Reverse visits 3, 2, 1 and stops at 0.
                bNoMoreLoop = (nLists == nIndexSpec) || ((nFirstSpecIndex-1) == nIndexSpec) ;
            }

            // expand3d as soon as a volume filter is used
            String strCombination = (0 != nVolumeFiltersFound) ? "expand3d" : "expand" ;

            // The list key is chosen once for the whole result: expand3d as soon as any processed
            // specification had a volume filter, even when the other queries have none.
            JsonArrayBuilder jabFinalCVQueries = _jsonBuilderFactory.createArrayBuilder() ;
            JsonObjectBuilder jobCVQueryCombination = _jsonBuilderFactory.createObjectBuilder() ;

            for (int nCV = 0 ; nCV < jaCVQueries.size() ; nCV++ ) { jabFinalCVQueries.add(jaCVQueries.get(nCV)); }
            // No spec produced a query, so one query rooted at the first real root id (index nFirstSpecIndex,
            // after the "-") is emitted. This keeps the combination array non-empty.
            if(0 == jaCVQueries.size()) {       // no query built: expand from the first root
                JsonObjectBuilder jobAddNodeCtx = _jsonBuilderFactory.createObjectBuilder() ;
                JsonArrayBuilder jabRootPath = _jsonBuilderFactory.createArrayBuilder() ;

                // In the latest format with given ids this is rootIds[1], the first real id after
                // the dash. With defaulted ids it is strRootId.
                JsonArray jaTemp = jabRootPath.add(jarRootIds.getString(nFirstSpecIndex)).build() ;
                jobAddNodeCtx.add("root_path_physicalid", _jsonBuilderFactory.createArrayBuilder().add(jaTemp).build() ) ;
                jabFinalCVQueries.add(jobAddNodeCtx.build()) ;
            }

            // Resulting shape: {combination: {expand or expand3d: [queries]}}. Example: {"union":
            // {"expand": [q1, q2]}}.
            JsonObjectBuilder jobMainEntry = _jsonBuilderFactory.createObjectBuilder() ;  jobMainEntry.add(strCombination, jabFinalCVQueries.build()) ;

            jobCVQueryCombination.add(strCombinationOfSpecification, jobMainEntry.build()) ;

            // Upgrades from the specification's version and wraps the result as {"CVQuery": ...,
            // "CVQuery3D": ...}.
            jsCVQuery = _upgradeAndCompleteQuery(strSpecVersion, jobCVQueryCombination.build()) ;
        }

        return jsCVQuery ;
    }
    /**
     * Copies every entry of the object into a new builder so the caller can override keys.
     * JsonObjectBuilder.add replaces the value of a name that is already present, and the 3D
     * conversion relies on that.
     */
    private static JsonObjectBuilder
    _clone(JsonObject jsObject) {
        JsonObjectBuilder jobClone = _jsonBuilderFactory.createObjectBuilder() ;
        jsObject.entrySet().forEach(entry -> { jobClone.add(entry.getKey(), entry.getValue()) ; }) ;
        return jobClone ;
    }
    private static JsonArrayBuilder
    _clone(JsonArray jaArray) {
        JsonArrayBuilder jabClone = _jsonBuilderFactory.createArrayBuilder() ;
        jaArray.forEach(jvItem -> { jabClone.add(jvItem) ; }) ;
        return jabClone ;
    }

    private static boolean
    _isModelActivated(JsonObject jsObject) {
        // Reads isActivated as a string with "1" as the default. A missing key or a non-string
        // value such as true counts as activated, {"isActivated": "0"} does not, and null is never
        // activated.
        boolean bRet = false ;
        if ( null != jsObject ) {
            bRet = 0 == jsObject.getString("isActivated", "1").compareTo("1") ;
        }
        return bRet ;
    }

    /**
     * Upgrades the query to the last version and completes it with a CVQuery3D variant
     * (expand becomes expand3d and seq_cut options become seq_keep).
     * When adding new versions, add a new member to the versionsCVQuery array
     * @param strVersion
     * @param jsCVQuery
     * @return
     */
   private static JsonObject _upgradeAndCompleteQuery(String strVersion, JsonObject jsCVQuery){
       // Upgrades first, so both CVQuery and the 3D copy come from the upgraded query.
       JsonObject jsCVQueryUpgraded = _upgradeQuery(strVersion, jsCVQuery) ;

       JsonObjectBuilder jobCompleteCVQuery = _jsonBuilderFactory.createObjectBuilder() ;
       jobCompleteCVQuery.add("CVQuery",jsCVQueryUpgraded);

       // Constant, so the 3D copy is built on every call and the result holds both keys.
       final boolean bCVQueryComplete = true ;

       if(bCVQueryComplete){
           // The main combination is found by key: intersection first, then minus, otherwise
           // union. A query built by this class has one top-level key, so with any other key the
           // copy matches nothing and equals CVQuery.
           String strCombination = "union" ;
           if (jsCVQueryUpgraded.containsKey("intersection"))
               strCombination = "intersection" ;
           else  if (jsCVQueryUpgraded.containsKey("minus"))
               strCombination = "minus" ;

           final String strMainCombination = strCombination ; // variable capture
           JsonObjectBuilder jobCVQuery3D = _jsonBuilderFactory.createObjectBuilder() ;
           // Copies every top-level entry. Only the main combination entry is rewritten.
           jsCVQueryUpgraded.entrySet().forEach(e -> {
               String strKey = e.getKey() ;
               if ( 0 == strKey.compareTo(strMainCombination) ) {		// main combination entry
                   JsonObject jMainCombEntry = jsCVQueryUpgraded.getJsonObject(strMainCombination) ;
                   JsonObjectBuilder jobMainCombEntry3D = _jsonBuilderFactory.createObjectBuilder() ;
                   jMainCombEntry.entrySet().forEach(e1 -> {
                       String strKey1 = e1.getKey() ;
                       // Both expand and expand3d lists go under expand3d in the copy. Other keys
                       // of the main entry are copied unchanged.
                       if ( 0 == strKey1.compareTo("expand") || 0 == strKey1.compareTo("expand3d")) {
                           JsonArray jaExpand =  (JsonArray) e1.getValue() ;
                           JsonArrayBuilder jabExpand3D = _jsonBuilderFactory.createArrayBuilder() ;

                           for ( int nI = 0 ; nI < jaExpand.size() ; nI++ ) {
                               JsonObject joExpanded = jaExpand.getJsonObject(nI) ;
                               // The clone starts with every key of the query. The loop then
                               // replaces sequence_filter with the converted list and puts the
                               // other keys back with their own values.
                               JsonObjectBuilder jobE3D = _clone(joExpanded) ;

                               joExpanded.entrySet().forEach(e2 -> {
                                   String strKey2 = e2.getKey() ;
                                   if ( 0 == strKey2.compareTo("sequence_filter") ) {
                                       JsonArray jaSeqFilters =  (JsonArray) e2.getValue() ;
                                       JsonArrayBuilder jabSeqFilters2 = _jsonBuilderFactory.createArrayBuilder() ;
                                       for ( int nJ = 0 ; nJ < jaSeqFilters.size() ; nJ++ ) {
                                           JsonObject joSeqFilter = jaSeqFilters.getJsonObject(nJ) ;
                                           if ( joSeqFilter.containsKey("option") ) {
                                               JsonArray jaOption = joSeqFilter.getJsonArray("option");
                                               // Only the first option is checked. When it is
                                               // seq_cut, the option array becomes [seq_keep] and
                                               // the definition is kept; for example
                                               // {"option":["seq_cut"],"definition":[d]} becomes
                                               // {"option":["seq_keep"],"definition":[d]}.
                                               // seq_remove and seq_keep filters are copied
                                               // unchanged.
                                               String strOption = jaOption.getString(0);
                                               if ( 0 == strOption.compareTo("seq_cut") ) {
                                                   JsonArrayBuilder jabOption = _jsonBuilderFactory.createArrayBuilder() ;
                                                   jabOption.add("seq_keep") ;

                                                   JsonObjectBuilder joSeqFilter3D = _clone(joSeqFilter) ;
                                                   joSeqFilter3D.add("option", jabOption.build()) ;
                                                   jabSeqFilters2.add(joSeqFilter3D.build()) ;
                                               } else jabSeqFilters2.add(joSeqFilter) ;
                                           } else jabSeqFilters2.add(joSeqFilter) ;
                                       }
                                       jobE3D.add(strKey2, jabSeqFilters2.build()) ;
                                   }
                                   else {
                                       jobE3D.add(strKey2, e2.getValue()) ;
                                   }
                               }) ;
                               JsonObject joE3D = jobE3D.build() ;
                               jabExpand3D.add(joE3D) ;
                           }

                           jobMainCombEntry3D.add("expand3d", jabExpand3D.build()) ;

                       } else jobMainCombEntry3D.add(strKey1, e1.getValue()) ;
                   }) ;
                   jobCVQuery3D.add(strMainCombination, jobMainCombEntry3D.build()) ;
               } else {
                   jobCVQuery3D.add(strKey, e.getValue()) ;
               }
           }) ;

           jobCompleteCVQuery.add("CVQuery3D", jobCVQuery3D.build()) ;

       }

       return jobCompleteCVQuery.build() ;
   }
    private static JsonObject
    _upgradeQuery(String strVersion, JsonObject jsCVQuery) {
        // Returns the query unchanged when its version is already the last one. Otherwise it
        // applies one migration per later entry of versionsCVQuery. An unknown version such as "?"
        // leaves the start at -1, so every entry is applied from the first.
        JsonObject jsCVQueryUpgraded = jsCVQuery ;  // default returned value
        if (! strVersion.equals(lastCVQueryVersion)) {		// if the version of the query differs from the last version
            int nNbVersions = versionsCVQuery.length ;

            // Find the version's index
            int nBeginUpgrade = -1 ;
            for (int nSVi = 0 ; nSVi < nNbVersions ; nSVi++)
                if (strVersion.equals(versionsCVQuery[nSVi])) { nBeginUpgrade = nSVi ; break ; }

            // migrate as many times as required
            for (int nSVi = nBeginUpgrade+1 ; nSVi < nNbVersions ; nSVi++)
                jsCVQueryUpgraded = _migrateCVQuery(jsCVQueryUpgraded, versionsCVQuery[nSVi]) ;
        }
        return jsCVQueryUpgraded ;
    }
    /**
     * Function to perform the migration from the actual version of the query to the next specified in strCurrentVersion.
     * When adding new versions, add its next updated version to the versionsCVQuery array
     * When adding new updates, add a new block if a sub migration is required
     *
     * @param jsCVQuery
     * @param strCurrentVersion
     * @return the JsonObject of the updated CVQuery
     */
    private static JsonObject
    _migrateCVQuery(JsonObject jsCVQuery, String strCurrentVersion) {
        // Each target version has its own branch. The only branch, for the first version, returns
        // the query unchanged.
        JsonObject jsCVQueryMigrated = null ;

        if (strCurrentVersion.equals( versionsCVQuery[0] )) {
            jsCVQueryMigrated = jsCVQuery ;
        }

        return jsCVQueryMigrated ;
    }

    /**
     * Private API
     * Return a CVQuery JsonObject of one filter of attribute type.
     * @param strRootId
     * @param jsAttribute
     * @return jsObject
     */
    private static JsonObject
    _buildCVQueryForAttribute(String strRootId, JsonObject jsAttribute, boolean bKeepChildren) {
        // Builds one sequence filter {"option": [keep option], "definition": [...]} from an
        // attribute filter. It returns this empty object when allAttributes is missing or empty,
        // because then there is no query string.
        JsonObject jsObject = _jsonBuilderFactory.createObjectBuilder().build() ;

        // ================================================
        // Sub-part of current query: Type of BO
        // ================================================
        String strType = jsAttribute.getString("type") ;
        // anyObject means no type restriction, so both type filters are left out.
        boolean bNoFilter = 0 == strType.compareTo("anyObject") ;

        JsonArray jaType = null ;
        if ( ! bNoFilter ) { jaType = _jsonBuilderFactory.createArrayBuilder().add(strType).build() ; }

        // ================================================
        // Sub-part of current query: Attribute
        // ================================================
        String strExt = (jsAttribute.getString("extension", "")) ;
        // The literal string "null" counts as no extension.
        strExt = 0 == strExt.compareTo("null") ? "" : strExt ;

        String strAttrs		= "" ;
        // Only the first group of allAttributes is read. It is the root of a nested clause tree
        // that _buildAttributeQuery renders.
        JsonArray jaAttrConfigurator = jsAttribute.getJsonArray("allAttributes");
        if (null != jaAttrConfigurator) {
            int nAttrs = jaAttrConfigurator.size() ;
            if (0 != nAttrs) {
                strAttrs += _buildAttributeQuery(jaAttrConfigurator.getJsonObject(0)) ;
                // A group that renders to an empty string becomes #all, so a present configurator
                // always gives a query.
                strAttrs = 0 != strAttrs.length() ? strAttrs : "#all" ;
            }
        }
        // jsCVQuery added only if query string is not empty! (i.e. #all mode)
        if (0 != strAttrs.length()) {
            // The option is seq_keep, seq_cut or seq_remove; see _getKeepOption.
            String strKeepOption = _getKeepOption(jsAttribute, bKeepChildren);

            JsonObjectBuilder jobSequenceFilterOption = _jsonBuilderFactory.createObjectBuilder() ;
            JsonArray jaOption = _jsonBuilderFactory.createArrayBuilder().add(strKeepOption).build();
            jobSequenceFilterOption.add("option", jaOption) ;
            // definition
            JsonArrayBuilder jabSequenceFilterDefinition = _jsonBuilderFactory.createArrayBuilder() ;

            JsonObjectBuilder jobQueryAndFilter = _jsonBuilderFactory.createObjectBuilder() ;
            if ( ! bNoFilter ) {
                jobQueryAndFilter.add("type_filter_bo", jaType) ;           // Filter on type
                jobQueryAndFilter.add("type_filter_rel", jaType) ;
            }
            // Example: attribute text ([a]:(x)) with extension E gives q.query ([a]:(x)) AND
            // [ds6w:kind]:E.
            String strkindFilter = 0 != strExt.length() ? " AND [ds6w:kind]:" + strExt : "" ;
            jobQueryAndFilter.add("q.query", strAttrs + strkindFilter) ;    // query
            // Exclude root (optional mode)
            if (1 == _excludeRootMode.get()) {
                // With the root excluded, a physicalid clause on the root comes first in the
                // definition, ahead of the type and attribute query.
                jabSequenceFilterDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("q.query", "(physicalid:\"" + strRootId + "\")").build()) ;
            }
            jabSequenceFilterDefinition.add(jobQueryAndFilter.build());
            jobSequenceFilterOption.add("definition",jabSequenceFilterDefinition.build());  // definition

            jsObject = jobSequenceFilterOption.build();
        }
        return jsObject ;
    }

    /**
     * Keep defaults to true, and a non-boolean value also gives true. Keep true gives seq_keep, or
     * seq_cut when the overview sets keepChildren off. Keep false gives seq_remove whatever
     * keepChildren is.
     */
    private static String
    _getKeepOption (JsonObject jsAttribute, boolean bKeepChildren) {
        // decode into a String the Keep option
        String strKeepOption = "" ;
        boolean bKeep = jsAttribute.getBoolean("Keep", true);
        if (bKeep) strKeepOption = bKeepChildren ? "seq_keep" : "seq_cut" ;
        else       strKeepOption = "seq_remove" ;
        return strKeepOption ;
    }

    /**
     * Private API
     * Return a CVQuery content string of an attribute Configurator content.
     * @param jObject
     * @return segment of query
     */
    private static String
    _buildAttributeQuery(JsonObject jObject) {
        // Renders one group of clauses as query text, recursively. A clause with its own
        // allAttributes is a sub-group in parentheses, and other clauses go to
        // _buildSingleAttribute. The combination "all" joins clauses with AND; any other value
        // joins them with OR. Example: an all group holding A and an any sub-group {B, C} gives "A
        // AND  (B OR C)", with two spaces from the " (" prefix.
        JsonArray jaAttribute = jObject.getJsonArray("allAttributes");
        int nAttr = null != jaAttribute ? jaAttribute.size() : 0 ;
        // A group without attributes renders as #all. A group with attributes starts empty and
        // stays empty if none of its clauses renders.
        String strAttrs = 0 == nAttr ? "#all" : "" ;

        String strCombination = jObject.getString("combination", "all") ;
        strCombination = 0 == strCombination.compareTo("all") ? " AND " : " OR " ;

        for ( int nIndex = 0 ; nIndex < nAttr ; nIndex++ ) {
            JsonObject joClause = jaAttribute.getJsonObject(nIndex);

            String strAttrOutput ;
            if ( null == joClause.getJsonArray("allAttributes") ) {
                strAttrOutput = _buildSingleAttribute(joClause) ;
                if ( 0 != strAttrOutput.length() ) strAttrs += strAttrOutput ;
            } else {
                strAttrOutput = _buildAttributeQuery(joClause) ;
                if ( 0 != strAttrOutput.length() ) strAttrs += " (" + strAttrOutput + ")" ;
            }

            // The joiner follows only clauses that rendered, so skipped clauses leave no doubled
            // AND or OR.
            if ( 0 != strAttrOutput.length() ) strAttrs += strCombination ;
        }


        // Removes the joiner after the last clause that rendered.
        strAttrs = ( true == strAttrs.endsWith(strCombination) ) ? strAttrs.substring(0, strAttrs.length()-strCombination.length()) : strAttrs ;

        return strAttrs ;
    }
    private static String
    _buildSingleAttribute(JsonObject jsAttribute) {
        // Built of one attribute
        String strSingleAttributes = "" ;
        // One attribute renders only if it has a value to compare. That means attrValue, or both
        // attrValue_1 and attrValue_2 for a range, or an isEmpty / isNotEmpty operator, which
        // needs no value. Otherwise it returns "" and the caller drops it.
        boolean bAttributeHasValues = (jsAttribute.containsKey("attrValue") || (jsAttribute.containsKey("attrValue_1") && jsAttribute.containsKey("attrValue_2") )) ;
        if (! bAttributeHasValues) {
            // attrOp is required when no value key is present.
            String strOp = jsAttribute.getString("attrOp") ;
            bAttributeHasValues = (0 == strOp.compareTo("isEmpty") || 0 == strOp.compareTo("isNotEmpty")) ? true : bAttributeHasValues;
        }
        if ( bAttributeHasValues ) {	// if there are no values (attrValue), no need to process with an attribute
            // The type comes from the nested attribute object when there is one, else from the
            // clause itself. Types not listed in the switch render as "".
            String strType = jsAttribute.containsKey("attribute") ? jsAttribute.getJsonObject("attribute").getString("type") : jsAttribute.getString("type");
            switch (strType) {
                case "string": {     strSingleAttributes += _buildStringAttr(jsAttribute) ; break; }
                case "boolean": {    strSingleAttributes += _buildBooleanAttr(jsAttribute) ; break; }
                case "number":
                case "integer":
                case "real": {       strSingleAttributes += _buildNumericalAttr(strType, jsAttribute) ; break; }
                case "dateTime":
                case "timestamp": {  strSingleAttributes += _buildDateAttr(jsAttribute) ; break; }
            }
        }
        return strSingleAttributes ;
    }
    private static String
    _buildStringAttr(JsonObject jsAttribute) {
        String strAttr = "" ;

        // The attribute uri is looked up the same way as the type in _buildSingleAttribute: nested
        // object first, then the clause.
        String strAttribute = jsAttribute.containsKey("attribute") ? jsAttribute.getJsonObject("attribute").getString("uri") : jsAttribute.getString("uri");
        String strOp = jsAttribute.getString("attrOp");
        JsonArray jarrayValues = null ;
        switch (strOp) {
            // isEmpty and isNotEmpty test whether the uri is listed in listofcfgfields, instead of
            // comparing a value.
            case "isEmpty":    { strAttr += "(NOT listofcfgfields:\"" + strAttribute + "\")"; break ; }
            case "isNotEmpty": { strAttr += "(listofcfgfields:\"" + strAttribute + "\")"; break ; }
            default: {
                try {
                    // attrValue may be an array or a single value. A non-array throws
                    // ClassCastException, and its string, or the placeholder if it is not a
                    // string, is wrapped into a one-element array.
                    jarrayValues = jsAttribute.getJsonArray("attrValue") ;
                } catch (ClassCastException e){
                    String strAttrValue = jsAttribute.getString("attrValue", ATTRIBUTE_NOT_VALUATED) ;
                    JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                    jarrayValues = jabValues.add(strAttrValue).build();
                }

                String strClause = " OR " ;
                int nSize =  jarrayValues.size() ;
                StringBuffer strBuff = new StringBuffer() ;
                for (int nValue = 0 ; nValue < nSize ; nValue++) {
                    JsonArray jarrayValue = null ;
                    try {
                        // Each element may be a nested array of strings, whose strings are used as
                        // given, or a plain string, which is escaped and wrapped into a
                        // one-element array.
                        jarrayValue = jarrayValues.getJsonArray(nValue) ;
                    } catch (ClassCastException jcEx) {
                        String strV = _addEscapeChar(jarrayValues.getString(nValue)) ;
                        JsonArrayBuilder jabArrayValue = _jsonBuilderFactory.createArrayBuilder() ;
                        jarrayValue = jabArrayValue.add(strV).build();
                    }
                    int nValuesSize = jarrayValue.size() ;

                    for (int nArr = 0 ; nArr < nValuesSize ; nArr++){
                        String strV = jarrayValue.getString(nArr) ;
                        // Each value gives one clause and values are joined with OR. Example:
                        // equals on uri u with values x and y gives ([u]:(x) OR [u]:(y)).
                        switch (strOp) {
                            case "equals":		{ strBuff.append("[" + strAttribute + "]:(" + strV + ")") ; break ; }
                            case "notEqual":	{ strBuff.append("(NOT [" + strAttribute + "]:(" + strV + "))") ; break ; }
                            case "contains":	{ strBuff.append("[" + strAttribute + "]:(*" + strV + "*)") ; break ; }
                            case "notContains": { strBuff.append("(NOT [" + strAttribute + "]:(*" + strV + "*))") ; break ; }
                            case "startsWith":	{ strBuff.append("[" + strAttribute + "]:(" + strV + "*)") ; break ; }
                            case "endsWith":	{ strBuff.append("[" + strAttribute + "]:(*" + strV + ")") ; break ; }
                        }
                        strBuff.append(strClause) ;
                    }
                }

                strAttr = strBuff.toString() ;
                if ( 0 != strAttr.length()) {
                    // Removes the trailing OR and wraps the whole in parentheses.
                    strAttr = strAttr.endsWith(strClause) ? strAttr.substring(0, strAttr.length()-strClause.length()) : strAttr ;
                    strAttr = "(" + strAttr + ")" ;
                }
            }
        }
        return strAttr ;
    }
    private static String
    _buildBooleanAttr(JsonObject jsAttribute) {
        String strAttr = "" ;

        String strAttribute = jsAttribute.containsKey("attribute") ? jsAttribute.getJsonObject("attribute").getString("uri") : jsAttribute.getString("uri");
        String strOp = jsAttribute.getString("attrOp");
        JsonArray jarrayValues = null ;
        switch (strOp) {
            case "isEmpty":     { strAttr = "(NOT listofcfgfields:\"" + strAttribute + "\")"; break ; }
            case "isNotEmpty":  { strAttr = "(listofcfgfields:\"" + strAttribute + "\")"; break ; }
            default: {
                // A missing attrValue gives null and an empty array gives no values. Both are
                // replaced below by the placeholder, so a boolean clause always has at least one
                // value.
                try { jarrayValues = jsAttribute.getJsonArray("attrValue") ;
                    // getJsonArray returns null when the value is missing
                    if ( null == jarrayValues ) {
                        String strAttrValue = jsAttribute.getString("attrValue", ATTRIBUTE_NOT_VALUATED) ;
                        JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                        jarrayValues = jabValues.add(strAttrValue).build();
                    } else {
                        int nSize = jarrayValues.size() ;
                        if ( 0 == nSize ) {
                            String strAttrValue = ATTRIBUTE_NOT_VALUATED ;
                            JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                            jarrayValues = jabValues.add(strAttrValue).build();
                        }
                    }
                } catch (ClassCastException e){
                    String strAttrValue = jsAttribute.getString("attrValue", ATTRIBUTE_NOT_VALUATED) ;
                    JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                    jarrayValues = jabValues.add(strAttrValue).build();
                }
                String strClause = " OR " ;
                Iterator<JsonValue> itValues = jarrayValues.iterator() ;
                while ( itValues.hasNext() ) { JsonValue joValue = itValues.next();
                    // Each value is written in its JSON text form, so true gives ([u]:true) and a
                    // string x keeps its quotes: ([u]:"x").
                    strAttr += "([" + strAttribute + "]:" + joValue.toString() + ")" + strClause  ;
                }
                if ( 0 != strAttr.length()) {
                    // At least one value is present, so the last OR is removed without an endsWith
                    // check.
                    strAttr = strAttr.substring(0, strAttr.length()-strClause.length()) ;
                    strAttr = "(" + strAttr + ")" ;
                }
            }
        }
        return strAttr ;
    }
    private static String
    _buildNumericalAttr(String strType, JsonObject jsAttribute) {
        String strAttr = "" ;

        String strAttribute = jsAttribute.containsKey("attribute") ? jsAttribute.getJsonObject("attribute").getString("uri") : jsAttribute.getString("uri");
        String strOp = jsAttribute.getString("attrOp");
        switch (strOp) {
            case "isEmpty":     { strAttr += "(NOT listofcfgfields:\"" + strAttribute + "\")";      break ; }
            case "isNotEmpty":  { strAttr += "(listofcfgfields:\"" + strAttribute + "\")";          break ; }
            default: {
                JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                // between reads two bounds from attrValue_1 and attrValue_2, as JSON numbers or as
                // numeric strings. The integer type keeps them as long and every other numeric
                // type as double.
                if(0 == strOp.compareTo("between"))    {
                    try {
                        JsonNumber jnAttrValue_1 = jsAttribute.getJsonNumber("attrValue_1") ;
                        JsonNumber jnAttrValue_2 = jsAttribute.getJsonNumber("attrValue_2") ;
                        if ( 0 == strType.compareTo("integer") ) {
                            jabValues.add(jnAttrValue_1.longValue()) ;
                            jabValues.add(jnAttrValue_2.longValue()) ;
                        } else { // "number" or "real"
                            jabValues.add(jnAttrValue_1.doubleValue());
                            jabValues.add(jnAttrValue_2.doubleValue());
                        }
                    } catch (ClassCastException e) {
                        try {
                            String strAttrValue1 = jsAttribute.getString("attrValue_1");
                            String strAttrValue2 = jsAttribute.getString("attrValue_2");
                            if ( 0 == strType.compareTo("integer") ) {
                                jabValues.add(Long.parseLong(strAttrValue1));
                                jabValues.add(Long.parseLong(strAttrValue2));
                            } else { // "number" or "real"
                                jabValues.add(Double.parseDouble(strAttrValue1));
                                jabValues.add(Double.parseDouble(strAttrValue2));
                            }
                        } catch (ClassCastException e2) {
                            System.out.println(" _buildNumericalAttr / Invalid values") ;
                        }
                    }
                } else {
                    try {
                        // Other operators read attrValue as an array whose elements are numbers or
                        // numeric strings. A single non-array value lands in the catch below and
                        // is read the same two ways.
                        JsonArray jaAttrValues = jsAttribute.getJsonArray("attrValue") ;
                        int nSize = jaAttrValues.size() ;
                        for ( int nValue = 0 ; nValue < nSize ; nValue++ ) {
                            try {
                                JsonNumber jnNumber = jaAttrValues.getJsonNumber(nValue) ;
                                if ( 0 == strType.compareTo("integer") ) jabValues.add(jnNumber.longValue()) ; else jabValues.add(jnNumber.doubleValue()) ;
                            } catch (ClassCastException e1) {
                                try {
                                    String strAttrValue = jaAttrValues.getString(nValue) ;
                                    if ( 0 == strType.compareTo("integer") ) jabValues.add((Long.parseLong(strAttrValue))) ; else jabValues.add(Double.parseDouble(strAttrValue)) ;
                                } catch (ClassCastException e3) {
                                    System.out.println(" _buildNumericalAttr / Invalid value (" + nValue + ")") ;
                                }
                            }
                        }
                    } catch (ClassCastException e) {
                        try {
                            JsonNumber jnAttrValue = jsAttribute.getJsonNumber("attrValue") ;
                            if ( 0 == strType.compareTo("integer") ) jabValues.add(jnAttrValue.longValue()) ; else jabValues.add(jnAttrValue.doubleValue()) ;
                        } catch (ClassCastException e2) {
                            try {
                                String strAttrValue = jsAttribute.getString("attrValue") ;
                                if ( 0 == strType.compareTo("integer") ) jabValues.add((Long.parseLong(strAttrValue))) ; else jabValues.add(Double.parseDouble(strAttrValue)) ;
                            } catch (ClassCastException e3) {
                                System.out.println(" _buildNumericalAttr / Invalid value") ;
                            }
                        }
                    }
                }

                // All values are JSON numbers at this point, so each prints in JSON number form,
                // such as 5 or 2.5.
                JsonArray jaValues = jabValues.build() ;
                int nSize = jaValues.size() ;
                String strClause = "" ;
                for (int nValue = 0 ; nValue < nSize ; nValue++) {
                    JsonNumber jnValue = jaValues.getJsonNumber(nValue) ;
                    // The joiner is OR for every value except the first bound of between, which
                    // uses AND. Example: between 1 and 10 on integer uri u gives ([u] >= 1 AND [u]
                    // <= 10).
                    strClause = " OR " ;
                    switch (strOp) {
                        case "equals":              { strAttr += "[" + strAttribute + "] = " + jnValue ;  break ; }
                        case "notEqual":            { strAttr += "[" + strAttribute + "] != " + jnValue ; break ; }
                        case "lowerThan":           { strAttr += "[" + strAttribute + "] <= " + jnValue ; break ; }
                        case "greaterThan":         { strAttr += "[" + strAttribute + "] >= " + jnValue ; break ; }
                        case "strictlyLowerThan":   { strAttr += "[" + strAttribute + "] < " + jnValue ; break ; }
                        case "strictlyGreaterThan": { strAttr += "[" + strAttribute + "] > " + jnValue ; break ; }
                        case "between": {
                            if (0 == nValue) {
                                strAttr += "[" + strAttribute + "] >= " + jnValue ;
                                strClause = " AND " ;
                            } else {
                                strAttr += "[" + strAttribute + "] <= " + jnValue ;
                            }
                            break ;
                        }
                    }
                    strAttr += strClause ;
                }
                if ( 0 != strAttr.length()) {
                    // The last value always leaves OR behind, which is removed before wrapping.
                    strAttr = strAttr.endsWith(strClause) ? strAttr.substring(0, strAttr.length()-strClause.length()) : strAttr ;
                    strAttr = "(" + strAttr + ")" ;
                }
            }
        }
        return strAttr ;
    }
    private static String
    _buildDateAttr(JsonObject jsAttribute) {
        String strAttr = "" ;

        String strAttribute = jsAttribute.containsKey("attribute") ? jsAttribute.getJsonObject("attribute").getString("uri") : jsAttribute.getString("uri");
        String strOp = jsAttribute.getString("attrOp");
        JsonArray jaValues = null ;
        switch (strOp) {
            case "isEmpty":     { strAttr += "(NOT listofcfgfields:\"" + strAttribute + "\")";        break ; }
            case "isNotEmpty":  { strAttr += "(listofcfgfields:\"" + strAttribute + "\")";            break ; }
            default: {
                // between takes two bounds, each defaulting to the placeholder when missing. Other
                // operators read attrValue as an array, or as a single string wrapped into one.
                if (0 == strOp.compareTo("between")) {
                    String strDate1 = jsAttribute.getString("attrValue_1", ATTRIBUTE_NOT_VALUATED) ;
                    String strDate2 = jsAttribute.getString("attrValue_2", ATTRIBUTE_NOT_VALUATED) ;

                    JsonArrayBuilder jabDatesBetween = _jsonBuilderFactory.createArrayBuilder() ;
                    jabDatesBetween.add(strDate1) ;
                    jabDatesBetween.add(strDate2) ;
                    jaValues = jabDatesBetween.build() ;
                } else
                    try { jaValues = jsAttribute.getJsonArray("attrValue");
                    } catch (ClassCastException e){
                        String strAttrValue = jsAttribute.getString("attrValue", ATTRIBUTE_NOT_VALUATED) ;
                        JsonArrayBuilder jabValues = _jsonBuilderFactory.createArrayBuilder() ;
                        jaValues = jabValues.add(strAttrValue).build();
                    }

                int nSize = jaValues.size() ;
                String strClause = " OR " ;
                for (int nValue = 0 ; nValue < nSize ; nValue++) {
                    // Each date is put between double quotes as given.
                    String strDate = "\"" + jaValues.getString(nValue) + "\"" ;
                    switch (strOp) {
                        case "on":              { strAttr += "[" + strAttribute + "] = " + strDate ;    break ; }
                        case "after":           { strAttr += "[" + strAttribute + "] >= " + strDate ;   break ; }
                        case "strictlyAfter":   { strAttr += "[" + strAttribute + "] > " + strDate ;    break ; }
                        case "before":          { strAttr += "[" + strAttribute + "] <= " + strDate ;   break ; }
                        case "strictlyBefore":  { strAttr += "[" + strAttribute + "] < " + strDate ;    break ; }
                        case "between": {
                            // Example: between d1 and d2 on uri u gives ([u] >= "d1" AND [u] <=
                            // "d2"). Other operators join one clause per value with OR.
                            if (0 == nValue) { strAttr += "[" + strAttribute + "] >= " + strDate ; strClause = " AND " ; }
                            else { strAttr += "[" + strAttribute + "] <= " + strDate ; }
                            break ;
                        }
                    }
                    strAttr += strClause ;
                }
                if ( 0 != strAttr.length() ) {
                    strAttr = strAttr.endsWith(strClause) ? strAttr.substring(0, strAttr.length()-strClause.length()) : strAttr ;
                    strAttr = "(" + strAttr + ")" ;
                }
            }
        }
        return strAttr ;
    }

    /**
     * Private API
     * Return a CVQuery JsonObject of one filter of sequence type.
     * @param strRootId
     * @param jsSequence
     * @return jsObject
     */
    private static JsonObject
    _buildCVQueryForSequence(String strRootId, JsonObject jsSequence, boolean bKeepChildren) {
        // Builds one sequence filter from a sequence or subGroup filter. Only the sequenceType
        // attribute produces output; any other type returns this empty object, which the caller
        // skips.
        JsonObject jsObject = _jsonBuilderFactory.createObjectBuilder().build() ;

        // option
        String strSequenceType = jsSequence.getString("sequenceType") ;

        if ( 0 == strSequenceType.compareTo("attribute") ) {

            // 	sequence_filter
            JsonArray jaSequenceFilters = jsSequence.getJsonArray("allAttributes");
            int nAttrs                   = null != jaSequenceFilters ? jaSequenceFilters.size() : 0 ;

            // The definition holds one query per activated entry. When the root is excluded and
            // there is at least one entry, the root physicalid clause comes first.
            JsonArrayBuilder jabSequenceFilterDefinition = _jsonBuilderFactory.createArrayBuilder();

            // Exclude root (optional mode)
            if (1 == _excludeRootMode.get() && 0 < nAttrs) jabSequenceFilterDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("q.query" ,"(physicalid:\""+strRootId+"\")").build()) ;

            for (int nAttr = 0 ; nAttr < nAttrs ; nAttr++  ) {
                String strType = "" ;
                String strExt = "" ;
                String strAttrs = "" ;

                JsonObject jsAttribute = jaSequenceFilters.getJsonObject(nAttr) ;

                // A deactivated entry adds nothing. An activated one always adds a definition,
                // whose q.query is empty when it has neither a configurator nor an extension.
                if ( _isModelActivated(jsAttribute) ) {
                    strType = jsAttribute.getString("type");
                    boolean bNoFilter = 0 == strType.compareTo("anyObject") ;

                    //  Sub-part of current query Ext & Attr
                    strExt = jsAttribute.getString("extension", "") ;

                    JsonArray jaAttrConfigurator = jsAttribute.getJsonArray("allAttributes");
                    if (null != jaAttrConfigurator) {
                        int nAttrConfigurators = jaAttrConfigurator.size() ;
                        if (0 != nAttrConfigurators) {
                            strAttrs += _buildAttributeQuery(jaAttrConfigurator.getJsonObject(0)) ;
                            strAttrs = 0 != strAttrs.length() ? strAttrs : "#all" ;
                        }
                    }

                    //  Sub-part of current query
                    JsonObjectBuilder jobQueryAndFilter = _jsonBuilderFactory.createObjectBuilder() ;

                    // The type filters are added only together with an attribute query. An entry
                    // with only an extension gives a kind query without type filters.
                    if ( ! bNoFilter && 0 != strAttrs.length() ) {
                        JsonArray jaType = _jsonBuilderFactory.createArrayBuilder().add(strType).build() ;
                        jobQueryAndFilter.add("type_filter_bo", jaType) ;			// Filter on type
                        jobQueryAndFilter.add("type_filter_rel", jaType) ;
                    }

                    // Example: extension E with no attributes gives q.query  AND [ds6w:kind]:E,
                    // beginning with a space.
                    String strkindFilter = 0 != strExt.length() ? " AND [ds6w:kind]:" + strExt : "" ;
                    jobQueryAndFilter.add("q.query", strAttrs + strkindFilter) ;                    // query
                    jabSequenceFilterDefinition.add(jobQueryAndFilter.build());
                }
            }

            JsonArray jaSequenceFilterDefinition = jabSequenceFilterDefinition.build() ;
            // The definition can hold only the root clause, when the root is excluded and every
            // entry is deactivated.
            if ( 0 != jaSequenceFilterDefinition.size() ) {
                // The keep option comes from the first entry of allAttributes, activated or not,
                // and applies to the whole sequence.
                String strKeepOption = _getKeepOption(jaSequenceFilters.getJsonObject(0), bKeepChildren);
                JsonObjectBuilder jobSequenceFilterOption = _jsonBuilderFactory.createObjectBuilder() ;
                JsonArray jaOption = _jsonBuilderFactory.createArrayBuilder().add(strKeepOption).build();
                jobSequenceFilterOption.add("option", jaOption) ;
                jobSequenceFilterOption.add("definition",jaSequenceFilterDefinition);
                jsObject = jobSequenceFilterOption.build() ;
            }
        }
        return jsObject ;
    }

    /**
     * Private API
     * Return a CVQuery JsonObject of one filter of volume type.
     * @param jsVolume
     * @return jsObject
     */
    private static JsonObject
    _buildCVQueryForVolume(JsonObject jsVolume) {
        JsonObject jsObject = _jsonBuilderFactory.createObjectBuilder().build() ;

        // Only the first group in allVolumes is used. It is the top of a tree of groups and single
        // volumes.
        JsonArray jaAllVolumes = jsVolume.getJsonArray("allVolumes");
        if (null != jaAllVolumes) {
            int nVolumes = jaAllVolumes.size() ;
            if (0 != nVolumes) {
                jsObject = _buildVolumeQuery(jaAllVolumes.getJsonObject(0));
            }
        }

        // Non-empty results are wrapped as {"volume_filter": {"and" or "or": [...]}}; the caller
        // unwraps them again.
        if (! jsObject.isEmpty() ) {
            JsonObjectBuilder jobVolumeFromFeedUI = _jsonBuilderFactory.createObjectBuilder();
            jobVolumeFromFeedUI.add("volume_filter", jsObject) ;
            jsObject = jobVolumeFromFeedUI.build() ;
        }

        return jsObject ;
    }
    private static JsonObject
    _buildVolumeQuery(JsonObject jsVolumeGroup) {
        JsonObjectBuilder jobRet = _jsonBuilderFactory.createObjectBuilder() ;

        // Analyze all volumes of the group, sub-groups recursively, combined with "and" / "or"

        JsonArray jaVolumes = jsVolumeGroup.getJsonArray("allVolumes");
        // Renders one group as {"and" or "or": [volume or sub-group, ...]}. The combination "all"
        // gives and; any other value gives or.
        int nVolumes = (null != jaVolumes) ? jaVolumes.size() : 0 ;
        String strCombination = jsVolumeGroup.getString("combination", "all") ;
        strCombination = 0 == strCombination.compareTo("all") ? "and" : "or" ;

        // maybe3d is taken from the first activated volume having parameters
        int nMaybe3d = -1 ;
        // Found once per group and passed to each direct volume. A sub-group searches its own
        // entries in the recursive call.
        for (int nVolume = 0 ; nVolume < nVolumes ; nVolume++){
            JsonObject jsVolume = jaVolumes.getJsonObject(nVolume) ;
            if (_isModelActivated(jsVolume)) {
                JsonObject jsParams = jsVolume.getJsonObject("parameters") ;
                if (null != jsParams) {
                    nMaybe3d = jsParams.getInt("maybe3d", -1) ;
                    break ;
                }
            }
        }

        int nActivatedVolumes = 0 ;
        // to know in the loop of volumes if there are activated one
        JsonArrayBuilder jarrayValues = _jsonBuilderFactory.createArrayBuilder() ;
        for (int nVolume = 0 ; nVolume < nVolumes ; nVolume++){
            JsonObject jsVolume = jaVolumes.getJsonObject(nVolume) ;
            if (_isModelActivated(jsVolume)) {
                nActivatedVolumes++ ;
                // An entry with its own allVolumes is a sub-group and is built into a nested
                // object by this same method.
                if ( null == jsVolume.getJsonArray("allVolumes") ) {
                    jarrayValues.add(_buildSingleVolumeQuery(jsVolume,nMaybe3d)) ;
                } else {
                    //Recursive call
                    jarrayValues.add(_buildVolumeQuery(jsVolume)) ;
                }
            }
        }

        // A group without activated entries returns {}. At the top level that means no volume
        // filter; a nested one adds {} to its parent's list.
        if (0 != nActivatedVolumes){
            jobRet.add(strCombination,jarrayValues.build());
        }

        return jobRet.build() ;
    }

    private static JsonObject
    _buildSingleVolumeQuery(JsonObject jVolume, int nMaybe3d) {
        JsonObjectBuilder job = _jsonBuilderFactory.createObjectBuilder() ;

        // Extract the parameters of the volume in the format of this query

        JsonObject jsParam = jVolume.getJsonObject("parameters") ;
        // A volume without parameters yields {}.
        if (null != jsParam) {
            // space and proximity volumes produce the same json:
            // "assemblyshape" : {"root_path_physicalid" : [ [<id>]], intersection_mode : "inside", distance : "0"}}
            String strType = "" ;
            JsonObjectBuilder jobFeatureVolume = _jsonBuilderFactory.createObjectBuilder() ;

            // type is required. An unknown type leaves strType empty, and the volume yields {}.
            switch (jsParam.getString("type")) {
                case "space":
                case "proximity":
                {
                    strType = "assemblyshape" ;

                    JsonArray jaRootPaths = jsParam.getJsonArray("root_path_physicalid") ;
                    // Only the first path is used. It is wrapped again so the query receives
                    // [[ids]].
                    JsonArray jaRoots      = jaRootPaths.getJsonArray(0) ;
                    JsonArray jaCVQueryRootPath = _jsonBuilderFactory.createArrayBuilder().add(null == jaRoots ? jaRootPaths : jaRoots).build() ;

                    // The distance is written as text: a JSON number in its text form or a given
                    // string, with "0.0" when the key is missing.
                    String strDistance = "0.0" ;
                    if (jsParam.containsKey("distance")) {
                        try { strDistance = jsParam.getJsonNumber("distance").toString() ;
                        } catch (java.lang.Exception e) {
                            strDistance = jsParam.getString("distance") ;
                        }
                    }

                    jobFeatureVolume.add("root_path_physicalid", jaCVQueryRootPath) ;
                    jobFeatureVolume.add("distance", strDistance) ;
                    break ;
                }
                case "sphere":
                {
                    strType = "sphere" ;

                    JsonArray jaCenter = jsParam.getJsonArray("center") ;
                    JsonArrayBuilder jabCenter = _jsonBuilderFactory.createArrayBuilder() ;
                    // Exactly three coordinates are read. Each is kept as text, whether it was
                    // given as a number or a string.
                    for (int nCenter = 0 ; nCenter < 3 ; nCenter++) {
                        try { jabCenter.add(jaCenter.getJsonNumber(nCenter).toString()) ;
                        } catch (java.lang.Exception e) {
                            jabCenter.add(jaCenter.getString(nCenter)) ;
                        }
                    }

                    String strRadius = "" ;
                    try { strRadius = jsParam.getJsonNumber("radius").toString() ;
                    } catch (java.lang.Exception e) {
                        strRadius = jsParam.getString("radius") ;
                    }

                    jobFeatureVolume.add("center", jabCenter.build()) ;
                    jobFeatureVolume.add("radius", strRadius) ;
                    break ;
                }
                case "box": {
                    strType = "box" ;
                    // intersection_mode is also added after the switch with the same value. The
                    // second add replaces the first.
                    jobFeatureVolume.add("intersection_mode", jsParam.getString("intersection_mode")) ;

                    String[] strCorners = {"corner_min", "corner_max"} ;
                    for (String strCorner : strCorners) {
                        JsonArray jaCorner = jsParam.getJsonArray(strCorner) ;
                        JsonArrayBuilder jabCorner = _jsonBuilderFactory.createArrayBuilder() ;
                        for (int nCoord = 0 ; nCoord < 3 ; nCoord++) {
                            try { jabCorner.add(jaCorner.getJsonNumber(nCoord).toString()) ;
                            } catch (java.lang.Exception e) {
                                jabCorner.add(jaCorner.getString(nCoord)) ;
                            }
                        }
                        jobFeatureVolume.add(strCorner, jabCorner.build()) ;
                    }
                    JsonArray jaTransfoMat = jsParam.getJsonArray("transformation_matrix") ;
                    JsonArrayBuilder jabTransfoMat = _jsonBuilderFactory.createArrayBuilder() ;
                    if (null == jaTransfoMat) {
                        // Twelve default entries used when no matrix is given. A given matrix is
                        // read for exactly twelve entries; numbers are converted through double to
                        // text, and strings are kept as given.
                        double[] transMat = {1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0} ;
                        for (double d : transMat) { jabTransfoMat.add(String.valueOf(d)) ; }
                    } else {
                        for (int nTransfoMat = 0 ; nTransfoMat < 12 ; nTransfoMat++) {
                            try { jabTransfoMat.add(String.valueOf(jaTransfoMat.getJsonNumber(nTransfoMat).doubleValue())) ;
                            } catch (java.lang.Exception e) {
                                jabTransfoMat.add(jaTransfoMat.getString(nTransfoMat)) ;
                            }
                        }
                    }
                    jobFeatureVolume.add("transformation_matrix", jabTransfoMat.build()) ;
                    break ;
                }
            }
            // Only recognised shapes are emitted, keyed by shape name. Example: {"sphere":
            // {"center": ["1","2","3"], "radius": "5", "intersection_mode": m, "maybe3d":
            // "true"}}.
            if (!("").equals(strType)) {
                jobFeatureVolume.add("intersection_mode", jsParam.getString("intersection_mode")) ;
                // this is not inside the switch case because all shapes support the maybe3d boolean
                if (-1 != nMaybe3d) jobFeatureVolume.add("maybe3d", (1 == nMaybe3d) ? "true" : "false") ;
                job.add(strType, jobFeatureVolume.build()) ;
            }
        }
        return job.build() ;
    }
    private static JsonArray
    _buildCVQueryForTags(String strRootId, JsonObject jsTags) {
        // Turns a tag filter into a list of sequence filters. Each key of allfilters can give up
        // to two: one with seq_remove for its excluded tags and one with seq_keep for its included
        // tags.
        JsonArrayBuilder jabFilter = _jsonBuilderFactory.createArrayBuilder() ;

        // ================================================
        // Sub-part of current query Tags only
        // ================================================
        JsonObject jsTagList  = null ;
        if (jsTags.containsKey("allfilters")) {
            jsTagList = jsTags.getJsonObject("allfilters") ;
        }
        if ( null != jsTagList && 0 != jsTagList.size() ) {
            String strClause = " OR " ;

            for (Map.Entry<String, JsonValue> entry  :  jsTagList.entrySet()) {
                String strTagsList = entry.getKey() ;

                try {
                    JsonArray jaTags = jsTagList.getJsonArray(strTagsList) ;
                    JsonObjectBuilder jobAttCont = _jsonBuilderFactory.createObjectBuilder() ;

                    // Attribute name is the last part of the key path
                    String strAttributeName = strTagsList ;
                    // Example: the key a/b/attr gives the attribute name attr; a key without a
                    // slash is used whole.
                    if (-1 != strTagsList.lastIndexOf("/")) {
                        strAttributeName = strTagsList.substring(strTagsList.lastIndexOf("/")+1) ;
                    }

                    JsonArrayBuilder jabParts = Json.createArrayBuilder() ;			// excluded tags first, then included ones
                    JsonArrayBuilder jabExcluded = Json.createArrayBuilder() ;			// excluded
                    JsonArrayBuilder jabIncluded = Json.createArrayBuilder() ;			// included

                    for (int nCpt = 0 ; nCpt < jaTags.size() ; nCpt++) {
                        JsonObject jsTag = jaTags.getJsonObject(nCpt) ;
                        // A tag is excluded only when its excluded flag is true. A missing or
                        // non-boolean flag puts it among the included tags.
                        if (jsTag.getBoolean("excluded", false)) { jabExcluded.add(jsTag) ;
                        } else                                 jabIncluded.add(jsTag) ;
                    }

                    jabParts.add(jabExcluded.build()) ;
                    jabParts.add(jabIncluded.build()) ;

                    JsonArray jaObjectsList  = jabParts.build() ;
                    // Slash replacement and lowercasing are fixed on, and they apply only to
                    // values whose type is string.
                    boolean bReplaceSlash = true ;
                    boolean bToLowerCase = true ;
                    String strSlashReplacement = "_47_" ;

                    for (int nPart = 0 ; nPart < jaObjectsList.size() ; nPart++) {
                        String strQuery = "" ;
                        JsonArrayBuilder jabSequenceFilterDefinition = _jsonBuilderFactory.createArrayBuilder();
                        JsonArray jaPart = jaObjectsList.getJsonArray(nPart) ;
                        for (int nTag = 0 ; nTag < jaPart.size() ; nTag++) {
                            boolean bDateRange = false ;
                            JsonObject jsContent = jaPart.getJsonObject(nTag) ;
                            String strAttr = "" ;
                            try {
                                // object may be an array of strings, an object with from and to,
                                // or a single string; each failed read falls into the next catch.
                                // Example: type string and ["A/B", "C"] give a_47_b/c*, so the
                                // query becomes [attr]:(a_47_b/c*).
                                JsonArray jaValues = jsContent.getJsonArray("object") ;
                                boolean bIsString = jsContent.containsKey("type") && jsContent.getString("type").equals("string") ;
                                for (int nAttr = 0 ; nAttr < jaValues.size() ; nAttr++) {
                                    String strFeedData = jaValues.getString(nAttr) ;
                                    String strEscaped = _addEscapeChar(bReplaceSlash && bIsString ? strFeedData.replaceAll("/", strSlashReplacement) : strFeedData) ;
                                    strAttr += (bToLowerCase && bIsString ? strEscaped.toLowerCase() : strEscaped) + "/" ;
                                }
                                strAttr = strAttr.endsWith("/") ? strAttr.substring(0, strAttr.length()-1) : strAttr ;
                                // An empty array gives an empty value without the * wildcard.
                                strAttr += (0 == strAttr.length() ? "" : "*" ) ;
                            } catch (java.lang.Exception e1) {
                                try {
                                    JsonObject jsRange = jsContent.getJsonObject("object") ;
                                    if ( jsContent.containsKey("type") && jsContent.getString("type").equals("date") ) {
                                        bDateRange = true ;
                                        // Example: from f and to t give [attr] >= "f" AND [attr]
                                        // <= "t". It is appended to the query at once, so the line
                                        // below skips the [name]:(...) wrapping.
                                        strAttr = "[" + strAttributeName + "] >= \"" + jsRange.getString("from") + "\" AND [" + strAttributeName + "] <= \"" + jsRange.getString("to") + "\"" ;
                                        strQuery += strAttr ;
                                    }
                                } catch (java.lang.Exception e2) {
                                    String strFeedData = jsContent.getString("object") ;
                                    boolean bIsString = jsContent.containsKey("type") && jsContent.getString("type").equals("string") ;
                                    String strValue = bReplaceSlash && bIsString ? strFeedData.replaceAll("/", strSlashReplacement) : strFeedData ;
                                    strAttr = _addEscapeChar(bToLowerCase && bIsString ? strValue.toLowerCase() : strValue) ;
                                }
                            }
                            if ( ! bDateRange ) {
                                strQuery += "[" + strAttributeName + "]:(" + strAttr + ")" ;
                            }
                            // Tags of one part are joined with OR, and the trailing OR is removed
                            // just after the loop.
                            strQuery += strClause ;
                        }
                        String strFinalQuery = strQuery.endsWith(strClause) ? strQuery.substring(0, strQuery.length()-strClause.length()) : strQuery ;
                        // A part with no tags, for example no excluded tags, gives no filter.
                        if (0 != jaPart.size()) {
                            JsonObjectBuilder jobQuery = _jsonBuilderFactory.createObjectBuilder() ;
                            jobQuery.add("q.query", strFinalQuery) ;
                            if ( 1 == _excludeRootMode.get() ) {
                                jabSequenceFilterDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("q.query" ,"(physicalid:\""+strRootId+"\")").build()) ;
                            }
                            jabSequenceFilterDefinition.add(jobQuery.build()) ;
                            jobAttCont.add("definition",jabSequenceFilterDefinition.build()) ;

                            JsonArray jaOption = null ;
                            // Part 0 holds the excluded tags and gets seq_remove; part 1 gets
                            // seq_keep.
                            if ( 0 == nPart)	{	jaOption = _jsonBuilderFactory.createArrayBuilder().add("seq_remove").build();	// excluded tags
                            } else 					jaOption = _jsonBuilderFactory.createArrayBuilder().add("seq_keep").build();
                            jobAttCont.add("option", jaOption) ;
                            jabFilter.add(jobAttCont.build()) ;
                        }
                    }
                }
                catch (java.lang.Exception e) {
                    // A failure for one key is logged and the rest of that key is skipped. Filters
                    // already added for it stay, and other keys are still processed.
                    System.out.println(" ===> ENOCVManager / _buildCVQueryForTags - exception eee  ");
                }
            }
        }
        return jabFilter.build() ;
    }

    /**
     * Private API
     * Return a CVQuery JsonObject of one filter of context type.
     * @param jsContext
     * @return jsObject
     */
    private static JsonObject
    _buildCVQueryForContext(JsonObject jsContext) {
        // Returns up to two keys: added, the list of added paths that the caller uses as
        // root_path_physicalid, and excluded, the find_path_filter value. Either is left out when
        // its flag is false or its list is missing or empty.
        JsonObjectBuilder jobContext = _jsonBuilderFactory.createObjectBuilder() ;

        // Add nodes
        boolean bContextAddNodeActivated = jsContext.getBoolean("AddNodeActivated", true);
        if (bContextAddNodeActivated && jsContext.containsKey("addedNodesList")) {
            JsonArray jaAddedNodesList = jsContext.getJsonArray("addedNodesList");
            int nAddedNodes = null != jaAddedNodesList ? jaAddedNodesList.size() : 0 ;
            if(0 != nAddedNodes) {
                JsonArrayBuilder jabAddedNodesList = _jsonBuilderFactory.createArrayBuilder() ;
                for (int nAdd = 0 ; nAdd < nAddedNodes ; nAdd++) {
                    // Each entry of addedNodesList must be an array, that is, one path.
                    JsonArray jabAddedNode = jaAddedNodesList.getJsonArray(nAdd);
                    jabAddedNodesList.add(jabAddedNode);
                }
                jobContext.add("added", jabAddedNodesList.build()) ;
            }
        }

        // Exclude nodes
        boolean bExcludeActivated = jsContext.getBoolean("ExcludeNodeActivated", true);
        // Excluded paths become [{"option":["remove"],"path_physicalid":[paths]}], the form the
        // caller puts under find_path_filter.
        if (bExcludeActivated && jsContext.containsKey("excludedNodesList")) {
            JsonArray jaExcludedNodesList = jsContext.getJsonArray("excludedNodesList");
            int nExcludedNodes = null != jaExcludedNodesList ? jaExcludedNodesList.size() : 0 ;
            if(0 != nExcludedNodes) {
                JsonArrayBuilder jabExcludedNodesList = _jsonBuilderFactory.createArrayBuilder() ;
                for (int nExclude = 0 ; nExclude < nExcludedNodes ; nExclude++){
                    jabExcludedNodesList.add(jaExcludedNodesList.getJsonArray(nExclude));
                }

                JsonObjectBuilder jobExcluded = _jsonBuilderFactory.createObjectBuilder() ;
                JsonArray jaOption = _jsonBuilderFactory.createArrayBuilder().add("remove").build();
                jobExcluded.add("option", jaOption) ;
                jobExcluded.add("path_physicalid", jabExcludedNodesList.build()) ;

                jobContext.add("excluded", _jsonBuilderFactory.createArrayBuilder().add(jobExcluded.build()).build()) ;
            }
        }
        return jobContext.build() ;
    }

    /**
     * Private API
     * Return a CVQuery JsonObject of one filter of configuration type.
     * @param jsConfig
     * @return jsObject
     */
    private static JsonObject
    _buildCVQueryForConfig(JsonObject jsConfig) {
        JsonObject jsConfiguration = _jsonBuilderFactory.createObjectBuilder().build() ;

        // ================================================
        // Sub-part of current query
        // 							CONFIGURATION
        // ================================================
        boolean bV5ConfigFilter = jsConfig.containsKey("config_filter_id") ;
        String strConfig = bV5ConfigFilter ? "config_filter_id" : "config_filter" ;

        if (bV5ConfigFilter) {
            JsonObject jsContent = jsConfig.getJsonObject(strConfig) ;
            if (null != jsContent ) {
                JsonObjectBuilder jobConfigFilterId = _jsonBuilderFactory.createObjectBuilder()   ;
                jobConfigFilterId.add(strConfig, jsContent ) ;
                jsConfiguration = jobConfigFilterId.build() ;
            }
        } else {
            String strSelectedConfig = jsConfig.getString(strConfig, "") ;
            if(0 != strSelectedConfig.length()) {
                JsonObjectBuilder jobSelectedConfig = _jsonBuilderFactory.createObjectBuilder()   ;
                jobSelectedConfig.add(strConfig, strSelectedConfig) ;
                jsConfiguration = jobSelectedConfig.build() ;
            }
        }
        return jsConfiguration ;
    }

    /**
     * Private API
     * Return a string which contains the source strString with its escape characters be taken into account
     * @param strString
     * @return string which is modified
     */
    private static String
    _addEscapeChar(String strString){
        // Prefixes each listed character with one backslash. Example: a(b)* becomes a\(b\)\*.
        // Setting j past the end stops the inner loop at the first match.
        String strRet = "" ;
        int nLengthString  =strString.length() ;
        int nSizeCharArray = escapeCharArray.length ;
        for ( int i = 0 ;  i < nLengthString  ; i++) {
            char c = strString.charAt(i) ;
            for ( int j = 0 ;  j < nSizeCharArray  ; j++) {
                if (escapeCharArray[j] == c) { strRet += "\\" ; j = nSizeCharArray ; }
            }
            strRet += String.valueOf(c) ;
        }
        return strRet ;
    }

    /**
     * V2 functional API
     * @param rootId                        : String path to the displayed root
     * @param aSpecifications               : JsonArray representing the feedUI coordinates
     * @param rootExcluded                  : 1 to exclude the root from the queries
     * @param returnCVQueryAsJsonObject     : 1 -> configuration and cut filters are passed to the truncate processor, 0 -> configuration is kept in the filters
     * @return Array of Json containing the filter expressions (format V2)
     */
    public static JsonArray
    buildCVQueryV2(String rootId, JsonArray aSpecifications, int rootExcluded, int returnCVQueryAsJsonObject) {
        // Stored before any builder runs, as in buildCVQueryV1, because the V2 attribute, sequence
        // and tag builders read it instead of taking it as an argument.
        _excludeRootMode.set((1 == rootExcluded) ? 1 : 0) ;

        JsonArrayBuilder jabFilterExprArray = _jsonBuilderFactory.createArrayBuilder() ;

        // Returns {} when element 0 matches neither format; the result is then an empty array.
        JsonObject jsSpecsOptions = _getSpecificationsInfos(rootId, aSpecifications) ;
        if ( ! jsSpecsOptions.isEmpty() ) {
            JsonObject jsOptions = jsSpecsOptions.getJsonObject("options") ;
            JsonObject jsSpecs   = jsSpecsOptions.getJsonObject("specs") ;

            // The combination is already converted to or, and or and_not by
            // _getSpecificationsInfos.
            JsonObject jsCombination = jsOptions.getJsonObject("combination") ;
            String strCombination = jsCombination.getString("combination") ;

            // and_not: all specifications in a single query ; otherwise one query per root
            if       (0 != strCombination.compareTo("and_not")) {
                // Each root id gets its own expression, built with that id as the root. The result
                // has one element per root id, in the order each id first appears.
                jsSpecs.entrySet().forEach(entry -> {
                    JsonArray jaGraph = _buildCVQueryV2(entry.getKey(), (JsonArray) entry.getValue(), returnCVQueryAsJsonObject, jsOptions) ;
                    for ( JsonValue jvFilterExpr : jaGraph ) jabFilterExprArray.add(jvFilterExpr) ;
                }) ;
            } else {
                // and_not merges the specifications of every root into one list, in group order,
                // and builds a single expression with the entry-point rootId. The minus index then
                // refers to positions in this merged list.
                JsonArrayBuilder jabAllFeedUISpec = _jsonBuilderFactory.createArrayBuilder() ;
                jsSpecs.entrySet().forEach(entry -> {
                    JsonArray jaSpecs = (JsonArray) entry.getValue();
                    for (JsonValue jvSpec : jaSpecs ) jabAllFeedUISpec.add(jvSpec) ;
                }) ;

                JsonArray jaGraph = _buildCVQueryV2(rootId, jabAllFeedUISpec.build(), returnCVQueryAsJsonObject, jsOptions) ;
                for ( JsonValue jvFilterExpr : jaGraph ) jabFilterExprArray.add(jvFilterExpr) ;
            }
        }
        return jabFilterExprArray.build() ;
    }


    // Options of the specification and the specifications grouped by root id
    private static JsonObject
    _getSpecificationsInfos(String strRootId, JsonArray aSpecifications) {
        // Returns {"options": {keepChildren, combination: {combination, minusIndex}, version},
        // "specs": {rootId: [specs]}}, or {} when neither format matches.
        JsonObjectBuilder jobSpecsInfos = _jsonBuilderFactory.createObjectBuilder() ;

        //Initialization of variables
        JsonObjectBuilder jobCombination   = _jsonBuilderFactory.createObjectBuilder() ;

        int			nFeedUICount  = 0 ;
        boolean     bKeepChildren = true ;
        String      strFeedUICombination = "union" ;

        int nFirstSpecIndex = 1 ;	// index of the first specification in aSpecifications

        JsonObject jsFeedUI = null ;

        try { // Latest formats
            jsFeedUI = aSpecifications.getJsonObject(0) ;
            jsFeedUI = jsFeedUI.getJsonObject("toFeedUI") ;
            nFeedUICount = 1 ;
        } catch (ClassCastException e) {
            try { // Initial format (Generic). "toFeedUI" is an array : "indexedSpecAndFilters" : [ { "toFeedUI" : [ {<spec0>}, {<filter0>}, ..., {<filterN>}], "rootIds" : [ "-", "id0", "id1", ..., "idN-1" ] } ]
                aSpecifications.getJsonObject(0).getJsonArray("toFeedUI") ;

                nFeedUICount = 1 ;
                nFirstSpecIndex = 0 ;
                jsFeedUI = _jsonBuilderFactory.createObjectBuilder().build() ;
            } catch (ClassCastException e2) {
                System.out.println(" ===> ENOCVManager / _getSpecificationsInfos failed !");
                System.out.println(e2.getMessage());
            }
        }

        if (1 == nFeedUICount) {
            // Same keepChildren rules as in _buildCVQuery: a missing key or any string other than
            // "false" keeps children.
            try { bKeepChildren = jsFeedUI.getBoolean("keepChildren") ;
            } catch (ClassCastException e) { bKeepChildren = ! jsFeedUI.getString("keepChildren", "true").equals("false") ;
            } catch (NullPointerException e) { bKeepChildren = true ; }

            // A missing value defaults to "or" directly. Values other than the three names below
            // pass through unconverted.
            strFeedUICombination = jsFeedUI.getString("combinationOfSpecification", "or") ;

            // Converting to the expected operators : minus -> and_not ; union -> or ; intersection -> and
            if        (0 == strFeedUICombination.compareTo("union")       ) { strFeedUICombination = "or" ;
            } else if (0 == strFeedUICombination.compareTo("intersection")) { strFeedUICombination = "and" ;
            } else if (0 == strFeedUICombination.compareTo("minus")       ) { strFeedUICombination = "and_not" ; }

            jobCombination.add("combination", strFeedUICombination) ;
            // minusIndex is read as a string; a non-string value gives the default "1".
            jobCombination.add("minusIndex", jsFeedUI.getString("minusIndex", "1")) ;

            // Filling list of rootIds.
            int nLists = 0 ;
            String[] pRootIds = null ;
            JsonArray jaRootIds = jsFeedUI.getJsonArray("rootIds") ;
            // Here rootIds carry no leading "-": pRootIds[i] belongs to aSpecifications[nFirstSpecIndex + i].
            // When rootIds is missing or empty, every spec gets strRootId.
            if (null == jaRootIds || 0 == jaRootIds.size()) {
                // Build an array of rootIds with strRootId inserted
                nLists = aSpecifications.size() - nFirstSpecIndex ;
                pRootIds = new String[nLists] ;
                for ( int nI = 0 ; nI < nLists ; nI++ )
                    pRootIds[nI] = strRootId ;
            } else {
                // The number of ids, not the number of specifications, sets nLists. Id i belongs
                // to the specification at nFirstSpecIndex + i.
                nLists = jaRootIds.size() ;
                pRootIds = new String[nLists] ;
                for ( int nI = 0 ; nI < nLists ; nI++ )
                    pRootIds[nI] = jaRootIds.getString(nI) ;
            }

            // Specifications grouped by rootId
            JsonObjectBuilder jobSpecsPerRootId = _jsonBuilderFactory.createObjectBuilder() ;
            // Groups specifications by id, keeping the order in which each id first appears.
            // Grouped slots are blanked, so a later repeat of an id is not grouped again. Example:
            // ids [a, b, a] give {a: [s0, s2], b: [s1]}, counting from nFirstSpecIndex.
            for ( String strKey : pRootIds ) {

                // Blanked slots are skipped, so an empty id in the input is never grouped either.
                if ( 0 != strKey.length() ) {

                    JsonArrayBuilder jabSpecsWithCommonRoot = _jsonBuilderFactory.createArrayBuilder() ;
                    for ( int nRootIndex = 0 ; nRootIndex < nLists ; nRootIndex++ ) {
                        if ( strKey.equals(pRootIds[nRootIndex]) ) {
                            pRootIds[nRootIndex] = "" ; // already grouped
                            JsonObject jsSpecOfFeed = aSpecifications.getJsonObject(nFirstSpecIndex + nRootIndex) ;

                            jabSpecsWithCommonRoot.add(jsSpecOfFeed) ;

                        }
                    }

                    // Add array of spec graph handling its root id;
                    jobSpecsPerRootId.add(strKey, jabSpecsWithCommonRoot.build()) ;
                }
            }

            // Building the 2 objects returned when no error occured
            JsonObjectBuilder jobOptionsParam = _jsonBuilderFactory.createObjectBuilder() ;
            jobOptionsParam.add("keepChildren", bKeepChildren) ;
            jobOptionsParam.add("combination", jobCombination.build()) ;
            jobOptionsParam.add("version", jsFeedUI.getString("specVersion", "?")) ;

            jobSpecsInfos.add("options", jobOptionsParam.build()) ;
            jobSpecsInfos.add("specs"  , jobSpecsPerRootId.build()) ;
        }
        return jobSpecsInfos.build() ;
    }

    private static JsonArray
    _buildCVQueryV2(String strRootId, JsonArray jaSpecifications, int nReturnCVQueryAsJsonObject, JsonObject jsInfos) {
        // {"all": 1} stands for everything. It is used as the keep side when a specification has
        // no keep filter, and as the whole result when the expression comes out empty.
        JsonObject jsSelectAll = _jsonBuilderFactory.createObjectBuilder().add("all", 1).build() ;
        JsonObject jsEmpty     = _jsonBuilderFactory.createObjectBuilder().build() ;

        // Options as prepared by _getSpecificationsInfos, so the combination is already or, and or
        // and_not.
        String strCombinationOfSpecification = jsInfos.getJsonObject("combination").getString("combination");
        String strMinusIndex = jsInfos.getJsonObject("combination").getString("minusIndex") ;

        boolean bKeepChildren = jsInfos.getBoolean("keepChildren");

        // Only specifications are passed here, so indexes start at 0.
        int nFirstSpecIndex 		 = 0 ;
        int nLists       = jaSpecifications.size() ;  // nb elementary filters in this reordered graph

        // Check what is the number of activated specifications
        int nRoots = 0 ;
        // Counts activated specifications. As in V1, the count decides whether one without
        // activated filters still yields an expression.
        for ( int nIndex = nFirstSpecIndex ; nIndex < nLists ; nIndex++ ) {
            try {
                nRoots = (_isModelActivated(jaSpecifications.getJsonObject(nIndex))) ? nRoots+1: nRoots ;
            } catch (Exception e) {
                System.out.println(" ===> ENOCVManager / _buildCVQueryV2 - Filter Specification ("+nIndex+" / "+nLists +") is not defined") ;
            }
        }

        // jabFilters gets one and or and_not expression per accepted specification. The two
        // truncate lists collect, by position, the configuration and the cutting keep filter
        // passed to the truncate processor.
        JsonArrayBuilder jabFilters         = _jsonBuilderFactory.createArrayBuilder() ;	// one filter per specification
        JsonArrayBuilder jabTruncateConfigs = _jsonBuilderFactory.createArrayBuilder() ;
        JsonArrayBuilder jabTruncateKeeps   = _jsonBuilderFactory.createArrayBuilder() ;

        // Loop parameters for specification manipulations
        int nForLoopStep = (0 == strCombinationOfSpecification.compareTo("and_not")) && (0 == strMinusIndex.compareTo("0")) ? -1 : +1 ; // Reversed loop in case of "and_not" with minus index "0".
        int nIndexSpec = (1 == nForLoopStep) ? nFirstSpecIndex : nLists-1 ;

        boolean bNoMoreLoop = 0 >= nLists-nFirstSpecIndex ;
        while (false == bNoMoreLoop) {
            // Every specification in this call shares the given root id, unlike V1 where each
            // reads its own.
            String strSpecRootId = strRootId ;
            JsonObject jsSpec = jaSpecifications.getJsonObject(nIndexSpec) ;

            if (_isModelActivated(jsSpec)) { // Activated specification performed
                boolean bHasRemove   = false ;
                boolean bCutChildren = false ;

                JsonArray jaFeedData = jsSpec.getJsonArray("toFeedUI") ;
                int nActivatedFeeds = 0 ;

                JsonArrayBuilder jabKeeps   = _jsonBuilderFactory.createArrayBuilder() ;
                JsonArrayBuilder jabRemoves = _jsonBuilderFactory.createArrayBuilder() ;
                // Only the last configuration, context and volume filter of the specification is
                // kept, because each assignment replaces the previous one.
                JsonObject jsConfig    = jsEmpty ;
                JsonObject jsCtxKeep     = jsEmpty ;
                JsonObject jsCtxRemove   = jsEmpty ;
                JsonObject jsVolume      = jsEmpty ;

                int nFeedData = jaFeedData.size() ;
                for ( int nFeedList = 0 ; nFeedList < nFeedData ; nFeedList++ ) {
                    JsonObject jsFeedData = jaFeedData.getJsonObject(nFeedList) ;
                    if ( _isModelActivated(jsFeedData)) {
                        nActivatedFeeds++ ;
                        String strFilterType = jsFeedData.getString("criteriaType") ;
                        if (0 == strFilterType.compareTo("attribute")) {
                            JsonObject jsAttr = _buildCVQueryV2ForAttribute(strSpecRootId, jsFeedData, bKeepChildren) ;
                            if (jsAttr.containsKey("keep")) {
                                jabKeeps.add(jsAttr.getJsonArray("keep")) ;
                                // Any attribute filter resolved to seq_cut marks the whole
                                // specification as cutting children.
                                bCutChildren = bCutChildren || jsAttr.getBoolean("cutChildren") ;
                            } else if (jsAttr.containsKey("remove")) {
                                jabRemoves.add(jsAttr.getJsonArray("remove")) ;
                            }
                        } else if (0 == strFilterType.compareTo("config")) {
                            jsConfig = _buildCVQueryV2ForConfig(jsFeedData) ;
                        } else if (0 == strFilterType.compareTo("Sequence") || 0 == strFilterType.compareTo("subGroup")) {
                            JsonObject jsSequence = _buildCVQueryV2ForSequence(strSpecRootId, jsFeedData, bKeepChildren) ;
                            if ( ! jsSequence.isEmpty() ) {
                                if (jsSequence.containsKey("keep")) {
                                    jabKeeps.add(jsSequence.getJsonArray("keep")) ;
                                } else if (jsSequence.containsKey("remove")) {
                                    jabRemoves.add(jsSequence.getJsonArray("remove")) ;
                                }
                            }
                        } else if (0 == strFilterType.compareTo("context")) {
                            JsonObject jsCtx = _buildCVQueryV2ForContext(jsFeedData) ;
                            // A later context filter resets both sides to empty, including a side
                            // it does not set.
                            jsCtxKeep   = jsCtx.containsKey("keep")   ? jsCtx.getJsonObject("keep")   : jsEmpty ;
                            jsCtxRemove = jsCtx.containsKey("remove") ? jsCtx.getJsonObject("remove") : jsEmpty ;
                        } else if (0 == strFilterType.compareTo("tag")) {
                            JsonObject jsTagsQuery = _buildCVQueryV2ForTags(strSpecRootId, jsFeedData) ;
                            if (jsTagsQuery.containsKey("keep")) {
                                // Each keep or remove entry from the tag builder is already one
                                // definition array, so the entries are added one by one.
                                for (JsonValue jvKeep : jsTagsQuery.getJsonArray("keep")) jabKeeps.add(jvKeep) ;
                            }
                            if (jsTagsQuery.containsKey("remove")) {
                                for (JsonValue jvRemove : jsTagsQuery.getJsonArray("remove")) jabRemoves.add(jvRemove) ;
                            }
                        } else if (0 == strFilterType.compareTo("volume")) {
                            jsVolume = _buildCVQueryV2ForVolume(jsFeedData) ;
                        }
                    }
                }

                if (1 == nRoots || (1 < nRoots && 0 < nActivatedFeeds)) {
                    JsonArrayBuilder jabKeepFilters   = _jsonBuilderFactory.createArrayBuilder() ;
                    JsonArrayBuilder jabRemoveFilters = _jsonBuilderFactory.createArrayBuilder() ;
                    JsonArray jaKeeps   = jabKeeps.build() ;
                    JsonArray jaRemoves = jabRemoves.build() ;

                    // In mode 1 each accepted specification adds exactly one entry to each
                    // truncate list, an empty object when there is nothing to send, so both lists
                    // line up with jabFilters. In mode 0 entries are added only for specifications
                    // whose keep filters cut children.
                    if (1 == nReturnCVQueryAsJsonObject) {
                        jabTruncateConfigs.add(jsConfig.isEmpty() ? jsEmpty : jsConfig) ;
                    }
                    if (0 == jaKeeps.size()) {
                        if (1 == nReturnCVQueryAsJsonObject) jabTruncateKeeps.add(jsEmpty) ;
                    } else {
                        // Each definition array is wrapped as {"sequence_filter": {"sequence":
                        // [...]}}.
                        JsonArray jaSeqFilters = _formatAsSequenceFilter(jaKeeps) ;
                        int nSeqFilters = jaSeqFilters.size() ;
                        for (int nSeq = 0 ; nSeq < nSeqFilters ; nSeq++) jabKeepFilters.add(jaSeqFilters.getJsonObject(nSeq)) ;
                        if (bCutChildren) {
                            // Only the first keep filter is sent for truncation when children are
                            // cut.
                            jabTruncateKeeps.add(0 == nSeqFilters ? jsEmpty : jaSeqFilters.getJsonObject(0)) ;
                            // In mode 0 an empty configuration is paired with that keep entry, so
                            // both truncate lists keep the same length.
                            if (0 == nReturnCVQueryAsJsonObject) jabTruncateConfigs.add(jsEmpty) ;
                        } else if (1 == nReturnCVQueryAsJsonObject) {
                            jabTruncateKeeps.add(jsEmpty) ;
                        }
                    }
                    if (0 != jaRemoves.size()) {
                        JsonArray jaSeqFilters = _formatAsSequenceFilter(jaRemoves) ;
                        int nSeqFilters = jaSeqFilters.size() ;
                        for (int nSeq = 0 ; nSeq < nSeqFilters ; nSeq++) jabRemoveFilters.add(jaSeqFilters.getJsonObject(nSeq)) ;
                        bHasRemove = 0 != nSeqFilters ;
                    }
                    // The context keep prefix filter joins the keep side. Its remove filter joins
                    // the remove side and alone is enough to switch to and_not.
                    if (! jsCtxKeep.isEmpty()) jabKeepFilters.add(jsCtxKeep) ;
                    if (! jsCtxRemove.isEmpty()) {
                        jabRemoveFilters.add(jsCtxRemove) ;
                        bHasRemove = true ;
                    }
                    // In mode 0 the configuration stays among the specification's own filters
                    // instead of going to the truncate list.
                    if (0 == nReturnCVQueryAsJsonObject && ! jsConfig.isEmpty()) jabKeepFilters.add(jsConfig) ;
                    if (! jsVolume.isEmpty()) jabKeepFilters.add(jsVolume) ;

                    JsonArray jaKeepFilters = jabKeepFilters.build() ;
                    // A specification with only removes starts from everything: the left side
                    // becomes [{"all": 1}].
                    JsonArray jaAndFilters = 0 == jaKeepFilters.size() ? _jsonBuilderFactory.createArrayBuilder().add(jsSelectAll).build() : jaKeepFilters ;

                    JsonObjectBuilder jobSpecFilter = _jsonBuilderFactory.createObjectBuilder() ;
                    // Example: keep K and remove R give {"and_not": {"left": {"and": {"filters":
                    // [K]}}, "right": {"or": {"filters": [R]}}}}. Without removes the result is
                    // {"and": {"filters": [K]}}.
                    if (bHasRemove) {
                        JsonObjectBuilder jobLeftFilters = _jsonBuilderFactory.createObjectBuilder() ;
                        jobLeftFilters.add("filters", jaAndFilters) ;
                        JsonObjectBuilder jobLeft = _jsonBuilderFactory.createObjectBuilder() ;
                        jobLeft.add("and", jobLeftFilters.build()) ;
                        JsonObjectBuilder jobRightFilters = _jsonBuilderFactory.createObjectBuilder() ;
                        jobRightFilters.add("filters", jabRemoveFilters.build()) ;
                        JsonObjectBuilder jobRight = _jsonBuilderFactory.createObjectBuilder() ;
                        jobRight.add("or", jobRightFilters.build()) ;
                        JsonObjectBuilder jobAndNot = _jsonBuilderFactory.createObjectBuilder() ;
                        jobAndNot.add("left", jobLeft.build()) ;
                        jobAndNot.add("right", jobRight.build()) ;
                        jobSpecFilter.add("and_not", jobAndNot.build()) ;
                    } else {
                        JsonObjectBuilder jobAndFilters = _jsonBuilderFactory.createObjectBuilder() ;
                        jobAndFilters.add("filters", jaAndFilters) ;
                        jobSpecFilter.add("and", jobAndFilters.build()) ;
                    }
                    jabFilters.add(jobSpecFilter.build()) ;
                }
            }
            nIndexSpec += nForLoopStep ;
            bNoMoreLoop = (nLists == nIndexSpec) || ((nFirstSpecIndex-1) == nIndexSpec) ;
        }

        JsonObjectBuilder jobFilterExpression = _jsonBuilderFactory.createObjectBuilder() ;
        // ENOExpandV2FormatServices combines the per-specification expressions by the combination
        // and builds the truncate processor. The processor is added only when that call returns a
        // non-empty object.
        jobFilterExpression.add("filter", ENOExpandV2FormatServices._buildFilter(strCombinationOfSpecification, jabFilters.build())) ;
        JsonObject jsTruncate = ENOExpandV2FormatServices._buildTruncate(strCombinationOfSpecification, jabTruncateConfigs.build(), jabTruncateKeeps.build()) ;
        if (! jsTruncate.isEmpty()) {
            jobFilterExpression.add("aggregation_processors", _jsonBuilderFactory.createArrayBuilder().add(jsTruncate).build()) ;
        }
        // The version upgrade applies to this expression as it does to the V1 query.
        JsonObject jsFilterExpression = _upgradeQuery(jsInfos.getString("version", "?"), jobFilterExpression.build()) ;

        // The result is a one-element array; an empty expression becomes {"all": 1}.
        return _jsonBuilderFactory.createArrayBuilder().add(jsFilterExpression.isEmpty() ? jsSelectAll : jsFilterExpression).build() ;
    }
    /**
     * Sub-function to _build(V2)
     */
    private static JsonObject
    _buildCVQueryV2ForConfig(JsonObject jsConfig) {
        // config_filter_id wins over config_filter. With neither key the result is {}, and the
        // specification adds no configuration.
        JsonObjectBuilder jsConfiguration = _jsonBuilderFactory.createObjectBuilder() ;

        // ================================================
        // Sub-part of current query
        // 							CONFIGURATION
        // ================================================
        if (jsConfig.containsKey("config_filter_id")) {
            jsConfiguration.add("config_filter_id", jsConfig.getJsonObject("config_filter_id")) ;
        } else if (jsConfig.containsKey("config_filter")) {
            jsConfiguration.add("config_filter", jsConfig.getString("config_filter")) ;
        }
        return jsConfiguration.build() ;
    }

    private static JsonObject
    _buildCVQueryV2ForContext     (JsonObject jsContext) {
        JsonObjectBuilder jobCtx = _jsonBuilderFactory.createObjectBuilder() ;

        // Add nodes
        boolean bContextAddNodeActivated = jsContext.getBoolean("AddNodeActivated", true);
        // Each added path becomes {"physical_id_path": path} inside prefix_filter.prefix_path
        // under keep. Excluded paths take the same form under remove.
        if (bContextAddNodeActivated && jsContext.containsKey("addedNodesList")) {
            JsonArray jaAddedNodesList = jsContext.getJsonArray("addedNodesList");
            int nAddedNodes = null != jaAddedNodesList ? jaAddedNodesList.size() : 0 ;
            if(0 != nAddedNodes) {
                JsonArrayBuilder jabAddedNodesList = _jsonBuilderFactory.createArrayBuilder() ;

                for (JsonValue jvAddedNode : jaAddedNodesList) {
                    JsonObjectBuilder jobPath = _jsonBuilderFactory.createObjectBuilder() ;
                    jobPath.add("physical_id_path", jvAddedNode);
                    jabAddedNodesList.add(jobPath.build());
                }
                JsonObjectBuilder jobAdded = _jsonBuilderFactory.createObjectBuilder() ;
                jobAdded.add("prefix_path", jabAddedNodesList.build());

                JsonObjectBuilder jobPFilter = _jsonBuilderFactory.createObjectBuilder() ;
                jobPFilter.add("prefix_filter", jobAdded.build());
                jobCtx.add("keep", jobPFilter.build());
            }
        }
        // Exclude nodes
        boolean bExcludeActivated = jsContext.getBoolean("ExcludeNodeActivated", true);
        if (bExcludeActivated && jsContext.containsKey("excludedNodesList")) {
            JsonArray jaExcludedNodesList = jsContext.getJsonArray("excludedNodesList");
            int nExcludedNodes = null != jaExcludedNodesList ? jaExcludedNodesList.size() : 0 ;
            if(0 != nExcludedNodes) {
                JsonArrayBuilder jabExcludedNodes = _jsonBuilderFactory.createArrayBuilder() ;
                for (JsonValue jvExcludedNode : jaExcludedNodesList) {
                    JsonObjectBuilder jobPath = _jsonBuilderFactory.createObjectBuilder() ;
                    jobPath.add("physical_id_path", jvExcludedNode);
                    jabExcludedNodes.add(jobPath.build());
                }

                JsonObjectBuilder jobExcluded = _jsonBuilderFactory.createObjectBuilder() ;
                jobExcluded.add("prefix_path", jabExcludedNodes.build());

                JsonObjectBuilder jobPFilter = _jsonBuilderFactory.createObjectBuilder() ;
                jobPFilter.add("prefix_filter", jobExcluded.build());
                jobCtx.add("remove", jobPFilter.build());
            }
        }

        return jobCtx.build() ;
    }


    /**
     * Sub-function to _build(V2)
     */
    private static JsonObject
    _buildCVQueryV2ForAttribute(String strRootId, JsonObject jsAttribute, boolean bKeepChildren) {
        // ================================================
        // Sub-part of current query: Type of BO
        // ================================================
        String strType = jsAttribute.getString("type") ;
        // anyObject means no type clause. For any other type, including an empty one, the type
        // goes into lstType.
        boolean bNoFilter = 0 == strType.compareTo("anyObject") ;
        List<String> lstType = new ArrayList<String>();
        if ( ! bNoFilter || 0 == strType.length()) {
            lstType.add(strType);
        }
        // ================================================
        // Sub-part of current query: Attribute
        // ================================================
        String strAttrs      = "" ;

        JsonArray jaAttrConfigurator = jsAttribute.getJsonArray("allAttributes");
        if (null != jaAttrConfigurator) {
            int nAttrs = jaAttrConfigurator.size() ;
            if (0 != nAttrs) {
                strAttrs += _buildAttributeQuery(jaAttrConfigurator.getJsonObject(0)) ;
                strAttrs = 0 == strAttrs.length() ? "#all" : strAttrs ;
            }
        }
        JsonArrayBuilder jabDefinition = _jsonBuilderFactory.createArrayBuilder();
        // V2 definitions use uql instead of q.query. The root clause is passed as a builder, which
        // JsonArrayBuilder.add builds.
        if (1 == _excludeRootMode.get()) {
            jabDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("uql", "(physicalid:\""+strRootId+"\")"));
        }

        String strExt 		 = jsAttribute.getString("extension", "") ;
        strExt 		  = 0 == strExt.compareTo("null") ? "" : strExt ;

        String strkindFilter = 0 != strExt.length() ? " AND [ds6w:kind]:" + strExt : "" ;

        // With a type the query becomes ((types) AND query). Example: type T, attribute text
        // ([a]:(x)) and no extension give (([ds6w:type]:T) AND ([a]:(x))). With anyObject the
        // query is left bare.
        String strQuery = strAttrs + strkindFilter;
        if (false == bNoFilter) {
            String strClause = " OR " ;
            String strTypes = "" ;
            Iterator<String> itType = lstType.iterator();
            while (itType.hasNext()) {
                String value = itType.next();
                strTypes += "[ds6w:type]:" + value +strClause;
            }
            strTypes = strTypes.substring(0, strTypes.length()-strClause.length());
            strQuery = "(" + (0 == strTypes.length() ? strQuery : "(" + strTypes + ") AND " + strQuery) + ")" ;
        }

        jabDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("uql", strQuery).build());

        String strKeepOption = _getKeepOption(jsAttribute, bKeepChildren) ;

        JsonObjectBuilder jobQueryDef = _jsonBuilderFactory.createObjectBuilder() ;
        // seq_remove puts the definition under remove. Otherwise it goes under keep, with
        // cutChildren true only for seq_cut.
        if (0 == strKeepOption.compareTo("seq_remove")) {
            jobQueryDef.add("remove",jabDefinition.build()); // filter definition
        }else {
            jobQueryDef.add("keep",jabDefinition.build()); // filter definition
            jobQueryDef.add("cutChildren", 0 == strKeepOption.compareTo("seq_cut"));
        }

        return jobQueryDef.build() ;
    }

    private static JsonArray
    _formatAsSequenceFilter(JsonArray jaSequences) {
        // Example: [[d1], [d2]] gives [{"sequence_filter": {"sequence": [d1]}},
        // {"sequence_filter": {"sequence": [d2]}}].
        JsonArrayBuilder jabSequenceFilters = _jsonBuilderFactory.createArrayBuilder();
        for (JsonValue jsvValue : jaSequences) {
            JsonObjectBuilder jobSequence = _jsonBuilderFactory.createObjectBuilder();
            jobSequence.add("sequence", jsvValue);
            JsonObjectBuilder jobSequenceFilter = _jsonBuilderFactory.createObjectBuilder();
            jobSequenceFilter.add("sequence_filter", jobSequence.build());
            jabSequenceFilters.add(jobSequenceFilter.build());
        }
        return jabSequenceFilters.build();

    }

    /**
     * Sub-function to _build(V2)
     */
    private static JsonObject
    _buildCVQueryV2ForSequence(String strRootId, JsonObject jsSequence, boolean bKeepChildren) {
        // Same walk as _buildCVQueryForSequence, with uql queries and a keep or remove result. Any
        // sequenceType other than attribute returns this empty object.
        JsonObject jsQuery = _jsonBuilderFactory.createObjectBuilder().build() ;

        String strSequenceType = jsSequence.getString("sequenceType") ;
        if ( 0 == strSequenceType.compareTo("attribute") ) {
            JsonArray jaSequences = jsSequence.getJsonArray("allAttributes") ;
            int nAttrs = null != jaSequences ? jaSequences.size() : 0 ;

            JsonArrayBuilder jabDefinition = _jsonBuilderFactory.createArrayBuilder();

            // Exclude root (optional mode)
            if (1 == _excludeRootMode.get() && 0 < nAttrs) {
                jabDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("uql", "(physicalid:\""+strRootId+"\")").build());
            }

            for (int nAttr = 0 ; nAttr < nAttrs ; nAttr++  ) {
                String strType = "" ;
                String strExt = "" ;
                String strAttrs = "" ;

                JsonObject jsAttribute = jaSequences.getJsonObject(nAttr) ;

                if ( _isModelActivated(jsAttribute) ) {
                    strType = jsAttribute.getString("type");
                    boolean bNoFilter = 0 == strType.compareTo("anyObject") ;

                    JsonArray jaAttrConfigurator = jsAttribute.getJsonArray("allAttributes");
                    if (null != jaAttrConfigurator) {
                        int nAttrConfigurators = jaAttrConfigurator.size() ;
                        if (0 != nAttrConfigurators) {
                            strAttrs += _buildAttributeQuery(jaAttrConfigurator.getJsonObject(0)) ;
                            strAttrs = 0 == strAttrs.length() ? "#all" : strAttrs ;
                        }
                    }

                    //  Sub-part of current query Ext & Attr
                    strExt = jsAttribute.getString("extension", "") ;
                    // The literal string "null" counts as no extension.
                    strExt = 0 == strExt.compareTo("null") ? "" : strExt ;

                    String strkindFilter = 0 != strExt.length() ? " AND [ds6w:kind]:" + strExt : "" ;
                    String strQuery = strAttrs + strkindFilter;

                    // A type clause is added only when there is some query text. strTypeQuery is
                    // never empty, so the query then always becomes ((type) AND query).
                    if ( ! bNoFilter && 0 != strQuery.length() ) {
                        String strTypeQuery = "[ds6w:type]:" + strType ;
                        strQuery = "(" + (0 == strTypeQuery.length() ? strQuery : "(" + strTypeQuery + ") AND " + strQuery) + ")" ;
                    }
                    JsonObjectBuilder jobUql = _jsonBuilderFactory.createObjectBuilder();

                    jobUql.add("uql", strQuery);
                    jabDefinition.add(jobUql.build());
                }
            }
            JsonArray jaDefinition = jabDefinition.build();
            if (0 != jaDefinition.size()) {        // jsCVQuery added only if query string is not empty! (i.e. #all mode)
                // As in V1, the keep option comes from the first entry, activated or not, and
                // applies to the whole sequence.
                String strKeepOption = _getKeepOption(jaSequences.getJsonObject(0), bKeepChildren);

                JsonObjectBuilder jobQueryDef = _jsonBuilderFactory.createObjectBuilder() ;

                if (0 == strKeepOption.compareTo("seq_remove")) {
                    jobQueryDef.add("remove", jaDefinition) ;
                } else {
                    jobQueryDef.add("keep", jaDefinition) ;
                    jobQueryDef.add("cutChildren", 0 == strKeepOption.compareTo("seq_cut"));
                }

                jsQuery = jobQueryDef.build();
            }
        }
        return jsQuery ;
    }

    /**
     * Sub-function to _build(V2)
     */
    private static JsonObject
    _buildCVQueryV2ForVolume(JsonObject jsVolume) {
        JsonObject jsObject = _jsonBuilderFactory.createObjectBuilder().build() ;

        // Only the first group is used. It is returned without a wrapper, and {} means no volume
        // filter.
        JsonArray jaAllVolumes = jsVolume.getJsonArray("allVolumes");
        if (null != jaAllVolumes) {
            int nVolumes = jaAllVolumes.size() ;
            if (0 != nVolumes) {
                jsObject = _buildVolumeQueryV2(jaAllVolumes.getJsonObject(0));
            }
        }

        return jsObject ;
    }
    private static JsonObject _buildVolumeQueryV2(JsonObject jsVolumeGroup) {
        JsonObjectBuilder jobRet = _jsonBuilderFactory.createObjectBuilder() ;

        JsonArray jaVolumes = jsVolumeGroup.getJsonArray("allVolumes");
        int nVolumes = (null != jaVolumes) ? jaVolumes.size() : 0 ;
        String strCombination = jsVolumeGroup.getString("combination", "all") ;
        // The combination "all" gives and; any other value gives or.
        strCombination = 0 == strCombination.compareTo("all") ? "and" : "or" ;

        // maybe3d is taken from the first activated volume having parameters
        int nMaybe3d = -1 ;
        for (int nVolume = 0 ; nVolume < nVolumes ; nVolume++){
            JsonObject jsVolume = jaVolumes.getJsonObject(nVolume) ;
            if (_isModelActivated(jsVolume)) {
                JsonObject jsParams = jsVolume.getJsonObject("parameters") ;
                if (null != jsParams) {
                    nMaybe3d = jsParams.getInt("maybe3d", -1) ;
                    break ;
                }
            }
        }

        int nActivatedVolumes = 0 ;
        // to know in the loop of volumes if there are activated one
        JsonArrayBuilder jarrayValues = _jsonBuilderFactory.createArrayBuilder() ;
        for (int nVolume = 0 ; nVolume < nVolumes ; nVolume++){
            JsonObject jsVolume = jaVolumes.getJsonObject(nVolume) ;
            if (_isModelActivated(jsVolume)) {
                nActivatedVolumes++ ;
                if ( null == jsVolume.getJsonArray("allVolumes") ) {
                    jarrayValues.add(_buildSingleVolumeQueryV2(jsVolume,nMaybe3d)) ;
                } else {
                    //Recursive call
                    jarrayValues.add(_buildVolumeQueryV2(jsVolume)) ;
                }
            }
        }

        // V2 puts the list under filters: {"and": {"filters": [...]}}. A group without activated
        // entries returns {}.
        if (0 != nActivatedVolumes){
            JsonObjectBuilder jobVolumeFilters = _jsonBuilderFactory.createObjectBuilder();
            jobVolumeFilters.add("filters", jarrayValues.build()) ;
            jobRet.add(strCombination,jobVolumeFilters.build());
        }

        return jobRet.build() ;
    }
    private static JsonObject _buildSingleVolumeQueryV2(JsonObject jVolume, int nMaybe3d) {
        JsonObjectBuilder job = _jsonBuilderFactory.createObjectBuilder() ;

        // Extract the parameters of the volume in the format of this query

        JsonObject jsParam = jVolume.getJsonObject("parameters") ;
        if (null != jsParam) {
            String strType = "" ;
            JsonObjectBuilder jobFeatureVolume = _jsonBuilderFactory.createObjectBuilder() ;
            switch (jsParam.getString("type")) {
                case "space":
                case "proximity":
                {
                    // V2 shape names end in _filter, and numbers are written as JSON doubles
                    // instead of text. Numeric strings are parsed with Double.valueOf.
                    strType = "assembly_shape_filter" ;

                    JsonArray jaRootPaths = jsParam.getJsonArray("root_path_physicalid") ;
                    JsonArray jaRoots      = jaRootPaths.getJsonArray(0) ;
                    // The path goes directly under assembly_shape_path.physical_id_path, without
                    // the extra outer array that V1 adds.
                    JsonArray jaCVQueryRootPath = null == jaRoots ? jaRootPaths : jaRoots ;

                    double dbDistance = 0.0 ;
                    if (jsParam.containsKey("distance")) {
                        try { dbDistance = jsParam.getJsonNumber("distance").doubleValue() ;
                        } catch (java.lang.Exception e) {
                            dbDistance = Double.valueOf(jsParam.getString("distance")) ;
                        }
                    }

                    JsonObjectBuilder jobPath = _jsonBuilderFactory.createObjectBuilder();
                    jobPath.add("physical_id_path",jaCVQueryRootPath);

                    jobFeatureVolume.add("assembly_shape_path", jobPath.build()) ;
                    jobFeatureVolume.add("distance", dbDistance) ;
                    break ;
                }
                case "sphere":
                {
                    strType = "sphere_filter" ;

                    JsonArray jaCenter = jsParam.getJsonArray("center") ;
                    JsonArrayBuilder jabCenter = _jsonBuilderFactory.createArrayBuilder() ;
                    for (int nCenter = 0 ; nCenter < 3 ; nCenter++) {
                        try { jabCenter.add(jaCenter.getJsonNumber(nCenter).doubleValue()) ;
                        } catch (java.lang.Exception e) {
                            jabCenter.add(Double.valueOf(jaCenter.getString(nCenter)).doubleValue()) ;
                        }
                    }

                    double dbRadius = 0.0 ;
                    try { dbRadius = jsParam.getJsonNumber("radius").doubleValue() ;
                    } catch (java.lang.Exception e) {
                        dbRadius = Double.valueOf(jsParam.getString("radius")) ;
                    }

                    jobFeatureVolume.add("center", jabCenter.build()) ;
                    jobFeatureVolume.add("radius", dbRadius) ;
                    break ;
                }
                case "box": {
                    strType = "box_filter" ;
                    jobFeatureVolume.add("intersection_mode", jsParam.getString("intersection_mode")) ;

                    String[] strCorners = {"corner_min", "corner_max"} ;
                    for (String strCorner : strCorners) {
                        JsonArray jaCorner = jsParam.getJsonArray(strCorner) ;
                        JsonArrayBuilder jabCorner = _jsonBuilderFactory.createArrayBuilder() ;
                        for (int nCoord = 0 ; nCoord < 3 ; nCoord++) {
                            try { jabCorner.add(jaCorner.getJsonNumber(nCoord).doubleValue()) ;
                            } catch (java.lang.Exception e) {
                                jabCorner.add(Double.valueOf(jaCorner.getString(nCoord)).doubleValue()) ;
                            }
                        }
                        jobFeatureVolume.add(strCorner, jabCorner.build()) ;
                    }
                    JsonArray jaTransfoMat = jsParam.getJsonArray("transformation_matrix") ;
                    JsonArrayBuilder jabTransfoMat = _jsonBuilderFactory.createArrayBuilder() ;
                    if (null == jaTransfoMat) {
                        double[] transMat = {1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0,1.0,0.0,0.0,0.0} ;
                        // The same twelve default entries as in V1, here written as numbers.
                        for (double d : transMat) { jabTransfoMat.add(d) ; }
                    } else {
                        for (int nTransfoMat = 0 ; nTransfoMat < 12 ; nTransfoMat++) {
                            try { jabTransfoMat.add(jaTransfoMat.getJsonNumber(nTransfoMat).doubleValue()) ;
                            } catch (java.lang.Exception e) {
                                jabTransfoMat.add(Double.valueOf(jaTransfoMat.getString(nTransfoMat)).doubleValue()) ;
                            }
                        }
                    }
                    jobFeatureVolume.add("transformation_matrix", jabTransfoMat.build()) ;
                    break ;
                }
            }
            if (!("").equals(strType)) {
                jobFeatureVolume.add("intersection_mode", jsParam.getString("intersection_mode")) ;
                // this is not inside the switch case because all shapes support the maybe3d boolean
                if (-1 != nMaybe3d) jobFeatureVolume.add("maybe3d", (1 == nMaybe3d) ? "true" : "false") ;
                job.add(strType, jobFeatureVolume.build()) ;
            }
        }
        return job.build() ;
    }
    private static JsonObject
    _buildCVQueryV2ForTags(String strRootId, JsonObject jsTags) {
        // Uses the same tag value parsing as the V1 tag builder. The output is {"keep":
        // [definition arrays], "remove": [definition arrays]}, each key present only when it has
        // entries.
        JsonObjectBuilder jobFilter = _jsonBuilderFactory.createObjectBuilder() ;

        // ================================================
        // Sub-part of current query Tags only
        // ================================================
        JsonObject jsTagList  = null ;
        if (jsTags.containsKey("allfilters")) {
            jsTagList = jsTags.getJsonObject("allfilters") ;
        }

        if ( null != jsTagList && 0 != jsTagList.size() ) {
            String strClause = " OR " ;
            JsonArrayBuilder jabKeep   = _jsonBuilderFactory.createArrayBuilder();
            JsonArrayBuilder jabRemove = _jsonBuilderFactory.createArrayBuilder();

            for (Map.Entry<String, JsonValue> entry  :  jsTagList.entrySet()) {
                String strTagsList = entry.getKey() ;

                try {
                    JsonArray jaTags = jsTagList.getJsonArray(strTagsList) ;

                    // Attribute name is the last part of the key path
                    String strAttributeName = strTagsList ;
                    if (-1 != strTagsList.lastIndexOf("/")) {
                        strAttributeName = strTagsList.substring(strTagsList.lastIndexOf("/")+1) ;
                    }

                    // jabExcluded holds excluded tags and is added first, so part 0 is the remove side
                    // and part 1 the keep side, as in the V1 tag builder.
                    JsonArrayBuilder jabParts = Json.createArrayBuilder() ;			// excluded tags first, then included ones
                    JsonArrayBuilder jabIncluded = Json.createArrayBuilder() ;			// included
                    JsonArrayBuilder jabExcluded = Json.createArrayBuilder() ;			// excluded

                    for (int nCpt = 0 ; nCpt < jaTags.size() ; nCpt++) {
                        JsonObject jsTag = jaTags.getJsonObject(nCpt) ;
                        if (jsTag.getBoolean("excluded", false)) { jabExcluded.add(jsTag) ;
                        } else                                 jabIncluded.add(jsTag) ;
                    }

                    jabParts.add(jabExcluded.build()) ;
                    jabParts.add(jabIncluded.build()) ;

                    JsonArray jaObjectsList  = jabParts.build() ;
                    boolean bReplaceSlash = true ;
                    boolean bToLowerCase = true ;
                    String strSlashReplacement = "_47_" ;

                    for (int nPart = 0 ; nPart < jaObjectsList.size() ; nPart++) {
                        JsonArray jaPart = jaObjectsList.getJsonArray(nPart) ;
                        String strQuery = "" ;
                        for (int nTag = 0 ; nTag < jaPart.size() ; nTag++) {
                            boolean bDateRange = false ;
                            JsonObject jsContent = jaPart.getJsonObject(nTag) ;
                            String strAttr = "" ;
                            try {
                                JsonArray jaValues = jsContent.getJsonArray("object") ;
                                boolean bIsString = jsContent.containsKey("type") && jsContent.getString("type").equals("string") ;
                                for (int nAttr = 0 ; nAttr < jaValues.size() ; nAttr++) {
                                    String strFeedData = jaValues.getString(nAttr) ;
                                    String strEscaped = _addEscapeChar(bReplaceSlash && bIsString ? strFeedData.replaceAll("/", strSlashReplacement) : strFeedData) ;
                                    strAttr += (bToLowerCase && bIsString ? strEscaped.toLowerCase() : strEscaped) + "/" ;
                                }
                                strAttr = strAttr.endsWith("/") ? strAttr.substring(0, strAttr.length()-1) : strAttr ;
                                strAttr += (0 == strAttr.length() ? "" : "*" ) ;
                            } catch (java.lang.Exception e1) {
                                try {
                                    JsonObject jsRange = jsContent.getJsonObject("object") ;
                                    if ( jsContent.containsKey("type") && jsContent.getString("type").equals("date") ) {
                                        bDateRange = true ;
                                        strAttr = "[" + strAttributeName + "] >= \"" + jsRange.getString("from") + "\" AND [" + strAttributeName + "] <= \"" + jsRange.getString("to") + "\"" ;
                                        strQuery += strAttr ;
                                    }
                                } catch (java.lang.Exception e2) {
                                    String strFeedData = jsContent.getString("object") ;
                                    boolean bIsString = jsContent.containsKey("type") && jsContent.getString("type").equals("string") ;
                                    String strValue = bReplaceSlash && bIsString ? strFeedData.replaceAll("/", strSlashReplacement) : strFeedData ;
                                    strAttr = _addEscapeChar(bToLowerCase && bIsString ? strValue.toLowerCase() : strValue) ;
                                }
                            }
                            if ( ! bDateRange ) {
                                strQuery += "[" + strAttributeName + "]:(" + strAttr + ")" ;
                            }
                            strQuery += strClause ;
                        }
                        String strFinalQuery = strQuery.endsWith(strClause) ? strQuery.substring(0, strQuery.length()-strClause.length()) : strQuery ;
                        JsonArrayBuilder jabDefinition = Json.createArrayBuilder() ;
                        // Each non-empty query gives one definition: the root clause when the root
                        // is excluded, then {"uql": query}. Part 0 goes to remove and part 1 to
                        // keep.
                        if (0 != strFinalQuery.length()) {
                            if (1 == _excludeRootMode.get()) {
                                jabDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("uql", "(physicalid:\""+strRootId+"\")").build()) ;
                            }
                            jabDefinition.add(_jsonBuilderFactory.createObjectBuilder().add("uql", strFinalQuery).build()) ;
                            if (0 == nPart) {	// excluded tags
                                jabRemove.add(jabDefinition.build()) ;
                            } else {
                                jabKeep.add(jabDefinition.build()) ;
                            }
                        }
                    }
                } catch (java.lang.Exception e) {
                    // A failure for one key is logged and the rest of that key is skipped. Other
                    // keys are still processed.
                    System.out.println(" ===> ENOCVManager / _buildCVQueryV2ForTags - exception eee  ");
                }
            }
            JsonArray jaKeep   = jabKeep.build() ;
            JsonArray jaRemove = jabRemove.build() ;
            if (! jaKeep.isEmpty()) {
                jobFilter.add("keep", jaKeep) ;
            }
            if (! jaRemove.isEmpty()) {
                jobFilter.add("remove", jaRemove) ;
            }
        }
        return jobFilter.build() ;
    }
}
