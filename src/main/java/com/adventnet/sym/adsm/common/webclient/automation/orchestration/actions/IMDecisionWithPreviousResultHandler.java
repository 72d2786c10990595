/*
 * Decides which branch a workflow takes by checking a JSON array of conditions against
 * macro-resolved values; if no conditions are set, the decision passes. execute calls the
 * inherited init, parses the condition array, builds a parameter-info map from it and hands both
 * to processWebhookCriteria. It then records the result in the audit properties and the block
 * result, and finishes with windUp. processWebhookCriteria combines the conditions left to right
 * with each one's own and/or joiner.
 */
package com.adventnet.sym.adsm.common.webclient.automation.orchestration.actions;

import com.adventnet.sym.adsm.common.server.util.WebhookResponseParameterUtil;
import com.adventnet.sym.adsm.common.webclient.integration.InputDataSource;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMDecisionWithPreviousResultHandler extends ADMPIMBlockAction {

	public void execute (HashMap actionExecutionVector, Properties blockResultObject)
	{
		try{
			// If init fails, the error is only logged and the decision still runs with whatever
			// state init left behind.
			init(actionExecutionVector,blockResultObject,this.getClass().getName());
		}
		catch(Exception le)
		{
			sIMFLogger.log(Level.INFO,"Exception - "+le.getMessage());
		}
		Boolean result = false; 
		String prevBlockStatus = (String)actionExecutionVector.get("status");
		String rbStatus = "";
		blockAuditProps.put("admp.orchestration.action.text_decition_based_on","admp.orchestration.decision_with_previous_result.previous_block_result");
		// An empty webhook_condition means there is nothing to test, so the else branch treats the
		// decision as passed.
		if(!actionExecutionVector.get("webhook_condition").toString().equalsIgnoreCase(""))
		{
			
			JSONArray inputValues = (JSONArray)parseJson( actionExecutionVector.get("webhook_condition"));
			// The map is keyed by the string form of each criterion's attribId, which is how the
			// date-time branch below looks up its format.
			HashMap<String, HashMap<String, String>> paramIdVsParamInfoMap = WebhookResponseParameterUtil.getParamIdVsParamInfo(inputValues);						
			result = processWebhookCriteria(paramIdVsParamInfoMap, inputValues);
			
			
			if(result){
				rbStatus = rb.getString("ads.incident_workflow.success");
			}
			else
			{
				rbStatus = rb.getString("ads.incident_workflow.failed");
				prevBlockStatus = "false";
			}
		}else{
			result = true;
			rbStatus = rb.getString("ads.incident_workflow.success");
		}
     	// The block itself always reports success; the decision outcome travels separately in
     	// statusInternal, set just below.
     	blockResultObject.put("status","true");
		blockResultObject.put("statusInternal",result?"true":"false");
		blockAuditProps.put("admp.orchestration.decision_block.execution",rbStatus);
		// The execution status and message are set whether the decision passed or failed.
		executionStatus = 2;
		executionStatusMsg = MessageFormat.format(rb.getString("ads.incident_workflow.decision_result"), rbStatus);
		windUp(blockResultObject);
	}
	
	/**
	 * Folds the criteria in array order: the first decision seeds the result, and each later one
	 * joins it by its own processMatchCriteria. For example, [true, or false, and false] gives
	 * true, then true, then false. A joiner other than and/or leaves the result unchanged. An
	 * exception stops the loop and keeps the value reached so far, and a null result (empty array
	 * or a failure on the first item) returns false.
	 */
	public boolean processWebhookCriteria(HashMap<String, HashMap<String, String>> paramIdVsParamInfoMap,JSONArray criteriaArr){
		
		Boolean condition=null; 
		try{
			for(int i=0; i<criteriaArr.length(); i++)
			{
				JSONObject criteria = criteriaArr.getJSONObject(i);
				String processMatchCriteria = criteria.getString("processMatchCriteria");
				String attribId = String.valueOf(criteria.getInt("attribId"));
				int componentId = criteria.getInt("componentId");
				int matchCriteriaId = criteria.getInt("matchCriteriaId");
				JSONObject componentVals = criteria.getJSONObject("componentVals");
				// Component 151 compares date-times and uses the raw expiryValue; every other
				// component resolves macros in its value first.
				String criteriaValue = componentId == 151 ? componentVals.getString("expiryValue") : parseMacro(componentVals.getString("value"));
				String attribMacro = criteria.getString("attribMacro");
		    String attribMacroValue = parseMacro(attribMacro);

				boolean decision;
				if(componentId == 151){
					JSONObject customDetails = new JSONObject(paramIdVsParamInfoMap.get(attribId));
					String paramPath = customDetails.getString("PARAM_PATH");
					String timeFormat = customDetails.getString(paramPath + "_timeFormat");
					decision = InputDataSource.processSingleConditionForDateTime(matchCriteriaId, attribMacroValue, criteriaValue,timeFormat);
				}
				else
					decision = InputDataSource.processSingleCondition(matchCriteriaId, attribMacroValue, criteriaValue);
				if(condition == null)
				{
					condition=decision;
				}
				else if(processMatchCriteria.equalsIgnoreCase("or"))
				{
					condition= condition || decision;
				}
				else if(processMatchCriteria.equalsIgnoreCase("and"))
				{
					condition= condition && decision;
				}
			}

		}catch (Exception exception){
			exception.printStackTrace();
		}
		return Boolean.TRUE.equals(condition);
	}
}
