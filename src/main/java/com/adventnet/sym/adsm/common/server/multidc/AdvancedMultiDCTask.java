/*
 * Runs one advanced group-member search against one domain controller and acts as its own
 * NativeListener. Rows that stay in this domain go straight to the shared ResultProcessor. Rows
 * that point at other domains are collected in two maps while the search runs: foreign security
 * principals grouped by the cross-forest domain resolved from their SID, and other DNs grouped by
 * the configured domain whose naming context matches. After its own search returns, run() fans out
 * follow-up tasks for each DC of those domains, registers them with the ResultProcessor, and then
 * reports itself finished.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.InputsUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdvancedMultiDCTask implements Runnable,NativeListener
{
        private String domainName = null;
        private String dcName=null;
        /**
         * When non-empty, this task is itself a cross-forest follow-up and searches these SIDs
         * instead of starting a normal native search.
         */
        private ArrayList crossForestSids = null;
        private ResultProcessor resultObject=null;
        private int dcIndex = -1;
	private AbstractMultiDCTask listener;
	/**
	 * Maps a configured domain name to the distinct DNs found in it. addRow fills this map and
	 * run() reads it afterwards.
	 */
	private Hashtable otherDomain = new Hashtable();
	/**
	 * Maps a cross-forest domain name to the distinct SIDs of foreign security principals that
	 * resolved to it.
	 */
	private Hashtable crossForestObjects = new Hashtable();
	private ArrayList attribList = new ArrayList();
	private Long loginId;
	private DataObject cvcDO =null;
	private Properties filtersList = null;

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

        public AdvancedMultiDCTask(String domainName,Long loginId,String dcName,ArrayList attribList,DataObject cvcDO,Properties filtersList,int dcIndex,ResultProcessor rp,ArrayList crossForestSids,AbstractMultiDCTask listener){
                this.domainName = domainName;
		this.dcName = dcName;
		this.attribList = attribList;
		this.cvcDO = cvcDO;
		this.dcIndex=dcIndex;
                this.resultObject=rp;
		this.listener = listener;
		this.loginId = loginId;
		this.filtersList=filtersList;
		this.crossForestSids = crossForestSids;

        }

	/**
	 * Does a linear scan of the cached domain list and compares DEFAULT_NAMING_CONTEXT
	 * case-insensitively. Returns null when no configured domain matches.
	 */
	public Properties getDomainProps(String default_naming_context){
		ArrayList domainList = ReportAttributeHandler.getInstance().getDomainListCache();
		for(int i=0;i<domainList.size();i++){
			Properties prop = (Properties)domainList.get(i);
			String def = prop.getProperty("DEFAULT_NAMING_CONTEXT");
			if(def.equalsIgnoreCase(default_naming_context)){
				return prop;
			}
		}
		return null;

	}

	public boolean isExcludeChildOU(){return false;}
	public boolean isReturnData(){return false;}
	public boolean isDuplicateResultRow(Properties prop){return false;}
	public void setIsExcludeChildOU(Boolean excludeChildOU){}
	public void setNativeError(String domainName, Hashtable errorHash){}
	public void setNativeError(String domainName, String dCName, Hashtable errorHash){}

	public void addRow(Properties prop){
		try{
			if(prop.get("OTHER_DOMAIN_DN")!=null){
				String otherDN = (String)prop.get("OTHER_DOMAIN_DN");
				if(prop.get("FOREIGN_SECURITY_PRINCIPAL")!=null){
					// The SID is the name part of the foreign-security-principal DN. A SID that
					// maps to no configured domain is only logged and then dropped.
					String sid = StrUtil.getNameFromDN(otherDN);
					String crossForestDomainName = DomainInfoCache.getInstance().getDomainNameForSid(sid);
					if(crossForestDomainName!=null){
						ArrayList al = (ArrayList)crossForestObjects.get(crossForestDomainName);
						if(al==null){
							al=new ArrayList();
							crossForestObjects.put(crossForestDomainName,al);
						}
						if(!al.contains(sid)){
							al.add(sid);
						}
					}else{
						reportLogger.log(Level.INFO,"the domain corresponding to the SID is not configured..");
					}
					// Foreign security principals never fall through to the other-domain handling
					// below.
					return;
				}
				// Keeps everything from the first "DC=" onwards. For example,
				// "CN=Ann,OU=Sales,DC=a,DC=b" gives "DC=a,DC=b", which is then matched against
				// each domain's naming context.
				String dcString =otherDN.substring(otherDN.indexOf("DC="));
				String domainDN = dcString.toLowerCase();
				Properties details = getDomainProps(domainDN);
				// DNs whose domain is not configured are silently skipped.
				if(details!=null){
					ArrayList al = (ArrayList)otherDomain.get(details.getProperty("DOMAIN_NAME"));
					if(al==null){
						al=new ArrayList();
						otherDomain.put(details.getProperty("DOMAIN_NAME"),al);
					}
					if(!al.contains(otherDN)){
						al.add(otherDN);
					}
				}
			}else{
				resultObject.addRow(domainName,dcIndex,prop);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	public void postADActions(Properties prop){}
	public boolean isCompleted(){
		// Reports completion as soon as the shared ResultProcessor stops wanting more data.
		if(!resultObject.continueAction()){
			return true;
		}else{
			return false;
		}
	}

        public void run(){
                try{
			boolean isFirstDC = false;
			// Only the DC at index 0 of its domain is treated as the first DC, and that flag is
			// handed down to the search.
			if(dcIndex==0){
				isFirstDC = true;
			}
			// Cross-forest follow-ups resolve their SIDs through ADHandler with this task as the
			// listener. Normal tasks hand control to the owning AbstractMultiDCTask through
			// startNative.
			if(crossForestSids!=null && crossForestSids.size()>0){
				Properties domainDCList = DomainUtil.getDomainDCMapping(loginId);
				boolean isExcludeNestedGroups = InputsUtil.isExcludeNestedGroups(cvcDO);
				reportLogger.log(Level.INFO,"crossforest objectsSidsList for the domain from advancedmultiDCtask:"+domainName+"-----"+crossForestSids.size());
				ADHandler.getAdvGrpMembersCrossForest(domainName,loginId,crossForestSids,this.dcName,isFirstDC,attribList,InputsUtil.getObjectsList(cvcDO),filtersList,domainDCList,isExcludeNestedGroups,this);

			}else{
				listener.startNative(this.dcName,this,isFirstDC);
			}
			// The fan-out runs only after the search above has returned, because addRow fills both
			// maps during that search.
			if(!crossForestObjects.isEmpty()){
				reportLogger.log(Level.INFO,"crossforest objects present:");
				Hashtable domainProps = new Hashtable();
				ArrayList taskList = new ArrayList();
				int totalDCCount = 0;
				Enumeration e = crossForestObjects.keys();
				while(e.hasMoreElements()){
					String crossForestDomainName = (String)e.nextElement();
					Properties domainDetails = ADHandler.getDomainDetails(crossForestDomainName,loginId);
					ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
					ArrayList crossForestSidsList = (ArrayList)crossForestObjects.get(crossForestDomainName);
					for(int i=0;i<dcList.size();i++){
						String dcName = (String)dcList.get(i);
						// Index i starts again at 0 for each domain, so the first DC of every
						// cross-forest domain gets isFirstDC true. Each child carries that
						// domain's SID list, so it takes the cross-forest path in its own run().
						AdvancedMultiDCTask task = new AdvancedMultiDCTask(crossForestDomainName,loginId,dcName,attribList,cvcDO,filtersList,i,resultObject,crossForestSidsList,listener);
						taskList.add(task);
					}
					totalDCCount= totalDCCount+dcList.size();
					domainProps.put(crossForestDomainName,dcList);
				}
				// Called before executeList, so the extra DC count and domain-to-DC mapping are
				// registered before any follow-up task is handed off.
				resultObject.updateDomainProps(totalDCCount,domainProps);
				MultiDCHandler.getInstance().executeList(taskList);
			}
			if(!otherDomain.isEmpty()){
				reportLogger.log(Level.INFO,"other domain objects present");
				Hashtable domainProps = new Hashtable();
				int totalDCCount = 0;
				ArrayList taskList = new ArrayList();
				Enumeration e = otherDomain.keys();
				while(e.hasMoreElements()){
					String otherDomainName = (String)e.nextElement();
					Properties domainDetails = ADHandler.getDomainDetails(otherDomainName,loginId);
					ArrayList dcList = (ArrayList)domainDetails.get("DOMAIN_CONTROLLER_LIST");
					ArrayList userList = (ArrayList)otherDomain.get(otherDomainName);

					for(int i=0;i<dcList.size();i++){
						String dcName = (String)dcList.get(i);
						// Each other-domain DC gets a MultiDCListTask that fetches the collected
						// DNs, tagged with its own DC index.
						MultiDCListTask task = new MultiDCListTask(domainDetails,dcName,attribList,userList,resultObject,i);
						taskList.add(task);
					}
					domainProps.put(otherDomainName,dcList);
					totalDCCount=totalDCCount+dcList.size();
				}
				resultObject.updateDomainProps(totalDCCount,domainProps);
				MultiDCHandler.getInstance().executeList(taskList);
			}
		}catch(Exception e){e.printStackTrace();}
		finally{
			// Runs whether or not anything above threw, so this DC is always counted as finished.
			resultObject.updateFinishedCount();
		}

        }

	/**
	 * Changes the domain name that addRow uses to tag rows for the ResultProcessor.
	 */
	public void setDomainName(String domainName){
		this.domainName=domainName;
	}
}
