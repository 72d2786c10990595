/*
 * Keeps, per template category, the condition fields and result fields that MgmtRuleHandler
 * reports for rules, plus the dialog option codes each result field supports, all loaded from the
 * database into one shared instance. getInstance builds that instance on first use, and its
 * constructor runs the full load. reLoad runs the same load again and swaps in new maps. The
 * getters only read the maps last published, with no database access.
 */
package com.adventnet.sym.adsm.common.server.layout.rule;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MgmtRuleConfigurations implements MgmtRuleConstants
{
    /**
     * These three caches are assigned only at declaration and in initRuleFields. volatile makes
     * each newly assigned map visible to other threads, but the three are assigned one after
     * another, so a reader during a reload may get one value from the new load and another from
     * the old.
     */
    private volatile HashMap<Long, JSONArray> ruleConditionFields = new HashMap<Long, JSONArray>();
    private volatile HashMap<Long, JSONArray> ruleResultFields = new HashMap<Long, JSONArray>();
    private volatile JSONObject ruleResultFieldVsSupportedFieldOptions = new JSONObject();
    Logger logg                 = Logger.getLogger("FcLogger");
    private static volatile MgmtRuleConfigurations instance = null;
    private static AdventNetResourceBundle rb = null;
    
    private MgmtRuleConfigurations()
    {
        logg.log(Level.INFO, " Mgmt Rule Initialization started");
        initRuleFields();
        logg.log(Level.INFO, " Mgmt Rule Initialization finished");
    }

    /**
     * Double-checked locking: the first, unsynchronized check keeps later calls lock-free. The
     * second check inside the lock stops two threads that both saw null from each running the
     * database load.
     */
    public static MgmtRuleConfigurations getInstance()
    {
        if(instance==null)
        {
            synchronized (MgmtRuleConfigurations.class)
            {
                if(instance==null)
                {
                    instance= new MgmtRuleConfigurations();
                }
            }
        }
        return instance;
    }
    
    private void initRuleFields()
    {
        // Fresh maps on every load, so reLoad drops categories that no longer exist. The maps
        // are filled first and then published to readers.
        HashMap<Long, JSONArray> conditionFields = new HashMap<Long, JSONArray>();
        HashMap<Long, JSONArray> resultFields = new HashMap<Long, JSONArray>();
        JSONObject fieldOptions = new JSONObject();
        try
        {
            // Every template category row is read with no criteria; a category whose condition or
            // result array is null or empty is left out of that map.
            DataObject dataObject = CommonUtil.getPersistence().get(FC_TEMPLATE_CATEGORY, (Criteria) null);
            if (!dataObject.isEmpty())
            {
                Long templateCategoryId;
                Row r;
                Iterator it = dataObject.getRows(FC_TEMPLATE_CATEGORY);
                JSONArray fieldDetails;
                while(it.hasNext())
                {
                    r = (Row) it.next();
                    templateCategoryId = (Long) r.get(TEMPLATE_CATEGORY_ID);
                    fieldDetails = MgmtRuleHandler.getMgmtRuleConditionFields(templateCategoryId);
                    if (fieldDetails != null && fieldDetails.length() != 0)
                    {
                        conditionFields.put(templateCategoryId,fieldDetails);
                    }
                    fieldDetails = MgmtRuleHandler.getMgmtRuleResultFields(templateCategoryId);
                    if (fieldDetails != null && fieldDetails.length() != 0)
                    {
                        resultFields.put(templateCategoryId,fieldDetails);
                    }
                }
            }
            if(!resultFields.isEmpty())
            {
                Iterator<Long> keys = resultFields.keySet().iterator();
                // All FcDialogViewMenus rows are fetched once, then filtered in memory for each
                // result field by its field id and default component id.
                dataObject = CommonUtil.getPersistence().get("FcDialogViewMenus", (Criteria) null);
                while(keys.hasNext())
                {
                    Long templateCategoryId = keys.next();
                    JSONArray ruleResultFieldsArray = resultFields.get(templateCategoryId);
                    for(int i=0; i<ruleResultFieldsArray.length();i++)
                    {
                        JSONObject fieldGroupJSON = ruleResultFieldsArray.getJSONObject(i);
                        JSONArray fields = fieldGroupJSON.getJSONArray("fields");
                        for(int j=0;j<fields.length();j++)
                        {
                            JSONObject fieldObj= fields.getJSONObject(j);
                            Long defaultComponentId = fieldObj.getLong("defaultComponentId");
                            Long fieldId = fieldObj.getLong("fieldId");
                            Criteria criteria = new Criteria(Column.getColumn("FcDialogViewMenus", "FIELD_ID"), fieldId, 0);
                            criteria = criteria.and(new Criteria(Column.getColumn("FcDialogViewMenus", "COMPONENT_ID"), defaultComponentId, 0));
                            Iterator<Row> dialogMenuItr =dataObject.getRows("FcDialogViewMenus",criteria);
                            JSONArray supportedDialogMenus= new JSONArray();
                            while(dialogMenuItr.hasNext())
                            {
                                Row r = dialogMenuItr.next();
                                Long dialogMenuId = (Long) r.get("DIALOG_MENU_ID");
                                // Dialog menu id 1 adds MANDATORY_FIELD_OPTION and id 2 adds
                                // READ_ONLY_FIELD_OPTION; any other id adds nothing.
                                if(dialogMenuId.equals(Long.valueOf("1")))
                                {
                                    supportedDialogMenus.put(MgmtRuleConstants.MANDATORY_FIELD_OPTION);
                                }
                                else if(dialogMenuId.equals(Long.valueOf("2")))
                                {
                                    supportedDialogMenus.put(MgmtRuleConstants.READ_ONLY_FIELD_OPTION);
                                }
                            }
                            // NONE_FIELD_OPTION is appended only after at least one recognized
                            // option. For example, menu ids 2 then 1 give ["2","1","3"], while a
                            // field with no matching rows maps to an empty array.
                            if(supportedDialogMenus.length()>0)
                            {
                                supportedDialogMenus.put(MgmtRuleConstants.NONE_FIELD_OPTION);
                            }
                            // Keys are field ids as strings; a field id seen under more than one
                            // category keeps the options computed last.
                            fieldOptions.put(fieldId.toString(),supportedDialogMenus);
                        }
                    }
                }
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // These assignments run even after an exception, so a failed load replaces the previous
        // caches with whatever was filled before the failure.
        ruleConditionFields = conditionFields;
        ruleResultFields = resultFields;
        ruleResultFieldVsSupportedFieldOptions = fieldOptions;
    }

    /**
     * Returns the cached array itself when present, so a caller's changes alter the cache; an
     * unknown category gets a new empty array.
     */
    public JSONArray getRuleConditionFields(Long templateCategoryId)
    {
        JSONArray fields = this.ruleConditionFields.get(templateCategoryId);
        if (fields != null) {
            return fields;
        } else {
            return new JSONArray();
        }
    }

    /**
     * Same lookup over the result-field map.
     */
    public JSONArray getRuleResultFields(Long templateCategoryId)
    {
        JSONArray fields = this.ruleResultFields.get(templateCategoryId);
        if (fields != null) {
            return fields;
        } else {
            return new JSONArray();
        }
    }

    public JSONObject getRuleResultFieldVsSupportedFieldOptions()
    {
        return ruleResultFieldVsSupportedFieldOptions;
    }


    public void reLoad()
    {
        initRuleFields();
    }
}
