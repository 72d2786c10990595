/*
 * Binds an AnomalyAnalysis XML document through JAXB field access into three parts: a wrapped list
 * of high-risk findings, a wrapped list of anomaly groups, and a single FinalNotes element. Values
 * are read straight into fields, so the getters play no part in unmarshalling. The two AsJSON
 * methods turn each list into a JSONArray by calling each element's own toJSON. Those toJSON
 * methods rename keys to camel case and may reshape values along the way.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import java.util.List;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONArray;
import org.json.JSONObject;

@XmlRootElement(name = "AnomalyAnalysis")
@XmlAccessorType(XmlAccessType.FIELD)
public class AnomalyGroupResponse implements XMLResponse {
	
	/**
	 * HighRiskFindings is the outer element, and each Finding inside it becomes one list entry, in
	 * document order; DetailedBreakdown and its Group children work the same way.
	 */
	@XmlElementWrapper(name = "HighRiskFindings")
    @XmlElement(name = "Finding")
    private List<HighRiskFinding> highRiskFindings;

    @XmlElementWrapper(name = "DetailedBreakdown")
    @XmlElement(name = "Group")
    private List<AnomalyGroup> detailedBreakdown;

    @XmlElement(name = "FinalNotes")
    private FinalNotes finalNotes;
    
    /**
     * Maps each finding through HighRiskFinding.toJSON and wraps the collected objects in a
     * JSONArray, keeping list order; an empty list gives an empty array.
     */
    public JSONArray getHighRiskFindingsAsJSON() {
        return new JSONArray(highRiskFindings.stream().map(HighRiskFinding::toJSON).collect(Collectors.toList()));
    }
    
    public JSONArray getDetailedBreakdownAsJSON() {
        return new JSONArray(detailedBreakdown.stream().map(AnomalyGroup::toJSON).collect(Collectors.toList()));
    }
    
    public List<HighRiskFinding> getHighRiskFindings() {
		return highRiskFindings;
	}

	public List<AnomalyGroup> getDetailedBreakdown() {
		return detailedBreakdown;
	}

	public FinalNotes getFinalNotes() {
		return finalNotes;
	}

	/**
	 * Holds three free-text notes, and toJSON copies them under camel-case keys. org.json drops a
	 * key whose value is null, so an absent element leaves its key out of the object.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
    public static class FinalNotes {
    	@XmlElement(name = "BaselineGroups")
        private String baselineGroups;

        @XmlElement(name = "Deviations")
        private String deviations;
        
        @XmlElement(name = "AttributeMisalignments")
        private String AttributeMisalignments;
        
        public JSONObject toJSON() {
        	JSONObject json = new JSONObject();
        	json.put("baselineGroups", baselineGroups);
        	json.put("deviations", deviations);
        	json.put("attributeMisalignments", AttributeMisalignments);
        	return json;
        }

        // Getters
        public String getBaselineGroups() {
			return baselineGroups;
		}

		public String getDeviations() {
			return deviations;
		}

		public String getAttributeMisalignments() {
			return AttributeMisalignments;
		}
    }
	
	@XmlAccessorType(XmlAccessType.FIELD)
    public static class AnomalyGroup {
    	@XmlElement(name = "Name")
        private String name;
    	    
        @XmlElement(name = "Tags")
        private String tags;
        
        /**
         * The similarity score is kept as text, so any number in it reaches the JSON as a string.
         */
        @XmlElement(name = "SimilarityScore")
        private String similarityScore;

        @XmlElement(name = "Details")
        private String details;
        
        /**
         * Copies the four fields under lower-case keys. Tags are split on the comma alone, so "a,
         * b" becomes "a" and " b" with the space kept.
         */
        public JSONObject toJSON() {
            JSONObject json = new JSONObject();
            json.put("name", name);
            // Comma-separated tags become an array; empty tags are shown as "-"
            json.put("tags", tags.isEmpty() ? "-" : tags.split(","));
            json.put("similarityScore", similarityScore);
            json.put("details", details);
            return json;
        }
        
        // Getters
        public String getName() {
			return name;
		}

		public String getTags() {
			return tags;
		}

		public String getSimilarityScore() {
			return similarityScore;
		}

		public String getDetails() {
			return details;
		}
    }
	
	@XmlAccessorType(XmlAccessType.FIELD)
    public static class HighRiskFinding {
    	
        /**
         * Severity is read from an attribute on the Finding element rather than from a child
         * element, and toJSON does not write it.
         */
        @XmlAttribute(name = "severity")
        private String severity;
        
        @XmlElement(name = "Reason")
        private String reason;
        
        /**
         * Always sets violationType to the fixed text "Access Pattern Analysis" and carries the
         * reason under details. This gives findings the same key layout that
         * ViolationDetails.toJSON produces.
         */
        public JSONObject toJSON() {
        	JSONObject json = new JSONObject();
            json.put("violationType", "Access Pattern Analysis");
            json.put("details", reason);
            return json;
        }
        
        // Getters
        public String getSeverity() {
			return severity;
		}

		public String getReason() {
			return reason;
		}
    }
}
