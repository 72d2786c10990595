package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleField;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRuleHandler;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Applies the management rules of a layout to a form: a rule whose conditions the form's values
 * meet sets its result fields' values.
 */
public class MgmtRuleFlow {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	/**
	 * For each rule of the layout (by priority), when its conditions hold on the result data (a
	 * condition on a field the form lacks does not hold), each result field of the rule present in
	 * the result data takes the rule's value.
	 */
	public static void applyMgmtRulesInLayout(Long layoutId, FcFormDataContainer resultData, AdventNetResourceBundle rb, FcFormDataContainer templateData, FcFormDataContainer userData, FcFormDataContainer adData, String moduleName, String domainName) {
		for (Long ruleId : MgmtRuleHandler.getRuleIdsOfLayout(layoutId)) {
			try {
				MgmtRule rule = new MgmtRule();
				rule.init(ruleId, rb);
				if (!isRuleSatisfied(rule, resultData)) {
					continue;
				}
				for (MgmtRuleField ruleField : rule.getMgmtRuleFieldList()) {
					if (ruleField.getIsRulingField()) {
						continue;
					}
					FcLayoutField field = resultData.get(ruleField.getFieldId());
					if (field != null && field.getIComponent() != null) {
						field.getIComponent().fillMgmtRuleValue(ruleField.serializeToJsonObject());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.INFO, "Rule " + ruleId + " not applied", e);
			}
		}
	}

	private static boolean isRuleSatisfied(MgmtRule rule, FcFormDataContainer resultData) {
		JSONArray statuses = new JSONArray();
		for (MgmtRuleField ruleField : rule.getMgmtRuleFieldList()) {
			if (!ruleField.getIsRulingField()) {
				continue;
			}
			FcLayoutField field = resultData.get(ruleField.getFieldId());
			boolean satisfied = field != null && field.getIComponent() != null && field.getIComponent().isConditionSatisfied(ruleField.serializeToJsonObject(), ruleField.getMatchCriteriaId());
			JSONObject status = new JSONObject();
			status.put("processingOrder", ruleField.getProcessingOrder());
			status.put("processingLevel", ruleField.getProcessingLevel());
			status.put("processMatchCriteria", ruleField.getProcessMatchCriteria());
			status.put("status", satisfied);
			statuses.put(status);
		}
		return com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil.isConditionsSatisfied(statuses, true);
	}
}
