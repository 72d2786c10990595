/*
 * Holds one report column filter rule: an attribute, a match criteria id, a processing order and
 * level, a logical operator and the AdmpInput values the rule compares against. It is filled
 * either by the full constructor, which also loads component details from the mapping tables, or
 * by init from a JSON rule; serializeToJsonObject writes it back in a form init can read.
 * getCriteria, getESQueryBuilder and getLdapQuery each look up the attribute's metadata row and
 * ask an IComponent, built by AutomationUtil from this filter's own JSON, for a database Criteria,
 * an Elasticsearch query builder or an LDAP query. addRow writes the rule and its inputs into the
 * scheduled report tables.
 */
package com.adventnet.sym.adsm.common.server.reports.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.elasticsearch.ESQueryBuilder;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.LinkedAttributesUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ColumnFilter {

    /**
     * Attribute Id selected in the filter.
     */
    private Integer attribId = 1;

    /**
     * CFDetailsId used for column filter details.
     */
    private Long cfDetailsId = 1L;

    /**
     * Attribute Criteria selected in the filter.
     */
    private int matchCriteriaId = -1;

    /**
     * Attribute ProcessingOrder selected in the filter.
     */
    private int processingOrder = 1;
    /**
     * Defaults to 1, and init falls back to 1 when the JSON has no processingLevel; stored as
     * PROCESSING_LEVEL by addRow.
     */
    private int processingLevel = 1;

    /**
     * Logical Operator to perform the rule.
     */
    private String processMatchCriteria = "or";
    /**
     * Loaded from IS_DOMAIN_SPECIFIC_FIELD by the constructor, or read by init, and false when
     * neither supplies it.
     */
    private boolean isDomainSpecificField = false;
    /**
     * serializeToJsonObject writes this under domainSpecificDataProviderClassName, and init falls
     * back to that key, so a serialized filter reads back with the same value.
     */
    private String domainSpecificDataProviderClass = "";
    /**
     * Stays -1 unless the constructor finds a mapping row or init reads it; init treats the value
     * 154 specially when choosing the input value.
     */
    private Long componentId = -1L;
    /**
     * Set only when both mapping rows exist in the constructor, or from the JSON in init.
     */
    private boolean isDomainSpecificAttrib=false;
    /**
     * Set only by the full constructor and written by serializeToJsonObject; init does not read
     * it.
     */
    private int filterLevel = 0;

    /**
     * Values provided for the attribute.
     */
    ArrayList<AdmpInput> admpInputList = new ArrayList<AdmpInput>();

    public ColumnFilter() {
    }

    /**
     * Copies the arguments, then reads the attribute's component mapping; if no mapping row
     * exists, componentId stays -1 and both domain flags stay false. Any exception during the
     * lookup is printed and the remaining fields keep their defaults.
     */
    public ColumnFilter(Long cfDetailsId, Integer attribId, int matchCriteriaId,int processingOrder,int processingLevel, String processMatchCriteria, ArrayList<AdmpInput> admpInputList,int filterLevel) {
        this.attribId = attribId;
        this.cfDetailsId = cfDetailsId;
        this.matchCriteriaId = matchCriteriaId;
        this.processingOrder = processingOrder;
        this.processingLevel = processingLevel;
        this.processMatchCriteria = processMatchCriteria;
        this.admpInputList = admpInputList;
        this.filterLevel = filterLevel;
        // To get the value of componentId.
        try {
            // Only the first AdsmAttribToComponentMapping row for this attribId is used.
            DataObject dataObject = CommonUtil.getPersistence().get("AdsmAttribToComponentMapping", new Criteria(Column.getColumn("AdsmAttribToComponentMapping", "ATTRIB_ID"), attribId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("AdsmAttribToComponentMapping");
                this.componentId = (Long) row.get("DEFAULT_COMPONENT_ID");
                this.isDomainSpecificField = (Boolean) row.get("IS_DOMAIN_SPECIFIC_FIELD");
                this.domainSpecificDataProviderClass = (String) row.get("DOMAIN_SPECIFIC_DP_CLASS");
                // The attribute group mapping is read only when a component mapping was found.
                dataObject = CommonUtil.getPersistence().get("AdsmAttribToAttribGroupMapping", new Criteria(Column.getColumn("AdsmAttribToAttribGroupMapping", "ATTRIB_ID"), attribId, 0));
                    if (!dataObject.isEmpty()) {
                        row = dataObject.getFirstRow("AdsmAttribToAttribGroupMapping");
                        this.isDomainSpecificAttrib = (Boolean) row.get("IS_DOMAIN_SPECIFIC_ATTRIB");
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * To Get Criteria from the Column Filter.
     */
    public Criteria getCriteria(ArrayList tableNames,String domainName, Long loginId, AdventNetResourceBundle rb) {
        // Passes a null reportId, so the report specific last logon branch of the full overload is
        // never taken from here.
        return getCriteria(tableNames, domainName, loginId, rb, null);
    }

    /**
     * Returns null when the attribute has no details row. tableNames is changed in place: the
     * tables the criteria refers to are appended, so callers must pass a modifiable list and read
     * it back after the call.
     */
    public Criteria getCriteria(ArrayList tableNames,String domainName, Long loginId, AdventNetResourceBundle rb, Integer reportId) {
        Criteria criteria = null;
        Row row = ReportAttributesUtil.getAttributeDetailsRow(getAttribId());
        if (row != null) {
            // The component receives this filter's current JSON, so inputs and componentId set
            // earlier are what it builds the condition from.
            IComponent iComponent = AutomationUtil.getComponentObject(serializeToJsonObject(), domainName, loginId, rb);
            String tableName = (String) row.get("TABLE_NAME");
            String attribColumnName = (String) row.get("ATTRIB_COLUMN_NAME");
            String attribLdapName = (String) row.get("ATTRIB_LDAP_NAME");
            /**
             * If the Table is used for querying the memberof attribute and the attribute selected is memberof, then the
             * element of group that will the member have to querried, as such the table should be changed to
             * ADSMLinkedAttrMemberDetails. So the FRONTLINK_OBJECT_ID field should be used for querrying.
             */
            if (attribLdapName.equalsIgnoreCase("memberOf") && LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName)) {
                // The condition is put on the first table already in tableNames, or on an empty
                // table name when the list is empty; an empty name is never appended at the end.
                tableName="";
                if (tableNames != null && !tableNames.isEmpty()) {
                    tableName = (String)tableNames.get(0);
                }
                attribColumnName = "FRONTLINK_OBJECT_ID";
                criteria = iComponent.getCriteria(attribColumnName, tableName, matchCriteriaId, processMatchCriteria, rb);
                if(!tableNames.contains("ADSMLinkedAttrMemberDetails"))
                     tableNames.add("ADSMLinkedAttrMemberDetails");
                //For the criteria, the FRONTLINK_OBJECT_ID column is used with the first table taken from tableNames.
                /**
             * If the Table is used for querying the member attribute, then the
             * BACKLINK_OBJECT_ID field should be used for querrying.
             */
            } else if (attribLdapName.equalsIgnoreCase("member") && tableName.equalsIgnoreCase("ADSMGroupMembers")) {
                // Both the table and the column are replaced, so a member filter on
                // ADSMGroupMembers becomes a BACKLINK_OBJECT_ID condition on
                // ADSMLinkedAttrMemberDetails.
                tableName = "ADSMLinkedAttrMemberDetails";
                attribColumnName = "BACKLINK_OBJECT_ID";
                Column column = Column.getColumn(tableName, attribColumnName);
                criteria = iComponent.getCriteria(column, matchCriteriaId, processMatchCriteria, rb);
                if(!tableNames.contains("ADSMLinkedAttrMemberDetails"))
                    tableNames.add("ADSMLinkedAttrMemberDetails");
            } else if (attribLdapName.equalsIgnoreCase("directMemberOfCount") && LinkedAttributesUtil.MEMBEROF_TABLES.contains(tableName)) {
                // Each member-of table maps to its general details table, e.g. ADSMUserMemberOf
                // becomes ADSMUserGeneralDetails; a table matching none of these names is kept as
                // it is.
                if (tableName.equalsIgnoreCase("ADSMContactMemberOf")) {
                    tableName="ADSMContactGeneralDetails";
                } else if (tableName.equalsIgnoreCase("ADSMComputerMemberOf")) {
                    tableName = "ADSMComputerGeneralDetails";
                } else if (tableName.equalsIgnoreCase("ADSMUserMemberOf")) {
                    tableName = "ADSMUserGeneralDetails";
                 } else if (tableName.equalsIgnoreCase("ADSMGroupMemberOf")) {
                      tableName = "ADSMGroupGeneralDetails";
                 }
                String countColumn = "FRONTLINK_OBJECT_ID";
                String joinColumn  = "BACKLINK_OBJECT_ID";
                // The count is taken over FRONTLINK_OBJECT_ID, joined on BACKLINK_OBJECT_ID.
                criteria = iComponent.getMembershipCriteria(tableName,joinColumn,countColumn,matchCriteriaId);
            } else if (attribLdapName.equalsIgnoreCase("directMemberCount") && tableName.equalsIgnoreCase("ADSMGroupMembers")) {
                // The reverse of the member-of count: here BACKLINK_OBJECT_ID is counted and
                // FRONTLINK_OBJECT_ID is the join column, always on ADSMGroupGeneralDetails.
                tableName = "ADSMGroupGeneralDetails";
                String countColumn = "BACKLINK_OBJECT_ID";
                String joinColumn  = "FRONTLINK_OBJECT_ID";
                criteria = iComponent.getMembershipCriteria(tableName,joinColumn,countColumn,matchCriteriaId);
            } else {
                Column column = Column.getColumn(tableName, attribColumnName);
                // Last logon columns of reports 53 and 78 get a report specific criteria
                if(reportId != null && (column.getColumnName().equalsIgnoreCase("LAST_LOGON_TIME") || column.getColumnName().equalsIgnoreCase("LAST_LOGON_TIMESTAMP")) && (reportId.intValue() == 53 || reportId.intValue() == 78)){
                    criteria = iComponent.getCriteria(column, matchCriteriaId, rb, reportId);
                }else{
                    criteria = iComponent.getCriteria(column, matchCriteriaId, rb);
                }
            }
            // The resolved table is appended only when it is non-empty, not yet listed and a
            // criteria was built. In the memberOf branch it is the first table of the list, so it
            // is not added twice.
            if (!tableNames.contains(tableName) && !tableName.isEmpty() && criteria != null) {
                tableNames.add(tableName);
            }
        }
        return criteria;
    }

    /**
     * Uses the attribute's index field row instead of its details row and returns null when that
     * row is missing.
     */
    public ESQueryBuilder getESQueryBuilder(String domainName, Long loginId, AdventNetResourceBundle rb) {
        ESQueryBuilder queryBuilder = null;
        Row row = ReportAttributesUtil.getIndexFieldDetailsRow(getAttribId());
        if(row != null) {
            String fieldName = (String) row.get("FIELD_NAME");
            IComponent iComponent = AutomationUtil.getComponentObject(serializeToJsonObject(), domainName, loginId, rb);
            queryBuilder = iComponent.getESQueryBuilder(fieldName, matchCriteriaId, rb);
        }
        return queryBuilder;
    }

    /**
     * Returns an empty string when the attribute has no details row. The component is built for
     * the first domain of domainList, so an empty list throws IndexOutOfBoundsException.
     */
    public String getLdapQuery(ArrayList domainList, Long loginId, AdventNetResourceBundle rb) {
        String ldapQuery = "";
        Row row = ReportAttributesUtil.getAttributeDetailsRow(getAttribId());
        if (row != null) {
            IComponent iComponent = AutomationUtil.getComponentObject(serializeToJsonObject(), (String)domainList.get(0), loginId, rb);
            ldapQuery = iComponent.getLdapQuery(row, matchCriteriaId, domainList, rb);
        }
        return ldapQuery;
    }

    /*
     Based on the matchCriteriaId this function will return the processing criteriaValue
    */
    public String getColumnValue(String value) {
        // For example, with matchCriteriaId 8 the value "adm" becomes "*adm*", with 6 it becomes
        // "adm*" and with 7 "*adm"; every other id returns the value unchanged.
        switch (matchCriteriaId) {
            case 6://startsWith
                value = value + "*";
                break;
            case 7://endsWith
                value = "*" + value;
                break;
            case 8://contains
                value = "*" + value + "*";
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Overwrites the fields from the JSON rule. admpInputList is replaced only when fieldValues or
     * componentVals is present. componentVals is handled second, so when both are present its
     * single input replaces the fieldValues list. The componentVals object is changed in place in
     * the caller's JSON.
     */
    public void init(JSONObject mgmtRuleFieldObj) {
        try {
            // attribId, matchCriteriaId, processingOrder, processMatchCriteria and componentId are
            // required. If one is missing or invalid, init fails with an IllegalArgumentException.
            this.attribId = mgmtRuleFieldObj.getInt("attribId");
            // cfDetailsId is optional and falls back to 1.
            this.cfDetailsId = mgmtRuleFieldObj.has("cfDetailsId")?mgmtRuleFieldObj.getLong("cfDetailsId"):1L;
            this.matchCriteriaId = mgmtRuleFieldObj.getInt("matchCriteriaId");
            this.processingOrder = mgmtRuleFieldObj.getInt("processingOrder");
            this.processMatchCriteria = mgmtRuleFieldObj.getString("processMatchCriteria");
            this.processingLevel = mgmtRuleFieldObj.has("processingLevel")?mgmtRuleFieldObj.getInt("processingLevel"):1;
            this.componentId = mgmtRuleFieldObj.getLong("componentId");
            this.isDomainSpecificField = mgmtRuleFieldObj.has("isDomainSpecificField")?mgmtRuleFieldObj.getBoolean("isDomainSpecificField"):false;
            if(mgmtRuleFieldObj.has("domainSpecificDataProviderClass")) {
                this.domainSpecificDataProviderClass = mgmtRuleFieldObj.getString("domainSpecificDataProviderClass");
            } else {
		// optString yields an empty string when neither key is present.
		this.domainSpecificDataProviderClass=mgmtRuleFieldObj.optString("domainSpecificDataProviderClassName");
            }
            this.isDomainSpecificAttrib = mgmtRuleFieldObj.has("isDomainSpecificAttrib")?mgmtRuleFieldObj.getBoolean("isDomainSpecificAttrib"):false;
            if (mgmtRuleFieldObj.has("fieldValues")) {
                this.admpInputList = new ArrayList<AdmpInput>();
                JSONArray admpInputsArray = mgmtRuleFieldObj.getJSONArray("fieldValues");
                // Each element of fieldValues becomes one AdmpInput, in array order.
                for (int i = 0; i < admpInputsArray.length(); i++) {
                    AdmpInput admpInput = new AdmpInput(admpInputsArray.getJSONObject(i));
                    this.admpInputList.add(admpInput);
                }
            }
            // componentVals is collapsed into exactly one AdmpInput; the branches below are tried
            // in order, and only the first matching one sets name and value.
            if (mgmtRuleFieldObj.has("componentVals")) {
                Boolean isFcOption = false;
                this.admpInputList = new ArrayList<AdmpInput>();
                JSONObject admpInputs = mgmtRuleFieldObj.getJSONObject("componentVals");
                // A plain text box with only greyText: greyText becomes the name, and value is
                // read back, so a missing value key makes init fail.
                if (!admpInputs.has("multipleInput") && !admpInputs.has("name") && admpInputs.has("greyText")) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", admpInputs.getString("greyText"));
                    admpInputs.put("value", admpInputs.getString("value"));
                } else if (admpInputs.has("FcOption") && !admpInputs.getJSONArray("FcOption").isEmpty()) {
                    JSONArray fcOption = admpInputs.getJSONArray("FcOption");
                    for (int i = 0; i < fcOption.length(); i++) {
                        JSONObject fcObject = fcOption.getJSONObject(i);
                        if (fcObject.getBoolean("isSelected")) {
                            isFcOption = true;
                            admpInputs.put("isMultiple", false);
                            admpInputs.put("name", fcObject.getString("label"));
                            admpInputs.put("value", fcObject.getString("value"));
                            // For component 154 the value is the dateValue unless it equals "0",
                            // in which case the option label is used; e.g. dateValue "0" with
                            // label "Never" gives value "Never".
                            if(this.componentId == 154L){
                                if(admpInputs.has("dateValue") && !admpInputs.getString("dateValue").equalsIgnoreCase("0")){ // If date selected, get the datevalue
                                    admpInputs.put("value", admpInputs.getString("dateValue"));
                                }else{ // otherwise use the option label
                                    admpInputs.put("value", fcObject.getString("label"));
                                }
                            }
                            break;
                        }
                    }
                } else if (admpInputs.has("expiryValue")) {
                     admpInputs.put("isMultiple", false);
                     admpInputs.put("name", "");
                     admpInputs.put("value", admpInputs.getString("expiryValue"));
                     if(admpInputs.has("endDateValue")) {
                         // With both keys, the value becomes a range: expiryValue "A" and
                         // endDateValue "B" give "A - B".
                         admpInputs.put("value", admpInputs.getString("expiryValue")+" - "+admpInputs.getString("endDateValue"));
                     }
                } else if(admpInputs.has("userName")) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", "");
                    admpInputs.put("value", admpInputs.getString("userName"));
                }

                // A userTypedValue overrides whatever the branches above set, unless an FcOption
                // was selected.
                if (admpInputs.has("userTypedValue") && !isFcOption) {
                    admpInputs.put("isMultiple", false);
                    admpInputs.put("name", "");
                    admpInputs.put("value", admpInputs.getString("userTypedValue"));
                }
                // These defaults ensure that the AdmpInput constructor always receives a name and
                // an isMultiple flag.
                if(!admpInputs.has("name")){
                    admpInputs.put("name", "");
                }
                if(!admpInputs.has("isMultiple")){
                    admpInputs.put("isMultiple", false);
                }
                AdmpInput admpInput = new AdmpInput(admpInputs);
                this.admpInputList.add(admpInput);
            }
        } catch (Exception je) {
            je.printStackTrace();
            throw new IllegalArgumentException("Invalid column filter rule", je);
        }
    }

    /**
     * Produces the JSON that init and AutomationUtil.getComponentObject consume. fieldValues is
     * written only when there is at least one input. An exception is printed and the object filled
     * so far is returned.
     */
    public JSONObject serializeToJsonObject() {
        JSONObject mgmtRuleField = new JSONObject();
        try {
            mgmtRuleField.put("attribId", this.attribId);
            mgmtRuleField.put("cfDetailsId", this.cfDetailsId);
            mgmtRuleField.put("matchCriteriaId", this.matchCriteriaId);
            mgmtRuleField.put("processingOrder", this.processingOrder);
            mgmtRuleField.put("processingLevel", this.processingLevel);
            mgmtRuleField.put("processMatchCriteria", this.processMatchCriteria);
            mgmtRuleField.put("componentId", this.componentId);
            mgmtRuleField.put("isDomainSpecificField", this.isDomainSpecificField);
            mgmtRuleField.put("domainSpecificDataProviderClassName", this.domainSpecificDataProviderClass);
            mgmtRuleField.put("isDomainSpecificAttrib", this.isDomainSpecificAttrib);
            mgmtRuleField.put("filterLevel", this.filterLevel);
            JSONArray admpInputArray = new JSONArray();
            JSONObject admpInputJsonObject;
            AdmpInput admpInput;
            for (int i = 0; i < this.admpInputList.size(); i++) {
                admpInput = this.admpInputList.get(i);
                admpInputJsonObject = admpInput.serializeToJsonObject();
                admpInputArray.put(admpInputJsonObject);
            }
            if (admpInputArray.length() > 0) {
                mgmtRuleField.put("fieldValues", admpInputArray);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mgmtRuleField;
    }

    /**
     * The parent row must be added and given generated values before any input row is built,
     * because every input row refers to the COLUMN_FILTER_DETAILS_ID generated here. The local
     * cfDetailsId does not update the field of the same name.
     */
    public void addRow(DataObject dataObj, Long schedulerValueMapping) throws Exception {
        Row row = new Row("ScheduleReportCFRowDetails");
        row.set("SCHEDULER_VALUES_MAPPING", schedulerValueMapping);
        row.set("COLUMN_ID", attribId);
        row.set("MATCH_CRITERIA_ID", matchCriteriaId);
        row.set("PROCESS_MATCH_CRITERIA", processMatchCriteria);
        row.set("PROCESSING_ORDER", processingOrder);
        row.set("PROCESSING_LEVEL", processingLevel);
        dataObj.addRow(row);
        DataAccess.generateValues(row);
        Long cfDetailsId = (Long) row.get("COLUMN_FILTER_DETAILS_ID");
        // The input list is passed to CustomReportUtil.changeDNToGuid before any input row is
        // written, so the rows reflect the list after that call.
        CustomReportUtil.changeDNToGuid(admpInputList, attribId, matchCriteriaId);
        for (int i = 0; i < admpInputList.size(); i++) {
            AdmpInput admpInput = admpInputList.get(i);
            // Each input gets its own ScheduleReportCFInputDetails row linked to the parent;
            // AdmpInput.addRow adds it, with ScheduleReportCFMultipleInputs and
            // COLUMN_FILTER_SINGLE_INPUT_ID as arguments.
            row = new Row("ScheduleReportCFInputDetails");
            row.set("COLUMN_FILTER_DETAILS_ID", cfDetailsId);
            admpInput.addRow(row, dataObj, "ScheduleReportCFMultipleInputs", "COLUMN_FILTER_SINGLE_INPUT_ID");
        }
    }

    /**
     * Returns -1 when neither the constructor mapping nor init supplied a value.
     */
    public Long getComponentId() {
        return componentId;
    }

    public Integer getAttribId() {
        return attribId;
    }

    public void setAttribId(Integer attribId) {
        this.attribId = attribId;
    }

    public Long getCfDetailsId() {
        return cfDetailsId;
    }

    public void setCfDetailsId(Long cfDetailsId) {
        this.cfDetailsId = cfDetailsId;
    }

    public int getMatchCriteriaId() {
        return matchCriteriaId;
    }

    public void setMatchCriteriaId(int matchCriteriaId) {
        this.matchCriteriaId = matchCriteriaId;
    }

    public int getProcessingOrder() {
        return processingOrder;
    }

    public void setProcessingOrder(int processingOrder) {
        this.processingOrder = processingOrder;
    }

    public int getProcessingLevel() {
        return processingLevel;
    }

    public void setProcessingLevel(int processingLevel) {
        this.processingLevel = processingLevel;
    }

    public String getProcessMatchCriteria() {
        return processMatchCriteria;
    }

    public void setProcessMatchCriteria(String processMatchCriteria) {
        this.processMatchCriteria = processMatchCriteria;
    }

    /**
     * Returns the list held by this filter itself, so changes made by the caller affect later
     * serialization, criteria building and addRow.
     */
    public ArrayList<AdmpInput> getAdmpInputList() {
        return admpInputList;
    }

    /**
     * Stores the given list reference as it is; the caller and this filter then share it.
     */
    public void setAdmpInputList(ArrayList<AdmpInput> admpInputList) {
        this.admpInputList = admpInputList;
    }

    /**
     * Compares processingOrder, matchCriteriaId and processMatchCriteria, but not attribId. Among
     * the inputs, only pairs that share a name must be equal; pairs with different names are
     * ignored. For example, inputs named a and b on the two sides still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final ColumnFilter columnFilter = (ColumnFilter) o;
        return processingOrder == columnFilter.processingOrder && matchCriteriaId == columnFilter.matchCriteriaId && (processMatchCriteria.equals(columnFilter.processMatchCriteria) && this.getAdmpInputList().stream().allMatch(filterInput->columnFilter.getAdmpInputList().stream().allMatch(inputfilter->{
            if(filterInput.getName().equals(inputfilter.getName())) {
                return filterInput.equals(inputfilter);
            }
            return true;
        })));
    }
    @Override
    public int hashCode() {
        // Uses the same three scalar fields that equals always compares, so filters that are equal
        // also have the same hash.
        return Objects.hash(processingOrder, matchCriteriaId, processMatchCriteria);
    }
}
