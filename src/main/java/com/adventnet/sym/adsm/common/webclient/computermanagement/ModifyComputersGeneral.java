/*
 * Applies a computer's general-attribute edits from a layout form and returns the outcome as a
 * localized message. modifyUser first requires ID 1035 for the domain, then walks the fixed
 * actions array. Each value present in layoutProps becomes an attribute entry only if its own
 * action ID is granted in the domain and the computer's DN lies in the OUs delegated for that ID;
 * otherwise its label joins a list of denied operations. The join-to-domain entry goes through
 * FcComputerModificationListener.setACEList and the rest through ADHandlerForMgmt.modifyUser. The
 * combined entries and the message are then sent to TechAuditAPI.
 */
package com.adventnet.sym.adsm.common.webclient.computermanagement;

import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.common.server.ADHandlerForMgmt;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.TechAuditAPI;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.webclient.layout.FcComputerModificationListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportBean;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

/**
 * Modifies the general attributes (managed by, description, location,
 * department, join to domain) of a computer object.
 */
public class ModifyComputersGeneral extends ModifyComputerListener {

	/**
	 * Sets report 2002 and the order in which modifyUser visits the attributes; location is the
	 * only name here without its own case in modifyUser, so it falls to the last branch.
	 */
	public ModifyComputersGeneral()
	{
		reportId = new Integer(2002);
		actions = new String[] { "managedBy", "description","location","department","joinToDomain"};
		
		isLayoutBulkMgmt = true;
	}

    @Override
    public String modifyUser(Hashtable result, ArrayList attributeList, ReportBean bean, Properties layoutProps, String domainName, Long loginId, Hashtable audit_info, DataObject auditDataObj) {
    	 // Without the domain-level ID 1035 the denial text is returned at once, with no change,
    	 // log entry or audit made.
    	 if( !ClientUtil.checkAuthorization(domainVsIds,domainName,new long[]{1035L})){
         	return rb.getString("client.computermanagement.ModifyComputersGeneral.access_is_denied");
         }
        StringBuffer message = new StringBuffer();
        StringBuffer authErrorMsg = new StringBuffer();
        try {
            ModifyComputerListener listener = (ModifyComputerListener) bean.getListener();
            // The DN read here is what every per-attribute delegation check below tests.
            String sid = getValue(result,3018);
            String dn = getValue(result,3020);
            Hashtable logProps = new Hashtable();
	         logProps.put(rb.getString("client.computermanagement.domainName"), domainName);
            logProps.put(rb.getString("client.computermanagement.computerName"), getValue(result,3001));
            ArrayList setAttributeList = new ArrayList();
            ArrayList joinTodomain = new ArrayList(); 
    		   	
        	// Only attributes present in layoutProps are looked at; an absent key leaves that
        	// attribute untouched, while an empty string still produces an entry.
        	for (int j = 0; j < actions.length; j++) {
                if (layoutProps.get(actions[j]) != null) {
                    String asd = (String) layoutProps.get(actions[j]);
                    Properties p = new Properties();
                    // An empty value puts DW_CONTROL_CODE 1 into the entry before its branch fills
                    // in the rest, whichever attribute it is.
                    if(asd.equals("")){
                    	p.put("DW_CONTROL_CODE", new Long(1));
                    }
                    // Each branch needs two checks with the same ID: the ID is granted in this
                    // domain, and the DN sits in the OUs delegated for it, minus exclusions.
                    // Failing either lists the attribute as denied instead.
                    if (actions[j].equals("managedBy")) {
                    	HashMap ouAndExcludeMapForAction = (HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1705L,authObject));
                    	
                    	if(ClientUtil.checkAuthorization(domainVsIds,domainName,1705L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                    	{
	                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
	                        p.put("ATTRIB_LDAP_NAME", "managedBy");
	                        p.put("ATTRIB_VALUE", asd);
	                        p.put("DATA_HANDLER_TYPE", new Long(1));
	                        setAttributeList.add(p);
	                        // Also writes the new manager back into the result row; no other
	                        // branch touches result.
	                        result.put("manager",asd);
                    	}
                    	else
                    	{
                    		// Denied labels are joined with commas; denying managedBy and then
                    		// description yields the managed-by label, a comma and space, then the
                    		// description label.
                    		if(!authErrorMsg.toString().isEmpty())
                    		{
                    			authErrorMsg.append(", ");
                    		}
                    		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.managed_by"));
                    	}
                    } else if (actions[j].equals("description")) {
                    	HashMap ouAndExcludeMapForAction = (HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1706L,authObject));
                    	
                    	if(ClientUtil.checkAuthorization(domainVsIds,domainName,1706L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                    	{
	                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
	                        p.put("ATTRIB_LDAP_NAME", "description");
	                        p.put("ATTRIB_VALUE", asd);
	                        // Description and the fallback branch use handler type 3, the other
	                        // attributes type 1.
	                        p.put("DATA_HANDLER_TYPE", new Long(3));
	                        setAttributeList.add(p);
                    	}
                    	else
                    	{
                    		if(!authErrorMsg.toString().isEmpty())
                    		{
                    			authErrorMsg.append(", ");
                    		}
                    		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.description"));
                    	}
                    } else if (actions[j].equals("department")) {
                    	HashMap ouAndExcludeMapForAction = (HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1709L,authObject));
                    	
                    	if(ClientUtil.checkAuthorization(domainVsIds,domainName,1709L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                    	{
	                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
	                        p.put("ATTRIB_LDAP_NAME", "department");
	                        p.put("ATTRIB_VALUE", asd);
	                        p.put("DATA_HANDLER_TYPE", new Long(1));
	                        setAttributeList.add(p);
                    	}
                    	else
                    	{
                    		if(!authErrorMsg.toString().isEmpty())
                    		{
                    			authErrorMsg.append(", ");
                    		}
                    		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.department"));
                    	}
                    } else if(actions[j].equals("joinToDomain")) {
                    	HashMap ouAndExcludeMapForAction = (HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1700L,authObject));
                    	
                    	if(ClientUtil.checkAuthorization(domainVsIds,domainName,1700L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                    	{
	                        p.put("ATTRIB_VALUE_COUNT", new Long(1));
	                        p.put("ATTRIB_LDAP_NAME", "joinToDomain");
	                        p.put("ATTRIB_VALUE", asd);
	                        p.put("DATA_HANDLER_TYPE", new Long(1));
	                        // The join entry goes to its own list, not setAttributeList, so it is
	                        // never passed to ADHandlerForMgmt.modifyUser.
	                        joinTodomain.add(p);
                    	}
                    	else
                    	{
                    		if(!authErrorMsg.toString().isEmpty())
                    		{
                    			authErrorMsg.append(", ");
                    		}
                    		authErrorMsg.append(rb.getString("admp.xml.componenttypes.join_to_domain"));
                    	}
                    }
                    else{
                    	HashMap ouAndExcludeMapForAction = (HelpdeskUtil.getDelegatedOUAndExcludeMapForAction(domainName, 1704L,authObject));
                    	
                    	if(ClientUtil.checkAuthorization(domainVsIds,domainName,1704L) && HelpdeskUtil.isAuthorizedObject(dn,ouAndExcludeMapForAction))
                    	{
                    		p.put("ATTRIB_VALUE_COUNT", new Long(1));
	                        p.put("ATTRIB_LDAP_NAME", actions[j]);
	                        p.put("ATTRIB_VALUE", asd);
	                        p.put("DATA_HANDLER_TYPE", new Long(3));
	                        setAttributeList.add(p);
	                       }
                    	else
                    	{
                    		if(!authErrorMsg.toString().isEmpty())
                    		{
                    			authErrorMsg.append(", ");
                    		}
                    		authErrorMsg.append(rb.getString("admp.deleg.hdt_deleg.cre_role.action_name.location"));
                    	}
                    }
                }
            }
        	logProps.put(rb.getString("client.computermanagement.ModifyComputersGeneral.attributeList"), setAttributeList);
            logger.log(Level.INFO, "MODIFY Computer, DOMAIN :  " + domainName + " SID : " + sid + " ATTRIBUTELIST : " + setAttributeList);
        	try
          	   {
        	
	        		// joinToDomain appears once in actions, so the list holds at most one entry;
	        		// an empty Properties means no join was requested.
	        		Properties p1 = (joinTodomain.size() > 0) ? (Properties) joinTodomain.get(0) : new Properties();
	        		// When nothing was authorized or supplied, the failure text goes into the
	        		// message and no directory call is made; any denial list is still appended
	        		// below.
	        		if ((setAttributeList.size()==0) && ((p1.isEmpty()))) {
	        			message.insert(0, rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer_error"));
	                 } else {
	            			 if(!p1.isEmpty()){
	            				String joinerDN = p1.getProperty("ATTRIB_VALUE");
	            				ArrayList joinToDomainProps = new ArrayList();	            		 	
	            				// The joiner DN from the form is passed on, and an empty returned
	            				// list puts the join-to-domain error text at the front of the
	            				// message.
	            				ArrayList joinersList = FcComputerModificationListener.setACEList(joinerDN, joinToDomainProps, domainName, loginId,dn, null, rb);	            				
	            				if(joinersList.isEmpty()){
	            					System.out.println("error in getting the SID of the specifed DN for join to domain : " + joinerDN);
	            					message.insert(0, rb.getString("admp.mgmt.comp_mgmt.cre_bulk_user.err_msg_join_to_domain_str"));
	        			    	}
	            			 }
			             // Skipped when only a join was requested, so that case makes no
			             // modifyUser call.
			             if(setAttributeList.size()!=0){
			                 ADHandlerForMgmt.modifyUser(domainName, loginId, sid, dn, setAttributeList, new ArrayList(), attributeList, null);
			              }
		                     // An empty message means no step failed; otherwise the
		                     // partial-success text is put in front of the join error already
		                     // there.
		                     if(message.length() == 0){
			                     message.append(rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified"));
		                     }else {
			                     message.insert(0, rb.getString("client.computermanagement.ModifyComputersGeneral.successfully_modified_error"));
		                     }
	                 	}
            } catch (LocalizedException le) {
            	// A thrown error replaces the whole message, dropping any text built so far.
            	message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer") + " " + le.getMessage(rb));
            } catch (Exception e) {
                message = new StringBuffer(rb.getString("client.computermanagement.ModifyComputersGeneral.unable_to_modify_the_computer") + " " + e.getMessage());
            }
        	// Denials are appended after whatever outcome text the message holds, including the
        	// failure and exception texts.
        	if(!authErrorMsg.toString().isEmpty())
        	{
        		message.append(MessageFormat.format(rb.getString("mgmt.messages.not_authorized_following_operation"), authErrorMsg.toString()));
        	}
        	
                	if(!joinTodomain.isEmpty())
            		{
        	// The join entry is added only after the directory call, so the audit lists it among
        	// the changed attributes without it having gone to modifyUser.
        	setAttributeList.add(joinTodomain.get(0));
            		}

                	
                	
       
       // The audit receives the final message, so it records the same outcome text the caller gets
       // back.
       TechAuditAPI.getInstance().auditComputerModification(loginId, rb.getString("admp.mgmt.common.mgmtcategory.modify_gen_attribs"),
                                          getValue(result,3001), domainName,
                                          setAttributeList, new ArrayList(), new ArrayList(), message.toString(),
                                          (Long) audit_info.get("object_id"), auditDataObj, rb);

        } catch (Exception e) {
            // Any error here, including one from the audit call, is printed, and the message built
            // so far is still returned.
            e.printStackTrace();
        }
        return message.toString();
    }

    @Override
    public void setEmptyFieldsMessage(HttpServletRequest request, ReportBean bean) {
        // Ignores the bean and uses the single-argument overload.
        setEmptyFieldsMessage(request);
    }

}
