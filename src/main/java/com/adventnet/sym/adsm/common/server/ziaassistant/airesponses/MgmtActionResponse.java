/*
 * Binds a response XML element carrying an action_request child, an invalid_action child, or
 * neither. isValid and isInvalid each test only their own field, so both can be false when neither
 * child is present. The three enums map text to constants by case-insensitive matching. The nested
 * classes keep their values as raw strings and add Safe getters that substitute defaults for
 * missing elements.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class MgmtActionResponse implements XMLResponse {

    @XmlElement(name = "action_request")
    private ActionRequest actionRequest;

    @XmlElement(name = "invalid_action")
    private InvalidAction invalidAction;

    // Utility methods
    public boolean isValid() {
        return actionRequest != null;
    }

    public boolean isInvalid() {
        return invalidAction != null;
    }

    public ActionRequest getActionRequest() {
        return actionRequest;
    }

    public InvalidAction getInvalidAction() {
        return invalidAction;
    }
    
    public enum OperationType {
        SINGLE("single"),
        BULK("bulk");
        
        private final String value;
        
        OperationType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Compares the input with each constant's value ignoring case, so "BULK" yields BULK. Any
         * other text, or null, ends in IllegalArgumentException, because equalsIgnoreCase(null) is
         * false.
         */
        public static OperationType fromString(String value) {
            for (OperationType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown operation type: " + value);
        }
    }
    
    public enum ObjectCategory {
        USER("User"),
        COMPUTER("Computer"),
        CONTACT("Contact"),
        GROUP("Group");
        
        private final String value;
        
        ObjectCategory(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * Same lookup as above: "user" matches USER because it is compared with "User" ignoring
         * case.
         */
        public static ObjectCategory fromString(String value) {
            for (ObjectCategory category : values()) {
                if (category.value.equalsIgnoreCase(value)) {
                    return category;
                }
            }
            throw new IllegalArgumentException("Unknown object category: " + value);
        }
    }

    public enum ActionType {
        ENABLE("enable"),
        DISABLE("disable"),
        UNLOCK("unlock"),
        RESET_PASSWORD("reset_password");
        
        private final String value;
        
        ActionType(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
        
        /**
         * "Reset_Password" resolves to RESET_PASSWORD, but the underscore must be present, so
         * "reset password" throws.
         */
        public static ActionType fromString(String value) {
            for (ActionType type : values()) {
                if (type.value.equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown action type: " + value);
        }
    }

    /**
     * Describes why a request was rejected: a cause, a list of requirement strings, and an
     * optional suggested format.
     */
    @XmlRootElement(name = "invalid_action")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class InvalidAction {
        
        @XmlElement(name = "cause", required = true)
        private String cause;

        @XmlElementWrapper(name = "missing_requirements")
        @XmlElement(name = "requirement")
        private List<String> missingRequirements = new ArrayList<>();

        @XmlElement(name = "suggested_format")
        private String suggestedFormat;

        // Getters with null checks
        public String getCauseSafe() {
            return cause != null ? cause : "unknown_error";
        }

        /**
         * Returns the field's own list when present, so changes made through it reach this object;
         * only a null field yields a new empty list.
         */
        public List<String> getMissingRequirementsSafe() {
            return missingRequirements != null ? missingRequirements : new ArrayList<>();
        }

        public Optional<String> getSuggestedFormat() {
            return Optional.ofNullable(suggestedFormat);
        }

		public String getCause() {
			return cause;
		}

		public List<String> getMissingRequirements() {
			return missingRequirements;
		}
		
		
    }


    @XmlRootElement(name = "action_request")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ActionRequest {

        /**
         * required = true marks these elements as required in the schema JAXB derives from the
         * class. It does not by itself make unmarshalling fail when they are absent, and the Safe
         * getters cover that case.
         */
        @XmlElement(name = "action", required = true)
        private String action;

        @XmlElement(name = "object_category", required = true)
        private String objectCategory;

        @XmlElement(name = "operation_type", required = true)
        private String operationType;

        @XmlElement(name = "report_query", required = true)
        private String reportQuery;

        @XmlElement(name = "new_password", required = false)
        private String newPassword;

        @XmlElement(name = "generated_password", required = false)
        private Boolean generatedPassword;

        // Utility methods
        public boolean isPasswordResetAction() {
            return "reset_password".equals(action);
        }

        public boolean isBulkOperation() {
            // Also an exact match: only "bulk" counts, and null or "Bulk" means not bulk.
            return "bulk".equals(operationType);
        }

        /**
         * Blank text counts as absent: "   " trims to empty and gives false.
         */
        public boolean hasNewPassword() {
            return newPassword != null && !newPassword.trim().isEmpty();
        }

        // Getters with null checks
        public String getActionSafe() {
            return action != null ? action : "unknown";
        }

        public String getObjectCategorySafe() {
            return objectCategory != null ? objectCategory : "unknown";
        }

        /**
         * A missing operation_type defaults to "single", which agrees with isBulkOperation reading
         * null as not bulk.
         */
        public String getOperationTypeSafe() {
            return operationType != null ? operationType : "single";
        }
        
        /**
         * Unboxes the value only when it is set; a missing generated_password reads as false.
         */
        public boolean isGeneratedPasswordSafe() {
            return generatedPassword != null ? generatedPassword : false;
        }

		public String getAction() {
			return action;
		}

		public String getObjectCategory() {
			return objectCategory;
		}

		public String getOperationType() {
			return operationType;
		}

		public String getReportQuery() {
			return reportQuery;
		}

		public String getNewPassword() {
			return newPassword;
		}

		public Boolean getGeneratedPassword() {
			return generatedPassword;
		}
        
        
    }
}
