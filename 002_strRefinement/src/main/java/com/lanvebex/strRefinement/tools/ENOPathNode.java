/*
 * Models one node of a product-structure path (an instance link, the reference it points to and
 * the father reference) and repairs nodes whose stored instance physical ID no longer resolves.
 * The repair looks the instance up again by logical ID through a PLMInstance relationship query.
 * It then overwrites the node's instance, reference and father fields from the query row. A caller
 * holds the path as an ordered list of nodes and calls checkMe(allPathSoFar, index) per node. When
 * several matching relationships exist, the whole list is cloned once per extra match and the
 * clones are returned, so one stored path can fan out into several candidate paths. Both checkMe
 * variants use myIsAlreadyChecked to skip a node that has already been resolved.
 */
package com.lanvebex.strRefinement.tools;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.db.RelationshipQuery;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipWithSelect;
import matrix.util.StringList;

/**
 * clone() builds a fresh node by hand rather than calling super.clone, so any new field must also
 * be copied in clone() or clones will silently lose it.
 */
public class ENOPathNode implements Cloneable {
	public String myPLMID = "";
	public String myInstancePLMID = "";
	public String myFatherPID = "";
	public String myFatherName = "";
	public String myFatherV_Name = "";
	public String myFatherType = "";
	public String myName = "";
	public String myV_Name = "";
	public String myInstanceName = "";
	public String myType = "";
	public String myInstanceType = "";
	public String myStatus = "";
	public String myInstanceStatus = "";
	public int myLevel = 0;
	public int myChildRank = 0;
	/**
	 * Set by both checkMe variants once the node is resolved or found still valid; both return at
	 * once while it is true, and breakMe leaves such nodes untouched.
	 */
	public boolean myIsAlreadyChecked = false;
	/**
	 * Ordered list of nodes; isSamePath compares two holders position by position, so the order is
	 * significant.
	 */
	public List<ENOPathNode> myChildren;

	public String myReferenceLogicalID = "";
	public String myReferencePhysicalID = "";
	public String myReferenceMajorID = "";
	public String myInstanceLogicalID = "";
	public String myInstancePhysicalID = "";
	public String myInstanceMajorID = "";
	public String myFatherLogicalID = "";
	public String myFatherPhysicalID = "";

	/**
	 * Set only by the list-returning checkMe: stays 0 when a single match is found and becomes 1,
	 * 2, 3 and so on when several relationships match the same logical ID.
	 */
	public int myRankInMultiPath = 0;
	public String myInstanceRevision = "";
	public String myReferenceRevision = "";
	public String myReferenceOrder = "";
	public int myRankInInputPath = -1;

	public ENOPathNode() {
		myChildren = new ArrayList<ENOPathNode>();
	}

	public Object clone() {
		ENOPathNode aNode = new ENOPathNode();
		aNode.myPLMID = myPLMID;
		aNode.myInstancePLMID = myInstancePLMID;
		aNode.myFatherPID = myFatherPID;
		aNode.myName = myName;
		aNode.myV_Name = myV_Name;
		aNode.myInstanceName = myInstanceName;
		aNode.myType = myType;
		aNode.myInstanceType = myInstanceType;
		aNode.myStatus = myStatus;
		aNode.myInstanceStatus = myInstanceStatus;
		aNode.myLevel = myLevel;
		aNode.myChildRank = myChildRank;
		aNode.myIsAlreadyChecked = myIsAlreadyChecked;
		// Shallow copy: the clone gets its own list, but it holds the same child node objects, so
		// editing a child through one node is visible through the other.
		aNode.myChildren.addAll(myChildren);
		aNode.myReferenceLogicalID = myReferenceLogicalID;
		aNode.myReferencePhysicalID = myReferencePhysicalID;
		aNode.myReferenceMajorID = myReferenceMajorID;
		aNode.myInstanceLogicalID = myInstanceLogicalID;
		aNode.myInstancePhysicalID = myInstancePhysicalID;
		aNode.myInstanceMajorID = myInstanceMajorID;
		aNode.myFatherLogicalID = myFatherLogicalID;
		aNode.myFatherPhysicalID = myFatherPhysicalID;
		aNode.myFatherName = myFatherName;
		aNode.myFatherV_Name = myFatherV_Name;
		aNode.myFatherType = myFatherType;
		aNode.myRankInMultiPath = myRankInMultiPath;
		aNode.myInstanceRevision = myInstanceRevision;
		aNode.myReferenceRevision = myReferenceRevision;
		aNode.myReferenceOrder = myReferenceOrder;
		aNode.myRankInInputPath = myRankInInputPath;
		return aNode;
	}

	public String toString() {
		return this.Dump();
	}

	/**
	 * Recurses into every child through its own Dump, so a node holding other nodes prints the
	 * whole subtree with begin/end markers around each child list.
	 */
	public String Dump() {
		String aResult;
		aResult = "\nBEGIN Dump of a ENOPathNode : ------------------\n" + myName;
		aResult += " - Inst Name : <" + myInstanceName;
		aResult += "> - Inst Type : <" + myInstanceType + ">\n";
		aResult += "Level : " + myLevel;
		aResult += " - Inst Log Id : " + myInstanceLogicalID + "\n";

		if (myChildren.size() > 0) {
			aResult += " Begin Children of " + myName + " " + myInstanceLogicalID + " :  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>";
			for (int childIndex = 0; childIndex < myChildren.size(); childIndex++) {
				aResult += "\n Child # " + childIndex + " = \n";
				aResult += myChildren.get(childIndex).Dump();

			}
			aResult += "\n End Children of " + myName + " " + myInstanceLogicalID + " : <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< \n";
		}
		return aResult;

	}

	/**
	 * Unlike Dump, this prints only this node's own father, instance and reference fields and
	 * never walks the children.
	 */
	public String anotherDump() {
		String aResult;
		aResult = "\nBEGIN anotherDump of a ENOPathNode : ------------------\n" + myName;
		aResult += " - Father Name    : <" + myFatherName + "/" + myFatherV_Name + ">\n";
		aResult += " - Father Type    : <" + myFatherType + ">\n";
		aResult += " - Father Log Id  : <" + myFatherLogicalID + ">\n";
		aResult += " - Father Phy Id  : <" + myFatherPhysicalID + ">\n";
		// Instance Field Name
		aResult += " - Inst Name    : <" + myInstanceName + ">\n";
		aResult += " - Inst Type    : <" + myInstanceType + ">\n";
		aResult += " - Inst Log Id  : <" + myInstanceLogicalID + ">\n";
		aResult += " - Inst Phy Id  : <" + myInstancePhysicalID + ">\n";
		aResult += " - Ref  Name    : <" + myName + "/" + myV_Name + ">\n";
		aResult += " - Ref  Type    : <" + myType + ">\n";
		aResult += " - Ref  Log Id  : <" + myReferenceLogicalID + ">\n";
		aResult += " - Ref  Phy Id  : <" + myReferencePhysicalID + ">\n";
		aResult += " - Level / Rk   : <" + myLevel + "/" + myChildRank + ">\n";
		aResult += "\nEnd anotherDump of a ENOPathNode : ------------------\n";
		return aResult;

	}

	public boolean addInList(ENOPathNode aNode) {
		return myChildren.add(aNode);
	}

	/**
	 * ENOPathNode does not override equals, so removal matches by object identity; a clone with
	 * identical fields is not removed.
	 */
	public boolean removeFromList(ENOPathNode aNode) {
		return myChildren.remove(aNode);
	}

	public int theSize() {
		return myChildren.size();
	}

	/**
	 * Sizes must match and every child pair at the same position must be equal; two paths
	 * without children give false.
	 */
	public boolean isSamePath(ENOPathNode other) {
		boolean aResult = false;

		if (null != other) {
			int theOtherSize = other.theSize();
			if (theOtherSize == this.theSize()) {
				aResult = 0 < theOtherSize;
				for (int cpt = 0; cpt < theOtherSize; cpt++) {
					aResult = aResult && this.myChildren.get(cpt).isSameNode(other.myChildren.get(cpt));
				}
			}

		}
		return aResult;
	}

	/**
	 * Both the instance and the reference physical IDs must match; logical IDs and names are
	 * ignored, so a node repaired with new physical IDs no longer matches its pre-repair copy.
	 */
	public boolean isSameNode(ENOPathNode other) {
		boolean aResult = false;

		if (null != other) {
			if (this.myInstancePhysicalID.equals(other.myInstancePhysicalID) && this.myReferencePhysicalID.equals(other.myReferencePhysicalID)) {
				aResult = true;
			}

		}
		return aResult;
	}

	/**
	 * Looser than isSameNode: only the instance logical ID is compared, which stays stable when
	 * physical IDs change.
	 */
	public boolean isSameLogicalNode(ENOPathNode other) {
		boolean aResult = false;

		if (null != other) {
			if (this.getInstanceLogicalID().equals(other.getInstanceLogicalID())) {
				aResult = true;
			}

		}
		return aResult;
	}

	public String getInstanceLogicalID() {
		return myInstanceLogicalID;
	}

	public String getInstancePhysicalID() {
		return myInstancePhysicalID;
	}

	public String getInstanceMajorID() {
		return "";
	}

	public boolean setInstancePhysicalID(String aPhysicalID) {
		myInstancePhysicalID = aPhysicalID;
		return true;
	}

	/**
	 * Stores only the physical and logical IDs and always returns true; callers in this class
	 * ignore the result.
	 */
	public boolean setInstancePLMID(String aPhysicalID, String aLogicalID, String aMajorID) {
		myInstancePhysicalID = aPhysicalID;
		myInstanceLogicalID = aLogicalID;
		return true;
	}

	public boolean checkMe() {
		// Returns true at once when already checked, or when the physical ID is empty or still
		// resolves to an existing relationship; otherwise it searches PLMInstance relationships by
		// instance logical ID and returns whether one was found.
		boolean aResult = false;
		if (myIsAlreadyChecked) {
			return true;
		}

		// The context comes from the shared services class, so both checkMe variants run against
		// whatever session that class currently holds.
		Context aContext = ENOStrPathRecoverServices.getCurrentContext();

		if (!this.getInstancePhysicalID().isEmpty() && !ENOStrPathRecoverServices.isExistingRelationship(this.getInstancePhysicalID(), aContext)) {

			RelationshipQueryIterator aRelationshipQueryIterator = null;

			try {
				// START - DEFINITION of the Query element
				RelationshipQuery aRelQuery = new RelationshipQuery();
				// define Rel to query on
				aRelQuery.setRelationshipType("PLMInstance");
				// define searchable relpattern
				aRelQuery.setVaultPattern("*");

				// The logical ID is concatenated unquoted into the where clause, so an empty
				// logical ID yields the expression "logicalid == " with nothing after it.
				aRelQuery.setWhereExpression("logicalid == " + this.getInstanceLogicalID());

				// Selectable
				StringList aSelectTypeStmtList = new StringList();

				aSelectTypeStmtList.add("physicalid");
				aSelectTypeStmtList.add("logicalid");
				aSelectTypeStmtList.add("majorid");
				aSelectTypeStmtList.add("name");
				aSelectTypeStmtList.add("attribute[PLMInstance.PLM_ExternalID]");

				aSelectTypeStmtList.add("from.attribute[PLMEntity.V_Name]");
				aSelectTypeStmtList.add("to.attribute[PLMEntity.V_Name]");
				aSelectTypeStmtList.add("from.physicalid");
				aSelectTypeStmtList.add("from.logicalid");
				aSelectTypeStmtList.add("from.name");
				aSelectTypeStmtList.add("to.physicalid");
				aSelectTypeStmtList.add("to.logicalid");
				aSelectTypeStmtList.add("to.name");

				aRelationshipQueryIterator = aRelQuery.getIterator(aContext, aSelectTypeStmtList, (short) 20);

				// Every returned row is written onto this same node, so with several matches the
				// last row read wins; the list-returning checkMe instead clones a path per extra
				// match.
				while (aRelationshipQueryIterator.hasNext()) {
					RelationshipWithSelect aRWS = (RelationshipWithSelect) aRelationshipQueryIterator.next();

					// build the node.

					String aPhyID = aRWS.getSelectData("physicalid");
					String aMajorID = aRWS.getSelectData("majorid");
					String aLogicalID = aRWS.getSelectData("logicalid");
					String aName = aRWS.getSelectData("name");
					String aV_Name = aRWS.getSelectData("attribute[PLMInstance.PLM_ExternalID]");

					String aFatherPhy = aRWS.getSelectData("from.physicalid");
					String aFatherLogicalID = aRWS.getSelectData("from.logicalid");
					String aFatherName = aRWS.getSelectData("from.name");
					String aFatherV_Name = aRWS.getSelectData("from.attribute[PLMEntity.V_Name]");

					String aRefPhy = aRWS.getSelectData("to.physicalid");
					String aRefLogicalID = aRWS.getSelectData("to.logicalid");
					String aRefName = aRWS.getSelectData("to.name");
					String aRefV_Name = aRWS.getSelectData("to.attribute[PLMEntity.V_Name]");

					boolean aRelationFound = true; // One relation has been found
					if (aRelationFound) {
						aResult = true;
						this.setInstancePLMID(aPhyID, aLogicalID, aMajorID);
						this.myInstanceName = "Uknown";
						// Instance name precedence: "Uknown" by default, replaced by the
						// relationship name, then by the external ID attribute when that one is
						// present.
						if (!aName.isEmpty()) {
							myInstanceName = aName;
						}
						if (!aV_Name.isEmpty()) {
							myInstanceName = aV_Name;
						}
						this.myInstanceType = "PLMInstance";
						this.myIsAlreadyChecked = true;
						this.myInstanceStatus = "OK";

						this.myReferencePhysicalID = aRefPhy;
						this.myReferenceLogicalID = aRefLogicalID;
						this.myType = "PLMCoreReference";

						// myName starts as "Uknown" or the reference name and is therefore never
						// empty, so a present V_Name is always appended after the separator: name
						// "P1" with V_Name "Bolt" gives "P1#&#Bolt", and an empty name gives
						// "Uknown#&#Bolt".
						this.myName = "Uknown";
						if (!aRefName.isEmpty()) {
							this.myName = aRefName;
						}
						if (!aRefV_Name.isEmpty()) {
							if (!this.myName.isEmpty()) {
								this.myName += "#&#";
							}
							this.myName += aRefV_Name;
						}

						this.myFatherPhysicalID = aFatherPhy;
						this.myFatherLogicalID = aFatherLogicalID;
						this.myFatherType = "PLMCoreReference";

						// Same composition as the reference name: the father name never ends up
						// empty, so a present father V_Name is always appended after "#&#".
						this.myFatherName = "Uknown";
						if (!aFatherName.isEmpty()) {
							this.myFatherName = aFatherName;
						}
						if (!aFatherV_Name.isEmpty()) {
							if (!this.myFatherName.isEmpty()) {
								this.myFatherName += "#&#";
							}
							this.myFatherName += aFatherV_Name;
						}
					}

				}
				aRelationshipQueryIterator.close();

			} catch (Exception e) {
				// The iterator may still be null if the failure happened while building the query,
				// hence the guard before closing it.
				if (aRelationshipQueryIterator != null) {
					aRelationshipQueryIterator.close();
				}

				e.printStackTrace();
				return false;
			}
		} else {
			myIsAlreadyChecked = true;
			myInstanceStatus = "OK";
			return true;
		}
		// Reached only after a query that ran: aResult is true if at least one row was read; with
		// no rows it is false and the node stays unchecked, so a later call will query again.
		return aResult;
	}

	/*
	 * checkMe(AllPathSoFar, curentPathID) :
	 * 1. Liste les n path Gn.
	 * 2. Clone n fois le ArrayList AllPathSoFar en Cn
	 * 	le prefixe des Cn jusqu a l'index sont les memes que AllPathSoFar.
	 * 3. Renvoie le tableau des Cn.
	 */

	public ArrayList<ArrayList<ENOPathNode>> checkMe(ArrayList<ENOPathNode> allPathSoFar, int curentIndex) {

		// The current node is either this or, for the second and later matches, its copy inside a
		// cloned path. Only the cloned paths are returned: an empty result means this node was
		// updated in place, found still valid, already checked, or that no row matched or the
		// query failed.
		ArrayList<ArrayList<ENOPathNode>> aClonedPaths = new ArrayList<ArrayList<ENOPathNode>>();

		if (myIsAlreadyChecked) {
			return aClonedPaths;
		}

		Context aContext = ENOStrPathRecoverServices.getCurrentContext();

		String currentPhysicalID = this.getInstancePhysicalID();
		// get the logical id for father
		String aFatherLogicalID = "";
		// The father is the previous node in the path, and its reference logical ID becomes the
		// expected "from" side of the relationship; at index 0, or with an index outside the list,
		// no father filter is applied.
		if (curentIndex > 0 && allPathSoFar.size() > curentIndex) {
			ENOPathNode aFather = allPathSoFar.get(curentIndex - 1);
			if (null != aFather) {
				aFatherLogicalID = aFather.myReferenceLogicalID;
			}
		}

		// An empty physical ID or one that still resolves needs no repair; in both cases the node
		// is only marked checked and no query runs.
		if (!currentPhysicalID.isEmpty() && !ENOStrPathRecoverServices.isExistingRelationship(this.getInstancePhysicalID(), aContext)) {

			RelationshipQueryIterator aRelationshipQueryIterator = null;

			try {
				// START - DEFINITION of the Query element
				RelationshipQuery aRelQuery = new RelationshipQuery();
				// define Rel to query on
				aRelQuery.setRelationshipType("PLMInstance");
				// define searchable relpattern
				aRelQuery.setVaultPattern("*");

				aRelQuery.setWhereExpression("logicalid == " + this.getInstanceLogicalID());

				// Selectable
				StringList aSelectTypeStmtList = new StringList();

				aSelectTypeStmtList.add("physicalid");
				aSelectTypeStmtList.add("logicalid");
				aSelectTypeStmtList.add("majorid");
				aSelectTypeStmtList.add("name");
				aSelectTypeStmtList.add("attribute[PLMInstance.PLM_ExternalID]");

				aSelectTypeStmtList.add("from.attribute[PLMEntity.V_Name]");
				aSelectTypeStmtList.add("to.attribute[PLMEntity.V_Name]");
				aSelectTypeStmtList.add("from.physicalid");
				aSelectTypeStmtList.add("from.logicalid");
				aSelectTypeStmtList.add("from.name");
				aSelectTypeStmtList.add("to.physicalid");
				aSelectTypeStmtList.add("to.logicalid");
				aSelectTypeStmtList.add("to.name");
				aSelectTypeStmtList.add("revision"); // rev instance	
				aSelectTypeStmtList.add("to.revision"); // rev reference									
				aSelectTypeStmtList.add("to.attribute[PLMReference.V_order]");

				aRelationshipQueryIterator = aRelQuery.getIterator(aContext, aSelectTypeStmtList, (short) 20);
				// Counts accepted matches; a rejected row is counted and then taken back, so the
				// counter reflects accepted rows only.
				int aNbHit = 0;

				ENOPathNode runNode = null;
				while (aRelationshipQueryIterator.hasNext()) {
					RelationshipWithSelect aRWS = (RelationshipWithSelect) aRelationshipQueryIterator.next();

					// ON clone si il y a plus d un path
					if (aNbHit > 0 && null != runNode) {
						// Before a further match is handled, the previous current node receives
						// the current count. With two accepted rows, this node gets rank 1 and the
						// first clone's node gets rank 2; a third row gives rank 3 to the second
						// clone's node.
						runNode.myRankInMultiPath = aNbHit;
					}
					aNbHit++;
					ArrayList<ENOPathNode> aNewPath = null;
					runNode = this;
					// From the second hit on, the whole incoming path is cloned and the copy at
					// curentIndex is edited. The clone is taken from allPathSoFar, so it starts
					// from this node already filled with the first hit's data, and its children
					// are shared with the original nodes.
					if (aNbHit > 1) {
						// On clone le path jusqu a this
						// puis on treat le node clone
						aNewPath = clonePath(allPathSoFar);
						runNode = aNewPath.get(curentIndex);
					}

					// Built the node.
					// WARNING, as the this node physical ID is already present on
					// this
					// node when the seacrh is initiated, it is shown as result of
					// this
					// getSelectData.
					String aPhyID = aRWS.getSelectData("physicalid");
					String aMajorID = aRWS.getSelectData("majorid");
					String aLogicalID = aRWS.getSelectData("logicalid");
					String aName = aRWS.getSelectData("name");
					String aV_Name = aRWS.getSelectData("attribute[PLMInstance.PLM_ExternalID]");

					String aFatherPhy = aRWS.getSelectData("from.physicalid");
					String aFatherLogicalIDFromQuery = aRWS.getSelectData("from.logicalid");
					String aFatherName = aRWS.getSelectData("from.name");
					String aFatherV_Name = aRWS.getSelectData("from.attribute[PLMEntity.V_Name]");

					String aRefPhy = aRWS.getSelectData("to.physicalid");
					String aRefLogicalID = aRWS.getSelectData("to.logicalid");
					String aRefName = aRWS.getSelectData("to.name");
					String aRefV_Name = aRWS.getSelectData("to.attribute[PLMEntity.V_Name]");

					String anInstanceRevision = aRWS.getSelectData("revision");	
					String aReferenceRevision= aRWS.getSelectData("to.revision");								
					String aReferenceOrder= aRWS.getSelectData("to.attribute[PLMReference.V_order]");							

					boolean aResult = true;

					// A row is kept only when its "from" end matches the expected father; with no
					// known father, every row is accepted.
					if (!aFatherLogicalID.isEmpty() && !aFatherLogicalID.equals(aFatherLogicalIDFromQuery)) {
						// This result does not have the correct father : KO
						aResult = false;
						// Undoing the count means a rejected row does not consume a rank, but a
						// path cloned for it is simply dropped, not added to the result.
						aNbHit--;
					}

					if (aResult) {
						
						// Add the cloned path to the returned paths
						if (null != aNewPath) {
							// Only accepted rows on cloned paths are collected; the first accepted
							// row updates this node in place and adds nothing to the result.
							aClonedPaths.add(aNewPath);
						}
						runNode.setInstancePLMID(aPhyID, aLogicalID, aMajorID);
						runNode.myInstanceName = "Uknown";
						if (!aName.isEmpty()) {
							runNode.myInstanceName = aName;
						}
						if (!aV_Name.isEmpty()) {
							runNode.myInstanceName = aV_Name;
						}
						// Types already set on the node are kept; the defaults apply only to empty
						// values, unlike the other checkMe, which always overwrites them.
						if (runNode.myInstanceType.isEmpty()) {
							runNode.myInstanceType = "PLMInstance";
						}
						runNode.myIsAlreadyChecked = true;
						runNode.myInstanceStatus = "OK";

						runNode.myReferencePhysicalID = aRefPhy;
						runNode.myReferenceLogicalID = aRefLogicalID;
						if (runNode.myType.isEmpty()) {
							runNode.myType = "PLMCoreReference";
						}
						runNode.myName = "Uknown";
						if (!aRefName.isEmpty()) {
							runNode.myName = aRefName;
						}

						// V_Name: attr, does not surely exist
						if (!aRefV_Name.isEmpty()) {
							// Here the reference V_Name goes into its own field instead of being
							// appended to myName with "#&#" as in the other checkMe.
							runNode.myV_Name = aRefV_Name;
						}

						runNode.myFatherPhysicalID = aFatherPhy;
						runNode.myFatherLogicalID = aFatherLogicalIDFromQuery;
						runNode.myFatherType = "PLMCoreReference";

						runNode.myFatherName = "Uknown";
						runNode.myFatherV_Name = "Uknown";
						if (!aFatherName.isEmpty()) {
							runNode.myFatherName = aFatherName;
						}
						if (!aFatherV_Name.isEmpty()) {
							runNode.myFatherV_Name = aFatherV_Name;
						}

						// Gives a clone's node its own rank at once; the first accepted row (count
						// 1) leaves this node's rank untouched here.
						if (aNbHit > 1 && null != runNode) {
							runNode.myRankInMultiPath = aNbHit;
						}

						runNode.myInstanceRevision = anInstanceRevision;
						runNode.myReferenceRevision = aReferenceRevision;
						runNode.myReferenceOrder = aReferenceOrder;
					}
				}

				// End of while
				aRelationshipQueryIterator.close();

			} catch (Exception e) {
				if (aRelationshipQueryIterator != null) {
					aRelationshipQueryIterator.close();
				}

				e.printStackTrace();
				// On failure, clones already built for earlier rows are still returned, and the
				// rows handled so far remain applied.
				return aClonedPaths;
			}
		} else {
			// Unlike checkMe(), this branch returns an empty list rather than true, so callers
			// cannot tell "still valid" from "no match" by the result alone.
			myIsAlreadyChecked = true;
			myInstanceStatus = "OK";
		}

		return aClonedPaths;
	}

	// -------------------------------------------------------------------
	// Method for Test purpose
	// -------------------------------------------------------------------
	public boolean breakMe() {
		// Method only for test
		boolean aResult = true;
		String aPhyID = this.getInstancePhysicalID();
		// Only unchecked nodes with an ID are altered; every "0" becomes "3", then every "1"
		// becomes "2", so "a10f" becomes "a13f" and then "a23f". The method always returns true.
		if (!aPhyID.isEmpty() && !myIsAlreadyChecked) {
			// Method use to create test case by modifying the physical ID to
			// break the link
			// The goal is to create a new PLMID but where search will fail
			String aNewPhysicalID = aPhyID.replace("0", "3");
			aNewPhysicalID = aNewPhysicalID.replace("1", "2");
			this.setInstancePhysicalID(aNewPhysicalID);
		}

		return aResult;
	}

	/**
	 * Each node is copied through clone(), so the new list holds new node objects that can be
	 * edited independently, while the children lists of those nodes still point at the original
	 * child objects.
	 */
	public static ArrayList<ENOPathNode> clonePath(ArrayList<ENOPathNode> allPathSoFar) {

		ArrayList<ENOPathNode> clonedPath = new ArrayList<ENOPathNode>();
		// Build a clone of the path until current node
		for (int aPathIndex = 0; aPathIndex < allPathSoFar.size(); aPathIndex++) {
			ENOPathNode aNode = allPathSoFar.get(aPathIndex);
			ENOPathNode anotherNode = (ENOPathNode) aNode.clone();
			clonedPath.add(anotherNode);
		}
		return clonedPath;
	}
	
	

}
