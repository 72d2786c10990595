package com.adventnet.sym.adsm.common.server.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.layout.component.FcSingleLine;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.MgmtRuleFlow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** Forms built from the seed rows, their required fields and attributes, and management rules filling them. */
public class FcLayoutTest {

	private static AdventNetResourceBundle rb;

	@BeforeClass
	public static void open() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
	}

	private static FcFormDataContainer form(Long templateCategoryId) {
		Long layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
		FcFormDataContainer container = new FcFormDataContainer();
		container.init(new FcLayout(layoutId, rb, "corp.test"), true);
		FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId).updateFieldsAttributes(container);
		return container;
	}

	/** The user creation form: the default layout's fields in display order with the component classes FcComponents names, and its JSON read back as the client sends it. */
	@Test
	public void formLayoutFromSeedRows() {
		FcLayout layout = new FcLayout(FcDefaultLayoutHandler.getDefaultLayoutId(5L, null), rb, "corp.test");
		ArrayList<FcLayoutField> fields = layout.getFcLayoutFields();
		assertEquals(Long.valueOf(2001), fields.get(0).getFieldId());
		for (FcLayoutField field : fields) {
			assertTrue(field.getFieldId() + "", field.getIComponent() instanceof FcSingleLine || field.getFieldId() == 2015L || field.getFieldId() == 2008L);
		}
		JSONObject json = layout.serializeToJSONObject();
		FcLayout sent = new FcLayout();
		sent.init(new JSONObject(json.toString()));
		JSONArray before = json.getJSONArray("fields");
		JSONArray after = sent.serializeToJSONObject().getJSONArray("fields");
		assertEquals(fields.size(), after.length());
		for (int i = 0; i < before.length(); i++) {
			assertEquals(before.getJSONObject(i).get("fieldId"), after.getJSONObject(i).get("fieldId"));
			assertEquals(before.getJSONObject(i).getJSONObject("componentVals").toString(), after.getJSONObject(i).getJSONObject("componentVals").toString());
		}
	}

	/** Attributes come in attribute id order (the password field reads pwdLastSet, type, text by position); empty required fields are named. */
	@Test
	public void attributesAndRequiredFields() {
		FcFormDataContainer container = form(5L);
		FcLayoutField password = container.get(2015L);
		assertTrue(password.getIComponent() instanceof FcPassword);
		assertEquals("pwdLastSet", password.getFcAttributeList().get(0).getAttribLdapName());
		assertEquals("password", password.getFcAttributeList().get(2).getAttribLdapName());
		assertEquals("SAM_ACCOUNT_NAME", container.get(2006L).getFcAttributeList().get(0).getAttribColumnName());

		FcIamApps apps = new FcIamApps(5L);
		ArrayList<Long> mandatory = FcValidation.getConsolidatedMandatoryList(new JSONArray().put(1), apps);
		assertTrue(mandatory.contains(2004L) && mandatory.contains(2006L) && !mandatory.contains(2001L));
		((FcSingleLine) container.get(2004L).getIComponent()).setValue("Anna Berg");
		String message = FcValidation.getValidationStatusMsg(5L, container, rb, mandatory, apps);
		assertTrue(message, message.contains(rb.getString("admp.common.attrib_disp_name.sam_name")));
		((FcSingleLine) container.get(2006L).getIComponent()).setValue("aberg");
		assertEquals("", FcValidation.getValidationStatusMsg(5L, container, rb, mandatory, apps));
	}

	/** A stored rule of the user modification layout: when the department is Sales (any case) the title becomes Seller, otherwise it stays. */
	@Test
	public void ruleFillsResultField() throws Exception {
		MgmtRule rule = new MgmtRule();
		rule.init(new JSONObject().put("ruleId", 1).put("ruleName", "sales titles").put("domainName", "corp.test").put("fieldsDetails", new JSONArray()
				.put(new JSONObject().put("fieldId", 2511).put("isRulingField", true).put("matchCriteriaId", 1).put("fieldValues", new JSONArray().put(new JSONObject().put("value", "Sales"))))
				.put(new JSONObject().put("fieldId", 2510).put("isRulingField", false).put("fieldValues", new JSONArray().put(new JSONObject().put("value", "Seller"))))));
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		Long ruleId = rule.addRow(dataObject);
		Row mapping = new Row("FcRulesToLayoutsMapping");
		mapping.set("RULE_ID", ruleId);
		mapping.set("LAYOUT_ID", 6L);
		dataObject.addRow(mapping);
		CommonUtil.getPersistence().add(dataObject);
		try {
			MgmtRule stored = new MgmtRule();
			stored.init(ruleId, rb);
			assertEquals(2, stored.getMgmtRuleFieldList().size());

			FcFormDataContainer sales = form(6L);
			((FcSingleLine) sales.get(2511L).getIComponent()).setValue("sales");
			MgmtRuleFlow.applyMgmtRulesInLayout(6L, sales, rb, null, null, null, "", "corp.test");
			assertEquals("Seller", ((FcSingleLine) sales.get(2510L).getIComponent()).getValue());

			FcFormDataContainer support = form(6L);
			((FcSingleLine) support.get(2511L).getIComponent()).setValue("Support");
			MgmtRuleFlow.applyMgmtRulesInLayout(6L, support, rb, null, null, null, "", "corp.test");
			assertEquals("", ((FcSingleLine) support.get(2510L).getIComponent()).getValue());
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection()) {
				for (String table : new String[]{"FcRulesToLayoutsMapping", "FcFieldsInRuleDetails", "ADMPMgmtRules"}) {
					try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE RULE_ID = ?")) {
						ps.setLong(1, ruleId);
						ps.executeUpdate();
					}
				}
			}
		}
	}
}
