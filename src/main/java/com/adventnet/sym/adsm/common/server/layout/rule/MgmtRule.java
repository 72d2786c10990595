/*
 * Holds one management rule (id, name, domain, account name, priority and field list) and moves it
 * between three forms: the stored rule loaded through MgmtRuleHandler by id, a JSON object, and
 * new rows added to a DataObject. The init overloads fill the fields and serializeToJsonObject
 * writes them back out. addRow writes the rule row first, so its generated id can be passed to
 * each MgmtRuleField.addRow. When a cross-copy Hashtable is passed, loading returns false and
 * adding returns -1 for a rule with no result field, meaning no field whose getIsRulingField is
 * false; adding counts only compatible, non-denied fields.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MgmtRule
{
    private Long ruleId;
    private String ruleName;
    private String domainName;
    private String m365AccountName;
    private ArrayList<MgmtRuleField> mgmtRuleFieldList;
    private Long priority;

    /**
     * Defaults of 1 for id and priority, empty strings and an empty list let a fresh instance be
     * serialized or added before any init call.
     */
    public MgmtRule()
    {
        ruleId = 1L;
        ruleName = "";
        domainName = "";
        m365AccountName = "";
        priority = 1L;
        mgmtRuleFieldList = new ArrayList<MgmtRuleField>();
    }

    public void init(Long ruleId, AdventNetResourceBundle rb)
    {
        init(ruleId, rb, null);
    }

    /**
     * Loads the rule and its fields by id. Returns false only when cross-copy properties are given
     * and no loaded field is a result (non-ruling) field, or when an exception occurs. Any exception
     * is printed, fields may be left partly set, and the result is false.
     */
    public boolean init(Long ruleId, AdventNetResourceBundle rb, Hashtable crossCopyTemplateProps)
    {
        boolean isRuleValid = true;
        try
        {
            JSONObject ruleDetailsObj = MgmtRuleHandler.getRuleDetails(ruleId, rb);
            this.ruleId = ruleId;
            this.ruleName = ruleDetailsObj.getString("ruleName");
            this.domainName = ruleDetailsObj.getString("domainName");
            this.m365AccountName = ruleDetailsObj.optString("m365AccountName");
            this.mgmtRuleFieldList = MgmtRuleHandler.getFieldsDetailsInRule(ruleId, rb, crossCopyTemplateProps);
            // Only the cross-copy case checks the fields. For example, a loaded list of two ruling
            // fields and nothing else gives resultFieldCount 0 and a false return, yet both fields
            // stay loaded on this object.
            if(crossCopyTemplateProps!=null)
            {
                int conditionFieldCount = 0;
                int resultFieldCount = 0;
                for(MgmtRuleField mgmtRuleField : mgmtRuleFieldList)
                {
                    if(mgmtRuleField.getIsRulingField())
                    {
                        conditionFieldCount++;
                    }
                    else
                    {
                        resultFieldCount++;
                    }
                }
                if(resultFieldCount==0)
                {
                    isRuleValid = false;
                }
            }
            // Priority is replaced only when the details carry it; otherwise the value from the
            // constructor or an earlier load stays.
            if(ruleDetailsObj.has("priority"))
            {
                this.priority = ruleDetailsObj.getLong("priority");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            isRuleValid = false;
        }
        return isRuleValid;
    }

    /**
     * Rebuilds the rule from the shape serializeToJsonObject writes. ruleId, ruleName, domainName
     * and fieldsDetails are required, and a missing one throws inside the try; the exception is
     * printed and the fields set before it stay in place.
     */
    public void init(JSONObject mgmtRuleJsonObject)
    {
        try
        {
            this.ruleId = mgmtRuleJsonObject.getLong("ruleId");
            this.ruleName = mgmtRuleJsonObject.getString("ruleName");
            this.domainName = mgmtRuleJsonObject.getString("domainName");
            this.m365AccountName = mgmtRuleJsonObject.optString("m365AccountName");
            if(mgmtRuleJsonObject.has("priority"))
            {
                this.priority = mgmtRuleJsonObject.getLong("priority");
            }
            // The list is replaced before parsing, so a failure partway through the array leaves
            // only the fields parsed so far.
            this.mgmtRuleFieldList = new ArrayList<MgmtRuleField>();
            JSONArray fieldJsonArr = mgmtRuleJsonObject.getJSONArray("fieldsDetails");
            for(int i=0;i<fieldJsonArr.length();i++)
            {
                JSONObject mgmtRuleFieldJsonObj = fieldJsonArr.getJSONObject(i);
                MgmtRuleField mgmtRuleField = new MgmtRuleField();
                mgmtRuleField.init(mgmtRuleFieldJsonObj);
                this.mgmtRuleFieldList.add(mgmtRuleField);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes every rule value plus a fieldsDetails array built from each MgmtRuleField's own
     * serialization. An exception is printed, and the object is returned with whatever keys were
     * put before it.
     */
    public JSONObject serializeToJsonObject()
    {
        JSONObject mgmtRuleJsonObj = new JSONObject();
        JSONArray mgmtRuleFieldArray = new JSONArray();
        try
        {
            mgmtRuleJsonObj.put("ruleId",ruleId);
            // Only the name is HTML-encoded, so passing this output back to init(JSONObject)
            // stores the encoded text as ruleName.
            mgmtRuleJsonObj.put("ruleName", ADMPEncoder.encodeHTML(ruleName));
            mgmtRuleJsonObj.put("domainName",domainName);
            mgmtRuleJsonObj.put("m365AccountName",m365AccountName);
            mgmtRuleJsonObj.put("priority",priority);

            for(MgmtRuleField mgmtRuleField : mgmtRuleFieldList)
            {
                JSONObject mgmtRuleFieldJsonObj = mgmtRuleField.serializeToJsonObject();
                mgmtRuleFieldArray.put(mgmtRuleFieldJsonObj);
            }
            mgmtRuleJsonObj.put("fieldsDetails",mgmtRuleFieldArray);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return mgmtRuleJsonObj;

    }

    public Long addRow(DataObject dataObj)
    {
        return addRow(dataObj,null);
    }

    /**
     * Adds the rule row, then each field's rows, to dataObj and returns the generated rule id, or
     * -1 when a cross-copy rule has no compatible result field. On an exception it returns 1 if
     * the generated id was not yet read, otherwise that id.
     */
    public Long addRow(DataObject dataObj, Hashtable crossCopyTemplateProps)
    {
        Long ruleId = 1L;
        try
        {
            if(crossCopyTemplateProps!=null)
            {
                int conditionFieldCount = 0;
                int resultFieldCount = 0;
                // With cross-copy properties given, a missing Hashtable here can make the lookups
                // below throw, and the method then returns 1.
                Hashtable fieldDetailsForCrossCopy =  (Hashtable) crossCopyTemplateProps.get("fieldDetailsForCrossCopy");
                Hashtable crossTemplateCategoryCustomFieldsHash = (Hashtable)crossCopyTemplateProps.get("crossTemplateCategoryCustomFieldsHash");
                for(MgmtRuleField mgmtRuleField : mgmtRuleFieldList)
                {
                    Long fieldId = mgmtRuleField.getFieldId();
                    boolean fieldCompatible = false;
                    // Arrays.stream on the long array gives a LongStream, and each value is boxed
                    // before fieldId.equals, so ids compare by value; denied ids are left out of
                    // both counts.
                    boolean isCrossCopyDeniedField = Arrays.stream(MgmtRuleConstants.CROSS_COPY_DENIED_RULE_FIELDS).anyMatch(fieldId::equals);
                    if(isCrossCopyDeniedField)
                    {
                        continue;
                    }
                    // A field is compatible when its id is a key of fieldDetailsForCrossCopy.
                    // Failing that, it is compatible when FcLayoutViewHandler maps it to a nonzero
                    // custom id that is a key of crossTemplateCategoryCustomFieldsHash.
                    if(fieldDetailsForCrossCopy.get(fieldId)==null)
                    {
                        Long customId = FcLayoutViewHandler.getCustomIdForFieldId(fieldId);
                        if(customId!=0 && crossTemplateCategoryCustomFieldsHash.get(customId)!=null)
                        {
                            fieldCompatible = true;
                        }
                    }
                    else
                    {
                        fieldCompatible = true;
                    }
                    if(fieldCompatible)
                    {
                        if(mgmtRuleField.getIsRulingField())
                        {
                            conditionFieldCount++;
                        }
                        else
                        {
                            resultFieldCount++;
                        }
                    }
                }
                // Example: field A (ruling, compatible) and field B (not ruling, matching neither
                // Hashtable) give conditionFieldCount 1 and resultFieldCount 0, so -1 is returned
                // before any row is added to dataObj.
                if(resultFieldCount==0)
                {
                    return -1L;
                }

            }
            Row mgmtRuleRow = new Row("ADMPMgmtRules");
            // Names longer than 250 characters are cut to their first 249 before being set on the
            // row.
            if(ruleName.length()>250)
            {
                ruleName = ruleName.substring(0, 249);
            }
            mgmtRuleRow.set(MgmtRuleConstants.RULE_NAME, ruleName);
            mgmtRuleRow.set(MgmtRuleConstants.DOMAIN_NAME,domainName);
            dataObj.addRow(mgmtRuleRow);
            // generateValues fills RULE_ID on the row just added, and the id read back is passed
            // to every field's addRow below.
            DataAccess.generateValues(mgmtRuleRow);
            ruleId = (Long)mgmtRuleRow.get(MgmtRuleConstants.RULE_ID);
            // Every field is passed on with the same cross-copy properties, including fields that
            // were not counted above.
            for(MgmtRuleField mgmtRuleField : mgmtRuleFieldList)
            {
                mgmtRuleField.addRow(dataObj,ruleId,crossCopyTemplateProps);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return ruleId;
    }

    public Long getRuleId()
    {
        return ruleId;
    }

    public String getRuleName()
    {
        return ruleName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public String getM365AccountName()
    {
        return m365AccountName;
    }

    /**
     * Returns the list itself, so callers that change it change this rule's fields.
     */
    public ArrayList<MgmtRuleField> getMgmtRuleFieldList()
    {
        return mgmtRuleFieldList;
    }

    public void setRuleId(Long ruleId)
    {
        this.ruleId = ruleId;
    }

    public void setRuleName(String ruleName)
    {
        this.ruleName = ruleName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public void setMgmtRuleFieldList(ArrayList<MgmtRuleField> mgmtRuleFieldList)
    {
        this.mgmtRuleFieldList = mgmtRuleFieldList;
    }
}
