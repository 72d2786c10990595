/*
 * Tests the form layout layer against the seeded database. A layout is built from its id and
 * loaded into a form container, and the category's management handler then sets the fields'
 * attributes; after that the form is validated, authorized, filled by management rules or sent
 * through the form servlet. The bundle rb is loaded once in open() after persistence starts, and
 * every test and the form() helper depend on that order. Tests that insert rows or start a
 * directory server undo them in finally blocks, so later tests see the seed data unchanged.
 */
package com.adventnet.sym.adsm.common.server.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcPassword;
import com.adventnet.sym.adsm.common.server.layout.component.FcSingleLine;
import com.adventnet.sym.adsm.common.server.layout.rule.MgmtRule;
import com.adventnet.sym.adsm.common.server.template.ADSMLayoutDataProvider;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.layout.MgmtRuleFlow;
import com.adventnet.sym.adsm.common.webclient.template.templateuicomponent.ADMPSelectComponent;
import com.manageengine.ads.fw.common.templates.TemplateComponent;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;


import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Entry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.DomainControllerStandIn;

/** Forms built from the seed rows, their required fields and attributes, and management rules filling them. */
public class FcLayoutTest {

	/**
	 * Shared by all tests and the form() helper; it stays null until open() has run.
	 */
	private static AdventNetResourceBundle rb;

	@BeforeClass
	public static void open() throws Exception {
		// Persistence starts first, before the bundle is fetched and before any test reads layout
		// rows.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		rb = ResourceBundleMgr.getInstance().getBundle();
	}

	/**
	 * Returns the form of a template category built from its all-fields system-default layout for
	 * domain corp.test; tests then read its fields by field id.
	 */
	private static FcFormDataContainer form(Long templateCategoryId) {
		Long layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, FcExecuteActionConstants.ALL_FIELDS_SYSTEM_DEFAULT_TEMPLATE_EXEC_TYPE);
		FcFormDataContainer container = new FcFormDataContainer();
		// Attributes are set only after init, so updateFieldsAttributes must follow it on the same
		// container.
		container.init(new FcLayout(layoutId, rb, "corp.test"), true);
		FcExecuteFormFlow.getMgmtHandlerInstance(templateCategoryId).updateFieldsAttributes(container);
		return container;
	}

	/** The user creation form: the default layout's fields in display order with the component classes FcComponents names, and its JSON read back as the client sends it. */
	@Test
	public void formLayoutFromSeedRows() {
		// Category 5 with a null exec type gives its default layout, whose first field in display
		// order must be 2001.
		FcLayout layout = new FcLayout(FcDefaultLayoutHandler.getDefaultLayoutId(5L, null), rb, "corp.test");
		ArrayList<FcLayoutField> fields = layout.getFcLayoutFields();
		assertEquals(Long.valueOf(2001), fields.get(0).getFieldId());
		for (FcLayoutField field : fields) {
			// Every field must be an FcSingleLine except 2015 (the password component, checked in
			// the next test) and 2008; the assertion message is the failing field id.
			assertTrue(field.getFieldId() + "", field.getIComponent() instanceof FcSingleLine || field.getFieldId() == 2015L || field.getFieldId() == 2008L);
		}
		JSONObject json = layout.serializeToJSONObject();
		// The layout is rebuilt from a reparsed string, not from the json object itself, so the
		// copy shares no JSON objects with the original, as with a client post.
		FcLayout sent = new FcLayout();
		sent.init(new JSONObject(json.toString()));
		JSONArray before = json.getJSONArray("fields");
		JSONArray after = sent.serializeToJSONObject().getJSONArray("fields");
		assertEquals(fields.size(), after.length());
		// Each field must keep its id and its componentVals; these are compared as JSON text, so
		// the key order inside componentVals counts too.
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
		// Indexes 0 and 2 follow attribute id order; index 1, the type attribute, is not checked
		// here.
		assertEquals("pwdLastSet", password.getFcAttributeList().get(0).getAttribLdapName());
		assertEquals("password", password.getFcAttributeList().get(2).getAttribLdapName());
		assertEquals("SAM_ACCOUNT_NAME", container.get(2006L).getFcAttributeList().get(0).getAttribColumnName());

		FcIamApps apps = new FcIamApps(5L);
		// The array [1] is the list of selected IAM apps; the consolidated list must hold fields
		// 2004 and 2006 but not 2001.
		ArrayList<Long> mandatory = FcValidation.getConsolidatedMandatoryList(new JSONArray().put(1), apps);
		assertTrue(mandatory.contains(2004L) && mandatory.contains(2006L) && !mandatory.contains(2001L));
		((FcSingleLine) container.get(2004L).getIComponent()).setValue("Anna Berg");
		// With only 2004 filled, the message must name the SAM account name's display text,
		// because 2006 is still empty.
		String message = FcValidation.getValidationStatusMsg(5L, container, rb, mandatory, apps);
		assertTrue(message, message.contains(rb.getString("admp.common.attrib_disp_name.sam_name")));
		((FcSingleLine) container.get(2006L).getIComponent()).setValue("aberg");
		// An empty string is the result once both required fields hold values.
		assertEquals("", FcValidation.getValidationStatusMsg(5L, container, rb, mandatory, apps));
	}

	/** A technician with no delegation in the domain gets the fields that need an action read-only. */
	@Test
	public void fieldsOfAnUndelegatedDomainAreReadOnly() {
		FcFormDataContainer container = form(5L);
		// Giving field 2004 an action id makes it a field whose action needs delegation, so
		// fillAuthorizedFields checks it.
		container.get(2004L).setActionId(1000L);
		// The returned list holds the ids of the unauthorized fields, and each such field is also
		// flagged on the container itself.
		ArrayList unauthorized = FcExecuteFormFlow.fillAuthorizedFields(new ADMPAuthObject(990777L), container, 5L, "corp.test", null);
		assertTrue(unauthorized.contains(2004L) && !container.get(2004L).getIsAuthorized());
	}

	/** A stored rule of the user modification layout: when the department is Sales (any case) the title becomes Seller, otherwise it stays. */
	@Test
	public void ruleFillsResultField() throws Exception {
		MgmtRule rule = new MgmtRule();
		// Field 2511 is the ruling field, with match criterion 1 and value Sales; field 2510 is
		// the result field, which gets Seller.
		rule.init(new JSONObject().put("ruleId", 1).put("ruleName", "sales titles").put("domainName", "corp.test").put("fieldsDetails", new JSONArray()
				.put(new JSONObject().put("fieldId", 2511).put("isRulingField", true).put("matchCriteriaId", 1).put("fieldValues", new JSONArray().put(new JSONObject().put("value", "Sales"))))
				.put(new JSONObject().put("fieldId", 2510).put("isRulingField", false).put("fieldValues", new JSONArray().put(new JSONObject().put("value", "Seller"))))));
		DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
		// addRow puts the rule rows into dataObject and returns the new rule id. The mapping row
		// ties that id to layout 6, so applyMgmtRulesInLayout(6L, ...) finds the rule, and all
		// rows are persisted in one add.
		Long ruleId = rule.addRow(dataObject);
		Row mapping = new Row("FcRulesToLayoutsMapping");
		mapping.set("RULE_ID", ruleId);
		mapping.set("LAYOUT_ID", 6L);
		dataObject.addRow(mapping);
		CommonUtil.getPersistence().add(dataObject);
		try {
			MgmtRule stored = new MgmtRule();
			stored.init(ruleId, rb);
			// Reloading by id must give back both field entries, the ruling one and the result
			// one.
			assertEquals(2, stored.getMgmtRuleFieldList().size());

			FcFormDataContainer sales = form(6L);
			((FcSingleLine) sales.get(2511L).getIComponent()).setValue("sales");
			// The lowercase value "sales" still matches the rule value Sales, so field 2510 is set
			// to Seller.
			MgmtRuleFlow.applyMgmtRulesInLayout(6L, sales, rb, null, null, null, "", "corp.test");
			assertEquals("Seller", ((FcSingleLine) sales.get(2510L).getIComponent()).getValue());

			FcFormDataContainer support = form(6L);
			((FcSingleLine) support.get(2511L).getIComponent()).setValue("Support");
			MgmtRuleFlow.applyMgmtRulesInLayout(6L, support, rb, null, null, null, "", "corp.test");
			// A department that does not match leaves the title at the empty value it starts with.
			assertEquals("", ((FcSingleLine) support.get(2510L).getIComponent()).getValue());
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection()) {
				// Mapping and field-detail rows go before the rule row, all selected by rule id,
				// so layout 6 carries no rule for later tests.
				for (String table : new String[]{"FcRulesToLayoutsMapping", "FcFieldsInRuleDetails", "ADMPMgmtRules"}) {
					// Only table names from the fixed array are joined into the SQL; the rule id
					// is bound as a parameter.
					try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE RULE_ID = ?")) {
						ps.setLong(1, ruleId);
						ps.executeUpdate();
					}
				}
			}
		}
	}

	/** A user creation layout with a country (saved: Germany) and an account-expires field (saved: never) loads through /FcExecuteForm.do with the countries and expiry choices, the saved ones selected; the user created from it gets the country's co, c and countryCode, and the description of its multi-line field. */
	@Test
	public void countryAndAccountExpiresFields() throws Exception {
		InMemoryDirectoryServer directory = directory();
		// A base-36 timestamp tag makes the user's CN and sAMAccountName differ between runs.
		String tag = Long.toString(System.currentTimeMillis(), 36);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Layout 91401 is in category 5 with exec type 3 and IAM apps [1]. Its fields are 2004
			// and 2006 (mandatory), then 2014, 2037 on component 15, 2038 on component 20, and
			// 2008 on component 2.
			st.executeUpdate("INSERT INTO FcLayout (LAYOUT_ID, LAYOUT_NAME, TEMPLATE_CATEGORY_ID, DEFAULT_VALUE, EXEC_TYPE, SELECTED_IAM_APPS) VALUES (91401, 'h14 country layout', 5, 0, 3, '[1]')");
			st.executeUpdate("INSERT INTO FcLayoutFields (LAYOUT_FIELD_ID, LAYOUT_ID, FIELD_ID, COMPONENT_ID, DISPLAY_ORDER, IS_MANDATORY) VALUES (9140101, 91401, 2004, 1, 1, TRUE), (9140102, 91401, 2006, 1, 2, TRUE), "
					+ "(9140103, 91401, 2014, 1, 3, FALSE), (9140104, 91401, 2037, 15, 4, FALSE), (9140105, 91401, 2038, 20, 5, FALSE), (9140106, 91401, 2008, 2, 6, FALSE)");
			// These saved values are what the loaded layout must show as preselected: Germany for
			// the country and expiry type -1.
			st.executeUpdate("INSERT INTO FcCountryVals (LAYOUT_FIELD_ID, COUNTRY_NAME) VALUES (9140104, 'Germany')");
			st.executeUpdate("INSERT INTO FcAccountExpiresVals (LAYOUT_FIELD_ID, EXPIRY_TYPE, EXPIRY_VALUE, FORMAT_TYPE) VALUES (9140105, '-1', -1, '-')");
		}
		try {
			ServletCalls session = ServletCalls.asAdmin();
			// The layout is fetched as the admin session would fetch it, for category 5 and domain
			// corp.test.
			JSONObject layout = call(session, "getLayout", "layoutId", "91401", "templateCategoryId", "5", "domainName", "corp.test");
			JSONArray fields = layout.getJSONArray("fields");
			JSONObject country = null;
			JSONObject expires = null;
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				long fieldId = field.getLong("fieldId");
				JSONObject values = field.getJSONObject("componentVals");
				if (fieldId == 2004L || fieldId == 2006L || fieldId == 2014L || fieldId == 2008L) {
					// Field 2004 gets the tagged name, 2006 the tagged account name, 2008 the
					// description, and 2014 the container DN; the user entry is looked up under
					// that DN below.
					values.put("value", fieldId == 2004L ? "Gerd Huber " + tag : fieldId == 2006L ? "gh" + tag : fieldId == 2008L ? "Works in sales" : "CN=Users,DC=corp,DC=test");
				} else if (fieldId == 2037L) {
					country = values;
				} else if (fieldId == 2038L) {
					expires = values;
				}
			}
			// Germany must be the single selected option, with value 276; that value comes back
			// below as the user's countryCode, and more than 200 options means the full country
			// list was loaded.
			assertEquals("[276]", selected(country).toString());
			assertTrue(country.getJSONArray("FcOption").length() > 200);
			assertEquals("[-1]", selected(expires).toString());
			// The second expiry option must carry the never-expires label from the bundle.
			assertEquals(rb.getString("admp.mgmt.fc_layout.component_text.never_expires"), expires.getJSONArray("FcOption").getJSONObject(1).getString("label"));

			// The values were put into componentVals objects that still belong to layout, so
			// posting layout as a string sends the filled form.
			JSONObject result = call(session, "executeForm", "layout", layout.toString());
			assertEquals(result.toString(), "SUCCESS", result.getString("status"));
			Entry user = directory.getEntry("CN=Gerd Huber " + tag + ",CN=Users,DC=corp,DC=test");
			assertEquals("Germany", user.getAttributeValue("co"));
			// One chosen country fills three attributes: co with the name, c with the two-letter
			// code, and countryCode with the option value.
			assertEquals("DE", user.getAttributeValue("c"));
			assertEquals("276", user.getAttributeValue("countryCode"));
			assertEquals("Works in sales", user.getAttributeValue("description"));
		} finally {
			try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
				// Rows of the value tables go before the layout fields, and the layout row goes
				// last.
				st.executeUpdate("DELETE FROM FcCountryVals WHERE LAYOUT_FIELD_ID = 9140104");
				st.executeUpdate("DELETE FROM FcAccountExpiresVals WHERE LAYOUT_FIELD_ID = 9140105");
				st.executeUpdate("DELETE FROM FcLayoutFields WHERE LAYOUT_ID = 91401");
				st.executeUpdate("DELETE FROM FcLayout WHERE LAYOUT_ID = 91401");
			}
			directory.shutDown(true);
		}
	}

	/** The distribution group forms open through /FcExecuteForm.do with their default layouts; the group created from the creation form is a universal group without the security bit, with its description and mail. */
	@Test
	public void distributionGroupForms() throws Exception {
		InMemoryDirectoryServer directory = directory();
		String tag = Long.toString(System.currentTimeMillis(), 36);
		try {
			ServletCalls session = ServletCalls.asAdmin();
			// Layout 21 must give three fields, with 3503 first.
			JSONArray modification = call(session, "getLayout", "layoutId", "21", "domainName", "corp.test").getJSONArray("fields");
			assertEquals(3, modification.length());
			assertEquals(3503L, modification.getJSONObject(0).getLong("fieldId"));
			JSONObject layout = call(session, "getLayout", "layoutId", "16", "domainName", "corp.test");
			// Values are keyed by field id as strings, because ids are matched through toString
			// below whatever JSON type they were serialized as.
			JSONObject values = new JSONObject().put("3401", "Sales News " + tag).put("3402", "sn" + tag).put("3403", "News of the sales team").put("3404", "sn" + tag + "@corp.test")
					.put("3408", "CN=Users,DC=corp,DC=test").put("3409", "universal");
			JSONArray fields = layout.getJSONArray("fields");
			for (int i = 0; i < fields.length(); i++) {
				JSONObject field = fields.getJSONObject(i);
				if (values.has(field.get("fieldId").toString())) {
					field.getJSONObject("componentVals").put("value", values.getString(field.get("fieldId").toString()));
				}
			}
			JSONObject result = call(session, "executeForm", "layout", layout.toString());
			assertEquals(result.toString(), "SUCCESS", result.getString("status"));
			Entry group = directory.getEntry("CN=Sales News " + tag + ",CN=Users,DC=corp,DC=test");
			// A groupType of 8 carries only the universal scope flag; a security group would also
			// set the sign bit and read negative.
			assertEquals("8", group.getAttributeValue("groupType"));
			assertEquals("News of the sales team", group.getAttributeValue("description"));
			assertEquals("sn" + tag + "@corp.test", group.getAttributeValue("mail"));
		} finally {
			directory.shutDown(true);
		}
	}

	/** The directory stand-in, started on a free port, as the domain controller of corp.test. */
	private static InMemoryDirectoryServer directory() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getListenPort for the
		// domain row.
		InMemoryDirectoryServer directory = DomainControllerStandIn.start(0);
		try (Connection con = RelationalAPI.getInstance().getConnection(); Statement st = con.createStatement()) {
			// Earlier rows for corp.test are removed first, so each call leaves one domain row and
			// one controller row that point at the current server's port.
			st.executeUpdate("DELETE FROM ADSMDCConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("DELETE FROM ADSMDomainConfiguration WHERE DOMAIN_NAME = 'corp.test'");
			st.executeUpdate("INSERT INTO ADSMDomainConfiguration (DOMAIN_NAME, DOMAIN_DNS_NAME, DEFAULT_NAMING_CONTEXT, PORT, IS_DEFAULT_DOMAIN) VALUES ('corp.test', 'corp.test', 'DC=corp,DC=test', " + directory.getListenPort() + ", TRUE)");
			st.executeUpdate("INSERT INTO ADSMDCConfiguration (DOMAIN_NAME, DOMAIN_CONTROLLER_NAME, PRIORITY_ID) VALUES ('corp.test', '127.0.0.1', 1)");
		}
		return directory;
	}

	/** The values of the selected options of a component's "FcOption" list. */
	private static ArrayList<String> selected(JSONObject componentVals) {
		// Option order is kept, and the list is empty when no option is selected; getBoolean
		// throws if an option lacks isSelected.
		ArrayList<String> values = new ArrayList<String>();
		JSONArray options = componentVals.getJSONArray("FcOption");
		for (int i = 0; i < options.length(); i++) {
			if (options.getJSONObject(i).getBoolean("isSelected")) {
				values.add(options.getJSONObject(i).getString("value"));
			}
		}
		return values;
	}

	/** A request to /FcExecuteForm.do?methodToCall=method of the given session; the JSON it answers. */
	private static JSONObject call(ServletCalls session, String method, String... params) throws Exception {
		// params are name-value pairs in turn; the answer must be JSON text, or the JSONObject
		// constructor throws.
		return new JSONObject(session.dispatch(FcExecuteFormFlow.class, "/FcExecuteForm.do", method, params));
	}

	/** A template drop-down stored without a parameter name offers the options of its properties. */
	@Test
	public void selectWithoutParameterName() throws Exception {
		WritableDataObject template = new WritableDataObject();
		Row row = new Row("ADSTemplateUIComponent");
		row.set("UI_COMPONENT_ID", 1L);
		// No PARAM_NAME is set, so the options can come only from the options list in PROPERTIES.
		row.set("PROPERTIES", "{\"options\":[{\"CLIENT_VALUE\":\"Sales\",\"SERVER_VALUE\":\"Sales\"}]}");
		template.addRow(row);
		ADMPSelectComponent select = new ADMPSelectComponent();
		select.init(template, 1L);
		// The first select field must carry the server value of the single stored option.
		assertEquals("Sales", select.toJSON().getJSONArray("selectFields").getJSONObject(0).getString("SERVER_VALUE"));
	}

	/** A naming format drop-down of a template with an e-mail component, for a category without naming formats: no options and no preselected format. */
	@Test
	public void namingFormatsWithEmailComponentAndNoFormats() throws Exception {
		WritableDataObject template = new WritableDataObject();
		Row row = new Row("ADSTemplateUIComponent");
		row.set("UI_COMPONENT_ID", 1L);
		// PARAM_NAME NamingFormat makes this a naming format drop-down.
		row.set("PARAM_NAME", "NamingFormat");
		template.addRow(row);
		ADSMLayoutDataProvider provider = new ADSMLayoutDataProvider();
		TemplateComponent email = new TemplateComponent();
		// Registering the component under AD_E_MAIL in the provider's container gives the template
		// an e-mail component.
		email.init("AD_E_MAIL", true, true, provider);
		provider.getTemplateComponentContainer().put("AD_E_MAIL", email);
		// The local subclass exposes getSelectFields for the shown template row, which the class
		// captures from the enclosing method.
		class Select extends ADMPSelectComponent {
			JSONArray options() throws Exception {
				return getSelectFields(template);
			}
		}
		Select select = new Select();
		// The provider is set before init, so init already sees the e-mail component.
		select.layoutDataProvider = provider;
		select.init(template, 1L);
		assertEquals(0, select.options().length());
		// With no formats to choose from, the value is the empty string.
		assertEquals("", select.getValue());
	}
}
