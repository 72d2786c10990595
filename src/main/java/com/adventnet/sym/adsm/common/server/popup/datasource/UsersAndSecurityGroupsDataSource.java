package com.adventnet.sym.adsm.common.server.popup.datasource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The users and security groups that may act for a mailbox. The built-in principals below have
 * the same SID in every domain, so a popup over several domains keeps only the current domain's
 * entry of each.
 */
public class UsersAndSecurityGroupsDataSource {

	public static final Set<String> wellKnownSids = new HashSet<String>(Arrays.asList(
			"S-1-1-0", "S-1-5-7", "S-1-5-11", "S-1-5-18", "S-1-5-32-544", "S-1-5-32-545", "S-1-5-32-546",
			"S-1-5-32-548", "S-1-5-32-549", "S-1-5-32-550", "S-1-5-32-551", "S-1-5-32-554"));
}
