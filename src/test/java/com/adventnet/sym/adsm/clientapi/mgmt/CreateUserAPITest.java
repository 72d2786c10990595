package com.adventnet.sym.adsm.clientapi.mgmt;

import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.call;
import static com.adventnet.sym.adsm.clientapi.mgmt.MgmtAPICalls.directory;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutField;
import com.adventnet.sym.adsm.common.server.layout.component.FcSingleLine;
import com.unboundid.ldap.sdk.SearchScope;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Single user creation through the management REST API: the user creation layout as the client fills and sends it. */
public class CreateUserAPITest {

	@BeforeClass
	public static void start() throws Exception {
		MgmtAPICalls.start();
	}

	@AfterClass
	public static void stop() {
		MgmtAPICalls.stop();
	}

	@Test
	public void aUserIsCreatedFromTheLayout() throws Exception {
		Long layoutId = FcDefaultLayoutHandler.getDefaultLayoutId(5L, null);
		FcLayout layout = new FcLayout(layoutId, ResourceBundleMgr.getInstance().getBundle(), "corp.test");
		// Serialized before any field is filled, so the refusal case at the end sends the same
		// layout with its fields still blank.
		String empty = layout.serializeToJSONObject().toString();
		for (FcLayoutField field : layout.getFcLayoutFields()) {
			// Fields are matched by id. The field with id 2006 gets aberg, the value the directory
			// search below looks for as sAMAccountName.
			if (field.getFieldId() == 2004L) {
				((FcSingleLine) field.getIComponent()).setValue("Anna Berg");
			} else if (field.getFieldId() == 2006L) {
				((FcSingleLine) field.getIComponent()).setValue("aberg");
			}
		}
		// The layout is serialized again after the edits, and it is sent with the same layoutId
		// and template category 5 it was loaded with.
		JSONArray created = call("CreateUser", "layout", layout.serializeToJSONObject().toString(), "layoutId", layoutId.toString(), "templateCategoryId", "5");
		assertEquals(created.toString(), "success", created.getJSONObject(0).getString("status"));
		// The search runs on the in-memory directory itself, so a non-null entry means the API
		// wrote the account there.
		assertNotNull(directory.searchForEntry("DC=corp,DC=test", SearchScope.SUB, "(sAMAccountName=aberg)"));
		// a layout with no name and no logon name creates nothing
		JSONArray refused = call("CreateUser", "layout", empty, "layoutId", layoutId.toString(), "templateCategoryId", "5");
		assertEquals(refused.toString(), "failure", refused.getJSONObject(0).getString("status"));
	}
}
