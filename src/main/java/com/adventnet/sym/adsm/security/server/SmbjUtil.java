package com.adventnet.sym.adsm.security.server;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.hierynomus.msdtyp.AccessMask;
import com.hierynomus.msfscc.FileAttributes;
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation;
import com.hierynomus.mssmb2.SMB2CreateDisposition;
import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.mssmb2.SMB2ShareAccess;
import com.hierynomus.smbj.SMBClient;
import com.hierynomus.smbj.auth.AuthenticationContext;
import com.hierynomus.smbj.connection.Connection;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.DiskShare;
import com.hierynomus.smbj.share.File;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Files and folders on Windows shares (UNC paths \\server\share\folder\file) over SMB, as the
 * scheduled reports keep them: the share is reached with the account of the domain the server is
 * in (the configured domain whose DNS name ends the server's name, else the default domain).
 */
public class SmbjUtil {

	private static final Logger LOGGER = Logger.getLogger("ADManagerLogger");

	/** The schedule status messages that tell the reports could not be kept on the share. */
	public static final Set<String> smbErrorSet = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
			"admp.reports.sche_reports.smb.access_denied",
			"admp.reports.sche_reports.smb.path_not_found",
			"admp.reports.sche_reports.smb.logon_failure",
			"admp.reports.sche_reports.smb.server_not_reachable")));

	private static final SMBClient CLIENT = new SMBClient();
	private static final Map<String, DiskShare> SHARES = new HashMap<String, DiskShare>();

	private SmbjUtil() {
	}

	/** A UNC path taken apart: server, share and the path inside the share (backslashes, no leading one). */
	private static final class Unc {
		final String server;
		final String share;
		final String path;

		Unc(String server, String share, String path) {
			this.server = server;
			this.share = share;
			this.path = path;
		}

		String child(String name) {
			if (name == null || name.isEmpty()) {
				return path;
			}
			return path.isEmpty() ? name : path + "\\" + name;
		}
	}

	private static Unc parse(String uncPath) {
		if (uncPath == null) {
			return null;
		}
		String p = uncPath.trim().replace('/', '\\');
		if (!p.startsWith("\\\\")) {
			return null;
		}
		String[] parts = p.substring(2).split("\\\\", 3);
		if (parts.length < 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
			return null;
		}
		String rest = parts.length > 2 ? parts[2] : "";
		while (rest.endsWith("\\")) {
			rest = rest.substring(0, rest.length() - 1);
		}
		return new Unc(parts[0], parts[1], rest);
	}

	/**
	 * The account for a server: the configured domain whose DNS name ends the server's name,
	 * else the default domain.
	 */
	private static Properties accountFor(String server) {
		String host = server.toLowerCase(Locale.ROOT);
		for (String domain : DomainUtil.getDomainNames()) {
			if (host.endsWith("." + domain.toLowerCase(Locale.ROOT))) {
				return DomainUtil.getDomainProperties(domain);
			}
		}
		String def = DomainUtil.getDefaultDomain();
		return def == null ? new Properties() : DomainUtil.getDomainProperties(def);
	}

	private static synchronized DiskShare share(Unc unc) throws Exception {
		String key = (unc.server + "\\" + unc.share).toLowerCase(Locale.ROOT);
		DiskShare share = SHARES.get(key);
		if (share != null && share.isConnected()) {
			return share;
		}
		Properties account = accountFor(unc.server);
		String user = account.getProperty("USER_NAME", "");
		String domain = account.getProperty("DOMAIN_FLAT_NAME", account.getProperty("DOMAIN_NAME", ""));
		int slash = user.indexOf('\\');
		if (slash > 0) {
			domain = user.substring(0, slash);
			user = user.substring(slash + 1);
		}
		String password = account.getProperty("PASSWORD") == null ? "" : CommonUtil.decrypt(account.getProperty("PASSWORD"));
		Connection connection = CLIENT.connect(unc.server);
		Session session = connection.authenticate(new AuthenticationContext(user, password.toCharArray(), domain));
		share = (DiskShare) session.connectShare(unc.share);
		SHARES.put(key, share);
		return share;
	}

	/**
	 * Whether the path is a UNC path (\\server\share...); with checkReachable, also whether its
	 * share can be reached.
	 */
	public static boolean isValidUNCPath(String path, boolean checkReachable) {
		Unc unc = parse(path);
		if (unc == null) {
			return false;
		}
		if (!checkReachable) {
			return true;
		}
		try {
			share(unc);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Share of " + path + " not reachable", e);
			return false;
		}
	}

	/** Whether the UNC path (with fileName, when given) is a folder on its share. */
	public static boolean isDirectory(String path, String fileName) {
		Unc unc = parse(path);
		if (unc == null) {
			return false;
		}
		try {
			String p = unc.child(fileName);
			return p.isEmpty() || share(unc).folderExists(p);
		} catch (Exception e) {
			return false;
		}
	}

	/** Deletes a folder on a share (with what is in it when recursive); false when it could not. */
	public static boolean deleteSMBDirectory(String path, boolean recursive) {
		Unc unc = parse(path);
		if (unc == null || unc.path.isEmpty()) {
			return false;
		}
		try {
			share(unc).rmdir(unc.path, recursive);
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Folder " + path + " could not be deleted", e);
			return false;
		}
	}

	/**
	 * Opens the file folderPath\fileName (or folderPath itself when fileName is empty) for reading
	 * and writing; with create it is created when missing (overwrite empties an existing one).
	 * Null when it is not there and create is false, or when it cannot be opened.
	 */
	public static File getSmbJFile(String folderPath, String fileName, boolean create, boolean overwrite) {
		Unc unc = parse(folderPath);
		if (unc == null) {
			return null;
		}
		try {
			DiskShare share = share(unc);
			String p = unc.child(fileName);
			if (!create && !share.fileExists(p)) {
				return null;
			}
			SMB2CreateDisposition disposition = overwrite ? SMB2CreateDisposition.FILE_OVERWRITE_IF : create ? SMB2CreateDisposition.FILE_OPEN_IF : SMB2CreateDisposition.FILE_OPEN;
			if (create) {
				mkdirs(share, parentOf(p));
			}
			return share.openFile(p, EnumSet.of(AccessMask.GENERIC_READ, AccessMask.GENERIC_WRITE, AccessMask.DELETE), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
					SMB2ShareAccess.ALL, disposition, EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "File " + folderPath + "\\" + fileName + " could not be opened", e);
			return null;
		}
	}

	/** As getSmbJFile for a folder: opens folderPath\name, created (with its parents) when create is set. */
	public static Directory getSmbJDirectory(String folderPath, String name, boolean create, boolean overwrite) {
		Unc unc = parse(folderPath);
		if (unc == null) {
			return null;
		}
		try {
			DiskShare share = share(unc);
			String p = unc.child(name);
			if (!p.isEmpty() && !share.folderExists(p)) {
				if (!create) {
					return null;
				}
				mkdirs(share, p);
			}
			return share.openDirectory(p, EnumSet.of(AccessMask.GENERIC_READ), EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
					SMB2ShareAccess.ALL, SMB2CreateDisposition.FILE_OPEN, EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Folder " + folderPath + "\\" + name + " could not be opened", e);
			return null;
		}
	}

	private static String parentOf(String p) {
		int cut = p.lastIndexOf('\\');
		return cut < 0 ? "" : p.substring(0, cut);
	}

	private static void mkdirs(DiskShare share, String p) {
		if (p.isEmpty() || share.folderExists(p)) {
			return;
		}
		mkdirs(share, parentOf(p));
		share.mkdir(p);
	}

	/**
	 * The files of a folder on a share whose extensions are of the types (PDF, HTML, ...; all
	 * files when none): each {Link: the file's name, Modified: its last write (a Date), Size}.
	 */
	public static JSONArray getSmbFilesInFolder(String folderPath, List<String> types) {
		JSONArray files = new JSONArray();
		Unc unc = parse(folderPath);
		if (unc == null) {
			return files;
		}
		try {
			for (FileIdBothDirectoryInformation f : share(unc).list(unc.path)) {
				String name = f.getFileName();
				if (name.equals(".") || name.equals("..") || (f.getFileAttributes() & FileAttributes.FILE_ATTRIBUTE_DIRECTORY.getValue()) != 0) {
					continue;
				}
				if (types != null && !types.isEmpty() && !containsIgnoreCase(types, getFileExtension(name))) {
					continue;
				}
				JSONObject o = new JSONObject();
				o.put("Link", name);
				o.put("Modified", f.getLastWriteTime().toDate());
				o.put("Size", f.getEndOfFile());
				files.put(o);
			}
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Files of " + folderPath + " could not be listed", e);
		}
		return files;
	}

	private static boolean containsIgnoreCase(List<String> list, String s) {
		for (String t : list) {
			if (t.equalsIgnoreCase(s)) {
				return true;
			}
		}
		return false;
	}

	/** The extension of a file name without the dot ("" when it has none). */
	public static String getFileExtension(String fileName) {
		if (fileName == null) {
			return "";
		}
		int dot = fileName.lastIndexOf('.');
		return dot < 0 || dot == fileName.length() - 1 ? "" : fileName.substring(dot + 1);
	}

	/**
	 * Zips the files (UNC paths) into folderPath\subFolder\zipFileName on the share; each file goes
	 * in under its own name (in entryFolder, when given). Returns whether the zip was written.
	 */
	public static boolean makeZipwithSmb(String folderPath, String subFolder, List<String> files, String entryFolder, String zipFileName) {
		Unc target = parse(folderPath);
		if (target == null || files == null) {
			return false;
		}
		String zipFolder = subFolder == null || subFolder.isEmpty() ? folderPath : folderPath + (folderPath.endsWith("\\") ? "" : "\\") + subFolder;
		File zip = getSmbJFile(zipFolder, zipFileName, true, true);
		if (zip == null) {
			return false;
		}
		try (OutputStream out = zip.getOutputStream(); ZipOutputStream z = new ZipOutputStream(out)) {
			byte[] buf = new byte[8192];
			for (String f : files) {
				File source = getSmbJFile(f, "", false, false);
				if (source == null) {
					continue;
				}
				String name = f.substring(f.replace('/', '\\').lastIndexOf('\\') + 1);
				z.putNextEntry(new ZipEntry(entryFolder == null || entryFolder.isEmpty() ? name : entryFolder + "/" + name));
				try (InputStream in = source.getInputStream()) {
					int n;
					while ((n = in.read(buf)) > 0) {
						z.write(buf, 0, n);
					}
				} finally {
					source.close();
				}
				z.closeEntry();
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Zip " + zipFileName + " could not be written in " + zipFolder, e);
			return false;
		} finally {
			zip.close();
		}
	}

	/**
	 * The domain's details for the file server operations: the directory's details of the domain
	 * with the account qualified by the domain's NetBIOS name (DOMAIN backslash user), as a Windows server
	 * takes it.
	 */
	public static Properties getModifiedDomainDetails(String domainName, Long loginId) throws LocalizedException {
		Properties details = ADHandler.getDomainDetails(domainName, loginId);
		String user = details.getProperty("USER_NAME", "");
		if (!user.isEmpty() && user.indexOf('\\') < 0 && user.indexOf('@') < 0) {
			String flat = details.getProperty("DOMAIN_FLAT_NAME", "");
			details.put("USER_NAME", flat.isEmpty() ? user : flat + "\\" + user);
		}
		return details;
	}
}
