/*
 * Exercises NotificationTemplateAction and NotificationProfileAction through one administrator
 * ServletCalls, comparing answers with the statusCode constants of NotificationConstants.
 * Templates are saved first because every profile names template ids from the template list. The
 * first test checks saves, an empty name, a duplicate name, tag-filtered lists and a refused
 * delete of a template in use. The second test checks that a profile with rule criteria or
 * template ids that cannot be read is not stored, and that a failed edit leaves the saved
 * profile's templates as they were. A base-36 timestamp tag keeps each list to one test's rows.
 */
package com.adventnet.sym.adsm.common.webclient.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/** The notification template and profile screens of the administrator: two of each saved and listed, one refused for its empty name. */
public class NotificationScreensTest {

	private static ServletCalls calls;

	@BeforeClass
	public static void start() throws Exception {
		// Persistence is initialized before asAdmin, which builds the administrator's calls on top
		// of it.
		PersistenceInitializer.initialize(System.getProperty("server.home"));
		calls = ServletCalls.asAdmin();
	}

	/** /path.do?methodToCall=method of the administrator's session; the JSON it answers. */
	private static JSONObject call(String path, Class<?> handler, String method, String... params) throws Exception {
		// For example, ("NotificationTemplateAction", ...) dispatches to
		// "/NotificationTemplateAction.do".
		return new JSONObject(calls.dispatch(handler, "/" + path + ".do", method, params));
	}

	private static int saveTemplate(String name) throws Exception {
		// templateId 0 makes this a new template for the management module in email format. The
		// subject and content carry the %jsp.login.user_name% placeholder, and there is one custom
		// address.
		JSONObject template = new JSONObject().put("templateId", 0).put("templateName", name).put("moduleCategory", NotificationConstants.NOTIFICATION_TEMPLATE_MODULE_MANAGEMENT)
				.put("templateFormatId", NotificationConstants.EMAIL_FORMAT_ID).put("subject", "Created %jsp.login.user_name%").put("content", "The user %jsp.login.user_name% was created.")
				.put("customEmails", new JSONArray().put("helpdesk@corp.test"));
		return call("NotificationTemplateAction", NotificationTemplateAction.class, "saveTemplate", "params", template.toString()).getInt("statusCode");
	}

	@Test
	public void templatesAndProfiles() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), saveTemplate("Template A " + tag));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), saveTemplate("Template B " + tag));
		// The empty name fails with CREATE_TEMPLATE_FAILURE and is not stored.
		assertEquals(NotificationConstants.CREATE_TEMPLATE_FAILURE.intValue(), saveTemplate(""));
		// Reusing Template A's name after it exists gives DUPLICATE_TEMPLATE_NAME instead of the
		// general failure.
		assertEquals(NotificationConstants.DUPLICATE_TEMPLATE_NAME.intValue(), saveTemplate("Template A " + tag));
		JSONArray templates = call("NotificationTemplateAction", NotificationTemplateAction.class, "listTemplateRows", "params",
				new JSONObject().put("startIndex", 1).put("range", 25).put("searchText", tag).toString()).getJSONArray("tableData");
		// Only the two successful saves are listed, with Template A first.
		assertEquals(2, templates.length());
		assertEquals("Template A " + tag, templates.getJSONObject(0).getString("MGMT_NOTIFY_TEMPLATE_NAME"));
		// Template A's id is the one both profiles below select and the one the delete at the end
		// targets.
		long templateId = templates.getJSONObject(0).getLong("templateId");

		for (String name : new String[] { "Profile A " + tag, "Profile B " + tag }) {
			// profileId "0" makes a new profile. selectedTemplateIds is a comma-separated string
			// of ids, here just one, with an empty rules list.
			JSONObject profile = new JSONObject().put("profileId", "0").put("profileName", name).put("selectedTemplateIds", String.valueOf(templateId))
					.put("ruleCriteria", new JSONObject().put("rulesList", new JSONArray()));
			// Profile saves report success with the same CREATE_TEMPLATE_SUCCESS constant that
			// template saves use.
			assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call("NotificationProfileAction", NotificationProfileAction.class, "saveProfile", "params", profile.toString()).getInt("statusCode"));
		}
		// This profile has an empty name and no ruleCriteria at all.
		JSONObject empty = new JSONObject().put("profileId", "0").put("profileName", "").put("selectedTemplateIds", String.valueOf(templateId));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_FAILURE.intValue(), call("NotificationProfileAction", NotificationProfileAction.class, "saveProfile", "params", empty.toString()).getInt("statusCode"));
		JSONArray profiles = call("NotificationProfileAction", NotificationProfileAction.class, "listProfileRows", "params",
				new JSONObject().put("startIndex", 1).put("range", 25).put("searchText", tag).toString()).getJSONArray("tableData");
		assertEquals(2, profiles.length());
		// Row 1 (Profile B) lists its templates by name, and toList turns the JSON array into a
		// Java list for contains.
		assertTrue(profiles.getJSONObject(1).getJSONArray("ASSOCIATED_TEMPLATES").toList().contains("Template A " + tag));

		// a template that a profile sends cannot be deleted
		JSONObject deleted = call("NotificationTemplateAction", NotificationTemplateAction.class, "deleteTemplate", "templateId", String.valueOf(templateId));
		// Both profiles select Template A, so deleting it answers DELETE_MGMT_TEMPLATE_FAILURE.
		assertEquals(NotificationConstants.DELETE_MGMT_TEMPLATE_FAILURE.intValue(), deleted.getInt("statusCode"));
	}

	/**
	 * A profile whose rules or template ids do not read is refused: a new one is not saved, and an
	 * edit leaves the saved profile's templates as they were.
	 */
	@Test
	public void anUnreadableProfileIsRefused() throws Exception {
		String tag = Long.toString(System.currentTimeMillis(), 36);
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), saveTemplate("Template C " + tag));
		// Only Template C carries this run's tag, so row 0 is its id.
		long templateId = call("NotificationTemplateAction", NotificationTemplateAction.class, "listTemplateRows", "params",
				new JSONObject().put("startIndex", 1).put("range", 25).put("searchText", tag).toString()).getJSONArray("tableData").getJSONObject(0).getLong("templateId");
		// ruleCriteria is an empty string instead of an object holding rulesList.
		JSONObject unreadableRules = new JSONObject().put("profileId", "0").put("profileName", "Profile D " + tag).put("selectedTemplateIds", String.valueOf(templateId)).put("ruleCriteria", "");
		assertEquals(NotificationConstants.CREATE_TEMPLATE_FAILURE.intValue(), call("NotificationProfileAction", NotificationProfileAction.class, "saveProfile", "params", unreadableRules.toString()).getInt("statusCode"));
		JSONObject profile = new JSONObject().put("profileId", "0").put("profileName", "Profile C " + tag).put("selectedTemplateIds", String.valueOf(templateId))
				.put("ruleCriteria", new JSONObject().put("rulesList", new JSONArray()));
		assertEquals(NotificationConstants.CREATE_TEMPLATE_SUCCESS.intValue(), call("NotificationProfileAction", NotificationProfileAction.class, "saveProfile", "params", profile.toString()).getInt("statusCode"));
		JSONObject search = new JSONObject().put("startIndex", 1).put("range", 25).put("searchText", tag);
		JSONArray profiles = call("NotificationProfileAction", NotificationProfileAction.class, "listProfileRows", "params", search.toString()).getJSONArray("tableData");
		// Only Profile C is listed, which shows the refused Profile D was not stored.
		assertEquals(1, profiles.length());
		// This edits the saved profile by its listed id, with the ids "<id>,x", where x is not a
		// number.
		profile.put("profileId", String.valueOf(profiles.getJSONObject(0).getLong("profileId"))).put("selectedTemplateIds", templateId + ",x");
		// An edit that cannot read its ids answers EDIT_TEMPLATE_FAILURE rather than the create
		// failure.
		assertEquals(NotificationConstants.EDIT_TEMPLATE_FAILURE.intValue(), call("NotificationProfileAction", NotificationProfileAction.class, "saveProfile", "params", profile.toString()).getInt("statusCode"));
		profiles = call("NotificationProfileAction", NotificationProfileAction.class, "listProfileRows", "params", search.toString()).getJSONArray("tableData");
		// List.toString of the single name, for example "[Template C abc]", shows the template set
		// is unchanged after the failed edit.
		assertEquals("[Template C " + tag + "]", profiles.getJSONObject(0).getJSONArray("ASSOCIATED_TEMPLATES").toList().toString());
	}
}
