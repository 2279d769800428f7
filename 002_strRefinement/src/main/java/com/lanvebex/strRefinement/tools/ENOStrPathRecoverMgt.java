/*
 * Rebuilds structure paths sent as JSON and returns them as JSON, filtered by a configuration when
 * one is given. getStrPaths first parses the "paths" array into node lists with getInputPath, and
 * answers with an error object when there are more than 100 paths. Otherwise it lets every node
 * break and check itself, splicing any sub-paths a node returns right after the path being
 * scanned. A second pass keeps the paths whose nodes chain by physical ID and pass the
 * configuration filter, and groups them. It also interleaves the original input traces so each
 * input path stays accounted for. All working lists, the current path and the configuration are
 * instance fields shared by the private helpers, so getInputPath must run before any of them.
 */
package com.lanvebex.strRefinement.tools;

import com.lanvebex.strRefinement.services.ENOStrRefinementNls;
import com.lanvebex.vplm.config.nav.effectivity.EffectivityPathInformation;
import com.lanvebex.vplm.config.nav.factory.ConfigurationNavFactory;
import com.lanvebex.vplm.config.nav.interfaces.services.IConfigEffectivitiesIntersectionsServices;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;

public class ENOStrPathRecoverMgt {

	static final String [] custos ={"PRODUCTCFG"};
	static final boolean odt_permissive_mod ;
	static final boolean odt_auto_break_mod ;

    static final boolean odt_mod ;
	/**
	 * Each flag is true when its environment variable is set at all, whatever its value, and is
	 * read once when the class loads; odt_mod turns on the console dumps seen throughout the
	 * class.
	 */
	static
	{
		odt_permissive_mod=System.getenv("ODT_PATH_FILTER_PERMISSIVE_MODE")!=null;
		odt_auto_break_mod= System.getenv("ODT_PATH_FILTER_AUTO_BREAK")!=null;
	    odt_mod= System.getenv("ADL_ODT_TMP")!=null;
	}
	
	private static final ENOStrRefinementNls _resourcesMgr = new ENOStrRefinementNls();
	/**
	 * getStrPaths rejects a request only when the path count is strictly greater than this, so
	 * exactly 100 paths are still processed.
	 */
	static final int _maxPathToRepair = 100; 

	/**
	 * Every node of every input path, in input order, across all paths.
	 */
	ArrayList<ENOPathNode> myInputPath  = new ArrayList<ENOPathNode>();
	/**
	 * One cloned node list per input path, indexed by input rank; getStrPaths echoes these as the
	 * original traces.
	 */
	ArrayList<ArrayList<ENOPathNode>> myInputPathArray  = new ArrayList<ArrayList<ENOPathNode>>();
	/**
	 * Path under examination in the output pass; IsCurrentPathValid, currentPathRank,
	 * getCurrentPathJSONPart and the dump helpers all read it.
	 */
	ArrayList<ENOPathNode> myCurrentPath  = new ArrayList<ENOPathNode>();
	/**
	 * Working list of paths; it holds one entry per input path after parsing and grows while
	 * getStrPaths splices in sub-paths.
	 */
	ArrayList<ArrayList<ENOPathNode>> myAllPath= new ArrayList<ArrayList<ENOPathNode>>();
	ENOPathNode myResult = new ENOPathNode();
	ENOPathNode myInput= new ENOPathNode();
	int myCurrentInputSize = 0;
	int myNbrInput= 0;
	int myOutputSize = 0;
	
	
	/**
	 * Compiled configuration filter taken from the request; empty means every path passes the
	 * configuration check.
	 */
	String theConf = "";
	
	/**
	 * Starts the context on the default vault and returns true only when it had neither an active
	 * transaction nor been initialized. Otherwise it compares the context's vault with the
	 * requested one and resets the context with the same user and password when they differ,
	 * returning false.
	 */
	public static boolean prepareContext(Context context) throws Exception		
	{
		boolean res = false;
		String vault =null; // null for default vault
		
		if (!context.isTransactionActive() && !context.isInitialized())
		{
			res=true;
			context.setVault(vault);
			context.start(false);

		}
		else 
		{
			if (!context.getVault().equals(vault))
				context.resetContext(context.getUser(),context.getPassword(),vault);
		}
		return res;
	}


	public JsonObject getStrPaths(Context context , JsonObject json) throws Exception
	{
		// Stored per thread so ENOStrPathRecoverServices can hand the same context to code that is
		// not passed it.
		ENOStrPathRecoverServices.setCurrentContext(context);
		
		//Parsing Input Json
		getInputPath(json);

		// on check  que l'on na pas trop de path 
		int theSize = myAllPath.size();
		// Over the cap, the answer carries one empty array per input path plus an error object, so
		// the count of "paths" still matches the request. With 150 paths, for example, it returns
		// 150 empty arrays and a message built from "150" and "100".
		if (_maxPathToRepair<theSize)
		{
    	    JsonObjectBuilder theOutputBuilder = Json.createObjectBuilder();
    	    JsonArrayBuilder pathsBuilder = Json.createArrayBuilder();

    	    
    	    for (int  pathIndex=0; pathIndex< theSize; pathIndex++)
    	    {
        	    JsonArrayBuilder pathBuilder = Json.createArrayBuilder();

        	    JsonArray path = pathBuilder.build();
        	    pathsBuilder.add(path);
    	    }
    	    
    	    
    	    JsonObjectBuilder errorBuilder = Json.createObjectBuilder();
    	    
    	    errorBuilder.add("code", -1);
    	    errorBuilder.add("type", "MAX_PATH_EXCEEDED");
    	    errorBuilder.add("message", _resourcesMgr.get("ENONGF.MaximumPathToRepairReached",String.valueOf(theSize),String.valueOf(_maxPathToRepair)));
    	    
    	    theOutputBuilder.add("error", errorBuilder.build());
    	    theOutputBuilder.add("paths", pathsBuilder.build());    	    
    	    return theOutputBuilder.build();
		}


		JsonObjectBuilder theOutputBuilder = Json.createObjectBuilder();
		 
	    myNbrInput = myInputPath.size();

	    // Je ne sais plus pourquoi je prepare le context ici
		prepareContext(context);
    	// Always true, so every node is broken before it is checked.
    	boolean doBreak = true;
    	
		for (int pathIndex=0; pathIndex< theSize;pathIndex++)
		{
			ArrayList<ENOPathNode> tmpPath = myAllPath.get(pathIndex);

			if (tmpPath!=null)
			{
				int subsize = tmpPath.size();
				for (int nodeIndex=0; nodeIndex<subsize;nodeIndex++)
				{
					ENOPathNode node = tmpPath.get(nodeIndex);
					if (node!=null)
					{
						if (doBreak)
							node.breakMe();
						// checkMe gets the whole path and this node's index; any lists it returns
						// are treated as extra paths to scan.
						ArrayList<ArrayList<ENOPathNode>> newList = node.checkMe(tmpPath, nodeIndex);
						if (newList.size()>0)
						{
							// We returned here sub tree 
							// we need to add them in my Path All Path 
							// we add before normally tmpPath because of the iteration it is labelled as segmented ?
							myAllPath.addAll(pathIndex+1, newList); 
							// Inserting at pathIndex+1 and refreshing the bound means the new sub-paths
							// are scanned next in this same loop, before the remaining original
							// paths.
							theSize=myAllPath.size();
						}

					}

				}
			}
		} // end recursive scan 



		JsonArrayBuilder pathsBuilder = Json.createArrayBuilder();
		JsonArrayBuilder currentfirstPathBuilder = null;
		// One key per run of input nodes that ends at a node without children. It is compared
		// below with the key of each output path, to tell which input path that output path
		// matches.
		ArrayList<String> inputFlatArrayPath = FlatListOfLogIDList(myInputPath);
		int inputFatherCount = inputFlatArrayPath.size();
		
		// Index into myInputPathArray of the next input path not yet represented in the output; it
		// only grows.
		int currentOutputMainFather = 0;
		int maxInputFatherPosition = -1;
		// Fixed here, after the scan has stopped adding sub-paths.
		int maxOutputMainFather = myAllPath.size();
		
		for (int  pathIndex=0; pathIndex< maxOutputMainFather; pathIndex++)
		{
			myCurrentPath = myAllPath.get(pathIndex);
			// An empty input path has no node to repair; its trace is echoed as an empty array.
			if (myCurrentPath.isEmpty()) continue;
			
			// Removing the "-&-" markers turns this key into the format FlatListOfLogIDList
			// produces. For nodes A (with children) then B (without), "-A-B-&-" becomes "-A-B-",
			// which equals the key recorded for that input run.
			String theFlatListOfLogId = FlatListOfLogID(myCurrentPath).replaceAll("-&-", "-");
			// Rank of the input path this path's first node was parsed from.
			int pathInputRank = myCurrentPath.get(0).myRankInInputPath;
			
			// When this path belongs to a later input than the counter, the original trace of the
			// input at the counter is added to the pending group first. It is added as an empty
			// array when the trace has a node without a reference ID, and the counter then moves
			// one step.
			if (pathInputRank>currentOutputMainFather)
			{
				
				ArrayList<ENOPathNode> listInputTrace = myInputPathArray.get(currentOutputMainFather);
				JsonArray path = getCurrentPathJSONPart(listInputTrace);
				if (path==null)
				{
					JsonArrayBuilder theJSONBuilder = Json.createArrayBuilder();
					path = theJSONBuilder.build();
				}
				
				if (path!=null)
				{
					if (currentfirstPathBuilder==null)
						currentfirstPathBuilder= Json.createArrayBuilder();	
					currentfirstPathBuilder.add(path);
				
					if (pathInputRank>currentOutputMainFather)
						currentOutputMainFather++;
						
				}
			}
			
			
			// Rank 0 or 1 closes the pending group, so a new inner array of "paths" starts with
			// this path. Higher ranks keep adding to the group already open.
			int rankpath = currentPathRank();
			
			if ((rankpath==0) || (rankpath==1))
			{
				if (currentfirstPathBuilder!=null)
				{
					pathsBuilder.add(currentfirstPathBuilder.build());
					currentfirstPathBuilder=null;
				}
			}
			

			
			if (odt_mod)
				otherdumpCurrentPath();
			
			// Structural chaining is checked before the configuration, so the effectivity service
			// is only called for paths that chain.
			if (IsCurrentPathValid())
			{
				if (IsCurrentPathValidForConf(context, this.theConf))
				{		
					// Once the counter has passed every input key, the matching below is skipped
					// and the path is only appended.
					if (currentOutputMainFather<inputFatherCount)
					{
						int inputFatherPosition = inputFlatArrayPath.indexOf(theFlatListOfLogId);
						// An exact match with the input at the counter means that input is now
						// represented, so the counter advances.
						if (inputFatherPosition==currentOutputMainFather)
						{

							currentOutputMainFather++;
							
						}
							
						else if (inputFatherPosition>currentOutputMainFather)
						{
							ArrayList<ENOPathNode> listInputTrace = myInputPathArray.get(currentOutputMainFather);
							JsonArray path = getCurrentPathJSONPart(listInputTrace);
							
							currentOutputMainFather++;
							
							if (path==null)
							{
								JsonArrayBuilder theJSONBuilder = Json.createArrayBuilder();
								path = theJSONBuilder.build();
							}
							
							if (path!=null)
							{
								if (currentfirstPathBuilder==null)
									currentfirstPathBuilder= Json.createArrayBuilder();	
								currentfirstPathBuilder.add(path);
								
								// After the increment above, the counter moves once more when this
								// path's input rank is still ahead of it.
								if (pathInputRank>currentOutputMainFather)
									currentOutputMainFather++;
			
							}
							
							
						}

					}
							
					// Null here means some node lacks a reference physical ID; such a path is not
					// appended.
					JsonArray path = getCurrentPathJSONPart(null);

					if (path!=null)
					{
						if (currentfirstPathBuilder==null)
							currentfirstPathBuilder= Json.createArrayBuilder();
						currentfirstPathBuilder.add(path);

						// Unlike the earlier checks this uses >=, so a path whose input rank
						// equals the counter also advances it.
						if (pathInputRank>=currentOutputMainFather)
							currentOutputMainFather++;
					}
						

				}
				
			}

		} // end SCAN

		{
			// After the scan, when exactly one input path is left unaccounted for, an empty array
			// stands in for it in the last group.
			if (currentOutputMainFather==myInputPathArray.size()-1)
			{
				JsonArray path = Json.createArrayBuilder().build();
				if (path!=null)
				{
					if (currentfirstPathBuilder==null)
						currentfirstPathBuilder= Json.createArrayBuilder();	
					currentfirstPathBuilder.add(path);

				}
			}
			
			// The last open group is only written here, since groups are otherwise flushed only
			// when a rank 0 or 1 path starts a new one.
			if (currentfirstPathBuilder!=null)
			{
				pathsBuilder.add(currentfirstPathBuilder.build());
				currentfirstPathBuilder=null;
			}
		}
		
		
		
		theOutputBuilder.add("paths", pathsBuilder);
		
		return theOutputBuilder.build();
	}



	/**
	 * Builds a one-line text of the current path with instance name, reference name, level and
	 * child rank for each non-null node.
	 */
	private String dumpCurrentPath()
	{
		String visu = "";
		if (myCurrentPath!=null)
		{
			int passingSize = myCurrentPath.size();
			for (int j=0;j<passingSize;j++)
			{
				ENOPathNode node = myCurrentPath.get(j);
				if (node!=null)
				{
					visu+=" [ "+node.myInstanceName + "," + node.myName +","+ node.myLevel+","+node.myChildRank+"] ";
				}
			}
		}
		visu+="\n";
		return visu;
	}
	
	

	/**
	 * Turns a node list, or myCurrentPath when given null, into a JSON array of node objects; it
	 * returns null for an empty list. Each node yields up to three objects: a father object (first
	 * node only, when it has both a father and an instance physical ID), an instance object, and a
	 * reference object. A first node with all three plus a second node with instance and reference
	 * gives 5 objects.
	 */
	private JsonArray getCurrentPathJSONPart(ArrayList<ENOPathNode> alternateCurrentPath )
	{
		// single path of the JSon output 
		JsonArray path = null;

		
		if (alternateCurrentPath==null)
			alternateCurrentPath = myCurrentPath;
		
		if ((alternateCurrentPath !=null) && !alternateCurrentPath.isEmpty())
		{
			JsonArrayBuilder thepathBuilder = Json.createArrayBuilder();
			int passingSize = alternateCurrentPath.size();
		
			// With these fixed values "revision" and "order" are written whenever they are
			// non-empty, while "fromPID" and "toPID" are never written.
			boolean useReference = false;
			boolean useRevision=  true;
			
			
			// isNameInOutput returns true, so names are always written.
			boolean outputName = ENOStrPathRecoverServices.isNameInOutput();
			
			
			for (int j=0;j<passingSize;j++)
			{
				JsonObjectBuilder nodeObjOut = Json.createObjectBuilder();

				ENOPathNode node = alternateCurrentPath.get(j);
				if (node!=null)
				{
					// One node without a reference physical ID drops the whole path, even after
					// earlier nodes have been added.
					if (node.myReferencePhysicalID.isEmpty())
						return null;

					if (!node.myInstancePhysicalID.isEmpty())
					{
						// Ajout du node father fictivement coherent pour le forage de branche dans certains cas
						if ((j==0) && !node.myFatherPhysicalID.isEmpty())
						{
							nodeObjOut.add("physicalid",  node.myFatherPhysicalID);
							nodeObjOut.add("logicalid",   node.myFatherLogicalID);
							nodeObjOut.add("coretype",     node.myFatherType);
							if (outputName)
							{
								nodeObjOut.add("name",     node.myFatherName);
								nodeObjOut.add("v_name",   node.myFatherV_Name);
							}
							thepathBuilder.add(nodeObjOut.build());
							nodeObjOut = Json.createObjectBuilder();
						}

						nodeObjOut.add("physicalid",  node.myInstancePhysicalID);
						nodeObjOut.add("logicalid",   node.myInstanceLogicalID);
						nodeObjOut.add("coretype",     node.myInstanceType);
						
						if (outputName)
						{
							nodeObjOut.add("name",     node.myInstanceName);
						}
						if (useRevision && (!node.myInstanceRevision.isEmpty()))
							nodeObjOut.add("revision",  node.myInstanceRevision);
						if (useReference)
						{
							nodeObjOut.add("fromPID",  node.myFatherPhysicalID);
							nodeObjOut.add("toPID  ",  node.myReferencePhysicalID);
						}
						thepathBuilder.add(nodeObjOut.build());
						nodeObjOut = Json.createObjectBuilder();
					}
					if (!node.myReferencePhysicalID.isEmpty())
					{
						nodeObjOut.add("physicalid",  node.myReferencePhysicalID);
						nodeObjOut.add("logicalid",   node.myReferenceLogicalID);
						nodeObjOut.add("coretype",     node.myType);
						if (outputName)
						{
							nodeObjOut.add("name",     node.myName);
							nodeObjOut.add("v_name",   node.myV_Name);
						}
						if (useRevision && (!node.myReferenceRevision.isEmpty()))
							nodeObjOut.add("revision",  node.myReferenceRevision);
						if (useRevision && (!node.myReferenceOrder.isEmpty()))
							nodeObjOut.add("order",  node.myReferenceOrder);
						thepathBuilder.add(nodeObjOut.build());
						nodeObjOut = Json.createObjectBuilder();
					}

				}
			}
			path = thepathBuilder.build();
		}
		return path;
	}
	
	/**
	 * Resets the working lists and the configuration, then reads the request. Within each path, an
	 * instance element opens a new node that is linked under the previous one, and a reference
	 * element completes the current node and records it. Elements whose type or coretype matches
	 * neither family are ignored. It always returns true.
	 */
	private boolean getInputPath(JsonObject json)
	{
		myAllPath.clear();
		myInputPath.clear();
		this.theConf="";
		
		if (json!=null)
		{
			this.theConf= json.getString("configuration","");
			// getString with a default yields "" when "configuration" is missing or not a string.
			// An array is then accepted, and only its first entry is used.
			if (theConf.isEmpty() && json.get("configuration") instanceof JsonArray)
			{
				JsonArray configurations=json.getJsonArray("configuration");
				if (configurations!=null)
				{
					int configurationCount=configurations.size();
					if (configurationCount>0)
						theConf=configurations.getString(0);
				}
			}
			if (odt_mod)
				System.out.println("\n getInputPath configuration   : >>"+theConf+"<< \n");
			
			
            JsonArray apaths = json.getJsonArray("paths");

            if (apaths!=null)
            {
            	int counter = apaths.size();
            	// Each element of "paths" is an array of node objects. An element that is not an
            	// array still adds an empty list below, to keep indexes aligned with pathIndex.
            	for (int pathIndex=0; pathIndex<counter; pathIndex++)
            	{

            		ArrayList<ENOPathNode> localAllPath = new ArrayList<ENOPathNode>();


            		JsonArray apath =apaths.getJsonArray(pathIndex);

            		if (apath!=null)
            		{
            			int innercounter = apath.size();
            			// Starting from a fresh node lets a path that opens with a reference fill
            			// it directly. A path that opens with an instance links that instance
            			// under this empty node.
            			ENOPathNode currentNode = new ENOPathNode();
            			ENOPathNode dummyNode = new ENOPathNode();
            			
            			dummyNode.myRankInInputPath = pathIndex;


            			int    childRank = 0;
            			boolean previousWasVPMInstance = false;
            			int nodelevel =0 ;

            			for (int elementIndex=0; elementIndex<innercounter; elementIndex++)
            			{
    	                    
            				JsonObject aRef = apath.getJsonObject(elementIndex);
            			
            				if (aRef!=null)
            				{
        	
            					JsonValue  plmid = aRef.get("plmid");
            					JsonValue  type = aRef.get("type");
            					JsonValue  name =  aRef.get("name");
            					JsonValue  toto =  aRef.get("toto");
            					JsonValue  coretype =  aRef.get("coretype");
            					JsonValue  physicalid =  aRef.get("physicalid");
            					JsonValue  logicalid =  aRef.get("logicalid");


            					String myplmid = "";
            					String mytype = "";
            					String myname= "";
            					String myLogicalID = "";
            					// To be managed
            					String mytoto= "";
            					String mycoretype= "";
            					String myphysicalid= "";
            					// Default are VPM legacy

            					if (plmid!=null)
            					{
            						// Values are taken from their JSON text with every double
            						// quote removed, so numbers and booleans become their literal
            						// text and quotes inside a string are lost too.
            						myplmid= plmid.toString().replaceAll("\"", "");

            					}

            					if (type!=null)
            					{
            						mytype= type.toString().replaceAll("\"", "");

            					}

            					if (coretype!=null)
            					{
            						mycoretype= coretype.toString().replaceAll("\"", "");

            					}

            					if (name!=null)
            					{
            						myname= name.toString().replaceAll("\"", "");
            					}

            					if (toto!=null)
            					{
            						mytoto= toto.toString().replaceAll("\"", "");
            					}
            					if (physicalid!=null)
            					{
            						myphysicalid = physicalid.toString().replaceAll("\"", "");
            					}


            					if (logicalid!=null)
            					{
            						myLogicalID= logicalid.toString().replaceAll("\"", "");
            					}


            					// Matching is by substring on either field. For example, type
            					// "VPMInstance" makes an instance node, and coretype "3DShape"
            					// makes a reference node even when type matches nothing.
            					boolean isInstanceNode  = mytype.contains("VPMInstance") 				||
            							mytype.contains("PLMCoreInstance") 		||
            							mytype.contains("PLMCoreRepInstance")   ||
            							mycoretype.contains("PLMCoreInstance") 		||
            							mycoretype.contains("PLMCoreRepInstance")   ;

            					boolean isReferenceNode = mytype.contains("VPMReference") 				||
            							mytype.contains("PLMCoreReference") 		||
            							mytype.contains("PLMCoreRepReference")      ||
            							mycoretype.contains("PLMCoreReference") 		||
            							mycoretype.contains("PLMCoreRepReference") 	||
            							mycoretype.contains("3DShape") ;

            					if (isInstanceNode)
            					{
            						// case sequencial instances ?
            						if (previousWasVPMInstance)
            						{
            							currentNode.myChildRank = childRank;
            							currentNode.myLevel = nodelevel;
            							currentNode.myRankInInputPath = pathIndex;

            							myInputPath.add(currentNode);
            							localAllPath.add(currentNode);

            							previousWasVPMInstance=false;
            						}

            						dummyNode =new ENOPathNode();
            						dummyNode.myRankInInputPath = pathIndex;
            						dummyNode.myInstanceName = myname;
            						dummyNode.myInstanceType = mytype;
            						// A non-empty coretype takes precedence over type for the
            						// node's stored type.
            						if (!mycoretype.isEmpty())
            							dummyNode.myInstanceType = mycoretype;
            						
            						dummyNode.myInstanceLogicalID = myLogicalID;
            						dummyNode.myInstancePhysicalID = myphysicalid;
            						if (currentNode!=null)
            						{
            							dummyNode.myFatherPID = currentNode.myReferencePhysicalID;
        								currentNode.addInList(dummyNode); // IMPORTANT POUR NAVIGUEr dans la structure de l'arbre 
        							}
            						currentNode = dummyNode;

            						previousWasVPMInstance=true;

            						// Counts the instances seen so far, so a reference after two
            						// instances gets level 2.
            						nodelevel++;

            						// A path that ends on an instance still records that node,
            						// since no reference will follow to record it.
            						if (elementIndex==innercounter-1) // last element of the input path 
            						{
            							dummyNode.myChildRank = childRank;
            							dummyNode.myLevel = nodelevel;
            							myInputPath.add(dummyNode);
            							localAllPath.add(dummyNode);
            							previousWasVPMInstance=false;
            						}

            					}
            					else if (isReferenceNode) 
            					{
            						// ReferenceNodes 
            						currentNode.myRankInInputPath = pathIndex;
            						currentNode.myChildRank = childRank;
            						currentNode.myLevel = nodelevel;
            						currentNode.myName = myname;
            						currentNode.myType = mytype;
            						
            						if (!mycoretype.isEmpty())
            							currentNode.myType = mycoretype;

            						currentNode.myReferenceLogicalID = myLogicalID;
            						currentNode.myReferencePhysicalID = myphysicalid;
             						
            						myInputPath.add(currentNode);
            						localAllPath.add(currentNode);
            						previousWasVPMInstance=false;

            					}
            						
            				} 

            			} // end for
            		}

            		// The parsed nodes go to the working list, and per-node clone() copies go to
            		// myInputPathArray as the trace getStrPaths echoes.
            		myAllPath.add(localAllPath);
            		ArrayList<ENOPathNode> local = doClone(localAllPath); 
            		myInputPathArray.add(local);
            	} 
            }
          
		}
		
		return true;
	}

	
		/**
		 * Parses the request and returns the JSON text of every input node as one path, or "Error"
		 * when that conversion yields null. It then makes a fixed sequence of calls on myInput and
		 * runs dumpCurrentPath, whose text is not used.
		 */
		public String coverageODT(JsonObject json)
	{
		String res = "Error";
		
		getInputPath(json);

		// All nodes from all input paths form a single path here.
		myCurrentPath.addAll(myInputPath);
		
		JsonArray path = getCurrentPathJSONPart(null);
		if (path!=null)
			res = path.toString();

		// coverage 
		
		if (myInput!=null)
		{
			myInput.setInstancePLMID("a", "b", "c");
			myInput.breakMe();
			myInput.checkMe();
			myInput.checkMe(myCurrentPath,0);
			
			myInput.getInstanceMajorID();
			myInput.isSameLogicalNode(myInput);
			myInput.isSameNode(myInput);
			myInput.isSamePath(myInput);
			myInput.removeFromList(myInput);
		}
		
		dumpCurrentPath();
		
		return res;
	}
	
	
 // revoir la notion de profondeur Max 
	private int currentPathRank() 
	{
		// Highest myRankInMultiPath among the current path's nodes; 0 for an empty path or when no
		// node has a positive rank.
		int rank = 0;
		if ((myCurrentPath!=null) && !myCurrentPath.isEmpty())
		{
			int passingSize = myCurrentPath.size();
			for (int j=0;j<passingSize;j++)
			{
				ENOPathNode node = myCurrentPath.get(j);
				if (node!=null && (node.myRankInMultiPath>rank))
					rank = node.myRankInMultiPath;
					
			}
		}
		
		return rank;
	}
	
	// necessaire pour debugger 
	private void otherdumpCurrentPath()
	{
		// Prints one line per non-null node, prefixed by its index, using the node's own dump
		// text.
		System.out.println("\n# Other Dump begin\n");
		if ((myCurrentPath !=null) && !myCurrentPath.isEmpty())
		{

			int passingSize = myCurrentPath.size();
			for (int j=0;j<passingSize;j++)
			{
				ENOPathNode node = myCurrentPath.get(j);
				if (node!=null)
				{
					String dump =node.anotherDump();
					System.out.println("#"+j+dump);
				}
			}
		}
		System.out.println("\n# Other Dump end  \n");
	}

	/**
	 * Returns false for an empty path. Otherwise every adjacent pair must be non-null and chain,
	 * with the father's reference physical ID equal to the child's father physical ID. Every node
	 * but the last must also have a reference ID, so a single-node path is valid. For example,
	 * [R1] then [father R1] passes, but [R1] then [father R2] fails.
	 */
	private  boolean IsCurrentPathValid()
	{
		boolean res =true;

		if ((myCurrentPath !=null) && !myCurrentPath.isEmpty())
		{
			// Stopping one short keeps the j+1 lookup in range.
			int passingSize = myCurrentPath.size()-1;

			for (int j=0;j<passingSize;j++)
			{
				ENOPathNode nodefather = myCurrentPath.get(j);
				ENOPathNode nodechild = myCurrentPath.get(j+1);

				if (nodefather!=null && nodechild!=null)
				{
					if (! nodefather.myReferencePhysicalID.equals(nodechild.myFatherPhysicalID))
						res=false;
				}
				else
				{
					res=false;

				}
				if (nodefather!=null && nodefather.myReferencePhysicalID.isEmpty())
					res=false;
			}
		}
		else
		{			
			//skip empty path ?
			res=false;

		}
		
		return res;
	}
	
	/**
	 * Concatenates instance logical IDs, each followed by "-", and adds "&-" after every node
	 * without children. For A (with children) then B (without) this gives "-A-B-&-".
	 */
	private  String FlatListOfLogID(ArrayList<ENOPathNode> theInputPath)
	{
		String res="-";
		for (int i=0;i<theInputPath.size();i++)
		{
			ENOPathNode anode = theInputPath.get(i);
			res +=anode.myInstanceLogicalID + "-";
			if (anode.myChildren.isEmpty())
				res+="&-";
		}

		return res;
	}
	
	
/**
 * Splits the node list into one key per run ending at a node without children. A (with children),
 * B (without), C (without) gives "-A-B-" and "-C-"; nodes after the last childless node produce no
 * key.
 */
private  ArrayList<String>  FlatListOfLogIDList(ArrayList<ENOPathNode> theInputPath)
{
	String res="-";
	ArrayList<String> fathers = new ArrayList<String>();
	
	for (int i=0;i<theInputPath.size();i++)
	{
		ENOPathNode anode = theInputPath.get(i);
		res +=anode.myInstanceLogicalID + "-";
		if (anode.myChildren.isEmpty())
		{
			fathers.add(res);
			res="-";
		}
	}

	return fathers;
}


/**
 * Returns an empty list for null input; otherwise one clone per node, in the same order.
 */
private  ArrayList<ENOPathNode> doClone(ArrayList<ENOPathNode> theInputPath)
{
	ArrayList<ENOPathNode> res = new ArrayList<ENOPathNode>();
	if (theInputPath!=null)
	{	
		for ( int i=0;i<theInputPath.size();i++)
		{
			ENOPathNode anode = theInputPath.get(i);
			ENOPathNode asubnode= (ENOPathNode) anode.clone();
			res.add(asubnode);
		}
	}
	return res;
}


/**
 * Returns true when no configuration is set, and false for an empty path. Otherwise it sends one
 * path to the effectivity service with the compiled filter. It answers false only when the
 * calculation succeeds and reports exactly one status that is not Valid; a failed calculation, an
 * exception, or any other list size leaves it true.
 */
private boolean IsCurrentPathValidForConf(Context context, String theConf)
{

	// configuration here is a compiled form 
	boolean res =true;

	if (odt_mod)
		System.out.println(" IsCurrentPathValidForConf beginning  " + theConf);

	if (theConf.isEmpty())
		return true;

	if ((myCurrentPath !=null) && !myCurrentPath.isEmpty())
	{
		int passingSize = myCurrentPath.size();

		List<String> myListOfId = new ArrayList<String>();
		String lastInstancePlmID = "";
		// Each node contributes its instance physical ID, and only the last node contributes its
		// reference ID. Nodes [I1/R1, I2/R2] give [I1, I2, R2].
		for (int j=0;j<passingSize;j++)
		{
			ENOPathNode nodefather = myCurrentPath.get(j);
			String temp = nodefather.myInstancePhysicalID;
			if (temp!=null && !temp.isEmpty())
				myListOfId.add(temp);
		}

		ENOPathNode lastNode = myCurrentPath.get(passingSize-1);		
		lastInstancePlmID = lastNode.myReferencePhysicalID;
		if (lastInstancePlmID!=null && !lastInstancePlmID.isEmpty())
			myListOfId.add(lastInstancePlmID);




		IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport entry = new IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport();

		List<IConfigEffectivitiesIntersectionsServices.CfgPathElement> pathelts = new ArrayList<IConfigEffectivitiesIntersectionsServices.CfgPathElement>();
		int idCount  = myListOfId.size();
		for (int i=0 ; i<idCount;i++)
		{
			IConfigEffectivitiesIntersectionsServices.CfgPathElement oAPath = new IConfigEffectivitiesIntersectionsServices.CfgPathElement(myListOfId.get(i));
			pathelts.add(oAPath);
		}

		entry.addPath(pathelts);

		try {
			entry.set_FilterCompiledForm(theConf);
			IConfigEffectivitiesIntersectionsServices.CfgOccurenceAndFilterIntersectionReport report = new ConfigurationNavFactory().getConfigEffectivitiesIntersectionsServices().computeIntersectionsWithFilter(context, entry, false,false);// compute


			boolean okay = report.get_CalculsResult() ==EffectivityPathInformation.CfgEffectivityIntersectionCalculusResult.Succeeded ;
			if (okay)
			{
				List<EffectivityPathInformation.CfgEffectivityValidity> resOccList = report.get_statusForOccurenceList();
				if (odt_mod)
				{
					System.out.println(" IsCurrentPathValidForConf : Computation is OK ");
					if (resOccList!=null)
						System.out.println(" resOccList  " + resOccList);
					else
						System.out.println(" resOccList is NULL  ");

				}
				if ((resOccList!=null) && (resOccList.size()==1))
				{ 
					if (resOccList.get(0)!=EffectivityPathInformation.CfgEffectivityValidity.Valid)
					{
						res=false;
					}
				}

				if (odt_mod)
					System.out.println(" configuration calculated : IsCurrentPathValidForConf : toReturn  " + res);
			}
			else
			{
				if (odt_mod)
					System.out.println(" IsCurrentPathValidForConf : Computation is KO KO KO ");
			}
		} catch (Exception e) 
		{
			System.out.println(" IsCurrentPathValidForConf : Exception ");
			e.printStackTrace();
		}
	}
	else
	{			
		//skip empty path ?
		res=false;

	}

	if (odt_mod)
		System.out.println(" IsCurrentPathValidForConf end  ");

	return res;
}
	

	
}
