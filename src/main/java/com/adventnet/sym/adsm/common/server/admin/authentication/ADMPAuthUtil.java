/*
 * Static helpers for the authentication layer. They tell mobile-app requests apart by their
 * user-agent header and check the stored logon parameters that allow Android or iOS access. They
 * also resolve a login label to a domain name, read the two-factor provider modes table, and issue
 * or revoke mobile session tokens. When clustering is on, the token calls first broadcast the
 * change to every cluster node and then update the local mobile login cache, so all nodes hold the
 * same token map.
 */
package com.adventnet.sym.adsm.common.server.admin.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADMPAuthUtil{
	public static final String ADMP_USER_OU_MAPPING_TABLE = "ADMPUsersOUMapping";
	public static final String ADMP_USER_ROLE_MAPPING_TABLE = "ADMPUsersRoleMapping";
	public static final String[] ADMP_USER_PROPS = {"LOGIN_ID","NAME","FULL_NAME","DOMAINNAME","STATUS"};
	public static final String ADMP_ACTIONS_TABLE= "ADMPActionDetails";
	public static final String TOTAL_METHODS_TABLE = "ADMPTotalMethods";
	public static final String ADMP_ROLE_TABLE = "ADMPRoles";
	public static final String ADMP_ROLE_PERMISSION_TABLE = "ADMPRolePermissions";
	public static final String ADMP_TOTAL_TABS_TABLE = "ADMPTotalTabs";
	public static final String ADMP_USER_PERSONAL_TABLE = "ADMPUsersPersonal";
	public static final String OMP_USER_PERSONAL_TABLE = "O365PersonalizeSettings";
    public static final String ADMP_USER_WAAD_ACCOUNT_MAPPING_TABLE = "ADMPUsersWAADAccountMapping";
	public static final String  ADMP_USER_WAAD_ACC_DETAILS_MAPPING_TABLE = "ADMPUsersWAADAccDetailsMapping";
	public static final String  ADMP_USER_LICENSE_SERVICE_MAPPING_TABLE = "ADMPUsersWAADLicenseServiceMapping";
    public static final String ADMP_GROUP_WAAD_ACCOUNT_MAPPING_TABLE = "ADMPGroupWAADAccountMapping";
	public static final String  ADMP_GROUP_WAAD_ACC_DETAILS_MAPPING_TABLE = "ADMPGroupWAADAccDetailsMapping";
	public static final String  ADMP_GROUP_LICENSE_SERVICE_MAPPING_TABLE = "ADMPGroupWAADLicenseServiceMapping";
	public static final String  ADMP_LOGIN_ID = "ADMP_LOGIN_ID";
	public static final String  ADMP_ROLE_ID = "ADMP_ROLE_ID";
	public static final String  ACTION_ID = "ACTION_ID";
	public static final String  METHOD_ID = "METHOD_ID";
	public static final Long    ADMIN_LOGIN_ID = 1L;
	public static final Long    ADMIN_ROLE_ID = 1L;
	/**
	 * Session timeout in seconds, the unit setMaxInactiveInterval takes, so 1800 is 30 minutes;
	 * ADMPCustomSSOAuthenticator applies it only when the user has no account settings row and the
	 * container interval is 60.
	 */
	public static final Integer DEFAULT_TIMEOUT = 1800;
    public static final String[] MODULE_DETAILS_COLUMNS = {"MODULE_ID","MODULE_NAME","MODULE_BASE_URL","MODULE_TAB_NAME"};
	public static final String[] TOTAL_METHODS_COLUMNS ={"METHOD_ID","METHOD_NAME","METHOD_ACTION_URL","METHOD_TO_CALL","METHOD_PARAMS","MODULE_ID","SELECTION_STATUS"};
	public static final String[] ADMP_USER_LDAP_ATTRIBUTES = {"sAMAccountName", "givenName", "sn", "initials", "mail","name","displayName", "description","objectGUID","distinguishedName"};
    /**
     * Only requests whose user-agent is exactly ADMPAndroid, or contains admp in any case, are
     * gated, by the ALLOW_ACCESS_FROM_ANDROID or ALLOW_ACCESS_FROM_IOS logon parameter; other
     * requests, and those with no header, are allowed. The exact Android match must be tested
     * first, because ADMPAndroid in lowercase also contains admp and would otherwise fall under
     * the iOS rule.
     */
    public static boolean isMobileAccessAllowed(HttpServletRequest request){
        String mobileType = "";
        String userAgent = request.getHeader("user-agent");
        try{
            if((userAgent!=null && userAgent.equals("ADMPAndroid"))){
                return isAuthorized("ALLOW_ACCESS_FROM_ANDROID");
            }else if(userAgent!=null && userAgent.toLowerCase().contains("admp")){
                return isAuthorized("ALLOW_ACCESS_FROM_IOS");
            }
        }catch(Exception e){
            e.printStackTrace();
            return true;
        }
        return true;
    }
    /**
     * Unlike isMobileAccessAllowed, the admp substring test here is case-sensitive, so an agent
     * such as ADMP-iOS passes there but not here; null and empty headers give false.
     */
    public static boolean isMobileAuthentication(HttpServletRequest request){
        boolean module = false;
        String userAgent = request.getHeader("user-agent");
        String source= request.getParameter("PRODUCT_NAME")!=null?request.getParameter("PRODUCT_NAME"):request.getParameter("source");
        if(userAgent!=null && !userAgent.isEmpty() && (userAgent.equals("ADMPAndroid") || userAgent.contains("admp"))){
            module =true;
        }
        return module;
    }
    /**
     * Returns true only when at least one ADSMLogonParams row matches both the given name and the
     * value true; a query failure is logged and counts as not authorized.
     */
    private static boolean isAuthorized(String param_name){
        // comparator 2 matches the parameter name and value by pattern
        Criteria crit = new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_NAME"), param_name, 2);
        crit = crit.and(new Criteria(Column.getColumn("ADSMLogonParams", "PARAM_VALUE"),"true",2  ));
        try{
            DataObject obj = com.adventnet.sym.adsm.common.server.util.CommonUtil.getPersistence().get("ADSMLogonParams", crit);
            if(obj.isEmpty()){
                return false;
            }
                return true;
        }catch(DataAccessException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null name and the fixed built-in authentication labels are returned unchanged. Any other
     * label is looked up in the domain properties and yields its DOMAIN_NAME, or an empty string
     * when that property is absent.
     */
    public static String getDomainName(String name) {
        if (name != null && !"ADManager Plus Authentication".equals(name) && !"AD360 Authentication".equals(name) && !"Log360 Authentication".equals(name) && !"Product Authentication".equals(name)  && !"ADSelfService Plus Authentication".equals(name)) {
            Properties domainProp = com.adventnet.sym.adsm.common.server.util.DomainUtil.getDomainProperties(name);
            if (domainProp.getProperty("DOMAIN_NAME") != null) {
                return domainProp.getProperty("DOMAIN_NAME");
            }
        } else {
            return name;
        }
        return "";
    }

    /**
     * Collects the MODE_ID of each provider row whose ENABLED flag is true, in row order; a
     * failure, such as a null ENABLED that fails unboxing, is logged and the modes gathered so far
     * are returned.
     */
    public static List<Long> getEnabledTFAModes() {
        List<Long> enabledTFAModes = new ArrayList<>();
        try {
            DataObject dObj = CommonUtil.getPersistence().get("ADSTFAProviderModes", (Criteria) null);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("ADSTFAProviderModes");
                while (it.hasNext()) {
                    Row providerRow = (Row) it.next();
                    Boolean isEnabled = (Boolean) providerRow.get("ENABLED");
                    if (isEnabled) {
                        enabledTFAModes.add((Long) providerRow.get("MODE_ID"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return enabledTFAModes;
    }

    /**
     * Returns the MODE_NAME of the provider with this mode id, or an empty string when no row
     * matches or the lookup fails.
     */
    public static String getTFAProviderName(Long modeId) {
        String providerName = "";
        try {
            DataObject obj = CommonUtil.getPersistence().get("ADSTFAProviderModes", new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_ID"), modeId, QueryConstants.EQUAL));
            Row row = obj.getRow("ADSTFAProviderModes");
            if (row != null) {
                providerName = (String) row.get("MODE_NAME");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return providerName;
    }
    
    /**
     * Issues a fresh random UUID token mapped to the given auth data. If the broadcast or the
     * cache update throws, the error is only logged and the token is still returned, so the caller
     * may hold a token that was never cached.
     */
    public static String addAuthDataToCache(JSONObject authData){
        String sessionToken = UUID.randomUUID().toString();
        try{
            if (ClusterUtil.isClusteringEnabled()) {
                JSONObject clusterData = new JSONObject();
                clusterData.put("operation", "ADD_TOKEN");
                clusterData.put("token", sessionToken);
                clusterData.put("authData", authData);
				ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
			} 
            MobileLoginAuthCache.getInstance().addAuthDetailsMapping(sessionToken, authData);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return sessionToken;
    }
    
    /**
     * Counterpart of addAuthDataToCache: it sends REMOVE_TOKEN to all nodes when clustering is on,
     * then drops the token locally; failures are only logged.
     */
    public static void removeAuthDataFromCache(String sessionToken){
        try{
            if (ClusterUtil.isClusteringEnabled()) {
				JSONObject clusterData = new JSONObject();
				clusterData.put("operation", "REMOVE_TOKEN");
				clusterData.put("token", sessionToken);
				ClusterUtil.getClusterInstance().castMessageToAllNodes("ADMP_UPDATE_MOBILE_LOGIN_CACHE", clusterData);
			} 
            MobileLoginAuthCache.getInstance().removeAuthData(sessionToken);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }


}
