package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class StrUtil extends StringUtils {

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public StrUtil() {
        super();
    }

    public static String getString(Properties props, String key) {
        String str = "";
         if((key == null) || (props==null)) {
            return str;
        }
        if(props.get(key)==null) {
            return str;
        }
        ArrayList values = (ArrayList)props.get(key);
        if(values==null || values.size() == 0){
            return str;
        }
        str = (String)values.get(values.size()-1);
        return str;
    }

    public static Long[] getLongArray(ArrayList list){
        if(list ==  null){
            return null;
        }
        Long[] ret = new Long[list.size()];
        for(int i=0;i<list.size();i++){
            ret[i] = (Long) list.get(i);
        }
        return ret;
    }

    public static int[] getIntArray(ArrayList list){
        if(list ==  null){
            return null;
        }
        int[] ret = new int[list.size()];
        for(int i=0;i<list.size();i++){
            ret[i] = (Integer) list.get(i);
        }
        return ret;
    }

    public static String[] getStringArray(ArrayList list){
        if(list ==  null){
            return null;
        }
        String [] ret = new String[list.size()];
        for(int i=0;i<list.size();i++){
            ret[i] = list.get(i).toString();
        }
        return ret;
    }

    public static ArrayList getList(String [] array) {
        ArrayList list = new ArrayList();
        for(int i=0;array!=null && i<array.length;i++) {
            list.add(array[i]);
        }
        return list;
    }

    public static String[] getStringArray(JSONArray list){
        String[] ret = new String[list.length()];
        try{
            for(int i=0;i<list.length();i++){
                ret[i] = list.optString(i);
            }
        }catch(JSONException ex){
            //throw exception is not needed.. 
        }
        return ret;
    }
    public static Long[] getLongArrayFromString(JSONArray list){
        Long[] ret = new Long[list.length()];
        try{
            for(int i=0;i<list.length();i++){
                ret[i] = Long.valueOf(list.get(i).toString());
            }
        }catch(JSONException ex){
            //throw exception is not needed.. 
        }
        return ret;
    }
    public static Long[] getLongArrayFromString(ArrayList list){
        Long[] ret = new Long[list.size()];
        for(int i=0;i<list.size();i++){
            ret[i] = Long.valueOf((String) list.get(i));
        }
        return ret;
    }

    public static String getString(Iterable<?> list) {
        StringBuilder str = new StringBuilder();
        for(final Object o : list) {
            if(str.length() > 0){
                str.append(",");
            }
            str.append(o);
        }
        return str.toString();
    }

    public static String getStringWithSpace(ArrayList list) {
        StringBuilder str = new StringBuilder();
        for(int i=0;list!=null && i<list.size();i++) {
            if(str.length() > 0){
                str.append(",");
            }
            if(i%5==0) {
                str.append(" ");
            }
            str.append(list.get(i));
        }
        return str.toString();
    }

    public static Object[] getObjectArray(JSONArray list){
        Object [] ret = new Object [list.length()];
        try{
            for(int i=0;i<list.length();i++){
                ret[i] = list.get(i);
            }
        }catch(JSONException ex){
            //throw exception is not needed.. 
        }
        return ret;
    }
    
    public static String getStringFromListProps(ArrayList propList,String key, int modifiedLength) {
        String str = "";
        String retStr = "";
        for(int i=0  ; i<propList.size() ;i++) {
            Properties prop = (Properties)propList.get(i);

            String strVal = prop.getProperty(key);
            if(i==0) {
                str = str + strVal;
            }
            else {
                str = str + ", " +strVal;
            }
        }
        int strLength = str.length();
        if(strLength < modifiedLength){
            modifiedLength = strLength;
            retStr =str.substring(0,modifiedLength);
        }
        else{
            retStr =str.substring(0,modifiedLength)+"...";
        }
        return retStr;
    }
    
   public static String getOutputFiltersDisplayValue(ArrayList<Hashtable<String, Object>> cvcInputList,int modifiedLength,String key) {
       String objectName = "";
       int index = 0;
       
        for(Hashtable hashTable : cvcInputList) {
            String strVal = (String) hashTable.get(key);
            if(index == 0) {
                objectName = objectName + strVal;
            }
            else {
                objectName = objectName + ", " +strVal;
            }
            index++;
        }
        int strLength = objectName.length();
        if(strLength < modifiedLength){
            modifiedLength = strLength;
            objectName =objectName.substring(0,modifiedLength);
        }
        else{
            objectName =objectName.substring(0,modifiedLength)+"...";
        } 
         return objectName;  
    }

    public static String getSemicolonSepAttribString(ArrayList<Hashtable> tempList) {
         StringBuilder str = new StringBuilder();
         
         if(tempList!=null) {
             Integer attributeId = null;
             Hashtable tempTable = null;
             for(Iterator<Hashtable> it = tempList.iterator(); it.hasNext();) {
                 tempTable = it.next();
                 attributeId = (Integer)tempTable.get("ATTRIB_ID");
             
                if(str.length() > 0){
                    str.append(";");
                }
                str.append(attributeId);
             }
         }
         
         return str.toString();
    }

    public static String getStringFromList(ArrayList list, int limit) {
        StringBuilder trimString = new StringBuilder();

        if (list.size() <= limit) {
            limit = list.size();
        }
        for (int counter = 0; counter < limit; counter++) {
            if (counter != 0) {
                trimString.append(",");
            }
            trimString.append(list.get(counter));
        }
        return trimString.toString();
    }

    public static String getSemicolonSepString(ArrayList list) {
        StringBuilder str = new StringBuilder();
        for(int i=0;list!=null && i<list.size();i++) {
            if(str.length()>0) {
                str.append("; ");
            }
            str.append(list.get(i));
        }
        return str.toString();
    }
    public static String getSemicommaSepString(ArrayList list) {
        StringBuilder str = new StringBuilder();
        for(int i=0;list!=null && i<list.size();i++) {
            if(str.length()>0) {
                str.append(",");
            }
            str.append(list.get(i));
        }
        return str.toString();
    }

    public static String getNameFromDN(String distinguishedName) {
        String returnValue = "";
        try {
            LdapName dn = new LdapName(distinguishedName);
            List rdns = dn.getRdns();
            returnValue = (String) ((Rdn) rdns.get(rdns.size() - 1)).getValue();
        } catch (InvalidNameException e) {
            //Need to return empty value. There may be cases for empty name.
            e.printStackTrace();
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }

        return returnValue;
    }

    public static String getForestRootNameFromDN(String distinguishedName) {
        String returnValue = "";
        try {
            LdapName dn = new LdapName(distinguishedName);
            List rdns = dn.getRdns();
            returnValue = (String) ((Rdn) rdns.get(1)).getValue();
            returnValue += ".";
            returnValue += (String) ((Rdn) rdns.get(0)).getValue() ;
        } catch (InvalidNameException e) {
            //Need to return empty value. There may be cases for empty name.
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }

        return returnValue;
    }

    public static String getOUNameFromDN(String distinguishedName) {
        String returnValue = "";
        try {
            LdapName dn = new LdapName(distinguishedName);
            List rdns = dn.getRdns();
            returnValue = (String) ((Rdn) rdns.get(rdns.size() - 2)).getValue();
        } catch (InvalidNameException e) {
            //Need to return empty value. There may be cases for empty name.
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }

        return returnValue;
    }

    public static String getSiteNameFromServerReferenceBL(String site) {
        String returnValue = "";
        try {
            LdapName dn = new LdapName(site);
            List rdns = dn.getRdns();
            returnValue = (String) ((Rdn) rdns.get(rdns.size() - 3)).getValue();
        } catch (InvalidNameException e) {
            //Need to return empty value. There may be cases for empty name.
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }
        return returnValue;
    }

    public static String updateFullNameToExistingDN(String sourceDN, String newFullName) {
        String returnValue = "";
        try {
            LdapName dn = new LdapName(sourceDN);
            List rdns = dn.getRdns();

            dn.remove(rdns.size() - 1);

            Rdn newCNField = new Rdn("CN", newFullName);

            dn.add(rdns.size(), newCNField);

            returnValue = dn.toString();

        } catch (InvalidNameException e) {
            //Need to return empty value. There may be cases for empty name.
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }
        return returnValue;
    }

    public static String getContainerDNFromDN(String distinguishedName) {
        String containerDN = "";
        try {
            if(distinguishedName == null) {
                return containerDN;
            }
            LdapName name1 = new LdapName(distinguishedName);
            List rdns = name1.getRdns();
            Rdn rdn = null;
            for (int index = 0; index < rdns.size() - 1; index++) {
                rdn = (Rdn) rdns.get(index);
                if (index == 0) {
                    containerDN = rdn.toString();
                } else {
                    containerDN = rdn.toString() + "," + containerDN;
                }
            }
        } catch (Exception e) {
            System.out.println("Exception occurs while reading distinguishedName");
            e.printStackTrace();
        }

        return containerDN;
    }

     public static String getContainerFlowFromDN(String distinguishedName) {
        String container = "";
        String containerDN = "";
        Hashtable<String,String> defaultNamingContextVsDomainName=DomainInfoCache.getInstance().getDefaultNamingContextVsDomainName();
        boolean isConfiguredDomain=false;

         try {
             LdapName name1 = new LdapName(distinguishedName);
             List rdns = name1.getRdns();
             Rdn rdn = null;
             for (int index = 0; index < rdns.size() - 1; index++) {
                 rdn = (Rdn) rdns.get(index);
                 if (index == 0) {
                     container = (String) rdn.getValue();
                     containerDN = rdn.toString();
                 } else {
                     container = container + "/" + (String) rdn.getValue();
                     containerDN=rdn.toString()+","+containerDN;
                     if(defaultNamingContextVsDomainName.get(containerDN)!=null){ //configured domain
                         isConfiguredDomain=true;
                         container = DomainHandler.getDomainDNSName(defaultNamingContextVsDomainName.get(containerDN)); //get full DNS domain name
                     }
                 }
             }
         } catch (InvalidNameException e) {
             //Need to return empty value. There may be cases for empty name.
         } catch (Exception e) {
             e.printStackTrace();
         }
         if(!isConfiguredDomain) container="";
         return container;
    }

     public static String getDefaultNCFromDN(String distinguishedName) {
        String defaultNC="";
        try {
            LdapName ldapDn = new LdapName(distinguishedName);              
            List rdnslist = ldapDn.getRdns();
            int ind=0;
            for (ind = rdnslist.size() - 1; ind >= 0; --ind) {
                Rdn rdn = (Rdn) rdnslist.get(ind);
                if (rdn.getType().equalsIgnoreCase("dc")) {
                    break;
                }
            }
            defaultNC=ldapDn.getPrefix(ind+1).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultNC;
     }
    /**
     * gets the canonical Form of a given DN
     * The name is followed by its container path in square brackets; the path is separated using forward slash(/). 
     * example:- If DN is "cn=usertest2,ou=organisationalunit1,dc=qaforest,dc=qaforestnet"
     * <br> Canonical form is "usertest2[qaforest.qaforestnet/organisationalunit1]"
     *
     * @param distinguishedName - String. DN 
     * @return String. The result in canonical form. If unable to get canonical form then the dn is returned.
     */
    public static String getCanonicalFormDN(String distinguishedName) {
        String canonicalFormDN = distinguishedName;
        String name = getNameFromDN(distinguishedName);
        String dn = getContainerFlowFromDN(distinguishedName);
        if(!name.equals("") && !dn.equals("")){
            canonicalFormDN = name + "[" + dn + "]";
        }
        return canonicalFormDN;
    }
    
     public static String getCanonicalFormDNWithoutBracket(String distinguishedName) {
        String canonicalFormDN = distinguishedName;
        String name = getNameFromDN(distinguishedName);
        String dn = getContainerFlowFromDN(distinguishedName);
        if(!name.equals("") && !dn.equals("")){
            canonicalFormDN = dn + "/" + name;
        }
        return canonicalFormDN;
    }
    /**
     * gets the Container In Canonical Form of a given DN
     * The container path is separated using forward slash(/) and enclosed in square brackets. 
     * example:- If DN is "cn=usertest2,ou=organisationalunit1,dc=qaforest,dc=qaforestnet"
     * <br> Canonical form is "[qaforest.qaforestnet/organisationalunit1]"
     *
     * @param distinguishedName - String. DN 
     * @return String. The result in canonical form. If unable to get canonical form then the dn is returned.
     */
    public static String getCanonicalFormDNWithoutName(String distinguishedName) {
        String canonicalFormDN = distinguishedName;
        String dn = getContainerFlowFromDN(distinguishedName);
        if(!dn.equals("")){
            canonicalFormDN = "[" + dn + "]";
        }
        return canonicalFormDN;
    }
    public static int getWrappedLineCount(String value,int noOfCharsPerLine) {
        int lineCount=0;
        try{
            String pattern= "(.{1,"+noOfCharsPerLine+"}(?:\\s|$))|(.{0,"+noOfCharsPerLine+"})";
            Pattern regex = Pattern.compile(pattern, Pattern.DOTALL);
            Matcher regexMatcher = regex.matcher(value);

            while(regexMatcher.find()){
                String group= regexMatcher.group();
                if(group.trim().length() > 0){
                    lineCount++;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return lineCount;
    }
    
    public static String byteArrayToHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static String jsonEscape(String str){
        if (str == null) {
            return null;
        }
        String retValue = str;
        String[] chars ={"'"}; //only single quotes are converted to an escaped sequence

        for(String s : chars){
            if (retValue.contains(s)){
                retValue = retValue.replaceAll(s,"\\\\"+s);
            }
        }
        return retValue; 
    }
    public static String getHTMLEscaped(String str){
        if (str == null) {
            return null;
        }
        str = str.replaceAll("&", "&" + "amp;");
        str = str.replaceAll("<", "&" + "lt;");
        str = str.replaceAll(">", "&" + "gt;");
        return str;
    }
    public static String getHTMLUnescaped(String str){
        if (str == null) {
            return null;
        }
        
        str = str.replaceAll("&lt;","<");
        str = str.replaceAll("&gt;",">");
        str = str.replaceAll("&amp;","&");
        if(hasHTMLUnescaped(str))
            str = getHTMLUnescaped(str);
        return str;
    }
    public static Boolean hasHTMLUnescaped(String str){
      if ((str.contains("&lt;")) || (str.contains("&gt;")) || (str.contains("&amp;")))
          return true;
      else
          return false;
    }    
    public static String getHTMLUnescapedForMobileWFInput(String str)
    {
        if (str == null)
        {
            return null;
        }
        str = getHTMLUnescaped(str);
        str = str.replaceAll("<br/>", "\r");
        str = str.replaceAll("&quot;", "\"");
        return str;
    }
    public static String getFormatedNumber(String mobileNo,String provider){    
        if(StringUtils.equals(provider, "SMTPCustomSMS")){
            String customSMSFormat=ADSMPersUtil.getSyMParameter("SMTPCustomSMS");
            if(customSMSFormat!=null){
                return mobileNo.replaceAll(customSMSFormat, "");
            }else{          
                return mobileNo.replaceAll("[^0-9]+","");
            }
        }else
        {
            return mobileNo.replaceAll("[^0-9]+","");
        }         
    }

    public static String stringToHex(String str) {
        StringBuffer uniString = new StringBuffer();
        try {
            byte[] bytesData = str.getBytes("UTF-16BE");
            uniString = new StringBuffer(bytesData.length * 2);
            for (int i = 0; i < bytesData.length; i++) {

                String hexByteStr = Integer.toHexString(bytesData[i] & 0xFF).toUpperCase();
                // A leading zero appended if length = 1
                if (hexByteStr.length() == 1) {
                    uniString.append("0");
                }
                uniString.append(hexByteStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniString.toString();
    }

    /**
     * Do macro Replace to a Message
     *
     * @param map Map containing each Macros as key and the Macro string need to be replaced in the Macro Place as Value.
     * @param message String Message which have macros.
     * @param rb AdventNetResourceBundle for Resource Bundle Properties
     * @return String returns Processed Message after Macro Replace
     */
    public static String replaceMacrosWithHTMLEscape(HashMap map, String message, AdventNetResourceBundle rb)
    {
        return replaceMacrosWithHTMLEscape(map, message, rb, true);
    }

    public static String replaceMacrosWithHTMLEscape(HashMap map, String message, AdventNetResourceBundle rb,boolean escapePercentage)
    {
        for (Object key : map.keySet()) {
            if (key.equals("singleNotify")) {
                continue;
            }
            String macro = "%" + rb.getString(key.toString()) + "%";
            String replaceStr = "";
            if (macro.contains(rb.getString("admp.admin.notification_template.automation.failure_status_macro")) && map.containsKey("singleNotify")) {
                replaceStr = map.get(key.toString()).toString();
                message = message.replaceAll(escapeRegexChars(macro), Matcher.quoteReplacement(replaceStr));
                continue;
            } else if (macro.contains(rb.getString("admp.common.text.status"))
                    || macro.contains(rb.getString("admp.workflow.notification.macros.executelink"))
                    || macro.contains(rb.getString("admp.workflow.notification.macros.request_link_macro"))) {
                replaceStr = rb.getString(map.get(key.toString()).toString());
            } else {
                replaceStr = EscapeUtil.htmlEscapeForAuditReport(rb.getString(map.get(key.toString()).toString()));
            }

            replaceStr = Matcher.quoteReplacement(replaceStr);

            message = message.replaceAll(escapeRegexChars(macro), replaceStr);
        }
        if (escapePercentage) {
            message = message.replaceAll("%%", "%");
        }

        return message;
    }

    public static String escapeRegexChars(String string) {
        // prefixes regex metacharacters with a backslash so the string is matched literally
        String[] escapeChars = {"\\\\", "\\*", "\\[", "\\]", "\\+", "\\?", "\\(", "\\)", "\\$", "\\^", "\\{", "\\}", "\"", "\\-", "\\|", "\\."};
        for (String escapeChar : escapeChars) {
            string = string.replaceAll(escapeChar, Matcher.quoteReplacement(escapeChar));
        }
        return string;
    }

  public static String replaceMacros(HashMap map, String message, AdventNetResourceBundle rb)
    {
        ArrayList keys = new ArrayList();       
      
        for (Object key : map.keySet()) {
            if(key.toString().startsWith("fx.")||key.toString().startsWith("env.")){
                //put fx and env keys at the beginning of the list so they are replaced first
                ArrayList tempKeys = new ArrayList();
                tempKeys.add(key);
                tempKeys.addAll(keys);
                keys=tempKeys;
            }else{
                keys.add(key);
            }
        }
      
        for (int index = 0; index < keys.size(); index++) {
            Object key = keys.get(index);           
            String macro = "%" + rb.getString(key.toString()) + "%";
            String replaceStr = rb.getString(map.get(key.toString()).toString());
            replaceStr = Matcher.quoteReplacement(replaceStr);
            message = message.replaceAll(escapeRegexChars(macro), replaceStr);
        }
        message = message.replaceAll("%%", "%");

        return message;
    }
/**
 * Checks if the CharSequence contains only Unicode digits. A decimal point is
 * not a Unicode digit and returns false.
 * <pre>
 * StrUtil.isNumeric(null)   = false
 * StrUtil.isNumeric("")     = false
 * StrUtil.isNumeric("  ")   = false
 * StrUtil.isNumeric("123")  = true
 * StrUtil.isNumeric("\u0967\u0968\u0969")  = true
 * StrUtil.isNumeric("12 3") = false
 * StrUtil.isNumeric("ab2c") = false
 * StrUtil.isNumeric("12-3") = false
 * StrUtil.isNumeric("12.3") = false
 * StrUtil.isNumeric("-123") = false
 * StrUtil.isNumeric("+123") = false
 * </pre>
 *
 * @param cs the CharSequence to check, may be null
 * @return {@code true} if only contains digits, and is non-null
 */
public static boolean isNumeric(final CharSequence cs) {
    if (cs == null || cs.length() == 0) {
        return false;
    }
    final int sz = cs.length();
    for (int i = 0; i < sz; i++) {
        if (!Character.isDigit(cs.charAt(i))) {
            return false;
        }
    }
    return true;
}

    public static String getHexCodeForGuid(String objectGuid){
        String guid = objectGuid.substring(1, objectGuid.length() - 1);
        String []strArray = guid.split("-");
        String hexcode = "";
        String str="";
        for(int j =0;j<strArray.length;j++){
            str = strArray[j];
            for(int i=0; i < str.length(); i += 2){
                if(j < strArray.length-2){
                    hexcode += "\\" + str.substring(str.length()-(i+2),str.length()-i);
                }else{
                    hexcode += "\\" + str.substring(i,i+2);
                }
            }
        }
        return hexcode;

    }

    public static String getStringValueFromObject(Object object) {
        String stringValue = null;
        String dataType = object.getClass().getName();
        switch (dataType) {
            case "java.lang.String":
                stringValue = (String) object;
                break;
            case "java.lang.Boolean":
                stringValue = Boolean.toString((Boolean) object);
                break;
            case "java.lang.Long":
            case "java.lang.Integer":
            case "java.lang.Double":
                stringValue = String.valueOf(object);
                break;
        }
        return stringValue; 
    }
    
   
    public static HashMap<String, String> getGroupMembersDNvsTTL(ArrayList<String> groupMembersStr, Long dcCurrentTime, Long loginID) {
        HashMap<String, String> dnVsTTL = new HashMap<String, String>();
        if (groupMembersStr != null) {
            String TTLStartString = "<TTL="; //NO I18N
            String dateString, ttlStr;
            long ttl;
            for (String dn : groupMembersStr) {
                dateString = "0";  //NO I18N
                if (dn.startsWith(TTLStartString)) { 
                    int start = dn.indexOf(TTLStartString) + TTLStartString.length();
                    int end = dn.indexOf(">", start);
                    ttlStr = dn.substring(start, end);
                    ttl = Long.parseLong(ttlStr);
                    ttl = (ttl * 10000000L) + dcCurrentTime;
                    dateString = DateTimeUtil.getDateFromFileTime(ttl, loginID);
                    dn = dn.substring(end + 2);
                }
                dnVsTTL.put(dn, dateString);
            }
        }
        return dnVsTTL;
    }

    public static String getDNFromTTLDNString(String ttlDNString) {
        String dn = ttlDNString;
        if (ttlDNString != null) {
            String TTLStartString = "<TTL="; //NO I18N
            if (ttlDNString.startsWith(TTLStartString)) {
                int commaIndex = ttlDNString.indexOf(",");
                dn = ttlDNString.substring(commaIndex + 1, ttlDNString.length() - 1);
            }
        }
        return dn;
    }

    public static String getDisplayValueForTTLDN(String ttlDNString, HashMap dnVsTTLDisplayValue) {
        String dn = getDNFromTTLDNString(ttlDNString);
        String ttlDisplayValue = (String) dnVsTTLDisplayValue.get(dn);
        if (ttlDisplayValue != null && !ttlDisplayValue.isEmpty()) {
            dn += " (TTL: " + ttlDisplayValue + ") ";
        }
        return dn;
    }

    public static boolean isValidDN(String distinguishedName) {
        
        boolean returnValue = Boolean.TRUE;
        try{
            LdapName dn = new LdapName(distinguishedName);
            
        }catch(InvalidNameException e){
            returnValue= Boolean.FALSE;
        }catch(Exception e){
             returnValue= Boolean.FALSE;
        }
        
        return returnValue;
        
    }
    public static int getEqualIgnoreCaseIndex(ArrayList<String> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            String listStr = list.get(i);
            if (listStr.equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }
    
    public static boolean contains(String str1, String str2) {
        String temp1=str1.toLowerCase();
        String temp2=str2.toLowerCase();
        return temp1.contains(temp2);
    }

    public static String getCommaSeperatedString(ArrayList list){
        String resultStr= "";
        for(int i=0;i < list.size();i++) {
            if(i!=0) {
                resultStr = resultStr + ", ";
            }
            resultStr = resultStr + list.get(i);
        }
        return resultStr;
    }
    public static String getCommaSeperatedString(JSONArray list,AdventNetResourceBundle rb){
        String resultStr= "";
        for(int i=0;i < list.length();i++) {
            if(i!=0) {
                resultStr = resultStr + ", ";
            }
            if(rb!=null){
                resultStr = resultStr +  rb.getString(list.getString(i) );
            }else{
                resultStr = resultStr +  list.getString(i);
            }
        }
        return resultStr;
    }
    public static String removeFirstAndLastChar(String str) {
        if(str==null || str.isEmpty()){
            return str;
        }
        return str.substring(1, str.length() - 1);
    }
    public static boolean isDistinguishedName(String distinguishedName) {
        boolean returnValue = Boolean.TRUE;
        try {
            LdapName dn = new LdapName(distinguishedName);
            return returnValue;
        } catch (Exception e) {
            returnValue = Boolean.FALSE;
        }
        return returnValue;
    }

    public static String getCommaSeperatedHTMLEscStr(JSONArray list, AdventNetResourceBundle rb) {
        String resultStr= "";
        for(int i=0;i < list.length();i++) {
            if(i!=0) {
                resultStr = resultStr + ", ";
            }
            if(rb!=null){
                resultStr = resultStr +  CommonUtil.htmlEscape(rb.getString(list.getString(i)));
            }else{
                resultStr = resultStr +  CommonUtil.htmlEscape(list.getString(i));
            }
        }
        return resultStr;
    }

    public static String ldapEscape(final String unescapedString) {
        StringBuilder escapedString = new StringBuilder();
        
        for (int i = 0; i < unescapedString.length(); ++i) {
            final char curChar = unescapedString.charAt(i);
            switch (curChar) {
                case '\\':
                    escapedString.append("\\5c");
                    break;
                case '*':
                    escapedString.append("\\2a");
                    break;
                case '(':
                    escapedString.append("\\28");
                    break;
                case ')':
                    escapedString.append("\\29");
                    break;
                case '\u0000':
                    escapedString.append("\\00");
                    break;
                default:
                    if ((curChar < '0' || curChar > '9') && (curChar < 'a' || curChar > 'z') && (curChar < 'A' || curChar > 'Z')) {
                        final int codePoint = unescapedString.codePointAt(i);
                        for (byte b : new String(Character.toChars(codePoint)).getBytes(StandardCharsets.UTF_8)) {
                            escapedString.append(String.format("\\%02x", b & 0xFF));
                        }
                        i += Character.charCount(codePoint) - 1;
                    } else {
                        escapedString.append(curChar);
                        break; 
                     }
            }
        }
        return escapedString.toString();
    }
    
    public static String getRelativeDN(String dn, String domainName){
        if (dn == null){
            return "";
        }
        String domainDefaultNamingContext = DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName);
        return dn.replace("," + domainDefaultNamingContext, "");
    }
}
