/*
 * Runs a multi-DC report against one domain controller. It marks the DC running, searches every
 * container in containerList (by the user list when searchString is empty, otherwise by the search
 * string), and records containers that fail. When IAM_APP_ID is 3 it also runs an O365
 * inactive-users query. It then sets the DC to FINISHED or ERROR and updates the finished count.
 * The task is its own NativeListener: rows carrying WaadTenantID are counted per tenant and passed
 * to the ADVANCED_REPORTS_LISTENER, and all other rows go to the ResultProcessor.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.AdvReportsListener;
import com.adventnet.sym.adsm.common.server.reports.StatusUpdater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

class MultiDCTask implements Runnable, NativeListener{
	private Properties domainDetails=null;
	private String dcName=null;
	private ArrayList containerList=null;
	private ArrayList attributeList=null;
	private Boolean excludeChildOU=null;
	private Hashtable excludeChildOUHash = null;
	private String searchString=null;
	private ResultProcessor resultObject=null;
	private int dcIndex = -1;
	private ArrayList userList = null;
	private String domainName = null;
	/**
	 * Logs under MultiDCHandler's logger name, not this class's name.
	 */
	private static Logger logger = Logger.getLogger(MultiDCHandler.class.getName());
	public AdventNetResourceBundle rb=null ;

	public MultiDCTask(Properties domainInfo,String dc,ArrayList containerList,ArrayList attribList,String searchStr,ArrayList userList,ResultProcessor result,int index,Hashtable excludeChildOUHash){
		this.domainDetails = domainInfo;
		this.dcName=dc;
		this.containerList = containerList;
		this.attributeList=attribList;
		this.excludeChildOUHash=excludeChildOUHash;
		this.userList=userList;
		this.searchString=searchStr;
		this.resultObject=result;
		this.dcIndex=index;
		this.domainName = domainDetails.getProperty("DOMAIN_NAME");
		rb = ResourceBundleMgr.getInstance().getBundle();
	}

	public void addRow(Properties prop){
		try{
			// Only O365 rows carry WaadTenantID, because run() adds that attribute just before the
			// O365 query.
			ArrayList waadTenantId = (ArrayList)prop.get("WaadTenantID");
			if(waadTenantId!=null){
				resultObject.updateCount((String)waadTenantId.get(0));
				AdvReportsListener advReportsListener = (AdvReportsListener)domainDetails.get("ADVANCED_REPORTS_LISTENER");
				if(advReportsListener != null){
					prop.put("IS_MULTI_DC",true);
					advReportsListener.addRow(prop);
				}
			}else{
				resultObject.addRow(domainName,dcIndex,prop);
			}
		}catch(Exception e){e.printStackTrace();}
	}

	public void postADActions(Properties prop){}

	public boolean isCompleted(){
		if(!resultObject.continueAction()){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Returns the per-container value that run() sets before each search.
	 */
	public boolean isExcludeChildOU(){return excludeChildOU;}

	public boolean isReturnData(){return false;}

	public boolean isDuplicateResultRow(Properties prop){return false;}

	public void setIsExcludeChildOU(Boolean excludeChildOU){
		this.excludeChildOU = excludeChildOU;
	}

	public void setNativeError(String domainName, Hashtable errorHash){}

	public void setNativeError(String domainName, String DCName, Hashtable errorHash){}

	public void run(){
		boolean countUpdated=false;
		try{
			resultObject.setDCStatus(domainName,dcName,MultiDCStatus.RUNNING);
			// Stays true only if no container search finished. One successful container is enough
			// to clear it.
			boolean err=true;
			String errStr="";
			String O365error = "";
			AdvReportsListener advReportsListener = null;
			for(int i=0;i<containerList.size();i++){
				String distinguishedName = "";
				try{
					distinguishedName =(String)containerList.get(i);
					Boolean isExcludeChildOU=Boolean.FALSE;
					// Containers missing from the hash, or a null hash, default to including child
					// OUs.
					if(excludeChildOUHash!=null && excludeChildOUHash.containsKey(distinguishedName)){
						isExcludeChildOU=(Boolean)excludeChildOUHash.get(distinguishedName);
					}
					setIsExcludeChildOU(isExcludeChildOU);
					if(searchString.equals("")){
						logger.log(Level.FINE,"userlist for reallastlogon :: "+userList);
						ADHandler.getSearchObjects(domainDetails,distinguishedName,dcName,userList,attributeList,this);
					}else{
						logger.log(Level.FINE,"Search String for multidc reports :: "+searchString);
						ADHandler.getSearchObjects(domainDetails,distinguishedName,dcName,searchString,this.attributeList,this);
					}
					err=false;
				}catch(LocalizedException excep){
					resultObject.setErrContainer(domainName,dcName,distinguishedName);
					logger.log(Level.INFO,"Unable to get data from:: "+dcName+" --domain: "+domainName+" -- container:: "+distinguishedName);
					errStr = rb.getString("client.reports.InactiveComputersListener.error_while_getting_the_reports_from_the_domain")+" "+domainName+". "+excep.getMessage(rb);
				}catch(Exception e){
					e.printStackTrace();
					resultObject.setErrContainer(domainName,dcName,distinguishedName);
				}
			}
			if(domainDetails.get("IAM_APP_ID") != null && (Integer)domainDetails.get("IAM_APP_ID") == 3){
				String tenantId = (String)domainDetails.get("DOMAIN_NAME");
				String pwd = (String)domainDetails.get("WAAD_TENANT_PASSWD");
				long inactiveDays = (Long)domainDetails.get("INACTIVE_DAYS");
				long accId = (Long)domainDetails.get("WAAD_DOMAIN_ID");
				HashMap immutableIdProps = O365MgmtHandlerUtil.getImmutableIdDetails(accId,"user");
				boolean isDirSync = (Boolean)domainDetails.get("IS_DIR_SYNC_ENABLED");
				boolean processLogicalJoin = false;
				// Without directory sync the immutable-id attributes are removed, and a logical
				// join is requested only when a WAAD attribute mapping exists.
				if(!isDirSync) {
					attributeList.remove("ImmutableId");
					attributeList.remove("DecodedImmutableId");
					if((String)immutableIdProps.get("WAAD_ATTRIB_NAME")!=null) {
						processLogicalJoin = true;
					}
				}
				// These additions change the list passed to the constructor in place, so anyone
				// else holding that list sees them.
				attributeList.add("WaadTenantID");
				attributeList.add("ExchangeGuid");
				O365error = ADHandler.getO365InactiveUsers(tenantId,pwd,this,attributeList,inactiveDays,(String)immutableIdProps.get("ATTRIB_LDAP_NAME"),(String)immutableIdProps.get("WAAD_ATTRIB_NAME"),processLogicalJoin,isDirSync);
				advReportsListener = (AdvReportsListener)domainDetails.get("ADVANCED_REPORTS_LISTENER");
				if(advReportsListener!=null){
					advReportsListener.updateResult();
				}
				if(O365error.length()>0){
					// The tenant id serves as both the domain key and the DC key for the O365
					// status.
					resultObject.setDCStatus(tenantId,tenantId,MultiDCStatus.ERROR);
					resultObject.setDCErrorMessage(tenantId,tenantId,O365error);
					if(advReportsListener != null) {
						advReportsListener.updateMultiDCStatus(tenantId,tenantId,"icn-dc-error",null);
						StatusUpdater dynamicUpdater=advReportsListener.getStatusController();
						Hashtable errors = new Hashtable();
						errors.put("INPUT_NAME",tenantId);
						errors.put("ERROR_MESSAGE",O365error);
						dynamicUpdater.updateErrorStatus(errors);
					}
				}else{
					if(advReportsListener != null) {
						advReportsListener.updateMultiDCStatus(tenantId,tenantId,"icn-dc-success",null);
					}
				}
			}
			// The DC is marked ERROR only when every container failed and the last error text
			// contains this code. In every other case it is FINISHED, with failed containers
			// already recorded through setErrContainer.
			if(err && errStr.contains("8007203a")){
				System.out.println("setting err status for dc "+dcName+" errStr "+errStr);
				resultObject.setDCStatus(domainName,dcName,MultiDCStatus.ERROR);
				resultObject.setDCErrorMessage(domainName,dcName,errStr);
			}else{
				resultObject.setDCStatus(domainName,dcName,MultiDCStatus.FINISHED);
			}
			resultObject.updateFinishedCount();
			countUpdated=true;
			// An O365 error interrupts the whole report, but only after this DC's status and
			// finished count are already updated.
			if(O365error.length()>0){
				if(advReportsListener != null){
					StatusUpdater status = advReportsListener.getStatusController();
					status.setProgressTask(StatusUpdater.TASKCODE.PROCESS_INTERRUPTED.getValue());
					advReportsListener.stopReport();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			if(!countUpdated){
				resultObject.setDCStatus(domainName,dcName,MultiDCStatus.ERROR);
				resultObject.updateFinishedCount();
			}
		}
	}

	/**
	 * Does nothing. dcName is fixed by the constructor.
	 */
	public void setDC(String dcName){}

	public void setDomainName(String domainName){
		this.domainName=domainName;
	}
}
