/*
 * Supplies domain information in the form the framework's domain interface expects, drawing on
 * DomainHandler, DomainInfoCache and HDTDomainHandler. Each lookup fetches a domain's stored
 * record. When the record has a DOMAIN_NAME, a fixed set of fields is copied under the output
 * keys, along with the domain controller list found by that canonical name. The list methods take
 * names either from every cached domain or from those tied to a login, then build one entry per
 * name.
 */
package com.adventnet.sym.adsm.common.webclient.api;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.manageengine.ads.fw.common.domain.ADSDomainInterface;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainImpl implements ADSDomainInterface {
	
	public ADSDomainImpl(){}
	
	/**
	 * Each getDomainDetails call replaces this field and returns it directly, so a later call
	 * swaps the field while an earlier caller keeps the object it got.
	 */
	private JSONObject domainDetails = null;
	
	public JSONObject getDomainDetails(String domainName, String guid) throws Exception
	{	
		this.domainDetails = new JSONObject();
		
		JSONObject domain = DomainHandler.getDomainDetails(domainName);
		// Records without DOMAIN_NAME give an empty object. Otherwise the stored name replaces the
		// argument, so controller names are fetched for the canonical name, MESSAGE is renamed
		// STATUS_MESSAGE, and both flags become strings.
		if(domain.has("DOMAIN_NAME"))
		{
			domainName = domain.getString("DOMAIN_NAME");
			// Putting null into an org.json object removes the key, so fields missing from the
			// record are absent from the output, not JSON null.
			domainDetails.put("DOMAIN_NAME", domain.has("DOMAIN_NAME")?domain.getString("DOMAIN_NAME"):null);
			domainDetails.put("DOMAIN_DNS_NAME", domain.has("DOMAIN_DNS_NAME")?domain.getString("DOMAIN_DNS_NAME"):null);
			domainDetails.put("DOMAIN_FLAT_NAME", domain.has("DOMAIN_FLAT_NAME")?domain.getString("DOMAIN_FLAT_NAME"):null);
			domainDetails.put("DEFAULT_NAMING_CONTEXT", domain.has("DEFAULT_NAMING_CONTEXT")?domain.getString("DEFAULT_NAMING_CONTEXT"):null);
			domainDetails.put("IS_AUTHENTICATION_REQUIRED", domain.has("IS_AUTHENTICATION_REQUIRED")?domain.get("IS_AUTHENTICATION_REQUIRED").toString():null);
			domainDetails.put("IS_DEFAULT_DOMAIN", domain.has("IS_DEFAULT_DOMAIN")?domain.get("IS_DEFAULT_DOMAIN").toString():null);
			domainDetails.put("DOMAIN_FUNCTIONAL_LEVEL", domain.has("DOMAIN_FUNCTIONAL_LEVEL")?domain.getString("DOMAIN_FUNCTIONAL_LEVEL"):null);
			domainDetails.put("STATUS_MESSAGE", domain.has("MESSAGE")?domain.getString("MESSAGE"):null);
			domainDetails.put("USER_NAME", domain.has("USER_NAME")?domain.getString("USER_NAME"):null);
			List<String> dcList = DomainHandler.getDCNames(domainName);
			// Storing null also leaves an empty controller list out of the output.
			domainDetails.put("DC_LIST", !dcList.isEmpty()? (Object) dcList: (Object) null);
		}
		return domainDetails;
	}
	
	public JSONArray getAllDomainDetails() throws Exception 
	{
		Hashtable<String, String> domainNameVsDefaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext();
		ArrayList domainNames = new ArrayList();
		// Names are the keys of the naming-context table, in whatever order the Hashtable
		// enumerates them.
		for ( Enumeration enumerate = domainNameVsDefaultNamingContext.keys(); enumerate.hasMoreElements(); ) 
		{
            String domainName = (String)enumerate.nextElement();
            domainNames.add(domainName);
        }
		return getAllDomainDetails(domainNames);
	}
	
	public JSONArray getAllDomainDetails(Long loginId) throws Exception 
	{
        // Limits the list to the domains HDTDomainHandler links to this login id.
        ArrayList<String> domainNameList=HDTDomainHandler.getDomainNamesList(loginId);
        return getAllDomainDetails(domainNameList);
	}
	
	public JSONArray getAllDomainDetails(ArrayList domainNames) throws Exception 
	{
		JSONArray domainList = new JSONArray();
		// One entry is added for each input name, with an empty object for an unknown name, so
		// output positions match input positions.
		for (int i=0; i<domainNames.size(); i++) {
			// getting the domainname
			String domainName =(String)domainNames.get(i);
			
			JSONObject domainDetails=new JSONObject();
			JSONObject domain = DomainHandler.getDomainDetails(domainName);
			if(domain.has("DOMAIN_NAME"))
			{
				domainName = domain.getString("DOMAIN_NAME");
				domainDetails.put("DOMAIN_NAME", domain.has("DOMAIN_NAME")?domain.getString("DOMAIN_NAME"):null);
				domainDetails.put("DOMAIN_DNS_NAME", domain.has("DOMAIN_DNS_NAME")?domain.getString("DOMAIN_DNS_NAME"):null);
				domainDetails.put("DOMAIN_FLAT_NAME", domain.has("DOMAIN_FLAT_NAME")?domain.getString("DOMAIN_FLAT_NAME"):null);
				domainDetails.put("DEFAULT_NAMING_CONTEXT", domain.has("DEFAULT_NAMING_CONTEXT")?domain.getString("DEFAULT_NAMING_CONTEXT"):null);
				domainDetails.put("IS_AUTHENTICATION_REQUIRED", domain.has("IS_AUTHENTICATION_REQUIRED")?domain.get("IS_AUTHENTICATION_REQUIRED").toString():null);
				domainDetails.put("IS_DEFAULT_DOMAIN", domain.has("IS_DEFAULT_DOMAIN")?domain.get("IS_DEFAULT_DOMAIN").toString():null);
				domainDetails.put("DOMAIN_FUNCTIONAL_LEVEL", domain.has("DOMAIN_FUNCTIONAL_LEVEL")?domain.getString("DOMAIN_FUNCTIONAL_LEVEL"):null);
				domainDetails.put("STATUS_MESSAGE", domain.has("MESSAGE")?domain.getString("MESSAGE"):null);
				domainDetails.put("USER_NAME", domain.has("USER_NAME")?domain.getString("USER_NAME"):null);	        
				List<String> dcList = DomainHandler.getDCNames(domainName);
				domainDetails.put("DC_LIST", !dcList.isEmpty()? (Object) dcList: (Object) null);
			}
			domainList.put(domainDetails);
		}
		
		return domainList;
	}

	public boolean checkDomainExists(String domainName) throws Exception {
		return false;
	}

	public Properties getDomainCredentialValues(String domainName, String guid) throws Exception {
		// The stored DOMAIN_NAME replaces the argument when the record has one, and the configured
		// values are then read with the fixed second argument 1.
		JSONObject domain = DomainHandler.getDomainDetails(domainName);
		if(domain.has("DOMAIN_NAME"))
		{
			domainName = domain.getString("DOMAIN_NAME");
		}
		return HDTDomainHandler.getConfiguredValues(domainName, 1l);
	}
	public Properties getDomainCredentialValues(Long domainId) throws Exception 
	{
		return null;
	}

	public List<String> getDCList(String domainName) throws Exception {
		return null;
	}

}
