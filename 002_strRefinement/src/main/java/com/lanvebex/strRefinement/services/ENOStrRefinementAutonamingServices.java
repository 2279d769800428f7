/*
 * Builds an autonamed identifier for a type by joining configured naming parts with a sequence
 * number taken from the server. autoname fixes the package argument to "Class" and hands off to
 * getAutonamedId. getAutonamedId reads the prefix, durable-object part, trailing format and
 * separator from ObjectAutonamingFormat, then calls generateAutoNameId for the numeric sequence.
 * generateAutoNameId runs the "autoname" MQL procedure under a frame context and returns the
 * single value of the "suffix" array in its JSON reply. Every failure along this path surfaces as
 * a FrameworkException.
 */
package com.lanvebex.strRefinement.services;

import com.lanvebex.i3dx.mql.MQLResult;
import com.lanvebex.i3dx.mql.MQLServices;
import com.lanvebex.i3dx.mql.ProcId;
import com.lanvebex.i3dx.mql.ProcedureResult;
import com.lanvebex.ootbConfiguration.deployment.impl.ObjectAutonamingFormat;
import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class ENOStrRefinementAutonamingServices {
	public ENOStrRefinementAutonamingServices() {}

	public static String autoname(Context context, String strType) throws FrameworkException {
		String sType = "Class";
		// Because sType is never empty here, the package fallback in getAutonamedId is not taken
		// on this path.
		return getAutonamedId(context, sType, strType);
	}
	
	protected static String getAutonamedId(Context context, String sType, String strType) throws FrameworkException
    {
		String autoNamedPropertyName = null;
		String suffixIdFromKPI = "";
		
		String namingSequenceFormatProperty = "";
		String typedPrefixIDListProperty = "";
		String namingDurableObjectProperty = "";
		String sepProperty = "";

		try{
			ObjectAutonamingFormat objectAutonamingFormat;
			objectAutonamingFormat = new ObjectAutonamingFormat();
			// The first five entries of the returned array are read by position; a shorter array
			// throws and is wrapped below.
			String[] _namingParameters = objectAutonamingFormat.RetrieveNamingParameters(context,
				strType);
			typedPrefixIDListProperty = _namingParameters[0];
			namingDurableObjectProperty = _namingParameters[1];
			namingSequenceFormatProperty = _namingParameters[2];
			sepProperty = _namingParameters[3];
			autoNamedPropertyName = _namingParameters[4];

			// A null or empty name falls back to the type passed in, so the package fallback below
			// always has a string to split.
			if ((autoNamedPropertyName == null) || (autoNamedPropertyName.equals(""))) {
				autoNamedPropertyName = strType;
			}
			if ((sType == null) || (sType.isEmpty())) {
				// The package is the text before the first '/'. With no '/', indexOf gives -1 and
				// substring throws.
				sType = autoNamedPropertyName.substring(0, autoNamedPropertyName.indexOf('/'));
			}

//0------- Compute PREFIX value ---------
			if ((typedPrefixIDListProperty == null) || (typedPrefixIDListProperty.isEmpty()))
			{
				//No Prefix
				typedPrefixIDListProperty = "Filter";
				System.out.println("****ENOStrRefinementServer - getAutonamedId: no prefix valuated, Filter set by default");

			} 
			
			// The result is built left to right: the prefix, then the optional durable part, the
			// sequence and the format, each joined by sepProperty.
			suffixIdFromKPI = typedPrefixIDListProperty;
		
			if ((null != namingDurableObjectProperty) && (!namingDurableObjectProperty.isEmpty()))
			{
			    // Skipped when no durable part is configured, so no doubled separator appears.
			    suffixIdFromKPI += sepProperty + namingDurableObjectProperty;
			}

			String suffixIdFromSeq = "";
			String strId = generateAutoNameId(context, sType, strType);
			int idLen = strId.length();				
			// Capping at 8 keeps substring in range; an id longer than 8 digits is appended whole,
			// with no padding.
			if (idLen > 8) {
				idLen = 8;
			}

			// zero-padded sequence id
			if (idLen != 0) {
				// Left-pads to eight digits: id "42" has length 2, so six zeros are kept, giving
				// "00000042"; with prefix "Filter", separator "-", no durable part and no format,
				// the result is "Filter-00000042".
				suffixIdFromSeq = "00000000".substring(idLen) + strId;
				// An empty id leaves out both the sequence and its separator.
				suffixIdFromKPI = suffixIdFromKPI + sepProperty + suffixIdFromSeq;
			}

//2------- Compute SUFFIX value ---------
			if ((namingSequenceFormatProperty != null) && (!namingSequenceFormatProperty.isEmpty()) && (!namingSequenceFormatProperty.equals("null")))
				
			suffixIdFromKPI = suffixIdFromKPI + sepProperty + namingSequenceFormatProperty;
		} catch (Exception exception) {
			// Any exception, including a FrameworkException from generateAutoNameId, is wrapped
			// again here.
			throw new FrameworkException(exception);
		}

		return suffixIdFromKPI;
	 }

	   /**
	    * Runs the MQL procedure "autoname" version 1.0.0 with the package, the type, and empty
	    * discipline and usage, and reads only the last result in the reply.
	    */
	   private static String generateAutoNameId(Context context, String objType, String accObj) throws FrameworkException {
	        try {
	            // The procedure runs under a frame context named after this class, not directly
	            // under the caller's context.
	            Context systemContext = context.getFrameContext(ENOStrRefinementAutonamingServices.class.getName());
	            MQLServices mqlServices = new MQLServices(systemContext);
	            Map<String, Object> mqlArguments = new HashMap<String, Object>();
	            mqlArguments.put("package", objType);
	            mqlArguments.put("type", accObj);
	            mqlArguments.put("discipline", "");
	            mqlArguments.put("usage", "");

	            ProcedureResult procedureResult = mqlServices.execute(new ProcId("autoname", "1.0.0"), mqlArguments, (short) 2);
	            // A non-null error in the last result aborts with its text.
	            String errorMessage = ((MQLResult) procedureResult.get(procedureResult.size() - 1)).getError();
	            if (errorMessage != null) {
	                throw new FrameworkException("Autonaming issue : " + errorMessage);
	            }
	            String jsonResponse = ((MQLResult) procedureResult.get(procedureResult.size() - 1)).getResult();

	            // The reply must be a JSON object whose "suffix" array holds exactly one number; a
	            // missing array, a non-object reply or a non-number element throws and is wrapped
	            // below.
	            try (JsonReader jsonReader = Json.createReader(new StringReader(jsonResponse))) {
	                JsonObject autoNameObj = jsonReader.readObject();
	                JsonArray suffixArray = autoNameObj.getJsonArray("suffix");
	                if (suffixArray.size() == 1) {
	                    return String.valueOf(suffixArray.getInt(0));
	                }
	            }
	        } catch(Exception e) {
	            throw new FrameworkException(e);
	        }
	        // Reached when the suffix array is empty or holds more than one value.
	        throw new FrameworkException("Unable to generate auto id");
	    } // method generateAutoNameId
}
