package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.api.ADMPRestConstants;
import com.manageengine.ads.fw.common.api.DefaultRestAPIAdapterImpl;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * A path resource is valid only if it exactly equals the value of a public field of
 * ADMPRestConstants.PathResource.
 */
public class ADMPRestAPIAdapter extends DefaultRestAPIAdapterImpl{
	
	/**
	 * Initializing the Path Resource Set. Stores all the String in ADMPRestConstants.PathResource
	 */
	private static final Set<String> PATH_RESOURCE_SET = new HashSet<String>();
	static{
		initializePathResourceSet();
	}
	public boolean isValidPathResource(String resource)
	{
		return PATH_RESOURCE_SET.contains(resource)? true : false;
	}
	
	/**
	 * Populates the Resource Set with the values of the public fields of ADMPRestConstants.PathResource
	 */
	private static void initializePathResourceSet() throws SecurityException,
			IllegalArgumentException {
		// getFields returns public fields only, inherited ones included.
		Field[] fields = ADMPRestConstants.PathResource.class.getFields();
		for (Field field : fields) { 
		    try {
		        // get(null) needs each field to be static, and the cast needs a String value;
		        // otherwise class initialisation fails.
		        PATH_RESOURCE_SET.add((String) field.get(null));
		    } catch (IllegalAccessException e) {
		        e.printStackTrace();
		    }
		}
	}
}
