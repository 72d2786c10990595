/*
 * Stand-in for a Windows domain controller (Active Directory over LDAP): UnboundID's in-memory
 * directory server, schema checking off, loaded from the seed LDIF beside this class
 * (standin/corp-test.ldif on the classpath). On top of the plain LDAP server it keeps the parts of
 * the directory's own behaviour that the product's directory classes rely on: binds by user
 * principal name or DOMAIN\name with the directory's error data for a wrong password, a disabled or a
 * locked account; the stored distinguishedName and name attributes; objectGUID and objectSid for new
 * objects; memberOf kept as the back link of group members; update sequence numbers (uSNCreated,
 * uSNChanged, highestCommittedUSN in the root DSE); the logon data each controller keeps on its own
 * (logonCount, lastLogon, badPwdCount, badPasswordTime); a password written through unicodePwd; the short
 * objectCategory names, the bitwise and in-chain matching rules and the integer order of the update
 * sequence numbers (>= and <= on uSNCreated and uSNChanged) in search filters; a deleted
 * object kept as a tombstone in the Deleted Objects container (isDeleted, lastKnownParent), seen
 * only with the show-deleted control and restored by the directory's restore modify.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedDeleteResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyDNResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyResult;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyRequest;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

public final class DomainControllerStandIn {

	private static final Logger LOGGER = Logger.getLogger(DomainControllerStandIn.class.getName());

	/** The seed directory, a classpath resource beside this class. */
	public static final String SEED_LDIF = "standin/corp-test.ldif";

	private static final String BIT_AND = "1.2.840.113556.1.4.803";
	private static final String BIT_OR = "1.2.840.113556.1.4.804";
	private static final String IN_CHAIN = "1.2.840.113556.1.4.1941";
	private static final String SHOW_DELETED = "1.2.840.113556.1.4.417";

	/** Milliseconds between 1601-01-01 and 1970-01-01, for FILETIME values. */
	private static final long FILETIME_EPOCH_MILLIS = 11644473600000L;

	private final InMemoryDirectoryServer server;
	private final DN domainDN;
	private final String domainDnsName;
	private final String netbiosName;
	private final byte[] domainSid;
	private final AtomicLong usn = new AtomicLong();
	private final AtomicLong nextRid = new AtomicLong(1200);

	private DomainControllerStandIn(List<Entry> seed, int port) throws Exception {
		Entry root = seed.get(0);
		domainDN = root.getParsedDN();
		StringBuilder dns = new StringBuilder();
		for (RDN rdn : domainDN.getRDNs()) {
			if (dns.length() > 0) {
				dns.append('.');
			}
			dns.append(rdn.getAttributeValues()[0]);
		}
		domainDnsName = dns.toString().toLowerCase(Locale.ROOT);
		netbiosName = root.hasAttribute("nETBIOSName") ? root.getAttributeValue("nETBIOSName") : domainDnsName.split("\\.")[0].toUpperCase(Locale.ROOT);
		domainSid = root.getAttributeValueBytes("objectSid");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(domainDN);
		config.setSchema(null);
		config.setEnforceAttributeSyntaxCompliance(false);
		config.setEnforceSingleStructuralObjectClass(false);
		config.setGenerateOperationalAttributes(false);
		config.setReferentialIntegrityAttributes("member", "memberOf", "manager", "managedBy");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
		String configNC = "CN=Configuration," + domainDN;
		config.setCustomRootDSEAttributes(Arrays.asList(
				new Attribute("defaultNamingContext", domainDN.toString()),
				new Attribute("rootDomainNamingContext", domainDN.toString()),
				new Attribute("configurationNamingContext", configNC),
				new Attribute("schemaNamingContext", "CN=Schema," + configNC),
				new Attribute("namingContexts", domainDN.toString(), configNC, "CN=Schema," + configNC),
				new Attribute("dnsHostName", "dc01." + domainDnsName),
				new Attribute("serverName", "CN=DC01,CN=Servers,CN=Default-First-Site-Name,CN=Sites," + configNC),
				new Attribute("dsServiceName", "CN=NTDS Settings,CN=DC01,CN=Servers,CN=Default-First-Site-Name,CN=Sites," + configNC),
				new Attribute("domainFunctionality", "7"),
				new Attribute("forestFunctionality", "7"),
				new Attribute("domainControllerFunctionality", "7"),
				new Attribute("isGlobalCatalogReady", "TRUE"),
				new Attribute("supportedLDAPVersion", "3")));
		config.addInMemoryOperationInterceptor(new DirectoryBehaviour());
		server = new InMemoryDirectoryServer(config);
		load(seed);
	}

	/**
	 * Starts the stand-in on this machine's loopback address from the seed LDIF; port 0 takes a free
	 * port (InMemoryDirectoryServer.getListenPort() tells which).
	 */
	public static InMemoryDirectoryServer start(int port) throws Exception {
		List<Entry> seed = new ArrayList<Entry>();
		InputStream in = DomainControllerStandIn.class.getClassLoader().getResourceAsStream(SEED_LDIF);
		if (in == null) {
			throw new IllegalStateException("Classpath resource " + SEED_LDIF + " not found");
		}
		LDIFReader reader = new LDIFReader(in);
		try {
			Entry e;
			while ((e = reader.readEntry()) != null) {
				seed.add(e);
			}
		} finally {
			reader.close();
		}
		DomainControllerStandIn dc = new DomainControllerStandIn(seed, port);
		dc.server.startListening();
		LOGGER.info("Domain controller stand-in for " + dc.domainDnsName + " listening on port " + dc.server.getListenPort());
		return dc.server;
	}

	/** Fills what the directory keeps itself, then the back links of the seed's group members. */
	private void load(List<Entry> seed) throws LDAPException {
		String now = generalizedTime(new Date());
		for (Entry e : seed) {
			long u = usn.incrementAndGet();
			e.setAttribute("distinguishedName", e.getDN());
			e.setAttribute("name", e.getRDN().getAttributeValues()[0]);
			e.setAttribute("uSNCreated", String.valueOf(u));
			e.setAttribute("uSNChanged", String.valueOf(u));
			if (!e.hasAttribute("whenCreated")) {
				e.setAttribute("whenCreated", now);
			}
			e.setAttribute("whenChanged", e.getAttributeValue("whenCreated"));
			byte[] sid = e.getAttributeValueBytes("objectSid");
			if (sid != null && sid.length == domainSid.length + 4 && startsWith(sid, domainSid)) {
				nextRid.set(Math.max(nextRid.get(), rid(sid) + 1));
			}
		}
		for (Entry e : seed) {
			if (e.hasAttribute("member")) {
				for (String m : e.getAttributeValues("member")) {
					for (Entry target : seed) {
						if (target.getParsedDN().equals(new DN(m))) {
							target.addAttribute("memberOf", e.getDN());
						}
					}
				}
			}
		}
		server.addEntries(seed);
	}

	/** The directory's own behaviour, applied to every request that arrives over LDAP. */
	private final class DirectoryBehaviour extends InMemoryOperationInterceptor {

		@Override
		public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
			SimpleBindRequest bind = request.getRequest();
			String name = bind.getBindDN();
			String password = bind.getPassword() == null ? "" : bind.getPassword().stringValue();
			if (name == null || name.isEmpty()) {
				return;
			}
			Entry account = findAccount(name);
			if (account == null) {
				throw bindError("525");
			}
			if (password.isEmpty()) {
				throw bindError("52e");
			}
			if (!password.equals(account.getAttributeValue("userPassword"))) {
				// A wrong password only counts here. A real domain controller also locks the
				// account by setting lockoutTime once badPwdCount reaches the domain's lockout
				// threshold, when one is set.
				recordLogon(account, false);
				throw bindError("52e");
			}
			long uac = longValue(account, "userAccountControl");
			if ((uac & 0x2) != 0) {
				throw bindError("533");
			}
			// Here any lockoutTime above zero refuses the bind until lockoutTime is written back
			// to 0. A real domain controller also lets the lock lapse once the domain's lockout
			// duration has passed, unless that duration is zero.
			if (longValue(account, "lockoutTime") > 0) {
				throw bindError("775");
			}
			long expires = longValue(account, "accountExpires");
			if (expires > 0 && expires != Long.MAX_VALUE && expires < toFileTime(System.currentTimeMillis())) {
				throw bindError("701");
			}
			if (account.hasAttribute("pwdLastSet") && longValue(account, "pwdLastSet") == 0) {
				throw bindError("773");
			}
			// A real domain controller also keeps lastLogonTimestamp, which is replicated to the
			// other controllers. Here it is never set.
			recordLogon(account, true);
			request.setRequest(new SimpleBindRequest(account.getDN(), password, bind.getControls()));
		}

		/**
		 * The logon data this controller keeps on its own (not replicated, no update sequence
		 * number): a logon counts in logonCount and lastLogon, a wrong password in badPwdCount and
		 * badPasswordTime.
		 */
		private void recordLogon(Entry account, boolean success) throws LDAPException {
			String now = String.valueOf(toFileTime(System.currentTimeMillis()));
			if (success) {
				server.modify(account.getDN(), new Modification(ModificationType.REPLACE, "logonCount", String.valueOf(longValue(account, "logonCount") + 1)),
						new Modification(ModificationType.REPLACE, "lastLogon", now), new Modification(ModificationType.REPLACE, "badPwdCount", "0"));
			} else {
				server.modify(account.getDN(), new Modification(ModificationType.REPLACE, "badPwdCount", String.valueOf(longValue(account, "badPwdCount") + 1)),
						new Modification(ModificationType.REPLACE, "badPasswordTime", now));
			}
		}

		@Override
		public void processSearchRequest(InMemoryInterceptedSearchRequest request) throws LDAPException {
			SearchRequest search = request.getRequest().duplicate();
			Filter filter = rewriteCategory(search.getFilter());
			if (search.hasControl(SHOW_DELETED)) {
				search.setControls(withoutShowDeleted(search.getControls()));
			} else {
				filter = Filter.createANDFilter(filter, Filter.createNOTFilter(Filter.createEqualityFilter("isDeleted", "TRUE")));
			}
			if (usesDirectoryRules(filter)) {
				request.setProperty("filter", filter);
				// The server then matches every entry in scope with (objectClass=*), and
				// processSearchEntry drops those that fail the real filter. So a size limit or a
				// page of paged results counts the scanned entries, not the matches, and a page
				// can come back short. A real domain controller counts only matching entries.
				search.setFilter(Filter.createPresenceFilter("objectClass"));
			} else {
				search.setFilter(filter);
			}
			request.setRequest(search);
		}

		@Override
		public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
			SearchResultEntry entry = result.getSearchEntry();
			if (entry.getDN().isEmpty()) {
				Entry rootDSE = entry.duplicate();
				rootDSE.setAttribute("highestCommittedUSN", String.valueOf(usn.get()));
				rootDSE.setAttribute("currentTime", generalizedTime(new Date()));
				result.setSearchEntry(rootDSE);
				return;
			}
			Filter filter = (Filter) result.getProperty("filter");
			if (filter != null) {
				try {
					if (!matches(filter, server.getEntry(entry.getDN()))) {
						result.setSearchEntry(null);
					}
				} catch (LDAPException e) {
					result.setSearchEntry(null);
				}
			}
		}

		@Override
		public void processAddRequest(InMemoryInterceptedAddRequest request) throws LDAPException {
			Entry entry = request.getRequest().toEntry();
			long u = usn.incrementAndGet();
			String now = generalizedTime(new Date());
			entry.setAttribute("distinguishedName", entry.getDN());
			entry.setAttribute("name", entry.getRDN().getAttributeValues()[0]);
			entry.setAttribute("uSNCreated", String.valueOf(u));
			entry.setAttribute("uSNChanged", String.valueOf(u));
			entry.setAttribute("whenCreated", now);
			entry.setAttribute("whenChanged", now);
			// Here memberOf sent with an add is dropped without an error. A real domain controller
			// refuses to have it written, as processModifyRequest does for a modify.
			entry.removeAttribute("memberOf");
			// An objectGUID sent with the add is kept here, and so is an objectSid, below. A real
			// domain controller assigns both itself and does not take a client's value.
			if (!entry.hasAttribute("objectGUID")) {
				entry.setAttribute("objectGUID", guidBytes(UUID.randomUUID()));
			}
			boolean principal = entry.hasObjectClass("user") || entry.hasObjectClass("group") || entry.hasObjectClass("computer");
			if (principal && !entry.hasAttribute("objectSid")) {
				entry.setAttribute("objectSid", sidWithRid(nextRid.getAndIncrement()));
			}
			if (!entry.hasAttribute("objectCategory")) {
				entry.setAttribute("objectCategory", categoryDN(defaultCategory(entry)));
			}
			// A real domain controller takes a unicodePwd write only over an encrypted connection
			// and checks it against the password policy. This plain LDAP listener takes any value
			// as it comes.
			if (entry.hasAttribute("unicodePwd")) {
				entry.setAttribute("userPassword", decodeUnicodePwd(entry.getAttributeValueBytes("unicodePwd")));
				entry.removeAttribute("unicodePwd");
				entry.setAttribute("pwdLastSet", entry.hasAttribute("pwdLastSet") ? entry.getAttributeValue("pwdLastSet") : String.valueOf(toFileTime(System.currentTimeMillis())));
			}
			// On an add, a real domain controller also fills sAMAccountName when none is given, as
			// well as sAMAccountType, primaryGroupID and instanceType. None of them is set here.
			if (entry.hasObjectClass("user") && !entry.hasAttribute("userAccountControl")) {
				entry.setAttribute("userAccountControl", "546");
			}
			request.setRequest(new AddRequest(entry, request.getRequest().getControls()));
		}

		@Override
		public void processAddResult(InMemoryInterceptedAddResult result) {
			if (result.getResult().getResultCode() != ResultCode.SUCCESS) {
				return;
			}
			Entry added = result.getRequest().toEntry();
			if (added.hasAttribute("member")) {
				updateBackLinks(added.getDN(), new HashSet<String>(), values(added, "member"));
			}
		}

		@Override
		public void processModifyRequest(InMemoryInterceptedModifyRequest request) throws LDAPException {
			ModifyRequest modify = request.getRequest().duplicate();
			modify.setControls(withoutShowDeleted(modify.getControls()));
			if (isRestore(modify)) {
				request.setRequest(restore(modify));
				return;
			}
			List<Modification> mods = new ArrayList<Modification>();
			boolean touchesMembers = false;
			for (Modification mod : modify.getModifications()) {
				String attr = mod.getAttributeName();
				if (attr.equalsIgnoreCase("unicodePwd")) {
					// A DELETE of unicodePwd, the old password in a user's own change, is skipped
					// here without any check. The last value of an added or replaced unicodePwd
					// becomes the password. A real domain controller refuses the change when the
					// old password is wrong.
					if (mod.getModificationType() != ModificationType.DELETE) {
						mods.add(new Modification(ModificationType.REPLACE, "userPassword", decodeUnicodePwd(mod.getValueByteArrays()[mod.getValueByteArrays().length - 1])));
						mods.add(new Modification(ModificationType.REPLACE, "pwdLastSet", String.valueOf(toFileTime(System.currentTimeMillis()))));
					}
					continue;
				}
				if (attr.equalsIgnoreCase("memberOf") || attr.equalsIgnoreCase("distinguishedName") || attr.equalsIgnoreCase("objectGUID")) {
					throw new LDAPException(ResultCode.UNWILLING_TO_PERFORM, "00002016: SvcErr: DSID-031522C9, problem 5003 (WILL_NOT_PERFORM), data 0");
				}
				if (attr.equalsIgnoreCase("member")) {
					touchesMembers = true;
				}
				if (attr.equalsIgnoreCase("lockoutTime") && mod.hasValue() && "0".equals(mod.getValues()[0])) {
					mods.add(new Modification(ModificationType.REPLACE, "badPwdCount", "0"));
				}
				mods.add(mod);
			}
			long u = usn.incrementAndGet();
			mods.add(new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(u)));
			mods.add(new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())));
			if (touchesMembers) {
				Entry before = server.getEntry(modify.getDN());
				request.setProperty("members", before == null ? new HashSet<String>() : values(before, "member"));
			}
			modify.setModifications(mods);
			request.setRequest(modify);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void processModifyResult(InMemoryInterceptedModifyResult result) {
			Set<String> before = (Set<String>) result.getProperty("members");
			if (before == null || result.getResult().getResultCode() != ResultCode.SUCCESS) {
				return;
			}
			try {
				Entry after = server.getEntry(result.getRequest().getDN());
				updateBackLinks(after.getDN(), before, values(after, "member"));
			} catch (LDAPException e) {
				LOGGER.warning("memberOf not updated: " + e.getMessage());
			}
		}

		@Override
		public void processDeleteRequest(InMemoryInterceptedDeleteRequest request) throws LDAPException {
			Entry entry = server.getEntry(request.getRequest().getDN());
			if (entry == null || entry.hasAttribute("isDeleted") || server.countEntriesBelow(entry.getDN()) > 1) {
				return;
			}
			// The deleted object keeps every attribute but memberOf. Meanwhile the library's
			// referential integrity takes its DN out of other entries' member values, so a restore
			// brings no group membership back. A real domain controller either strips most
			// attributes on delete (recycle bin off) or keeps and restores the memberships as well
			// (recycle bin on).
			Entry tombstone = entry.duplicate();
			String guid = uuidText(entry.getAttributeValueBytes("objectGUID"));
			String name = entry.getRDN().getAttributeValues()[0] + "\nDEL:" + guid;
			DN deletedDN = new DN(new RDN("CN", name), new DN("CN=Deleted Objects," + domainDN));
			tombstone.setDN(deletedDN);
			tombstone.removeAttribute(entry.getRDN().getAttributeNames()[0]);
			tombstone.setAttribute("cn", name);
			tombstone.setAttribute("name", name);
			tombstone.setAttribute("distinguishedName", deletedDN.toString());
			tombstone.setAttribute("isDeleted", "TRUE");
			tombstone.setAttribute("lastKnownParent", entry.getParentDNString());
			tombstone.removeAttribute("memberOf");
			tombstone.setAttribute("uSNChanged", String.valueOf(usn.incrementAndGet()));
			tombstone.setAttribute("whenChanged", generalizedTime(new Date()));
			// Tombstones stay here until they are restored. A real domain controller removes them
			// for good once the tombstone lifetime has passed.
			server.add(tombstone);
			request.setProperty("tombstone", deletedDN.toString());
		}

		@Override
		public void processDeleteResult(InMemoryInterceptedDeleteResult result) {
			Object tombstone = result.getProperty("tombstone");
			if (tombstone != null && result.getResult().getResultCode() != ResultCode.SUCCESS) {
				try {
					server.delete(tombstone.toString());
				} catch (LDAPException e) {
					LOGGER.warning("Tombstone " + tombstone + " not removed: " + e.getMessage());
				}
			}
		}

		@Override
		public void processModifyDNRequest(InMemoryInterceptedModifyDNRequest request) throws LDAPException {
			request.setProperty("usn", usn.incrementAndGet());
		}

		@Override
		public void processModifyDNResult(InMemoryInterceptedModifyDNResult result) {
			if (result.getResult().getResultCode() != ResultCode.SUCCESS) {
				return;
			}
			try {
				DN oldDN = new DN(result.getRequest().getDN());
				DN parent = result.getRequest().getNewSuperiorDN() == null ? oldDN.getParent() : new DN(result.getRequest().getNewSuperiorDN());
				DN newDN = new DN(new RDN(result.getRequest().getNewRDN()), parent);
				for (SearchResultEntry e : server.search(newDN.toString(), SearchScope.SUB, "(objectClass=*)").getSearchEntries()) {
					List<Modification> mods = new ArrayList<Modification>();
					mods.add(new Modification(ModificationType.REPLACE, "distinguishedName", e.getDN()));
					if (e.getParsedDN().equals(newDN)) {
						mods.add(new Modification(ModificationType.REPLACE, "name", newDN.getRDN().getAttributeValues()[0]));
						mods.add(new Modification(ModificationType.REPLACE, "uSNChanged", String.valueOf(result.getProperty("usn"))));
						mods.add(new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())));
					}
					server.modify(e.getDN(), mods);
				}
			} catch (LDAPException e) {
				LOGGER.warning("distinguishedName not updated after a rename: " + e.getMessage());
			}
		}
	}

	/** The directory's restore: a modify of a tombstone that removes isDeleted and sets distinguishedName. */
	private boolean isRestore(ModifyRequest modify) {
		boolean removesIsDeleted = false;
		boolean setsDN = false;
		for (Modification m : modify.getModifications()) {
			removesIsDeleted |= m.getAttributeName().equalsIgnoreCase("isDeleted") && m.getModificationType() == ModificationType.DELETE;
			setsDN |= m.getAttributeName().equalsIgnoreCase("distinguishedName") && m.getModificationType() == ModificationType.REPLACE;
		}
		return removesIsDeleted && setsDN;
	}

	/**
	 * Brings the tombstone back as the object at the new DN (keeping its GUID and SID), and returns
	 * the modify that stands for the restore on the restored object.
	 */
	private ModifyRequest restore(ModifyRequest modify) throws LDAPException {
		Entry tombstone = server.getEntry(modify.getDN());
		if (tombstone == null || !tombstone.hasAttribute("isDeleted")) {
			throw new LDAPException(ResultCode.NO_SUCH_OBJECT, "0000208D: NameErr: DSID-03100288, problem 2001 (NO_OBJECT), data 0");
		}
		String target = null;
		for (Modification m : modify.getModifications()) {
			if (m.getAttributeName().equalsIgnoreCase("distinguishedName")) {
				target = m.getValues()[0];
			}
		}
		DN newDN = new DN(target);
		Entry restored = tombstone.duplicate();
		restored.setDN(newDN);
		restored.removeAttribute("isDeleted");
		restored.removeAttribute("lastKnownParent");
		restored.removeAttribute("cn");
		restored.setAttribute(newDN.getRDN().getAttributeNames()[0], newDN.getRDN().getAttributeValues()[0]);
		restored.setAttribute("name", newDN.getRDN().getAttributeValues()[0]);
		restored.setAttribute("distinguishedName", newDN.toString());
		restored.setAttribute("uSNChanged", String.valueOf(usn.incrementAndGet()));
		server.add(restored);
		server.delete(tombstone.getDN());
		return new ModifyRequest(newDN.toString(), new Modification(ModificationType.REPLACE, "whenChanged", generalizedTime(new Date())));
	}

	/** The request's controls but the show-deleted control, whose effect the stand-in gives itself. */
	private static List<com.unboundid.ldap.sdk.Control> withoutShowDeleted(com.unboundid.ldap.sdk.Control[] controls) {
		List<com.unboundid.ldap.sdk.Control> kept = new ArrayList<com.unboundid.ldap.sdk.Control>();
		for (com.unboundid.ldap.sdk.Control c : controls) {
			if (!SHOW_DELETED.equals(c.getOID())) {
				kept.add(c);
			}
		}
		return kept;
	}

	/** The GUID in its text form, for tombstone names. */
	private static String uuidText(byte[] b) {
		if (b == null || b.length != 16) {
			return UUID.randomUUID().toString();
		}
		return String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", b[3], b[2], b[1], b[0], b[5], b[4], b[7], b[6], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
	}

	/** Adds or removes memberOf on the entries that joined or left the group. */
	private void updateBackLinks(String groupDN, Set<String> before, Set<String> after) {
		for (String m : after) {
			if (!before.contains(m)) {
				backLink(m, groupDN, ModificationType.ADD);
			}
		}
		for (String m : before) {
			if (!after.contains(m)) {
				backLink(m, groupDN, ModificationType.DELETE);
			}
		}
	}

	private void backLink(String memberDN, String groupDN, ModificationType type) {
		try {
			Entry member = server.getEntry(memberDN);
			if (member == null) {
				return;
			}
			boolean has = values(member, "memberOf").contains(new DN(groupDN).toNormalizedString());
			if ((type == ModificationType.ADD) != has) {
				server.modify(member.getDN(), new Modification(type, "memberOf", groupDN));
			}
		} catch (LDAPException e) {
			LOGGER.warning("memberOf of " + memberDN + " not updated: " + e.getMessage());
		}
	}

	/** Normalized DNs held in a DN-valued attribute. */
	private static Set<String> values(Entry e, String attr) {
		Set<String> set = new LinkedHashSet<String>();
		String[] vals = e.getAttributeValues(attr);
		if (vals != null) {
			for (String v : vals) {
				try {
					set.add(new DN(v).toNormalizedString());
				} catch (LDAPException ex) {
					set.add(v.toLowerCase(Locale.ROOT));
				}
			}
		}
		return set;
	}

	/** The account named by a DN, a user principal name, DOMAIN\name or a plain sAMAccountName. */
	private Entry findAccount(String name) throws LDAPException {
		if (DN.isValidDN(name) && name.contains("=")) {
			return server.getEntry(name);
		}
		Filter f;
		if (name.contains("\\")) {
			String domain = name.substring(0, name.indexOf('\\'));
			if (!domain.equalsIgnoreCase(netbiosName) && !domain.equalsIgnoreCase(domainDnsName)) {
				return null;
			}
			f = Filter.createEqualityFilter("sAMAccountName", name.substring(name.indexOf('\\') + 1));
		} else if (name.contains("@")) {
			// Here any suffix after the @ falls back to sAMAccountName. A real domain controller
			// takes that fallback only with the domain's own DNS name, as the implicit user
			// principal name.
			f = Filter.createORFilter(Filter.createEqualityFilter("userPrincipalName", name),
					Filter.createEqualityFilter("sAMAccountName", name.substring(0, name.indexOf('@'))));
		} else {
			f = Filter.createEqualityFilter("sAMAccountName", name);
		}
		List<SearchResultEntry> found = server.search(domainDN.toString(), SearchScope.SUB, Filter.createANDFilter(f, Filter.createEqualityFilter("objectClass", "user"))).getSearchEntries();
		return found.isEmpty() ? null : found.get(0);
	}

	private static LDAPException bindError(String data) {
		return new LDAPException(ResultCode.INVALID_CREDENTIALS, "80090308: LdapErr: DSID-0C09044E, comment: AcceptSecurityContext error, data " + data + ", v4563");
	}

	/** objectCategory=person and the like become the category's DN, as the directory resolves them. */
	private Filter rewriteCategory(Filter f) {
		switch (f.getFilterType()) {
		case Filter.FILTER_TYPE_AND:
		case Filter.FILTER_TYPE_OR:
			Filter[] parts = f.getComponents();
			Filter[] out = new Filter[parts.length];
			for (int i = 0; i < parts.length; i++) {
				out[i] = rewriteCategory(parts[i]);
			}
			return f.getFilterType() == Filter.FILTER_TYPE_AND ? Filter.createANDFilter(out) : Filter.createORFilter(out);
		case Filter.FILTER_TYPE_NOT:
			return Filter.createNOTFilter(rewriteCategory(f.getNOTComponent()));
		case Filter.FILTER_TYPE_EQUALITY:
			if (f.getAttributeName().equalsIgnoreCase("objectCategory") && !f.getAssertionValue().contains("=")) {
				return Filter.createEqualityFilter("objectCategory", categoryDN(category(f.getAssertionValue())));
			}
			return f;
		default:
			return f;
		}
	}

	private static boolean usesDirectoryRules(Filter f) {
		switch (f.getFilterType()) {
		case Filter.FILTER_TYPE_AND:
		case Filter.FILTER_TYPE_OR:
			for (Filter c : f.getComponents()) {
				if (usesDirectoryRules(c)) {
					return true;
				}
			}
			return false;
		case Filter.FILTER_TYPE_NOT:
			return usesDirectoryRules(f.getNOTComponent());
		case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
			return true;
		case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
		case Filter.FILTER_TYPE_LESS_OR_EQUAL:
			return isUsn(f.getAttributeName());
		default:
			return false;
		}
	}

	/** uSNCreated and uSNChanged, which the directory orders as integers. */
	private static boolean isUsn(String attr) {
		return attr.equalsIgnoreCase("uSNCreated") || attr.equalsIgnoreCase("uSNChanged");
	}

	/** Evaluates a filter holding the directory's matching rules against a stored entry. */
	private boolean matches(Filter f, Entry e) throws LDAPException {
		if (e == null) {
			return false;
		}
		switch (f.getFilterType()) {
		case Filter.FILTER_TYPE_AND:
			for (Filter c : f.getComponents()) {
				if (!matches(c, e)) {
					return false;
				}
			}
			return true;
		case Filter.FILTER_TYPE_OR:
			for (Filter c : f.getComponents()) {
				if (matches(c, e)) {
					return true;
				}
			}
			return false;
		case Filter.FILTER_TYPE_NOT:
			return !matches(f.getNOTComponent(), e);
		case Filter.FILTER_TYPE_GREATER_OR_EQUAL:
		case Filter.FILTER_TYPE_LESS_OR_EQUAL:
			if (isUsn(f.getAttributeName()) && e.hasAttribute(f.getAttributeName())) {
				long order = Long.compare(longValue(e, f.getAttributeName()), Long.parseLong(f.getAssertionValue().trim()));
				return f.getFilterType() == Filter.FILTER_TYPE_GREATER_OR_EQUAL ? order >= 0 : order <= 0;
			}
			// Other attributes fall to Filter.matchesEntry, which, with no schema configured here,
			// does not read values as integers. A real domain controller orders pwdLastSet,
			// lastLogon and any other integer attribute by value.
			return f.matchesEntry(e);
		case Filter.FILTER_TYPE_EXTENSIBLE_MATCH:
			String rule = f.getMatchingRuleID();
			String attr = f.getAttributeName();
			if (BIT_AND.equals(rule) || BIT_OR.equals(rule)) {
				long mask = Long.parseLong(f.getAssertionValue());
				String[] vals = e.getAttributeValues(attr);
				if (vals == null) {
					return false;
				}
				for (String v : vals) {
					long val = Long.parseLong(v.trim());
					if (BIT_AND.equals(rule) ? (val & mask) == mask : (val & mask) != 0) {
						return true;
					}
				}
				return false;
			}
			if (IN_CHAIN.equals(rule)) {
				String target = new DN(f.getAssertionValue()).toNormalizedString();
				if (attr.equalsIgnoreCase("memberOf")) {
					return reaches(e, "memberOf", target, new HashSet<String>());
				}
				if (attr.equalsIgnoreCase("member")) {
					return reaches(e, "member", target, new HashSet<String>());
				}
				// For any other attribute only the entry's own values count. A real domain
				// controller follows the chain through other DN attributes too, such as manager.
				return values(e, attr).contains(target);
			}
			throw new LDAPException(ResultCode.INAPPROPRIATE_MATCHING, "Matching rule " + rule + " is not supported");
		default:
			return f.matchesEntry(e);
		}
	}

	/** Whether target is reached from the entry by following the DN-valued attribute transitively. */
	private boolean reaches(Entry e, String attr, String target, Set<String> seen) throws LDAPException {
		for (String v : values(e, attr)) {
			if (v.equals(target)) {
				return true;
			}
			if (seen.add(v) && reaches(server.getEntry(v), attr, target, seen)) {
				return true;
			}
		}
		return false;
	}

	private static String category(String name) {
		String n = name.toLowerCase(Locale.ROOT);
		if (n.equals("user") || n.equals("person") || n.equals("contact")) {
			return "Person";
		}
		if (n.equals("organizationalunit")) {
			return "Organizational-Unit";
		}
		if (n.equals("grouppolicycontainer")) {
			return "Group-Policy-Container";
		}
		if (n.equals("foreignsecurityprincipal")) {
			return "Foreign-Security-Principal";
		}
		if (n.equals("domaindns")) {
			return "Domain-DNS";
		}
		StringBuilder sb = new StringBuilder();
		for (String part : name.split("(?=[A-Z])|-")) {
			if (part.isEmpty()) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('-');
			}
			sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
		}
		return sb.toString();
	}

	private static String defaultCategory(Entry e) {
		if (e.hasObjectClass("computer")) {
			return "Computer";
		}
		if (e.hasObjectClass("user") || e.hasObjectClass("contact")) {
			return "Person";
		}
		String[] classes = e.getObjectClassValues();
		return category(classes == null ? "top" : classes[classes.length - 1]);
	}

	private String categoryDN(String category) {
		return "CN=" + category + ",CN=Schema,CN=Configuration," + domainDN;
	}

	/** A unicodePwd value is the password in double quotes, UTF-16LE. */
	private static String decodeUnicodePwd(byte[] value) {
		String s = new String(value, StandardCharsets.UTF_16LE);
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			s = s.substring(1, s.length() - 1);
		}
		return s;
	}

	private byte[] sidWithRid(long rid) {
		byte[] sid = Arrays.copyOf(domainSid, domainSid.length + 4);
		sid[1] = (byte) (domainSid[1] + 1);
		ByteBuffer.wrap(sid, domainSid.length, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) rid);
		return sid;
	}

	private static long rid(byte[] sid) {
		return ByteBuffer.wrap(sid, sid.length - 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
	}

	private static boolean startsWith(byte[] sid, byte[] prefix) {
		for (int i = 2; i < prefix.length; i++) {
			if (sid[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/** The GUID in the byte order the directory stores (first three fields little-endian). */
	private static byte[] guidBytes(UUID u) {
		ByteBuffer b = ByteBuffer.allocate(16);
		b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
		byte[] be = b.array();
		return new byte[] { be[3], be[2], be[1], be[0], be[5], be[4], be[7], be[6], be[8], be[9], be[10], be[11], be[12], be[13], be[14], be[15] };
	}

	private static long longValue(Entry e, String attr) {
		String v = e.getAttributeValue(attr);
		if (v == null || v.trim().isEmpty()) {
			return 0L;
		}
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException ex) {
			return 0L;
		}
	}

	private static long toFileTime(long millis) {
		return (millis + FILETIME_EPOCH_MILLIS) * 10000L;
	}

	private static String generalizedTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'.0Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
