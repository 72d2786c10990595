/*
 * Runs MailboxRightsAction directly with a Struts mapping, a ReportBean form and mock servlet
 * objects: it adds two access entries, then deletes the first. The same form goes to both calls,
 * so the ACL list read after the add is the list the delete changes.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.sym.adsm.common.server.admin.ServletCalls;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.struts.action.ActionMapping;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rights list of the mailbox rights form through /MailboxRights.do (Struts, methodToCall): rights added per SID and permission, one removed again. */
public class MailboxRightsActionTest {

	@BeforeClass
	public static void start() throws Exception {
		PersistenceInitializer.initialize(System.getProperty("server.home"));
	}

	@Test
	public void addAndDeleteRights() throws Exception {
		ServletCalls calls = new ServletCalls();
		ReportBean form = new ReportBean();
		ActionMapping mapping = new ActionMapping();
		// Names methodToCall as the request parameter that carries the method to run, matching the
		// requests below.
		mapping.setParameter("methodToCall");
		MailboxRightsAction action = new MailboxRightsAction();

		action.execute(mapping, form, calls.request("/MailboxRights.do", "methodToCall", "addMailBoxRightAces", "domainName", "corp.test", "selectedSID", "%userName%",
				"selectedPermissions", "1x0;131072x1", "selectedFlag", "2"), calls.response());
		ArrayList acl = (ArrayList) ((BeanMap) form.get("props")).get("MBR_ACL");
		assertEquals(2, acl.size());
		Properties deny = (Properties) acl.get(1);
		assertEquals(131072L, deny.get("ACCESS_MASK"));
		assertEquals(1L, deny.get("ACE_TYPE"));
		assertEquals(2L, deny.get("INHERIT_TYPE_FLAG"));
		assertTrue(calls.body(), calls.body().contains("ACCESS_MASK=\"131072\""));

		action.execute(mapping, form, calls.request("/MailboxRights.do", "methodToCall", "deleteMailBoxRightAces", "index", "0"), calls.response());
		// Deleting index 0 moves the former second entry to index 0.
		assertEquals(1, acl.size());
		assertEquals(131072L, ((Properties) acl.get(0)).get("ACCESS_MASK"));
	}
}
