/*
 * Stand-in for the vendor framework's OAuth utility: the tokens of each stored credential are kept
 * in table ADSOAuthTokens (CREDENTIAL_ID, TOKEN_DATA as JSON); a provider's extra token parameters
 * come from the settings' ADDITIONAL_PARAMS (an object of names and values).
 */
package com.manageengine.ads.fw.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.oauth.token.Token;

import java.util.ArrayList;

import org.json.JSONObject;

public class OAuthUtil {

	private static final String TABLE = "ADSOAuthTokens";

	public static Token getTokenUsingCredentialId(long credentialId) throws Exception {
		DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CREDENTIAL_ID"), credentialId, 0));
		if (dataObject.isEmpty()) {
			throw new IllegalStateException("No token is stored for the credential " + credentialId);
		}
		return new Token(new JSONObject((String) dataObject.getFirstRow(TABLE).get("TOKEN_DATA")));
	}

	public static synchronized void storeToken(Token token, long credentialId) throws Exception {
		DataObject dataObject = DataAccess.get(TABLE, new Criteria(Column.getColumn(TABLE, "CREDENTIAL_ID"), credentialId, 0));
		if (dataObject.isEmpty()) {
			Row row = new Row(TABLE);
			row.set("CREDENTIAL_ID", credentialId);
			row.set("TOKEN_DATA", token.toJSON().toString());
			dataObject.addRow(row);
		} else {
			Row row = dataObject.getFirstRow(TABLE);
			row.set("TOKEN_DATA", token.toJSON().toString());
			dataObject.updateRow(row);
		}
		DataAccess.update(dataObject);
	}

	public static String[] getAdditionalParams(JSONObject settings) {
		JSONObject params = settings.optJSONObject("ADDITIONAL_PARAMS");
		ArrayList<String> list = new ArrayList<String>();
		if (params != null) {
			for (String key : params.keySet()) {
				list.add(key + "=" + params.get(key));
			}
		}
		return list.toArray(new String[0]);
	}
}
