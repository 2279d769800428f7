/*
 * Keeps the database context per thread for the path tools and answers two small questions for
 * them: whether a relationship type can be opened, and whether names go into the JSON output.
 */
package com.lanvebex.strRefinement.tools;

import matrix.db.Context;
import matrix.db.Relationship;
import matrix.util.MatrixException;

public class ENOStrPathRecoverServices {
    private static ThreadLocal<Context> theCurrentContext = new ThreadLocal<Context>();
   
	/**
	 * A null context falls back to the one stored for this thread. A MatrixException from either
	 * open or close yields false.
	 */
	protected static boolean isExistingRelationship(String name, Context ctx)
	{
	    boolean bRc	=false;
	    Relationship rel =null;
	
	    Context currentCtx = ctx;
	    if (currentCtx == null)
	    {
	        currentCtx = theCurrentContext.get();
	    }
	    
	    try {
		    rel = new Relationship(name);
		    rel.open(currentCtx);
		    rel.close(currentCtx);
		    bRc= true;
		} catch (MatrixException e) 
		{
			bRc = false;
		}
	
		return bRc;
	}
	
    public static Context getCurrentContext() {
        return theCurrentContext.get();
    }
    
    public static void setCurrentContext(Context iCtx) {
    	theCurrentContext.set(iCtx);
    }
    
    /**
     * Always true, so getCurrentPathJSONPart always writes names.
     */
    public static boolean isNameInOutput()
    {
    	return true;
    }

}
