package com.adventnet.webclient.components.tree;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * <p>
 * The Base Tree Tag extra info class defines the scripting variables that will
 * be exposed to the body of this tag in a JSP page.
 *
 * @See BaseTreeTag
 */

public class BaseTreeTEI extends TagExtraInfo {
	/** 
	 * List of attributes available to the sub tree 
	 */
	protected String[] attrlist = {"DISPLAY_NAME","ACTION_LINK",
					"IMAGE_ICON", "TARGET", "NODEID", "NODE_LEVEL"};

/**
 * <P>
 * This method allows the tag library provider to communicate
 * scripting information to the page compilation time.
 * 
 * @param data The TagData instance containing various attributes
 *		value of the Tag.
 */
	public VariableInfo[] getVariableInfo(TagData data) {
		VariableInfo[] varList = new VariableInfo[attrlist.length];
		for(int i=0;i<attrlist.length;i++) 
			varList[i] = new VariableInfo(attrlist[i],
						"String",true,VariableInfo.NESTED);
		return varList;
	}
}
