package com.adventnet.sym.adsm.common.webclient.reports;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the objects a user picked on a result screen.
 */
public class ReportResultInputUtil {

	/**
	 * The keys of the objects picked: the request parameter selectedSids is JSON whose "sids"
	 * lists them.
	 */
	public static ArrayList getSelectedSids(HttpServletRequest request, Hashtable params) {
		ArrayList selected = new ArrayList();
		JSONObject selectedSids = new JSONObject(request.getParameter("selectedSids"));
		JSONArray sids = selectedSids.optJSONArray("sids");
		if (sids != null) {
			for (int i = 0; i < sids.length(); i++) {
				selected.add(sids.getString(i));
			}
		}
		return selected;
	}
}
