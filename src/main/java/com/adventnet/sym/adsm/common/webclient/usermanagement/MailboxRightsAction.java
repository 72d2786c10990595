/*
 * Handles the browser requests that edit the pending list of mailbox permission entries before
 * they are applied. Struts dispatches the three methods by name, and all of them work on the list
 * stored under MBR_ACL in the form's props map, the same list that
 * MailboxRightsListener.modifyUser later reads. Adding appends one Properties entry per selected
 * principal and permission, deleting removes an entry by position, and changing the type flips one
 * entry between allow and deny in place. Each method writes its reply into the response as XML and
 * returns null, and exceptions are printed and swallowed.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.usermanagement.UserPermissionsHandler;
import com.adventnet.sym.adsm.common.webclient.model.BeanMap;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.apache.struts.validator.DynaValidatorForm;

/**
 *
 * <p>
 * The webclient action class for modifying the mailbox rights. This class is reached when any of the actions related to the mailbox rights modification is performed from the user interface.
 *</p>
 */
public class MailboxRightsAction extends DispatchAction{
    
    /** Adds the mail box rights to the bean.
     * @param mapping Mapping for the actionform.
     * @param form The actionform bean for the corresponding action.
     * @param request HttpServletRequest object.
     * @param response HttpServletResponse object.
     * @return always null.
     * @throws Exception 
     *
     */    

    public ActionForward addMailBoxRightAces(ActionMapping mapping, ActionForm form, 
                    HttpServletRequest request, HttpServletResponse response) 
                    throws Exception {  
        
	 Locale locale = request.getLocale();
	 AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        DynaValidatorForm bean = (DynaValidatorForm)form;
        Hashtable<Long, String> folderAccessMaskMap = UserPermissionsHandler.getInstance().getAccessMaskMap("folder");
        Hashtable<Long, String> folderInheritFlagMap = UserPermissionsHandler.getInstance().getInheritFlagMap("folder");
        
        try{    
            String domainName = request.getParameter("domainName");
            String selectedSIDs = request.getParameter("selectedSID");
            String selectedPermissions = request.getParameter("selectedPermissions");
            String selectedFlag = request.getParameter("selectedFlag");
            boolean isAutoMapping=Boolean.parseBoolean(request.getParameter("isAutoMapping"));
            // The maps used for labels are the mailBox ones. Their values are resource keys, which
            // are localized into the ACCESS_MASK_STRING and APPLIES_TO_STRING labels of each
            // entry.
            folderAccessMaskMap = UserPermissionsHandler.getInstance().getAccessMaskMap("mailBox");
            folderInheritFlagMap = UserPermissionsHandler.getInstance().getInheritFlagMap("mailBox");
            
            BeanMap props = (BeanMap)bean.get("props");

            // When the list already exists, entries are appended to that same object. Entries
            // added before an exception therefore stay in the form even though the put below is
            // skipped.
            ArrayList acList = (ArrayList)props.get("MBR_ACL");
            if(acList == null){
                    acList = new ArrayList();
            }
            
            // StringTokenizer treats each character of the delimiter string as a separator, so
            // ";;" splits on every semicolon and drops the empty tokens between doubled
            // separators. For example, "S-1-5-21-9;;%userName%" yields two tokens.
            StringTokenizer sidTokenizer = new StringTokenizer(selectedSIDs,";;");
            StringTokenizer permissionTokenizer = new StringTokenizer( selectedPermissions,";");
		
            // Permissions are split once into an array because each one is reused for every
            // principal.
            int permsissionCount = permissionTokenizer.countTokens();
            String[] permissions= new String[permsissionCount];
            int i=0;
            while(permissionTokenizer.hasMoreTokens()){
                  permissions[i]=permissionTokenizer.nextToken();
                  i++;
            }
            // Every principal gets one entry per permission, so two SIDs and three permissions add
            // six entries. All of them share the same inherit flag and auto-mapping setting.
            while(sidTokenizer.hasMoreTokens())
            {
                  String sidString= sidTokenizer.nextToken();  
                  String OBJECT_NAME = "";
                  String DN = "";
                  String SID = "";
                  // The %userName% placeholder stays unresolved here, with an empty SID and the
                  // placeholder as DN. MailboxRightsListener replaces it for each target user when
                  // the rights are applied.
                  if(sidString.equalsIgnoreCase("%userName%"))
                  {
                    OBJECT_NAME = "%userName%";
                    DN = sidString;
                  }
                  else
                  {
                    // Any other token is a SID, looked up in the domain for its display name and
                    // DN.
                    Properties properties=UserMgmtUtil.getObjectPropertiesFromSID(domainName, sidString);
                    OBJECT_NAME=ClientUtil.htmlEscape(properties.getProperty("OBJECT_NAME"));
                    DN=properties.getProperty("DN");
                    SID = sidString;
                  }
                  for(int j=0;j<permissions.length;j++){
                          // each permission is "<accessMask>x<aceType>"
                          int index=permissions[j].indexOf("x");
                          int length=permissions[j].length();
                          // For "4x0" this gives mask 4 and type 0. A token without x makes
                          // substring(0, -1) throw, which ends the request in the catch below.
                          String accessMask=permissions[j].substring(0,index);
                          String aceType=permissions[j].substring(index+1,length);
                          Long ACCESS_MASK=Long.valueOf(accessMask);
                          Long ACE_TYPE=Long.valueOf(aceType);
                          String ACE_TYPE_STRING = rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_allow");

                          // Type 1 is labelled deny; any other type keeps the allow label.
                          if(ACE_TYPE.equals(1L))
                            ACE_TYPE_STRING = rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_deny");

                          Properties aceTable = new Properties();
                          aceTable.put("OBJECT_NAME", OBJECT_NAME);
                          aceTable.put("DN",DN);
                          aceTable.put("SID",SID);
                          aceTable.put("ACCESS_MASK",ACCESS_MASK);
                          aceTable.put("ACCESS_MASK_STRING",rb.getString(folderAccessMaskMap.get(ACCESS_MASK)) );
                          aceTable.put("ACE_TYPE",ACE_TYPE);
                          aceTable.put("ACE_TYPE_STRING",ACE_TYPE_STRING);
                          aceTable.put("ISAUTOMAPPING",isAutoMapping);
                          Long INHERIT_TYPE_FLAG = Long.parseLong(selectedFlag);
                          String APPLIES_TO_STRING = folderInheritFlagMap.get(INHERIT_TYPE_FLAG);
                          aceTable.put("INHERIT_TYPE_FLAG",INHERIT_TYPE_FLAG);
                          aceTable.put("APPLIES_TO_STRING",rb.getString(APPLIES_TO_STRING) );
                          acList.add(aceTable);
                        }
            }
            // Storing the list back covers the case where it was newly created above.
            props.put("MBR_ACL", acList);
            // The whole updated list is sent back so the page can redraw it.
            ClientUtil.setACLXMLElement(response, acList);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /** Deletes the mail box rights from the bean.
     * @param mapping Mapping for the actionform.
     * @param form The actionform bean for the corresponding action.
     * @param request HttpServletRequest object.
     * @param response HttpServletResponse object.
     * @return always null.
     * @throws Exception 
     *
     */        
    
    public ActionForward deleteMailBoxRightAces(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) 
                throws Exception {  
        
        DynaValidatorForm bean = (DynaValidatorForm)form;
        try{    
            String index = request.getParameter("index");
            BeanMap props = (BeanMap)bean.get("props");
            ArrayList acList = (ArrayList)props.get("MBR_ACL");
            // ArrayList.remove(int) shifts later entries down, so the index must refer to the list
            // as it is now. A missing list or bad index throws and is only printed, and no XML is
            // written in that case.
            acList.remove(Integer.parseInt(index));
            ClientUtil.setACLXMLElement(response, acList);
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /** Changes the mail box rights type(either allow or deny) in the bean.
     * @param mapping Mapping for the actionform.
     * @param form The actionform bean for the corresponding action.
     * @param request HttpServletRequest object.
     * @param response HttpServletResponse object.
     * @return always null.
     * @throws Exception 
     *
     */     
 
    public ActionForward changeMailBoxRightAceType(ActionMapping mapping, ActionForm form, 
                    HttpServletRequest request, HttpServletResponse response) 
            throws Exception {  
             Locale locale = request.getLocale();
        AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(locale);
        DynaValidatorForm bean = (DynaValidatorForm)form;
        try{    
            String changeTo = request.getParameter("changeTo");
            request.getParameter("folderType");
            request.getParameter("permissionType");
            String index = request.getParameter("index");
            BeanMap props = (BeanMap)bean.get("props");
            ArrayList acList = (ArrayList)props.get("MBR_ACL");
            // The entry is changed in place inside MBR_ACL, so no put is needed for the listener
            // to see the new type.
            Properties properties=(Properties)acList.get(Integer.parseInt(index));
            // Only "0" and "1" change anything; any other value leaves the entry as it was but
            // still reports success.
            if(changeTo.equals("0"))
            {
              properties.put("ACE_TYPE",0L);
              properties.put("ACE_TYPE_STRING",rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_allow"));

            }
            else if(changeTo.equals("1"))
            {
              properties.put("ACE_TYPE",1L);
              properties.put("ACE_TYPE_STRING",rb.getString("admp.mgmt.user_mgmt.mailbox_rights.attribvalue_deny"));
            }
            ClientUtil.setStatusXMLElement(response,"Success","Changed ACE Type");
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
