/*
 * Binds a RecommendationsAndCompliance XML document into a wrapped list of Action entries and one
 * RiskAndComplianceNotes element, using JAXB field access. Both nested classes offer toJSON, which
 * copies selected fields under camel-case keys. actions starts as an empty list, so a document
 * without Recommendations still yields a list to iterate.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

@XmlRootElement(name = "RecommendationsAndCompliance")
@XmlAccessorType(XmlAccessType.FIELD)
public class RecommendationResponse implements XMLResponse {

    @XmlElementWrapper(name = "Recommendations")
    @XmlElement(name = "Action")
    private List<Action> actions = new ArrayList<>();

    @XmlElement(name = "RiskAndComplianceNotes")
    private RiskAndComplianceNotes riskAndComplianceNotes;

    public List<Action> getActions() {
        return actions;
    }

    public RiskAndComplianceNotes getRiskAndComplianceNotes() {
        return riskAndComplianceNotes;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Action {
    	@XmlElement(name = "Heading")
        private String heading;
    	
        @XmlElement(name = "Reason")
        private String reason;
        
        @XmlElement(name = "Priority")
        private String priority;
        
        /**
         * Writes only heading and reason. Priority is read from the XML and available through
         * getPriority, but it is not part of this JSON.
         */
        public JSONObject toJSON() {
        	JSONObject json = new JSONObject();
        	json.put("heading", heading);
        	json.put("reason", reason);
        	return json;
        }
        
        // Getters
        public String getHeading() {
			return heading;
		}

		public String getReason() {
			return reason;
		}

		public String getPriority() {
			return priority;
		}
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class RiskAndComplianceNotes {
    	@XmlElement(name = "LeastPrivilege")
        private String leastPrivilege;

        @XmlElement(name = "SoDConflicts")
        private String soDConflicts;
        
        @XmlElement(name = "PeerBaselineDeviations")
        private String peerBaselineDeviations;
        
        /**
         * Null fields drop their keys, because org.json removes a key that is put with a null
         * value.
         */
        public JSONObject toJSON() {
        	JSONObject json = new JSONObject();
        	json.put("leastPrivilege", leastPrivilege);
        	json.put("soDConflicts", soDConflicts);
        	json.put("peerBaselineDeviations", peerBaselineDeviations);
        	return json;
        }

        // Getters
        public String getLeastPrivilege() {
			return leastPrivilege;
		}

		public String getSoDConflicts() {
			return soDConflicts;
		}

		public String getPeerBaselineDeviations() {
			return peerBaselineDeviations;
		}
    }
}
