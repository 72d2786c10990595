package com.adventnet.sym.adsm.common.webclient.oumanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.admin.SearchProfileHandler;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.IMgmtHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.security.ADMPEncoder;
import com.adventnet.sym.adsm.common.server.usermanagement.AddUserHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.HDTAuditUtil;
import com.adventnet.sym.adsm.common.server.util.LicenseMgr;
import com.adventnet.sym.adsm.common.webclient.layout.FcADBulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormBean;
import com.adventnet.sym.adsm.common.webclient.layout.FcExecuteFormFlow;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ListenerUtil;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.usermanagement.BulkMgmtListener;
import com.adventnet.sym.adsm.common.webclient.usermanagement.ModifyUserListener;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ModifyOUListener extends BulkMgmtListener{
    
    public ModifyOUListener(){
        super();
        if(!LicenseMgr.getInstance().isModuleLicensed("OU Management")){
            isLicenseExceeded = true;
        }
        dnAttribId = 8003;
        searchAttributes = SearchProfileHandler.getSearchAttributes(3, 5);
    }
    
    public String getCSVQuery(String keyLdapName,String keyLdapValue) {
        return "(&" + "(objectClass=organizationalUnit)"+"(objectCategory=organizationalUnit)"+ "("+keyLdapName+"="+escapeLdapFilterValue(keyLdapValue)+")" + ")";
    }
    
    // Escapes the LDAP filter special characters of a value taken from the CSV input.
    private static String escapeLdapFilterValue(String value) {
        if(value == null){
            return null;
        }
        StringBuilder escaped = new StringBuilder();
        for(int i = 0; i < value.length(); i++){
            char c = value.charAt(i);
            switch(c){
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
    public String getObjectName(Hashtable hash){
        return getValue(hash, new Integer(8001));
    }
    
    public void addDNProps(ArrayList attribList){
        boolean dnExists = false;
        if(attribList != null){
            for(int i = 0;i < attribList.size();i++){
                Properties attributeProperties = (Properties)attribList.get(i);
                if(attributeProperties.getProperty("ATTRIB_COLUMN_NAME").equals("DISTINGUISHED_NAME")){
                    dnExists = true;
                }
            }
        }
        
        if(!dnExists){
            Properties dnProps = new Properties();
            dnProps.put("ATTRIB_ID",new Integer(dnAttribId));
            dnProps.put("ATTRIB_COLUMN_NAME", "DISTINGUISHED_NAME");
            dnProps.put("ATTRIB_LDAP_NAME", "distinguishedName");
            dnProps.put("TABLE_NAME", baseTableName);
            dnProps.put("RELATIONAL_TYPE",  new Integer(0));
            attribList.add(dnProps);
        }
    }
    
    public void search(HttpServletRequest request , ReportBean bean){
        try{
            HttpSession session = request.getSession();
            Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");
            if(!isCompleted){
                return;
            }
            isCompleted = false;
            continueAction = true;
            generationId=ReportHandler.addReportGenerationDetails(reportId,desc,loginId);
            logger.log(Level.INFO, "Generation ID : "+generationId);
        
            ArrayList attributeList = getReportAttributeList();
        
            String searchString=request.getParameter("searchString");
            Hashtable domainVsExcludeChildOU = (Hashtable) bean.get("domainVsExcludeChildOU");
            Hashtable  excludedOUList = (Hashtable) bean.get("excludedOUList");
            String[] domains = (String[])bean.get("domains");
            domainName = DomainUtil.getDomainNamefromDN(domains[0]);
            ArrayList domainList = new ArrayList();
            domainList.add(domainName);
        
            Hashtable domainOUList = (Hashtable)bean.get("domainOUList");
            ArrayList containerList = ListenerUtil.getContainerList(request, domainList, domainOUList, domainVsExcludeChildOU, excludedOUList, ouSelectedDomains);
            logger.log(Level.INFO, "The container list is : " + containerList);
            StringBuffer filter = new StringBuffer();
            filter.append("(&" + "(objectCategory=organizationalUnit)"+"(objectClass=organizationalUnit)");
	    if(searchString != null && !searchString.equals("")){
                   getSearchString(searchString,filter);
            }
           filter.append(")");	
            logger.log(Level.INFO,"Searching the SIDs for the String " + searchString);
            useTempTable = ReportHandler.useTableName(resultTableName);
            isBulkModification = Boolean.TRUE;
            attributeList = initiateSync(domainList,attributeList,Boolean.FALSE);
            logger.log(Level.INFO, "Form to Action : ");
            nonce = ClientUtil.getNonce(request);
            ModifyUserListener.Action  action = new ModifyUserListener.Action(loginId, containerList, attributeList, filter.toString(),this, null, "BOMSearchActionThread", nonce);
            action.start();
        }catch(Exception e){
            e.printStackTrace();
            isCompleted = true;
        }
    }
    
    public Long getCategoryId(){
        return new Long(1068L);
    }
    
    public ArrayList getMgmtActions(ArrayList actions) {
        ArrayList resultMgmtActions = new ArrayList();
        Hashtable mgmtActionItems = new Hashtable();
        for (int i = 0; i < actions.size(); i++) {
            Hashtable hash = (Hashtable) actions.get(i);
            ArrayList actionItems = (ArrayList)hash.get("ACTION_ITEMS");
            String categoryName = (String)hash.get("CATEGORY_NAME");
            Long subCategoryId =(Long)hash.get("SUB_CATEGORY_ID");  
            if (actionItems != null && subCategoryId.longValue() == 1075L) {
                  mgmtActionItems = new Hashtable();
                  mgmtActionItems.put("CATEGORY_NAME", categoryName);
                  mgmtActionItems.put("ACTION_ITEMS", actionItems);
                  resultMgmtActions.add(mgmtActionItems);
            }
        }
      return resultMgmtActions;
    }


protected class ModifyCSVAction extends Thread {
        private ArrayList list = null;
	ReportBean bean = null;
	FcExecuteFormBean executeFormBeanObject = null;
	private ArrayList messageList = null;
	private int modifyCount = 0;
	private Long loginId = null;
	private String hostId = "";
        private String nonce = "";
	
	public ModifyCSVAction(Long loginId, String hostId, ReportBean reportBean, Object formBean, ArrayList list,String nonce) {
			this.bean = reportBean;
			this.executeFormBeanObject =(FcExecuteFormBean)formBean;
			this.list = list;
			this.messageList = new ArrayList();
			this.modifyCount = 0;
			this.loginId = loginId;
                        this.nonce=nonce;
			this.hostId = hostId;
			super.setName("ModifyOUCSVActionThread");
	}
	
	private void updatePreviousList() {
		if(messageList.size() > 0) {
			for(int i = 0; i < messageList.size(); i++) {
				out.write((String)messageList.get(i));
				out.flush();
			}
			messageList.clear();
		}						
	}
	
	private void updateMessage(Long userIndex, String message) {
		modifyCount++;
                String updateScript= "<script nonce='" + nonce + "'>if(this.load) updateMessage('" + userIndex.toString() + "','" + ADMPEncoder.encodeForJavaScript(message) + "')</script>";
		String countScript="<script nonce='" + nonce + "'>if(this.load) updateCount('" + modifyCount + "')</script>";
		if(out!=null) {
			updatePreviousList();
			out.write(updateScript);
			out.flush();
			out.write(countScript);
			out.flush();
		}
		else {
			messageList.add(updateScript);
			messageList.add(countScript);
		}
		Properties prop = new Properties();
		prop.setProperty("CREATION_STATUS", "WARNING");
		prop.setProperty("CREATION_MESSAGE", message);
		prop.put("USER_INDEX", userIndex);
		AddUserHandler.getInstance().updateCreationStatus(rb, prop);
	}

	@Override
        public void run() {
		String[] domains = (String[])bean.get("domains");
		String defaultNamingContext = domains[0];
		domainName = DomainUtil.getDomainNamefromDN(defaultNamingContext);
		HashMap inputParams = new HashMap();
		inputParams.put("domain",domainName);
		bean.set("inputParams", inputParams);
                boolean isLicenseExceeded = CommonUtil.isLicenseExceeded("OU Management");
		setTaskCommonValues(bean);
		setTableProps(domainName, new Long(-1));
		registerQueue();
		updateResult = false;
		Hashtable hashtable = null;
		ArrayList<Hashtable> valuesList = null;
		String message = null;
		String keyLdapName = (String)bean.get("keyLdapName");
		String searchString = null;
		DataObject auditDataObj = null;
                try{
                    auditDataObj = CommonUtil.getPersistence().constructDataObject();
                    Long audit_id = HDTAuditUtil.fillAuditDetails(loginId, hostId, reportId, auditDataObj, rb);
                    Properties layoutProps = null;
                    if(executeFormBeanObject != null) {
                            FcFormDataContainer fcFormDataContainer = new FcFormDataContainer();
                            fcFormDataContainer.init(executeFormBeanObject.getExecuteFormLayout());
                            IMgmtHandler iMgmtHandler = FcExecuteFormFlow.getMgmtHandlerInstance(executeFormBeanObject.getTemplateCategoryId());
                            iMgmtHandler.updateFieldsAttributes(fcFormDataContainer);
                            iMgmtHandler.updateFieldValuesToAttributes(fcFormDataContainer);
                            FcADBulkMgmtListener mgmtListener = (FcADBulkMgmtListener)executeFormBeanObject.getIMgmtListener();
                            mgmtListener.setRb(rb);
                            layoutProps = mgmtListener.getLayoutProperties(fcFormDataContainer);
                    }
                    ArrayList attib = getReportAttributeList();
                    if( !attib.contains((String)bean.get("keyLdapName"))){
                        attib.add((String)bean.get("keyLdapName"));
                    }
                    useTempTable = ReportHandler.useTableName(resultTableName);
                    ArrayList domainList = new ArrayList();
                    domainList.add(domainName);
                    isBulkModification = Boolean.TRUE;
                    ArrayList attributeList = initiateSync(domainList,attib,Boolean.FALSE);
                    syncCompleted();
                    for ( int i = 0 ; continueAction && i < list.size() ; i++) {
                        hashtable = (Hashtable)list.get(i);
                        Long userIndex = (Long)hashtable.get("USER_INDEX");
                        String keyLdapValue = null;
                        valuesList = (ArrayList) hashtable.get("USER_VALUES");
                        message = "";
                        Hashtable audit_info = new Hashtable();
                        for (Hashtable valueItem: valuesList) {
                                String ldapName = (String)valueItem.get("ATTRIB_LDAP_NAME");
                                if (ldapName.equals(keyLdapName)) {
                                    keyLdapValue = valueItem.get("ATTRIB_VALUE").toString();
                                    break;
                                }
                        }
                        Long object_id= HDTAuditUtil.fillAuditObjDetails(audit_id, keyLdapValue, domainName, auditDataObj);
                        audit_info.put("object_id", object_id);
                        if(!isLicenseExceeded) {
                                searchString = getCSVQuery(keyLdapName,keyLdapValue);
                                message = modifyCSVUser(searchString, bean, layoutProps, defaultNamingContext, loginId,audit_info,auditDataObj,attributeList);
                                updateMessage(userIndex, message);
                        }
                        else {
                                String licenseCount = LicenseMgr.getInstance().getLicenseProperty("ADMgmt", "NumberOfUsers");
                                message = MessageFormat.format(rb.getString("admp.mgmt.comp_mgmt.common.license_exceeded_message"), licenseCount);
                                updateMessage(userIndex, message);
                        }
                        audit_info.put("error_msg", message);
                        HDTAuditUtil.fillAuditObjectStatus(audit_info, auditDataObj, rb);
                    }
                    updateQueue();
                    isCompleted = true;
                    totalCount = 0;
                    endQueue();
                    updateResult = true;
                    messageList.clear();	
                    CommonUtil.getPersistence().update(auditDataObj);
                }catch(Exception ex){
                    ex.printStackTrace();
                    if(!isCompleted){
                        isCompleted = true;
                        endQueue();
                        try{
                            if(auditDataObj != null){
                                CommonUtil.getPersistence().update(auditDataObj);
                            }
                        }catch(Exception auditEx){
                            auditEx.printStackTrace();
                        }
                    }
                }
    		
	}
    }  
}
