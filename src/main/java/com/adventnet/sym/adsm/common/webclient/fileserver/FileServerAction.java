package com.adventnet.sym.adsm.common.webclient.fileserver;

import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The file-server settings screen (JSON handlers): the grid of configured file servers, the
 * discovery of a domain's server computers, and adding or removing servers by their computers'
 * GUIDs. Only a technician allowed to manage some kind of file server is served.
 */
public class FileServerAction {

	private static volatile FileServerAction instance = null;

	public static FileServerAction getInstance() {
		if (instance == null) {
			synchronized (FileServerAction.class) {
				if (instance == null) {
					instance = new FileServerAction();
				}
			}
		}
		return instance;
	}

	/** Writes {"isAuthorized": false} and answers false when the technician manages no file servers. */
	private static boolean authorize(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (ManageFileServerList.getAuthorizedFileSystems(ClientUtil.getSessionLoginId(request)).isEmpty()) {
			ClientUtil.writeJSONResponse(response, new JSONObject().put("isAuthorized", false));
			return false;
		}
		return true;
	}

	/** One page of the grid: params as ManageFileServerList.getFileSystemRows takes them. */
	public void getFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (authorize(request, response)) {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ClientUtil.writeJSONResponse(response, ManageFileServerList.getFileSystemRows(new JSONObject(request.getParameter("params")), ClientUtil.getSessionLoginId(request), rb));
		}
	}

	/** Finds the server computers of the domain (domainName) anew as its NTFS file servers. */
	public void discoverFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (authorize(request, response)) {
			String domainName = request.getParameter("domainName");
			ManageFileServerList.addFileServers(domainName, ClientUtil.getSessionLoginId(request), true);
			ClientUtil.writeJSONResponse(response, new JSONObject().put("fileServers", new JSONArray(ManageFileServerList.getFileServerList(domainName))));
		}
	}

	/** Adds the computers (guids, a JSON array) as file servers of the storage type (storageType). */
	public void addFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (authorize(request, response)) {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			JSONObject result = ManageFileServerList.addFileServer(guids(request), ClientUtil.getSessionLoginId(request), request.getRemoteHost(), rb, Integer.valueOf(request.getParameter("storageType")));
			ClientUtil.writeJSONResponse(response, result);
		}
	}

	/** Removes the file servers of the computers (guids, a JSON array) of the kinds the technician manages. */
	public void removeFileServers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (authorize(request, response)) {
			AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
			ManageFileServerList.removeFileServers(guids(request), ClientUtil.getSessionLoginId(request), request.getRemoteHost(), rb);
			ClientUtil.writeJSONResponse(response, new JSONObject().put("status", "success"));
		}
	}

	private static ArrayList<String> guids(HttpServletRequest request) {
		JSONArray array = new JSONArray(request.getParameter("guids"));
		ArrayList<String> guids = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			guids.add(array.getString(i));
		}
		return guids;
	}
}
