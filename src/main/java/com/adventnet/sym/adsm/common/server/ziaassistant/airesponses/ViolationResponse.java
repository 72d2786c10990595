/*
 * Binds a Violations element whose Category children sit directly under the root, with no wrapper
 * element, and each becomes one ViolationDetails in document order. Each entry takes its type and
 * violation from attributes and its Details from a child element.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.json.JSONObject;

@XmlRootElement(name = "Violations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ViolationResponse implements XMLResponse {

    @XmlElement(name = "Category")
    private List<ViolationDetails> violationDetails = new ArrayList<>();
    
    public List<ViolationDetails> getViolationDetails() {
        return violationDetails;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ViolationDetails {

        @XmlAttribute(name = "type")
        private String violationType;

        @XmlAttribute(name = "violation")
        private String violation;

        @XmlElement(name = "Details")
        private String details;
        
        /**
         * Emits violationType and details only. The violation attribute stays reachable through
         * getViolation but is left out of the JSON.
         */
        public JSONObject toJSON() {
        	JSONObject json = new JSONObject();
            json.put("violationType", violationType);
            json.put("details", details);
            return json;
        }
        
        // Getters
		public String getViolationType() {
			return violationType;
		}

		public String getViolation() {
			return violation;
		}

		public String getDetails() {
			return details;
		}
    }
    
}
