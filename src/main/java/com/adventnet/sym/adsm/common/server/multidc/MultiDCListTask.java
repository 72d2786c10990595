/*
 * Fetches a fixed list of object DNs from one domain controller of another domain, which
 * AdvancedMultiDCTask schedules for DNs it found outside its own domain. Each returned row is
 * forwarded to the shared ResultProcessor under that domain's name and this task's DC index. run()
 * ends by updating the processor's finished count.
 */
package com.adventnet.sym.adsm.common.server.multidc;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class MultiDCListTask implements Runnable, NativeListener{
	private Properties domainDetails=null;
        private String domainName = null;
	private String dcName=null;
	private ArrayList containerList=null;
	private Properties filtersList = null;
	private ArrayList attributeList=null;
	private String searchString=null;
	private ResultProcessor resultObject=null;
	private int dcIndex = -1;
	private ArrayList userList = null;
	private Long loginId = new Long(-1);
	private NativeListener listener;
	private DataObject cvcDO =null;
	private boolean isDL = false;
	private Hashtable otherDomain = new Hashtable();

	/**
	 * Leaves domainDetails null, so run() and addRow need the six-argument constructor.
	 */
	public MultiDCListTask(){}

	/**
	 * The only constructor that fills the fields used by run() and addRow. The other fields keep
	 * their defaults.
	 */
	public MultiDCListTask(Properties domainDetails,String dc,ArrayList attribList,ArrayList userList,ResultProcessor result,int index){
		this.dcName=dc;
		this.attributeList=attribList;
		this.userList=userList;
		this.resultObject=result;
		this.dcIndex = index;
		this.domainDetails=domainDetails;
	}

	public void addRow(Properties prop){
		try{
			// The domain name is read from domainDetails for every row, so setDomainName has no
			// effect on how rows are tagged.
			String domainName = domainDetails.getProperty("DOMAIN_NAME");
			resultObject.addRow(domainName,dcIndex,prop);
		}catch(Exception e){e.printStackTrace();}
	}

	public void postADActions(Properties prop){}
	/**
	 * Always reports not completed, unlike the other tasks, which follow
	 * resultObject.continueAction().
	 */
	public boolean isCompleted(){return false;}
	public boolean isExcludeChildOU(){return false;}
	public boolean isReturnData(){return false;}
	public boolean isDuplicateResultRow(Properties prop){return false;}
	public void setDomainName(String domainName){
		this.domainName=domainName;
	}
	public void setIsExcludeChildOU(Boolean excludeChildOU){}
	public void setNativeError(String domainName, Hashtable errorHash){}
	public void setNativeError(String domainName, String dCName, Hashtable errorHash){}

	public void run(){
		try{
			// The search is rooted at the domain's default naming context.
			String distinguishedName = (String)domainDetails.get("DEFAULT_NAMING_CONTEXT");
			ADHandler.getOtherDomainObjects(domainDetails,distinguishedName,dcName,userList,attributeList,this);
		}catch(Exception e){e.printStackTrace();}
		// Placed outside the try, so the finished count is updated even when the fetch throws.
		resultObject.updateFinishedCount();
	}
}
