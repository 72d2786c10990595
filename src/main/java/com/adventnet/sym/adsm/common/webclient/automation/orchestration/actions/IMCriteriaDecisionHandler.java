/*
 * Decides whether a workflow condition block passes by testing a JSON array of filters against one
 * of three sources: audit data from the macro parser, third-party data from the macro parser, or a
 * count query on the user or group details table limited to the current object GUID. execute picks
 * the source, gets one boolean and writes it to the status properties before calling windUp. In
 * every path, filters are folded strictly left to right: each later filter's processMatchCriteria
 * ("or", otherwise "and") joins it to the running result, with no precedence. execute calls init
 * first, and the later steps read inherited state such as macroParser, rb, objectType and
 * objectGUID.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.automation.orchestration.ADMPMacroParser;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayout;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.reports.customreport.CustomReportUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ReportAttributesUtil;
import com.adventnet.sym.adsm.common.webclient.integration.InputDataSource;
import com.adventnet.sym.adsm.common.webclient.reports.ReportResultUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMCriteriaDecisionHandler extends ADMPIMBlockAction{

	/**
	 * Reads the input keys "condition" (a JSON array as a string), "status", "prevBlockName" and
	 * "isNonADObjectUsage". An exception from init is only logged, so evaluation still goes ahead.
	 */
	public void execute(HashMap input,Properties status)
	{
		try
		{
			init(input, status, this.getClass().getName());
		}
		catch(Exception e)
		{
			sIMFLogger.log(Level.INFO, "Exception - "+e.getMessage());
		}
		
		// At least one filter is required: the getJSONObject(0) call below throws on an empty
		// array, and that exception is not caught here.
		JSONArray filters = new JSONArray((String) input.get("condition"));
		String rbStatus = "";
		String prevBlockStatus = (String) input.get("status");

		String[] rbArray = new String[]{(String) input.get("prevBlockName"),null};
		Boolean isCriteriaMatched;
		// True only when the value's string form equals "true" ignoring case; a missing key counts
		// as false.
		boolean isNonADObjectUsage = ((input.get("isNonADObjectUsage") != null)?
					 (input.get("isNonADObjectUsage").toString().equalsIgnoreCase("true")) : false);
		// The non-AD flag wins over the audit check. For example, a first attribId of 10000 with
		// the flag set still goes to checkNonADPropCFCondition. Only the first filter's attribId
		// is examined.
		if(((Integer)filters.getJSONObject(0).getInt("attribId")==10000) && !isNonADObjectUsage){
			isCriteriaMatched = checkAuditPropCFCondition(filters, macroParser); 
		} else if(isNonADObjectUsage){
			isCriteriaMatched = checkNonADPropCFCondition(filters, macroParser);
		} else {
			ArrayList lDAPList = new ArrayList();
			for(int filterindex=0; filterindex<filters.length(); filterindex++)
			{	
				JSONObject filter = filters.getJSONObject(filterindex);
				Integer attribId = filter.getInt("attribId");
				JSONObject componentVals = filter.getJSONObject("componentVals");
				// Expands macros in place inside the filter JSON, so getObjectDetailsFromTable
				// sees the expanded values. An expansion that comes out empty is stored as "-".
				if(componentVals.has("value")){
					String value = parseMacro(componentVals.getString("value"));
					value = value.isEmpty() ? "-" : value;
					componentVals.put("value",value);
				}
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				lDAPList.add(row.get("ATTRIB_LDAP_NAME"));
			}
			// The LDAP names of every filtered attribute are passed to syncMacros before the table
			// query runs.
			macroParser.syncMacros(lDAPList);
			isCriteriaMatched = getObjectDetailsFromTable(filters, executedBy);
		}
		if(isCriteriaMatched)
		{
			rbStatus = rb.getString("ads.incident_workflow.success");
			prevBlockStatus="true";
		}
		else
		{
			rbStatus = rb.getString("ads.incident_workflow.failed");
			prevBlockStatus="false";
		}

		// "status" is set to "true" whether or not the criteria matched. The match result goes
		// only into "statusInternal" as "true" or "false".
		status.put("status","true");
		status.put("statusInternal",prevBlockStatus);
		executionStatus=2;
		executionStatusMsg =rbStatus;
		windUp(status);
	} 
	
	/**
	 * Builds an LDAP filter from the criteria and ANDs it with the given base filter. For example,
	 * with filters A, B ("or") and C ("and"), the result is (&base(&(|AB)C)). The first filter's
	 * processMatchCriteria is ignored. On any exception, the base searchString is returned
	 * unchanged.
	 */
	public String getSearchString(JSONArray filter, String domainName, Long loginId, String searchString)
	{
		Locale locale = rb.getLocale();
		AdventNetResourceBundle resourceBundle = new AdventNetResourceBundle(locale);
		String searchString1 = "";
		try
		{
			for(int i=0;i<filter.length();i++)
			{
				JSONObject criteria = filter.getJSONObject(i);
				String processMatchCriteria = criteria.getString("processMatchCriteria");
				Long componentId = criteria.getLong("componentId");
				int matchCriteria = criteria.getInt("matchCriteriaId"); 
				JSONObject componentVals = criteria.getJSONObject("componentVals");
				// Each criterion must have a "value" in componentVals; if it does not, getString
				// throws and the unchanged base filter is returned.
				componentVals.put("value", parseMacro(componentVals.getString("value")));
				int attribId = criteria.getInt("attribId");
				// The component class is found by componentId and created by reflection for each
				// filter, and it must be initialised with componentVals before getLdapQuery is
				// called.
				String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(componentId);
				Class dataProviderClass = Class.forName(dataProviderClassName);
				IComponent iComponent = (IComponent) dataProviderClass.newInstance();
				iComponent.init(componentVals);
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				String searchStringValue = iComponent.getLdapQuery(row,matchCriteria,new ArrayList(), resourceBundle);
				if(i!=0)
				{
					if(processMatchCriteria.equalsIgnoreCase("or"))
					{
						searchString1 = "(|" + searchString1 + searchStringValue +")";
					}
					else
					{
						searchString1 = "(&" + searchString1 + searchStringValue +")";
					}
				}
				else
				{
					searchString1 = searchStringValue;
				}
			}
			// Wraps the base filter only when the criteria produced some text.
			if(!searchString1.equalsIgnoreCase(""))
			{
				searchString = "(&"+searchString+searchString1+")";
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return searchString;
	}
	
	/**
	 * Returns true only when the search under the domain's default naming context finds exactly
	 * one object. Zero or several matches, or any exception, give false.
	 */
	private Boolean getObjectDetailsFromAD(String searchString, ArrayList<String> attributeList, ArrayList<String> columnList, ArrayList error, String domainName, Long loginId)
	{
		Properties domainDetails = new Properties();
		try{
			domainDetails = HDTDomainHandler.getConfiguredValues(domainName,loginId);
			ArrayList objectList = ADHandler.getObjectsWithOutListener(domainDetails,domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"),attributeList,searchString);
			if(objectList.size() == 1){
				return true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * objectType 1 selects the user details table; any other value selects the group details
	 * table. The filter criteria are ANDed with a match on this object's OBJECT_GUID, so a count
	 * of exactly 1 means the object meets the conditions. A null count, any other count, or an
	 * exception gives false.
	 */
	private Boolean getObjectDetailsFromTable(JSONArray filter, Long id)
	{
		try {
			ArrayList tableNames=new ArrayList();
			String resulttable="";
				if (objectType==1)
				{
                    resulttable="ADSMUserGeneralDetails";
				}
				else
				{
					resulttable="ADSMGroupGeneralDetails";
                }

				tableNames.add(resulttable);
				HashMap dbCriteriaMap = CustomReportUtil.getDBlevelFilterCriteria(filter,tableNames,rb);
				Criteria dbFilterCriteria = (Criteria)dbCriteriaMap.get("dbFilterCriteria");
				Criteria cri=dbFilterCriteria.and(new Criteria(Column.getColumn(resulttable, "OBJECT_GUID"),objectGUID,0));
				// The result table goes in tableNames only while the criteria are built and is
				// removed before getCountSQ, so only the other table names in the list are passed
				// as extra tables.
				if (tableNames.contains(resulttable)){
					tableNames.remove(resulttable);
                }

				SelectQuery sq=ReportResultUtil.getCountSQ(cri,null,resulttable,null,tableNames,"UNIQUE_ID",null
						,Boolean.TRUE,"memberOf",new HashMap(),"default");
				Integer count=DBUtil.getCount(sq);
				if(count!=null && (count==1))
				{
					return true;
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

    /**
     * The whole audit map is rendered with toString and lowercased, so each condition is tested
     * against the text of the entire map, not against one attribute. Condition values are
     * lowercased too, which makes the match case-insensitive. If an exception occurs, the result
     * reached so far is returned.
     */
    private Boolean checkAuditPropCFCondition(JSONArray filters, ADMPMacroParser macroParser){
        Boolean isCriteriaMatched=false;
        try {
			HashMap auditData = macroParser.getAuditData();
			String auditPropAsString = auditData.toString().toLowerCase();
            for(int i=0;i<filters.length();i++)
            {
                JSONObject criteria = filters.getJSONObject(i);
                String processMatchCriteria = criteria.getString("processMatchCriteria");
                Long componentId = criteria.getLong("componentId");
                int matchCriteria = criteria.getInt("matchCriteriaId"); 
                JSONObject componentValues = criteria.getJSONObject("componentVals");
                String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(componentId);
                Class dataProviderClass = Class.forName(dataProviderClassName);
                IComponent iComponent = (IComponent) dataProviderClass.newInstance();
                iComponent.init(componentValues);
                String conditionValue = ((String) iComponent.getValueForValidation()).toLowerCase();
                // The fold short-circuits: once the result is true, an "or" step skips
                // processSingleCondition, and once it is false, an "and" step skips it. For
                // example, true, then "and" false, then "or" true gives true.
                if(i != 0) {
					if(processMatchCriteria.equalsIgnoreCase("or"))
					{
						isCriteriaMatched = isCriteriaMatched || InputDataSource.processSingleCondition(matchCriteria ,auditPropAsString,conditionValue);
					}
					else {
						isCriteriaMatched = isCriteriaMatched && InputDataSource.processSingleCondition(matchCriteria ,auditPropAsString,conditionValue);
                    }
                }
                else {
					isCriteriaMatched =  InputDataSource.processSingleCondition(matchCriteria ,auditPropAsString,conditionValue);
                }
        	}
        }
		catch(Exception e){
        	e.printStackTrace();
        }
		return isCriteriaMatched;
	}

	/**
	 * Each filter's attribute column name is looked up in the third-party data, and a missing key
	 * is compared as an empty string. Unlike the audit path, neither side is lowercased here. If
	 * an exception occurs, the result reached so far is returned.
	 */
	private Boolean checkNonADPropCFCondition(JSONArray filters, ADMPMacroParser macroParser){
		Boolean isCriteriaMatched=false;
		try {
			HashMap thirdPartyData = macroParser.getThirdPartyData();
			for(int i=0;i<filters.length();i++)
			{
				JSONObject criteria = filters.getJSONObject(i);
				String processMatchCriteria = criteria.getString("processMatchCriteria");
				Long componentId = criteria.getLong("componentId");
				int matchCriteria = criteria.getInt("matchCriteriaId");
				JSONObject componentValues = criteria.getJSONObject("componentVals");
				int attribId = criteria.getInt("attribId");
				Row row = ReportAttributesUtil.getAttributeDetailsRow(attribId);
				String columnName = row.getString("ATTRIB_COLUMN_NAME");
				String givenString = "";
				if(thirdPartyData.containsKey(columnName)){
					givenString = thirdPartyData.get(columnName).toString();
				}
				String dataProviderClassName = FcDefaultLayout.getInstance().getDataProviderClass(componentId);
				Class dataProviderClass = Class.forName(dataProviderClassName);
				IComponent iComponent = (IComponent) dataProviderClass.newInstance();
				iComponent.init(componentValues);
				String conditionValue = (String) iComponent.getValueForValidation();
				// The same left-to-right, short-circuit fold as in the audit path joins each
				// condition to the running result.
				if(i != 0) {
					if(processMatchCriteria.equalsIgnoreCase("or"))
					{
						isCriteriaMatched = isCriteriaMatched || InputDataSource.processSingleCondition(matchCriteria ,givenString,conditionValue);
					}
					else {
						isCriteriaMatched = isCriteriaMatched && InputDataSource.processSingleCondition(matchCriteria ,givenString,conditionValue);
					}
				}
				else {
					isCriteriaMatched =  InputDataSource.processSingleCondition(matchCriteria ,givenString,conditionValue);
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return isCriteriaMatched;
	}

}
