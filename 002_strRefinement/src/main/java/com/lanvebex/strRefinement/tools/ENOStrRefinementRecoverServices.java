/*
 * Checks whether a business object given by relativeRoot exists, by running an MQL print command.
 */
package com.lanvebex.strRefinement.tools;

import com.matrixone.apps.domain.util.MqlUtil;

import matrix.db.Context;
import matrix.util.MatrixException;

public class ENOStrRefinementRecoverServices {
    
       
    
    public static boolean isRelativeRootValid(String relativeRoot, Context ctx)
    {
    	boolean bRc = false;
    	  
        try {
			// Only the text "true", ignoring case, counts as existing; a MatrixException from the
			// command gives false.
			boolean exist = Boolean.parseBoolean(MqlUtil.mqlCommand(ctx, "print bus $1 select exists dump" , relativeRoot));
			if (exist)
				bRc = true;
			
		} catch (MatrixException e) 
		{
			bRc = false;
		}
        
    	return bRc;
    }
   
	
}
