package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface for managing payload encryption keys (PEK). 
 * Implement this to provide server and client keys, and define how keys are stored
 * and retrieved.
 */
public interface PayloadEncryptionKeyManager {

	public String getProviderName();

	public String getServerPublicKey( HttpServletRequest req, String pubkey_sid, JSONObject options) throws Exception;
	
	public String getServerPrivateKey( HttpServletRequest req, String pubkey_sid, JSONObject options) throws Exception;

	public JSONArray getServerKeyMeta(HttpServletRequest req ) throws Exception;

	public String storeClientPublicKey(HttpServletRequest req, String userid, String userDevice, String clientPubKey, int rotationAfterDays, JSONObject options) throws Exception;

	public String getClientPublicKey(HttpServletRequest req, String userid, JSONObject options) throws Exception;	
	
	
	
}
