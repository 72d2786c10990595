/*
 * Stand-in for the vendor framework's access to the product's domains: the framework's REST and
 * sign-in parts ask the product's implementation for a domain's details and credentials.
 */
package com.manageengine.ads.fw.common.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ADSDomainInterface {

	public JSONObject getDomainDetails(String domainName, String guid) throws Exception;

	public JSONArray getAllDomainDetails() throws Exception;

	public JSONArray getAllDomainDetails(Long loginId) throws Exception;

	public JSONArray getAllDomainDetails(ArrayList domainNames) throws Exception;

	public boolean checkDomainExists(String domainName) throws Exception;

	public Properties getDomainCredentialValues(String domainName, String guid) throws Exception;

	public Properties getDomainCredentialValues(Long domainId) throws Exception;

	public List<String> getDCList(String domainName) throws Exception;
}
