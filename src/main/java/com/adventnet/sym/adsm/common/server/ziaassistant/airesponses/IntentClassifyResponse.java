/*
 * Binds a classification XML element into plain string fields and two string lists, which are read
 * back only through getters. Every flag, including valid and clarification_needed, stays as raw
 * text for callers to interpret.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "classification")
@XmlAccessorType(XmlAccessType.FIELD)
public class IntentClassifyResponse implements XMLResponse {
	
	@XmlElement(name = "valid")
    private String  valid;
	
	public String getValid() {
		return valid;
	}

	public String getPrimaryEntity() {
		return primaryEntity;
	}

	@XmlElement(name = "primary_entity")
	private String primaryEntity;
    
    /**
     * categories starts as an empty list while memberTypes starts null, so getMemberTypes can
     * return null when the reply has no member_types element.
     */
    @XmlElementWrapper(name = "categories")
    @XmlElement(name = "category")
    private List<String> categories = new ArrayList<String>();
    
    @XmlElementWrapper(name = "member_types")
    @XmlElement(name = "member_type")
    private List<String> memberTypes;
    
    @XmlElement(name = "query_type")
    private String queryType;
    
    @XmlElement(name = "data_volume")
    private String dataVolume;
    
    @XmlElement(name = "clarification_needed")
    private String clarificationNeeded;

	public List<String> getCategories() {
		return categories;
	}

	public List<String> getMemberTypes() {
		return memberTypes;
	}

	public String getQueryType() {
		return queryType;
	}

	public String getDataVolume() {
		return dataVolume;
	}

	public String getClarificationNeeded() {
		return clarificationNeeded;
	}
}
