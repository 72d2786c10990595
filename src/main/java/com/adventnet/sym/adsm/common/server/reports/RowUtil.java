/*
 * Turns the raw directory attribute values read for one object into the values stored in report
 * table columns. getDBCustomizedValues takes a map from attribute names to value lists and picks
 * one branch by column name and attribute name. It returns a new list of resource keys, localized
 * text or numbers, or in some branches the attribute's own list, and returns null when an
 * attribute is absent and has no default. getCustomFieldValues and getBooleanFieldValues then
 * coerce the first element of such a list to a column data type. Several branches read shared
 * singleton caches (domain info, container keys, PSO policies, report attributes) instead of the
 * passed map.
 */
package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.ExchangeHandler;
import com.adventnet.sym.adsm.common.server.ObjectUVHCache;
import com.adventnet.sym.adsm.common.server.PolicyHandler;
import com.adventnet.sym.adsm.common.server.adsync.ADSyncConstants;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.UserMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DirectoryObjectUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.google.api.client.util.DateTime;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static helpers and constants, with no instance state, so calls from any thread share
 * nothing but the singleton caches they read.
 */
public class RowUtil {

    /**
     * Bit masks tested against the integer groupType attribute in the GROUP_TYPE and GROUP_SCOPE
     * branches.
     */
    public static final int ADS_GROUP_TYPE_GLOBAL_GROUP    = 0x00000002;
    public static final int ADS_GROUP_TYPE_BUILTIN_GROUP   = 0x00000001;
    public static final int ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP  = 0x00000004;
    /**
     * Has the same value as the domain-local mask, so testing either name checks the same bit.
     */
    public static final int ADS_GROUP_TYPE_LOCAL_GROUP    = 0x00000004;
    
    public static final int ADS_GROUP_TYPE_UNIVERSAL_GROUP   = 0x00000008;
    /**
     * This is the int sign bit, so parsed groupType values with it set are negative. For example
     * "-2147483646" is 0x80000002, which has both this bit and the global bit set.
     */
    public static final int ADS_GROUP_TYPE_SECURITY_ENABLED  = 0x80000000;
    
    /**
     * prop maps attribute names to ArrayLists, mostly of Strings; member, memberOf and
     * channelDetails hold one Properties per entry instead. dbProps supplies domain policy such as
     * maxPwdAge in days, and rb resolves resource keys. Some branches add unresolved keys rather
     * than text. The result is null only when the attribute is missing and no default applies.
     */
    public static ArrayList getDBCustomizedValues(String domainName,String columnName,String ldapName,Properties prop,Hashtable dbProps,AdventNetResourceBundle rb) 
    {
        // Used only for FINE messages when a password settings object's age cannot be read.
        Logger reportLogger = Logger.getLogger("ReportLogger");
        // Null when the object has no entry for this attribute, which selects the defaults branch
        // below.
        ArrayList values = (ArrayList)prop.get(ldapName);
         // Several branches replace ret with values itself, so the caller then holds the same list
         // object that is stored in prop.
         ArrayList ret = new ArrayList(); 
        // Absent attribute: only the cases below produce a value; any other attribute returns null
        // so the caller can tell "absent" from an empty result.
        if(values == null)
        {
            // Absence stores 1, while a present value of "1" stores 0 further down, so the stored
            // number runs opposite to the attribute.
            if( columnName.equalsIgnoreCase("IS_DELETED")){
                ret.add(1);
            }
            else if(ldapName.equalsIgnoreCase("canonicalName")){
                if(prop.get("distinguishedName")!=null){
                    values = (ArrayList) prop.get("distinguishedName");
                    if(values.size() > 0){
                        String dn = (String) values.get(0);
                        ret.add( StrUtil.getCanonicalFormDNWithoutBracket(dn));
                    }
                }
            }
            else if( ldapName.equalsIgnoreCase("domainname")){
            	// domainname is not read from the object; it is filled from the domainName
            	// argument.
            	ret.add(domainName);
            }
            else if (ldapName.equalsIgnoreCase("isDefunct") || columnName.equalsIgnoreCase("MS_DS_MANAGED_PWD_INTERVAL")) {
            	// A missing isDefunct or managed-password interval is stored as 0.
            	ret.add(0);
            }			
			else if (ldapName.equalsIgnoreCase("mDBStorageQuota")
					|| ldapName.equalsIgnoreCase("mDBOverQuotaLimit")
					|| ldapName.equalsIgnoreCase("mDBOverHardQuotaLimit")) {
				// Store defaults are used only when the first mDBUseDefaults value is "1";
				// otherwise an empty list is returned. The first objectGUID value is used to find
				// the mailbox store.
				if(prop.get("mDBUseDefaults")!=null && (((ArrayList)prop.get("mDBUseDefaults")).get(0)).equals("1")) {
					String mailBoxStoreDN = ExchangeHandler.getMailBoxSoreFromGUID((String)((ArrayList)prop.get("objectGUID")).get(0));
					// An empty store DN means no store was found, and ret stays empty.
					if(!mailBoxStoreDN.equals("")) {								
						// The cached table for a store carries WarningQuota, SendQuota and
						// SendReceiveQuota entries, chosen by the three attribute names below.
						Hashtable storeQuotaHash = DomainInfoCache.getInstance().getExchangeStoreDefaultQuotaCache(mailBoxStoreDN);
						if(!storeQuotaHash.isEmpty()) {
							String dbDefaultQuotaValues = "";
							if(ldapName.equalsIgnoreCase("mDBStorageQuota")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("WarningQuota");
							} else if(ldapName.equalsIgnoreCase("mDBOverQuotaLimit")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("SendQuota");	
							} else if(ldapName.equalsIgnoreCase("mDBOverHardQuotaLimit")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("SendReceiveQuota");
							}							
							// An empty default quota is shown as "-".
							if(dbDefaultQuotaValues.equals("")) {
								ret.add("-");
							}else{
								ret.add(dbDefaultQuotaValues);
							}
						}
					}
				}
			}
			else
				return null;
        }
        else if(values.size() == 0)
        {
            // Empty list: time, count and size columns get 0 and return at once, skipping the
            // remaining empty-value defaults.
            if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")||columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||
                    columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME")||
                    columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE")||columnName.equalsIgnoreCase("CREATION_TIME")||
                    columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") ||  columnName.equalsIgnoreCase("LOGON_COUNT")||columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE")||
                     columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")||columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET")||columnName.equalsIgnoreCase("PASSWORD_LAST_SET")
                     || columnName.equalsIgnoreCase("EXCHANGE_SERVER_VERSION") ||  columnName.equalsIgnoreCase("MOBILE_SERVICE_FLAG"))
           {
                  ret.add(Long.valueOf(0));
                  return ret;
            }
            
            else if(columnName.equalsIgnoreCase("HIDDEN_TO_ADDRESSLISTS") || columnName.equalsIgnoreCase("REQUIRE_AUTH")
            		 || columnName.equalsIgnoreCase("PERMANENT_DELETION"))
           {
            		
            		// Flag columns with no value read as the localized "No".
            		ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
            	
            }
            else if(columnName.equalsIgnoreCase("ALLOW_DIALIN") || columnName.equalsIgnoreCase("DELIVER_AND_REDIRECT"))
            {
            	// A literal "-" is stored, not a resource key.
            	ret.add("-");
            }
            else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL") 
            		|| columnName.equalsIgnoreCase("IMAP4_PROTOCOL")
            		|| columnName.equalsIgnoreCase("POP3_PROTOCOL")
            		|| columnName.equalsIgnoreCase("OMA")
            		|| columnName.equalsIgnoreCase("MAPI_PROTOCOL")
            		|| columnName.equalsIgnoreCase("ACTIVESYNC")
            		)
            {       
            	// Mailbox protocol columns with no disabling entries default to the localized
            	// "Enabled".
            	ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
            	
            }            
            else if(columnName.equalsIgnoreCase("DOMAIN_NAME"))
            {
            	// An empty DOMAIN_NAME falls back to the domain the object was read from.
            	ret.add(domainName);
            }
            else if(columnName.equalsIgnoreCase("LOGON_TO"))
            {
            	// An empty logon-workstation list means no restriction, shown as the "all
            	// workstations" text.
            	ret.add(rb.getString("admp.reports.user.customized_column_values.logonto.all_workstations"));
            }
            else if( columnName.equalsIgnoreCase("IS_DELETED")){
                ret.add(1);
            }
            else if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")){
            	// -2 is the same value the date branch stores when an expiry value cannot be
            	// parsed.
            	ret.add(Long.valueOf(-2L));
            }
			else if (ldapName.equalsIgnoreCase("mDBStorageQuota")
					|| ldapName.equalsIgnoreCase("mDBOverQuotaLimit")
					|| ldapName.equalsIgnoreCase("mDBOverHardQuotaLimit")) {
				// Same store-default lookup as for an absent quota attribute.
				if(prop.get("mDBUseDefaults")!=null && (((ArrayList)prop.get("mDBUseDefaults")).get(0)).equals("1")) {
					String mailBoxStoreDN = ExchangeHandler.getMailBoxSoreFromGUID((String)((ArrayList)prop.get("objectGUID")).get(0));
					if(!mailBoxStoreDN.equals("")) {								
						Hashtable storeQuotaHash = DomainInfoCache.getInstance().getExchangeStoreDefaultQuotaCache(mailBoxStoreDN);
						if(!storeQuotaHash.isEmpty()) {
							String dbDefaultQuotaValues = "";
							if(ldapName.equalsIgnoreCase("mDBStorageQuota")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("WarningQuota");
							} else if(ldapName.equalsIgnoreCase("mDBOverQuotaLimit")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("SendQuota");	
							} else if(ldapName.equalsIgnoreCase("mDBOverHardQuotaLimit")) {
								dbDefaultQuotaValues = (String)storeQuotaHash.get("SendReceiveQuota");
							}							
							if(dbDefaultQuotaValues.equals("")) {
								ret.add("-");
							}else{
								ret.add(dbDefaultQuotaValues);
							}
						}
					}
				}
			}
			else
				return null;
        }
		
		else if(columnName.equalsIgnoreCase("WARN_AT") || columnName.equalsIgnoreCase("PROHIBIT_SEND_MESSAGES_AT") || columnName.equalsIgnoreCase("PROHIBIT_SEND_REC_MESSAGES_AT")){
                // Keeps only the characters before the first space. For example, "500 MB" stores
                // "500", a value with no space is kept whole, and a leading space yields "".
                String val = (String)values.get(0);
                String ans = "";
                for(int i = 0;i<val.length(); i++) {
                   if(val.charAt(i)!=' ')
                       ans = ans + val.charAt(i);
                   else
                       break;
                }   
                ret.add(ans);
            }
            else if(ldapName.equalsIgnoreCase("LitigationHoldDuration")){
                // Drops everything from the first '.' unless the value is "unlimited"; for
                // example, "365.00:00:00" stores "365".
                String val = (String)values.get(0);
                
                if(!val.equalsIgnoreCase("unlimited")){
                    if(val.indexOf('.')!= -1){
                        val = val.substring(0, val.indexOf('.'));
                    }
                }
                ret.add(val);
            }
		else if(ldapName.equalsIgnoreCase("objectclass") || ldapName.equalsIgnoreCase("directReports")){
                // Only the last element of the list is kept.
                ret.add(values.get(values.size()-1));
            }
            else if(columnName.equalsIgnoreCase("SMART_CARD_FOR_INTERACTIVE_LOGIN")){
            	// The flag is read from the object's userAccountControl, not from values. For
            	// example, 66048 (0x10200) lacks bit 0x40000 and stores "Disabled".
            	ArrayList controlValues = (ArrayList)prop.get("userAccountControl");
            	Integer obj = Integer.valueOf((String)controlValues.get(0));
            	int val = obj.intValue();
            	String str = "admp.reports.user.customized_column_values.Disabled";         	
				if((val & 0x40000) == 0x40000 ){
				    str = "admp.reports.user.customized_column_values.Enabled";
				}			
            	ret.add(rb.getString(str));
            }
             else if(columnName.equalsIgnoreCase("USER_ACCOUNT_CONTROL")){
            	// Reads userAccountControl from prop and stores it as an int.
            	ArrayList controlValues = (ArrayList)prop.get("userAccountControl");
            	Integer obj = Integer.valueOf((String)controlValues.get(0));
            	int val = obj.intValue();
            	ret.add(val);
            }
            else if(columnName.equalsIgnoreCase("MS_DS_SUPPORTED_ENCRYPTION_TYPES")){
                // Reads msDS-SupportedEncryptionTypes from prop and stores it as an int.
                ArrayList encryptionTypes = (ArrayList)prop.get("msDS-SupportedEncryptionTypes");
                Integer obj = Integer.valueOf((String)encryptionTypes.get(0));
                int val = obj.intValue();
                ret.add(val);
            }
            else if(columnName.equalsIgnoreCase("MS_DS_MANAGED_PWD_INTERVAL")){
                // Reads msDS-ManagedPasswordInterval from prop and stores it as an int.
                ArrayList managedPswdInterval = (ArrayList)prop.get("msDS-ManagedPasswordInterval");
                Integer obj = Integer.valueOf((String)managedPswdInterval.get(0));
                int val = obj.intValue();
                ret.add(val);
            }
            else if(columnName.equalsIgnoreCase("USER_ACCOUNT_CONTROL_FLAG")){
            	// Builds one localized label per set bit, in ascending bit order, each followed by
            	// " | ".
            	ArrayList controlValues = (ArrayList)prop.get("userAccountControl");
            	Integer obj = Integer.valueOf((String)controlValues.get(0));
            	int val = obj.intValue();
            	
            	StringBuffer str = new StringBuffer();
            	
            	if((val & 0x1) == 0x1){
            		str.append(rb.getString("report.user.user_account_flag.script")+" | ");
            	}
            	if((val & 0x2) == 0x2){
            		str.append(rb.getString("report.user.user_account_flag.accountdisable")+" | ");
            	}
            	if((val & 0x8) == 0x8){
            		str.append(rb.getString("report.user.user_account_flag.homedir_required")+" | ");
            	}
            	if((val & 0x20) == 0x20){
            		str.append(rb.getString("report.user.user_account_flag.passwd_notreqd")+" | ");
            	}
            	if((val & 0x40) == 0x40){
            		str.append(rb.getString("report.user.user_account_flag.passwd_cant_change")+" | ");
            	}
            	if((val & 0x80) == 0x80){
            		str.append(rb.getString("report.user.user_account_flag.encrypted_text_pwd_allowed")+" | ");
            	}
            	if((val & 0x100) == 0x100){
            		str.append(rb.getString("report.user.user_account_flag.temp_duplicate_account")+" | ");
            	}
            	if((val & 0x200) == 0x200){
            		str.append(rb.getString("report.user.user_account_flag.normal_account")+" | ");
            	}
            	if((val & 0x800) == 0x800){
            		str.append(rb.getString("report.user.user_account_flag.interdomain_trust_account")+" | ");
            	}
            	if((val & 0x1000) == 0x1000){
            		str.append(rb.getString("report.user.user_account_flag.workstation_trust_account") + " | ");
            	}
            	if((val & 0x2000) == 0x2000){
            		str.append(rb.getString("report.user.user_account_flag.server_trust_account") + " | ");
            	}
            	if((val & 0x10000) == 0x10000){
            		str.append(rb.getString("report.user.user_account_flag.dont_expire_password") + " | ");
            	}
            	if((val & 0x20000) == 0x20000){
            		str.append(rb.getString("report.user.user_account_flag.mns_logon_account") + " | ");
            	}
            	if((val & 0x40000) == 0x40000){
            		str.append(rb.getString("report.user.user_account_flag.smartcard_required") + " | ");
            	}
            	if((val & 0x80000) == 0x80000){
            		str.append(rb.getString("report.user.user_account_flag.trusted_for_delegation") + " | ");
            	}
            	if((val & 0x100000) == 0x100000){
            		str.append(rb.getString("report.user.user_account_flag.not_delegated") + " | ");
            	}
            	if((val & 0x200000) == 0x200000){
            		str.append(rb.getString("report.user.user_account_flag.use_des_key_only") + " | ");
            	}
            	if((val & 0x400000) == 0x400000){
            		str.append(rb.getString("report.user.user_account_flag.dont_req_preauth") + " | ");
            	}
            	if((val & 0x1000000) == 0x1000000){
            		str.append(rb.getString("report.user.user_account_flag.trusted_to_auth_for_delegation") + " | ");
            	}
            	
            	// Removes the trailing " | " after the last label. For example, 514 (0x202) gives
            	// the accountdisable label, then " | ", then the normal_account label.
            	str.delete(str.length() - 3,str.length());
            	
            	// Adds the StringBuffer itself; getCustomFieldValues turns it into text through
            	// toString.
            	ret.add(str);
            	
            	
            }
            else if( columnName.equalsIgnoreCase("PASSWORD_STATUS") ){
            	// A first value of 0 skips all policy checks and reports "must change at next
            	// logon".
            	Long longObj = Long.valueOf((String)values.get(0));
            	String str = "report.user.password_status.active";
            	if(longObj.longValue() != 0){
            		// The domain-wide maximum age in days, which a resultant password settings
            		// object may override below.
            		String days = (String) dbProps.get("maxPwdAge");
            		long maxPwdAgeTime = 0;
            		Boolean isPSOPropAvail = true;
            		// The resultant PSO may arrive either as a list or as a plain String, and both
            		// forms are accepted.
            		if(prop.get("msDS-ResultantPSO") != null){
            			String resultantPSO = null;
            			if(prop.get("msDS-ResultantPSO") instanceof ArrayList){
            				ArrayList psoList = (ArrayList)prop.get("msDS-ResultantPSO");
            				resultantPSO = (String)psoList.get(0);
            			} else {
            				resultantPSO = (String)prop.get("msDS-ResultantPSO");
            			}
            			String psoProp = PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
            			if( psoProp != null ){
            				// The PSO age is stored as a negative count of 100-nanosecond units
            				// and is negated here. Long.MIN_VALUE stays negative after negation,
            				// so it is checked and treated as 0.
            				maxPwdAgeTime = Long.parseLong(psoProp);
            				maxPwdAgeTime = -1 * maxPwdAgeTime;
            				long maxPwdAgeDays;
            				if(maxPwdAgeTime == Long.MIN_VALUE) {
            					maxPwdAgeDays = 0;
            					maxPwdAgeTime = 0;
            				} else {
            					// Converts 100-ns units to whole days. For example, 36288000000000
            					// becomes 3628800 seconds, which is 42 days.
            					maxPwdAgeDays = (long)((maxPwdAgeTime * 0.0000001) / (60 * 60 * 24));
            				}
            				days = String.valueOf(maxPwdAgeDays);
            			} else {
            				// The object names a PSO whose age could not be read, so the status
            				// becomes "-" unless the never-expire bit is set.
            				isPSOPropAvail = false;
            			}
            		}
					ArrayList controlValues = (ArrayList)prop.get("userAccountControl");
	            	Integer obj = Integer.valueOf((String)controlValues.get(0));
	            	int val = obj.intValue();
            		// The DONT_EXPIRE_PASSWORD bit 0x10000 is checked first and takes precedence
            		// over both an unreadable PSO and any age.
            		if( (val & 0x10000) == 0x10000 ){
            			str = "report.user.password_status.never_expires";
            		} else if(!isPSOPropAvail) {
            			str = "-";
            			reportLogger.log(Level.FINE,"Only members of the Domain Admins group have Read Property permissions on default security descriptor of the PSO object in the schema. So cannot fetch the "+columnName);
            		} else {
            			// No age anywhere (null or "0" days and no PSO age) means the password
            			// never expires.
            			if( (days == null || days.equals("0")) && maxPwdAgeTime == 0){
            				str = "report.user.password_status.never_expires";
            			} else {
            				// Elapsed milliseconds since the password was set, computed from the
            				// raw value.
            				long timeSincePwdLastSetInMills = DateTimeUtil.getTimeSincePwdLastSetInMillis(longObj);
            				// With a 42-day limit, a password set 43 days ago gives a negative
            				// remainder and reads as expired; otherwise the "active" key set above
            				// stays.
            				long daysToExpireInMillis = (Long.parseLong(days) * 24 * 60 * 60 * 1000) - timeSincePwdLastSetInMills;
            				if(daysToExpireInMillis <= 0){
            					str = "report.user.password_status.expired";
            				}
            			}
            		}
            	} else {
            		str = "admp.reports.common.reportresulttxt.must_change_at_next_logon";
            	}
            	// Every outcome is resolved through rb, including the "-" case.
            	ret.add(rb.getString(str));
            }
           
            else if(columnName.equalsIgnoreCase("ACCOUNT_STATUS") || columnName.equalsIgnoreCase("COMPUTER_STATUS")){
            	
            	// The account or computer status text comes from UserAccountControl, using the
            	// first value as an int.
            	Integer obj = Integer.valueOf((String)values.get(0));            	
            	int val1 = obj.intValue();
            	ret.add(UserAccountControl.getAccountStatus(val1));
            }
            else if(columnName.equalsIgnoreCase("TRUSTED_FOR_DELEGATION")){
                // The delegation text comes from UserAccountControl, using the first value as an
                // int.
                Integer obj = Integer.valueOf((String)values.get(0));
                int val = obj.intValue();
				ret.add(UserAccountControl.delegationTrust(val));
																				
            }
            else if (columnName.equalsIgnoreCase("PWD_NEV_EXP_FLAG") ){
                // Unlike PASSWORD_STATUS, this reads the bit from this column's own first value.
                Integer obj = Integer.valueOf((String)values.get(0));
            	int val = obj.intValue();
            	if( (val & 0x10000) == 0x10000 ){
            		ret.add(rb.getString("admp.reports.user_reports.customized_column_values.true"));
				} else {
					ret.add(rb.getString("admp.reports.user_reports.customized_column_values.false"));
				}

			}

		else if(columnName.equalsIgnoreCase("Role") && ldapName.equalsIgnoreCase("userAccountControl")) {
			// The read-only DC bit 0x4000000 is tested before 0x1000. A value with neither bit,
			// such as 532480 (0x82000), is reported as a domain controller.
			Integer obj = Integer.valueOf((String)values.get(0));
			int val = obj.intValue();
			
			if((val & 0x4000000) == 0x4000000){
				ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.readonly_domaincontroller"));
			}
			else if((val & 0x1000) == 0x1000){
				ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.workstation_or_server"));
			}
			else {
				ret.add(rb.getString("admp.reports.computer.customized_column_values.comp_role.domaincontroller"));
			}
		}
		else if(columnName.equalsIgnoreCase("GROUP_TYPE"))
		{
			// Adds the unresolved resource key. For example, "-2147483646" has the sign bit set
			// and gives the security key; "2" gives distribution.
			String bitwtype=(String)values.get(0);
			 int bitopt = Integer.parseInt(bitwtype);
			  if ((bitopt & ADS_GROUP_TYPE_SECURITY_ENABLED) == ADS_GROUP_TYPE_SECURITY_ENABLED) {
				  ret.add("admp.reports.group_reports.group_scopes.security");
			  }
			  else {
				  ret.add("admp.reports.group_reports.group_scopes.distribution");
			  }
		}
		else if(columnName.equalsIgnoreCase("GROUP_SCOPE"))
		{
			// The first matching bit wins, in the order global, builtin, domain local, universal.
			// For example, "-2147483644" (0x80000004) gives domain local. If no bit matches, the
			// list stays empty.
			String bitws=(String)values.get(0);
			int bitops = Integer.parseInt(bitws);
			if (( bitops & ADS_GROUP_TYPE_GLOBAL_GROUP) == ADS_GROUP_TYPE_GLOBAL_GROUP) {
			    
				ret.add("admp.reports.group_reports.group_scopes.global");
			}
			else if ((bitops & ADS_GROUP_TYPE_BUILTIN_GROUP) == ADS_GROUP_TYPE_BUILTIN_GROUP) {
			    
				ret.add("admp.reports.group_reports.group_scopes.builtin_local");
			}
			else if ((bitops & ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) == ADS_GROUP_TYPE_DOMAIN_LOCAL_GROUP) {
			   	ret.add("admp.reports.group_reports.group_scopes.domain_local");
			}
			else if ((bitops & ADS_GROUP_TYPE_UNIVERSAL_GROUP) == ADS_GROUP_TYPE_UNIVERSAL_GROUP) {
			    	ret.add("admp.reports.group_reports.group_scopes.universal");
			}
		}	
		else if(columnName.equalsIgnoreCase("TYPE") && ldapName.equalsIgnoreCase("type"))
		{
			// Only "Folder", in any case, maps to the folder label; every other type is shown as a
			// file.
			String fileType = (String)values.get(0);
			if(fileType.equalsIgnoreCase("Folder")){
				ret.add(rb.getString("admp.reports.common.column_value.type_folder"));
			}else{
				ret.add(rb.getString("admp.reports.common.column_value.type_file"));
			}
		}		
		else if(columnName.equalsIgnoreCase("DOMAIN_NAME")){
			// Maps the value's DC= suffix to a known domain name, falling back to domainName.
			String domain = getDomainName((String)values.get(0),domainName);							
			ret.add(domain);
		}
		else if(ldapName.equals("canonicalName")){
			// Exact-case match here, unlike the absent-attribute check; the stored list is
			// returned as is.
			ret = values;
        }
		else if(columnName.equalsIgnoreCase("MAPI_RECIPIENT")){
			// A null first element gives "-"; otherwise only "1" reads true.
			if(values.get(0)!=null){
				ret.add(values.get(0).equals("1")?rb.getString("admp.reports.user_reports.customized_column_values.true"):rb.getString("admp.reports.user_reports.customized_column_values.false"));
			}
			else{
				ret.add("-");
			}
		}
        else if (columnName.equalsIgnoreCase("OU_NAME")) {
            // The location name comes from the report attribute cache for the domain that owns the
            // DN; null or empty is shown as "-".
            String domain = getDomainName((String)values.get(0),domainName);
            String ouName = ReportAttributeHandler.getInstance().getOUName(domain,(String)values.get(0));
            if(ouName == null || ouName.equals("")) {
                ret.add("-");
            } else {
                ret.add(ouName);
            } 
        } else if (columnName.equalsIgnoreCase("OU_DN_NAME")) {
        	getDomainName((String)values.get(0),domainName);
        	// Stores the container part of the first DN, or "-" when it comes out null or empty.
        	String ouName = StrUtil.getContainerDNFromDN((String)values.get(0));
            if(ouName == null || ouName.equals("")) {
                ret.add("-");
            } else {
                ret.add(ouName);
            } 
        } else if (columnName.equalsIgnoreCase("OU_UNIQUE_ID")) {
        	// The key defaults to 0 when the object has no distinguishedName or the list is empty;
        	// values is reassigned only locally.
        	Long key = Long.valueOf(0);
        	if(prop.get("distinguishedName")!=null){
                values = (ArrayList) prop.get("distinguishedName");
                if(values.size() > 0){
                    String dn = (String) values.get(0);
                    String ouDN = DirectoryObjectUtil.getOUNameFromDN(dn);
                    // The container key is looked up in the unique-value cache by the DN of the
                    // object's OU.
                    key = ObjectUVHCache.getInstance().getContainerKey(ouDN);
                }
            }
            ret.add(key);
        }else if (ldapName.equalsIgnoreCase("msExchHideFromAddressLists")
        		||ldapName.equalsIgnoreCase("deliverAndReDirect")
        		||ldapName.equalsIgnoreCase("msExchRequireAuthToSendTo")
        		||ldapName.equalsIgnoreCase("printDuplexSupported")
        		||ldapName.equalsIgnoreCase("printKeepPrintedJobs")
        		||ldapName.equalsIgnoreCase("printColor")
        		||ldapName.equalsIgnoreCase("printCollate")
        		||ldapName.equalsIgnoreCase("printStaplingSupported")
        		||ldapName.equalsIgnoreCase("msNPAllowDialin")
        		||ldapName.equalsIgnoreCase("mDBuseDefaults")
        		)
        	{
        	// Only an exact "1" reads as Yes; any other first value reads as No.
        	if(values.get(0).equals("1"))
        	{
        		ret.add(rb.getString("admp.reports.user.customized_column_values.yes"));
        	}
        	else 
        	{
        		ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
        	}
        	
        }
		else if (ldapName.equalsIgnoreCase("deletedItemFlags")){
			// Only "3" reads as No; every other value reads as Yes.
			if(values.get(0).equals("3")){
				ret.add(rb.getString("admp.reports.user.customized_column_values.no"));
			} else
	        {
				ret.add(rb.getString("admp.reports.user.customized_column_values.yes"));
	        }
	    }
		else if (ldapName.equalsIgnoreCase("garbageCollPeriod")){
			// Seconds to whole days, stored as text. For example, 15552000 / 86400 gives "180".
			long l = Long.parseLong((String)values.get(0));
			l=l/(24*60*60);
			ret.add(Long.valueOf(l).toString());
	    }
        else if(columnName.equalsIgnoreCase("OMA")){
        	// Values 0, 1, 4 and 5 are shown as enabled, and any other value as disabled.
        	if(values.get(0).equals("0")||values.get(0).equals("1")||values.get(0).equals("4")||values.get(0).equals("5")){
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
        	}
        	else
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
        	}
        else if(columnName.equalsIgnoreCase("LCS_ENABLED")){
        	// Adds unresolved keys; a value other than "0" or "1" leaves the list empty.
        	if(values.get(0).equals("1"))
        	{
        		ret.add("admp.reports.user.customized_column_values.Enabled");
        	}
        	else if(values.get(0).equals("0")){
        		ret.add("admp.reports.user.customized_column_values.Disabled");	
        	}
        	}
        else if(columnName.equalsIgnoreCase("HTTP_PROTOCOL")){
        	// Disabled if any entry equals either HTTP-disable constant, whatever its position.
        	if(values.contains(UserMgmtUtil.HTTP_DISABLE))
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
        	else if (values.contains(UserMgmtUtil.HTTP_DISABLE_X07))
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
        	else 
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
        }
        else if(columnName.equalsIgnoreCase("IMAP4_PROTOCOL")){
        	// Starts as Enabled and switches to Disabled at the first entry with the IMAP4 prefix.
        	String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
        	for(int i = 0;i< values.size();i++){
        		String value = (String)values.get(i);
        		if(value.startsWith(UserMgmtUtil.IMAP4_DISABLE_Prefix)){
        			status = rb.getString("admp.reports.user.customized_column_values.Disabled");
        			break;
        		}
        	}
        	ret.add(status);
        }
        else if(columnName.equalsIgnoreCase("POP3_PROTOCOL")){
        	// Same prefix scan as IMAP4, using the POP3 prefix.
        	String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
        	for(int i = 0;i< values.size();i++){
        		String value = (String)values.get(i);
        		if(value.startsWith(UserMgmtUtil.POP3_DISABLE_Prefix)){
        			status = rb.getString("admp.reports.user.customized_column_values.Disabled");
        			break;
        		}
        	}
        	ret.add(status);        	
        }
        
        else if(columnName.equalsIgnoreCase("MAPI_PROTOCOL")){
        	// Same prefix scan as IMAP4, using the MAPI prefix.
        	String status = rb.getString("admp.reports.user.customized_column_values.Enabled");
        	for(int i = 0;i< values.size();i++){
        		String value = (String)values.get(i);
        		if(value.startsWith(UserMgmtUtil.MAPI_DISABLE_Prefix)){
        			status = rb.getString("admp.reports.user.customized_column_values.Disabled");
        			break;
        		}
        	}
        	ret.add(status);         	
        }
               
        else if(columnName.equalsIgnoreCase("ACTIVESYNC")){
        	// Values 0 to 3 are shown as enabled, and any other value as disabled.
        	if(values.get(0).equals("0")||values.get(0).equals("1")||values.get(0).equals("2")||values.get(0).equals("3")){
        	    ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
        	}
        	else
        		ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
            }
        
        else if(columnName.equalsIgnoreCase("WHEN_CREATED") || columnName.equalsIgnoreCase("WHEN_CHANGED") || columnName.equalsIgnoreCase("LAST_LOGON_TIME")||columnName.equalsIgnoreCase("LAST_LOGON_TIMESTAMP") || columnName.equalsIgnoreCase("DAYS_SINCE_LAST_LOGON")||
                columnName.equalsIgnoreCase("LAST_LOGOFF_TIME")||columnName.equalsIgnoreCase("BAD_PASSWORD_TIME") || columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE")||columnName.equalsIgnoreCase("ACCOUNT_LOCK_ON_TIME") || columnName.equalsIgnoreCase("PASSWORD_LAST_SET")||
                columnName.equalsIgnoreCase("CHANGED_ON") || columnName.equalsIgnoreCase("CREATED_ON") || columnName.equalsIgnoreCase("MESSAGE_SIZE")||columnName.equalsIgnoreCase("CREATION_TIME")||
                columnName.equalsIgnoreCase("LAST_ACCESS_TIME")||columnName.equalsIgnoreCase("LAST_WRITE_TIME")||
                columnName.equalsIgnoreCase("MODIFIED_TIME") || columnName.equalsIgnoreCase("LOCK_OUT_TIME") || columnName.equalsIgnoreCase("DAYS_SINCE_PASSWORD_SET"))
            {   
            	// The current time is only a starting value; it is always replaced by the parsed
            	// value or by the catch default.
            	long l = System.currentTimeMillis();
                try {
                    // Values read through the Google API client arrive as DateTime objects and are
                    // stored as their millisecond value; all others must be numeric Strings.
                    if(values.get(0) instanceof DateTime) {
                        DateTime googleApiDateTime = (DateTime) values.get(0);
                        l = googleApiDateTime.getValue();
                    } else {
                        l = Long.parseLong((String)values.get(0));
                    }
                    // An account expiry at or above this threshold is stored as 0.
                    if(columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") && l >= 5223372036854775807L) {
                        l = 0;
                    }
                }
                catch ( Exception  e ) {
                	// On any parse failure, the same value as for an empty attribute is stored.
                	e.printStackTrace();
                    // The catch also covers a first element that is neither a DateTime nor a
                    // String.
                    l = columnName.equalsIgnoreCase("ACCOUNT_EXPIRY_DATE") ? -2L : 0L; 
                }
                ret.add(Long.valueOf(l));
            }
            else if(columnName.equalsIgnoreCase("SIZE")){
                // A non-numeric size throws NumberFormatException out of this method, since there
                // is no catch here.
                long l= Long.parseLong((String)values.get(0));
                ret.add(l);
            }
            else if (columnName.equalsIgnoreCase("PASSWORD_EXPIRY_DATE") || columnName.equalsIgnoreCase("DAYS_TO_EXPIRE_PASSWORD")  )
            {
								
                // A raw 0 is stored as 0 without any policy lookup.
                Long longObj = Long.valueOf((String)values.get(0));
                long l = 0;
                if(longObj.longValue() != 0){
                    
                    // Converted so it can be added to the millisecond age below.
                    longObj = DateTimeUtil.getSystemTimeFromFileTimeForPwdLastSet(longObj);
                    String days = (String) dbProps.get("maxPwdAge");
                    long maxPwdAge = 0; //milliseconds
                	Boolean isPSOPropAvail	= true;
                    if(days!=null){
                     	// Days to milliseconds. For example, 42 gives 3628800000.
                     	maxPwdAge = (Long.parseLong(days) * 24 * 60 * 60 * 1000);
	                }
					if(prop.get("msDS-ResultantPSO") != null){
						String resultantPSO = null;
						if(prop.get("msDS-ResultantPSO") instanceof ArrayList){
							ArrayList psoList = (ArrayList)prop.get("msDS-ResultantPSO");
							resultantPSO = (String)psoList.get(0);
						} else {
							resultantPSO = (String)prop.get("msDS-ResultantPSO");
						}
						String psoProp = PolicyHandler.getPSOProp(domainName, resultantPSO, "MAX_PWD_AGE");
						if( psoProp != null ){
							// The negated PSO age in 100-ns units, divided by 10000, gives
							// milliseconds; 36288000000000 becomes 3628800000, the same 42 days.
							maxPwdAge = -1 * Long.parseLong(psoProp);
							if(maxPwdAge == Long.MIN_VALUE) {
								maxPwdAge = 0;
							} else {
								maxPwdAge = maxPwdAge / (10 * 1000);
							}
						} else {
							isPSOPropAvail = false;
						}
					}

					l = longObj;
					ArrayList controlValues = (ArrayList)prop.get("userAccountControl");
	            	Integer obj = Integer.valueOf((String)controlValues.get(0));
	            	int val = obj.intValue();
					// Stored codes: -2 when the PSO is unreadable, -1 when there is no age or the
					// never-expire bit is set, and otherwise the set time plus the maximum age.
					if(!isPSOPropAvail) {
						l = -2L;
						reportLogger.log(Level.FINE,"Only members of the Domain Admins group have Read Property permissions on default security descriptor of the PSO object in the schema. So cannot fetch the "+columnName);
					} else if(	maxPwdAge == 0 || (val & 0x10000) == 0x10000 ){
						l = -1;
					}else{
						l = l+maxPwdAge;
					}
				

                }

                ret.add(Long.valueOf(l));
            }
            else if (columnName.equalsIgnoreCase("LOCK_OUT_DURATION") || columnName.equalsIgnoreCase("LOCK_OUT_OBS_WINDOW") ){
                // 100-ns units to whole minutes, keeping the sign. For example, 18000000000 /
                // 600000000 gives "30".
                long l = Long.parseLong((String)values.get(0));
                l=l/ (60 * 10 * 1000 * 1000L);
                ret.add(Long.valueOf(l).toString());
            }           
            else if( columnName.equalsIgnoreCase("PWD_PROPS") ){
            	
            	// Only bit 1 is tested; it decides complexity Enabled or Disabled.
            	Integer integer = Integer.parseInt((String)values.get(0));
        	    boolean isPasswordComplexityEnabled = (integer.intValue() & (1)) != 0;
        		if(!isPasswordComplexityEnabled){
        			ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
        		}else{
        			ret.add(rb.getString("admp.reports.user.customized_column_values.Enabled"));
    			}
        	}
            else if( columnName.equalsIgnoreCase("COMP_CONFIG") ){
            	
            	// Values 2 and 3 give Disabled; 0, 1 and any other value give Enabled. Unresolved
            	// keys are stored.
            	Integer integer = Integer.parseInt((String)values.get(0));        		
				if(integer.equals(0)){
        			ret.add("admp.reports.user.customized_column_values.Enabled");
        		}else if(integer.equals(1)){
        			ret.add("admp.reports.user.customized_column_values.Enabled");
        		}else if(integer.equals(2)){
        			ret.add("admp.reports.user.customized_column_values.Disabled");
        		}else if(integer.equals(3)){
        			ret.add("admp.reports.user.customized_column_values.Disabled");
        		}else{
        			ret.add("admp.reports.user.customized_column_values.Enabled");
    			}
        	}
			else if( columnName.equalsIgnoreCase("USER_CONFIG") ){
            	
            	// Values 1 and 3 give Disabled; 0, 2 and any other value give Enabled. Unresolved
            	// keys are stored.
            	Integer integer = Integer.parseInt((String)values.get(0));        		
				if(integer.equals(0)){
        			ret.add("admp.reports.user.customized_column_values.Enabled");
        		}else if(integer.equals(1)){
        			ret.add("admp.reports.user.customized_column_values.Disabled");
        		}else if(integer.equals(2)){
        			ret.add("admp.reports.user.customized_column_values.Enabled");
        		}else if(integer.equals(3)){
        			ret.add("admp.reports.user.customized_column_values.Disabled");
        		}else{
        			ret.add("admp.reports.user.customized_column_values.Enabled");
    			}
        	}
			else if( columnName.equalsIgnoreCase("USER_VERSION") ){            	
            	// For 327682 (0x00050002) this stores 5; COMPUTER_VERSION stores 2 from the same
            	// value.
            	Integer integer = Integer.parseInt((String)values.get(0));        		
				int ver = integer.intValue();
				ret.add(ver / 65536);		// high 16 bits
            }
            else if( columnName.equalsIgnoreCase("COMPUTER_VERSION") ){            	
            	Integer integer = Integer.parseInt((String)values.get(0));        		
				int ver = integer.intValue();
				ret.add(ver % 65536);		// low 16 bits
            }
            else if( ldapName.equalsIgnoreCase("member") ){
                // Each element is a Properties for one member, and the column picks which field is
                // collected. IS_DELETED adds the String "1" per member, not an Integer.
                for(int j=0;j<values.size();j++){
                    Properties p = (Properties)values.get(j);
                    String cn = p.getProperty("cn");
                    if(columnName.equalsIgnoreCase("MEMBERS")){
                        ret.add(cn);
                    }
                    else if(columnName.equalsIgnoreCase("DISPLAY_MEMBERS")){
                    	String dn = p.getProperty("distinguishedName");
                    	ret.add(dn);                                
                    }
					else if(columnName.equalsIgnoreCase("GROUP_MEMBER_OBJECTGUID") 
							|| columnName.equalsIgnoreCase("MR_MEMBER_OBJECTGUID")){
                        String guid = p.getProperty("objectGUID");
                        ret.add(guid);
                    }
                    else if(columnName.equalsIgnoreCase("IS_DELETED")){
                        ret.add("1");
                    }
                }
            }
            else if( ldapName.equalsIgnoreCase("memberOf") ){
                // MEMBER_OF and MEMBEROF_LOCATION are separate ifs, but a single column name can
                // match only one of them.
                for(int j=0;j<values.size();j++){
                    Properties p = (Properties)values.get(j);
                    String guid = p.getProperty("objectGUID");
                    String cn = p.getProperty("cn");
                    if(columnName.equalsIgnoreCase("MEMBER_OF")){
                        ret.add(cn);    
                    }
					if(columnName.equalsIgnoreCase("MEMBEROF_LOCATION")){
                       
                         String dn = p.getProperty("distinguishedName");                                         
                         // The location is looked up in the member group's own domain, taken from
                         // its DN.
                         String objectDomain = DomainUtil.getDomainNamefromDN(dn);
                         String ouName = ReportAttributeHandler.getInstance().getLocation(objectDomain,dn);                                        
                         // An empty location appends the localized users-container text to the
                         // name; a named location gives "name[location]".
                         if( ouName == null || ouName.equals("")){
                              ret.add(cn+rb.getString("admp.reports.user.customized_column_values.users_container"));
                         } else if(cn!=null) {                            
                            ret.add(cn+"["+ouName+"]");
                          } else {
							ret.add("-");
						  }
                    }
                    
					else if(columnName.equalsIgnoreCase("GROUP_OBJECT_GUID") || columnName.equalsIgnoreCase("COMPUTERS_GROUP_GUID") || columnName.equalsIgnoreCase("MAILRECIPIENTS_GROUP_GUID") || columnName.equalsIgnoreCase("GROUP_MEMBEROF_OBJECTGUID") || columnName.equalsIgnoreCase("CONTACTS_GROUP_GUID")){
                        // All these GUID columns collect the group's objectGUID.
                        ret.add(guid);
                    }
                }
                
            }
            else if( (!columnName.equalsIgnoreCase("MANAGED_BY_DN") && ldapName.equalsIgnoreCase("managedBy")) || ldapName.equalsIgnoreCase("authOrig") ||  ldapName.equalsIgnoreCase("unauthOrig") ){
                // Entries may be Properties, from which only cn is taken, or raw DN Strings.
                for(int j=0;j<values.size();j++){
                    Object obj = values.get(j);
                    if(obj instanceof Properties) {
                        Properties p = (Properties)values.get(j);
                        String cn = p.getProperty("cn");
                        ret.add(cn);
                    } else if(obj instanceof String) {
                        String cn = (String)values.get(j);  
                        // DN strings inside the domain's Deleted Objects container are dropped;
                        // the naming context is looked up by domainName.
                        if((!cn.endsWith("CN=Deleted Objects,"+DomainInfoCache.getInstance().getDomainVsDefaultNamingContext().get(domainName)))){
                            if(ldapName.equalsIgnoreCase("managedBy")){
	                            // Only managedBy DNs are reduced to a name; authOrig and
	                            // unauthOrig DNs are kept whole.
	                            cn = StrUtil.getNameFromDN(cn);  
                            }
                            ret.add(cn);
                        }
                    }
                }
            }
            else if( ldapName.equalsIgnoreCase("msRADIUSFramedIPAddress") ){
                Integer objValue = Integer.parseInt((String)values.get(0));
                int intVal = objValue.intValue();
                String res[] = new String[4]; 
                String binaryVal = Integer.toBinaryString(intVal);
                // Right-aligns the binary digits in 32 zeros, so small values get leading zero
                // bytes.
                StringBuffer tempStr = new StringBuffer("00000000000000000000000000000000");
                tempStr.replace(tempStr.length()-binaryVal.length(),tempStr.length(),binaryVal);
                int j = 0;
                String result = "";
                int i = 0;
                // Each 8-character slice is read in base 2 to give one octet.
                while(i <= 3){
                    res[i] = tempStr.substring(j,j+8);
                    result = result + String.valueOf(Integer.parseInt(res[i], 2));
                    if(i<3){
                        result +=".";
                    }
                    i++;
                    j = j+8;
                }
                ret.add(result);
            }
			else if( ldapName.equalsIgnoreCase("channelDetails") ){
                // One Properties per channel; waadDomainId is unboxed by Long.toString, so it must
                // be present when WAAD_DOMAIN_ID is requested.
                for(int j=0;j<values.size();j++){
                    Properties p = (Properties)values.get(j);
                    String displayName = p.getProperty("channelDisplayName");
                    String membershipType = p.getProperty("MembershipType");
					String description = p.getProperty("channelDescription");
					String channelId = p.getProperty("channelId");
                    Long waadDomainId = (Long)p.get("waadDomainId");
                    if(columnName.equalsIgnoreCase("DISPLAY_NAME")){
                        ret.add(displayName);    
                    }
					if(columnName.equalsIgnoreCase("CHANNEL_ID")){
                        ret.add(channelId);
                    }
                    if(columnName.equalsIgnoreCase("DESCRIPTION")){
                        ret.add(description);
                    }
					if(columnName.equalsIgnoreCase("MEMBERSHIP_TYPE")){
                        ret.add(membershipType);
                    }
					if(columnName.equalsIgnoreCase("IS_DELETED")){
                        ret.add("1");
                    }
					if(columnName.equalsIgnoreCase("WAAD_DOMAIN_ID")){
                        ret.add(Long.toString(waadDomainId));
                    }

                    
                }
                
            }	
            
            else if (columnName.equalsIgnoreCase("TS_INHERIT_INITIAL_PROGRAM")){
						
						// "0" means the initial program is inherited, shown as Enabled; the
						// mapping is the reverse of the device columns below.
						if (values.get(0).equals("0")){
							ret.add("admp.reports.user.customized_column_values.Enabled");
						}
						else {
							ret.add("admp.reports.user.customized_column_values.Disabled");
						}
			
			}

			else if ( columnName.equalsIgnoreCase("TS_DC_DRIVES") || columnName.equalsIgnoreCase("TS_DC_PRINTERS") || columnName.equalsIgnoreCase("TS_DC_DEFAULT_PRINTER") || columnName.equalsIgnoreCase("TS_REMOTE_HOME_DIRECTORY") || columnName.equalsIgnoreCase("TS_ALLOW_LOGON")){
				
						// "0" gives Disabled and any other value gives Enabled, as unresolved
						// keys.
						if (values.get(0).equals("0")){
							ret.add("admp.reports.user.customized_column_values.Disabled");
						}
						else {
							ret.add("admp.reports.user.customized_column_values.Enabled");
						}
			}
			else if (columnName.equalsIgnoreCase("TS_END_DISCONNECTION") || columnName.equalsIgnoreCase("TS_ACTIVE_SESSION") || columnName.equalsIgnoreCase("TS_IDLE_SESSION")){

						// Milliseconds become whole minutes, then hours from 60 or days from 1440,
						// all truncated. For example, 5400000 gives 90 minutes, then "1 hour";
						// 172800000 gives 2880 minutes, then "2 days".
						if (values.get(0).equals("0")){
							ret.add("admp.reports.ts_reports.customized_column_values.never");
						}
						else{
							int duration=Integer.parseInt((String)values.get(0));
							duration=duration/60000;
							String durationStr = Integer.valueOf(duration).toString();
							if(duration < 60){
								if (duration==1){
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_minute"),durationStr));
								}
								else {
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_minutes"),durationStr));
								}
							}
							else if (duration>=60 && duration<1440){
								duration=duration/60;
								durationStr = Integer.valueOf(duration).toString();
								if (duration==1){
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_hour"),durationStr));
								}
								else {
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_hours"),durationStr));
								}

							}
							else if (duration>=1440) {
								duration=duration/1440;
								durationStr = Integer.valueOf(duration).toString();
								if (duration == 1){
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_day"),durationStr));
								}
								else {
									ret.add(MessageFormat.format(rb.getString("admp.reports.ts_reports.customized_column_values.session_days"),durationStr));
								}

							}

						}
			}
			else if (columnName.equalsIgnoreCase("TS_BROKEN_TIMEOUT")){
						// "0" gives the disconnected key, and any other value gives the terminated
						// key.
						if (values.get(0).equals("0")){
							ret.add("admp.reports.ts_reports.broken_time_out.session_disconnected");
						}
						else{
							ret.add("admp.reports.ts_reports.broken_time_out.session_terminated");
						}	
						
			}
			else if(columnName.equalsIgnoreCase("TS_RECONNECT")){
						// "0" gives the any-client key, and any other value gives the
						// originating-client key.
						if (values.get(0).equals("0")){
							ret.add("admp.reports.ts_reports.reconnection_settings.any_client");
						}
						else {
							ret.add("admp.reports.ts_reports.reconnection_settings.originating_client");
						}	
			}


            else if (columnName.equalsIgnoreCase("TS_SHADOWING")){
						    // Values 0 to 4 map to labels; any other value leaves the list empty.
						    if (values.get(0).equals("0")){
								ret.add(rb.getString("admp.reports.user.customized_column_values.Disabled"));
							}
							else if (values.get(0).equals("1")){
								ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_interact_sesn"));
							}
							else if (values.get(0).equals("2")){
								ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_interact_sesn"));
							}
							else if (values.get(0).equals("3")){
								ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_req_user_perm_view_sesn"));
							}
							else if (values.get(0).equals("4")){
								ret.add(rb.getString("admp.reports.ts_reports.shadowing.enabled_not_req_user_perm_view_sesn"));
							}
						}
         else if(columnName.equalsIgnoreCase("TS_HOME_DRIVE")){
                  // The drive is shown only when tsServerRemoteHomeDir is not "0"; then the raw
                  // list is returned.
                  ArrayList tsHomeDir = (ArrayList)prop.get("tsServerRemoteHomeDir");
	                  if(tsHomeDir.get(0).equals("0")){
	                  	ret.add("admp.reports.user.customized_column_values.Disabled");
								}
								else {
									ret = values;
								}		
					}
					else if (columnName.equalsIgnoreCase("TS_HOME_DIRECTORY") || columnName.equalsIgnoreCase("TS_PROFILE_PATH")){
						    // An empty path is shown as "-"; otherwise the raw list is returned.
						    if (values.get(0).equals("")){
								ret.add("-");
							}
							else {
								ret=values;
							}	
					}
					else if (columnName.equalsIgnoreCase("TS_INITIAL_PROGRAM") || columnName.equalsIgnoreCase("TS_WORKING_DIRECTORY")){
							// When the initial program is inherited ("1") or the value is empty,
							// "-" is stored.
							ArrayList tsInheritInitial = (ArrayList)prop.get("tsInheritInitialProgram");
							if (tsInheritInitial.get(0).equals("1") || values.get(0).equals("")){
								ret.add("-");
							}
							else{
								ret = values;
							}
			
					}		
            else if(ldapName.equalsIgnoreCase("distinguishedName") && columnName.equalsIgnoreCase("COMPUTER_NAME")){
                // The computer name is derived from the first DN through StrUtil.getOUNameFromDN.
                String dn = (String)values.get(0);
                ret.add(StrUtil.getOUNameFromDN(dn));
            }
            else if(ldapName.equalsIgnoreCase("distinguishedName") && columnName.equalsIgnoreCase("COMPUTER_UNIQUE_ID")){
                String dn = (String)values.get(0);
                // The container DN is resolved to a unique id for the computer class; an unknown
                // id is stored as 0.
                String computerDN = StrUtil.getContainerDNFromDN(dn);
                Long uniqueId = ObjectUVHCache.getInstance().getUniqueIdForDN(computerDN,ADSyncConstants.COMPUTER_CLASS_ID);
                if(uniqueId != null){
                    ret.add(uniqueId);
                }else{
                    ret.add(Long.valueOf(0));
                }
            }
            else if(columnName.equalsIgnoreCase("IS_DELETED")){
                // "1" stores 0 and any other value stores 1, matching the absent-attribute default
                // of 1.
                String isDeleted = (String)values.get(0);
                if(isDeleted.equals("1")){
                    ret.add(0);
                }else{
                    ret.add(1);
                }
            }
            else if((Boolean)prop.get("isCMA") != null && (Boolean)prop.get("isCMA")){
                if(!columnName.equalsIgnoreCase("OBJECT_GUID") && !columnName.equalsIgnoreCase("INDEX")){
                    return values;
                }
            }
            
            else if (ldapName.equalsIgnoreCase("attributeSyntax")){
                    
                    // Rewrites the first element of the stored list in place, so prop sees the
                    // label key too; isSingleValued must be present.
                    if(!((ArrayList)prop.get("isSingleValued")).get(0).equals("1")){
                        values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_multivalue_string");                       
                    }else{
                        // the syntax number follows a 6-character prefix
                        ArrayList datatype = (ArrayList)prop.get("attributeSyntax");
            			String attributeId = (String)datatype.get(0);
                        String attribSyntax = attributeId.substring(6, attributeId.length());
                        // A syntax number not listed below leaves the original value unchanged.
                        if(attribSyntax.equals("0")){
                            values.set(0,"-");                             
                        }else if(attribSyntax.equals("1") || attribSyntax.equals("2") ||
                                 attribSyntax.equals("3") || attribSyntax.equals("4") ||
                                 attribSyntax.equals("5") || attribSyntax.equals("6") ||
                                 attribSyntax.equals("7") || attribSyntax.equals("10")||
                                 attribSyntax.equals("12")|| attribSyntax.equals("13")||
                                 attribSyntax.equals("14")|| attribSyntax.equals("15")||  
                                 attribSyntax.equals("17")){ 
                            values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_unicode_string");
                        }else if(attribSyntax.equals("9")){
                            values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_integer");
                        }else if(attribSyntax.equals("16")){
                            values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_large_integer");
                        }else if(attribSyntax.equals("11")){
                            values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_utc_coded_time");
                        }else if(attribSyntax.equals("8")){
                            values.set(0,"admp.admin.custom_settgs.ldap_attrbs.attribvalue_boolean");
                        }
                    }
                    ret = values;
            }
            else if (ldapName.equalsIgnoreCase("lDAPDisplayName")){
                  // Keeps the second value; a list with fewer than two values gives an empty
                  // result.
                  if(values.size() >= 2){
                    ret.add(values.get(1));
                  }
            }
            else if (ldapName.equalsIgnoreCase("ms-Mcs-AdmPwd")){
            	// The value is stored only in the form returned by CommonUtil.encrypt.
            	String pwdText=(String)values.get(0);
            	ret.add(CommonUtil.encrypt(pwdText));
            } 			
            else{
                // Any other attribute or column keeps its raw values.
                ret = values;
            }
        return ret;
    }
    
    /**
     * Converts the first value to the data type of the column.
     * 
     * @param values The list of values
     * @param colDef The column definition
     * @return the list of values after evaluating data type
     */
	public static ArrayList getCustomFieldValues(ArrayList values, ColumnDefinition colDef, AdventNetResourceBundle rb) {
		// Passes isSyncUSNType as true, so null or empty input becomes a typed zero instead of
		// being returned as is.
		return getCustomFieldValues(values, colDef, rb, true);
    }
    
    /**
     * Mutates the given list: the first element is removed and its converted form appended at the
     * end, so [a, b] becomes [b, converted a]. With isSyncUSNType false, null or empty input is
     * returned unchanged.
     */
    public static ArrayList getCustomFieldValues(ArrayList values, ColumnDefinition colDef, AdventNetResourceBundle rb, boolean isSyncUSNType) {
        String dataType = colDef.getDataType();
        try{
            if(values != null && values.size()!=0) {
                // toString lets non-String elements, such as the StringBuffer of flag labels, be
                // converted.
                String val = values.remove(0).toString();
                if (dataType.equals("CHAR")) {
                    int maxLength = colDef.getMaxLength();
                    if(val.length() > maxLength) {
                        // Long text is cut to maxLength-10 characters plus "...". For example,
                        // maxLength 100 turns 150 characters into 93.
                        String retVal = val.substring(0, maxLength-10)+"...";
                        values.add(retVal);
                    } else {
                        values.add(val);
                    }
                } else if (dataType.equals("BOOLEAN")) {
                    // True for "1", "true" in any case, or the localized Yes; anything else is
                    // false.
                    if(val.equals("1") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase(rb.getString("admp.reports.user.customized_column_values.yes"))) {
                        values.add(true);
                    } else {
                        values.add(false);
                    }
                } else if (dataType.equals("BIGINT")) {
                    // Only a value whose first Z is its last character is read as yyMMddHHmmss in
                    // UTC and rewritten as a file-time number.
                    if(val.contains("Z") && val.indexOf("Z") == val.length()-1){
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            Date date = sdf.parse(val.replace("Z", ""));
                            val = DateTimeUtil.getFileTime(date.getTime()).toString();
                        }catch(Exception e) {
                            // On a parse failure val keeps its original text and is passed to
                            // conversion as it is.
                            e.printStackTrace();
                        }
                    }
                    values.add(MetaDataUtil.convert(val.toString(), dataType));
               } else {
                    values.add(MetaDataUtil.convert(val.toString(), dataType));
                }
            } else if(isSyncUSNType){
            	// Replaces null or empty input with a new list; CHAR columns get no value, and
            	// other types get "0" converted to the column type.
            	values = new ArrayList();
            	if (!dataType.equals("CHAR")) {
            		values.add(MetaDataUtil.convert("0", dataType));
                }
            }
        }catch(MetaDataException me){
            // A conversion failure yields a typed zero for INTEGER, BIGINT and BOOLEAN and an
            // empty list for other types. The elements removed or added before the failure are
            // lost with the old list.
            values = new ArrayList();
            if(dataType.equals("INTEGER")){
                values.add(Integer.valueOf("0"));
            }else if(dataType.equals("BIGINT")){
                values.add(Long.valueOf("0"));
            }else if(dataType.equals("BOOLEAN")){
                values.add(false);
            }
            me.printStackTrace();
        }
        return values;
    }
    
    
    /**
     * Takes the DN from its first "DC=" and lowercases it, then compares it case-insensitively
     * with each cached default naming context. For example, "CN=a,OU=b,DC=corp,DC=example" is
     * matched as "dc=corp,dc=example". With no match, domainName is returned.
     */
    private static String getDomainName(String dn, String domainName) {
    	String domainDN = dn.substring(dn.indexOf("DC=")).toLowerCase();
    	ArrayList domainList = ReportAttributeHandler.getInstance().getDomainListCache();
    	for(int i=0;i<domainList.size();i++)
    	{
    		Properties prop = (Properties) domainList.get(i);
    		String def = prop.getProperty("DEFAULT_NAMING_CONTEXT");
    		if(def.equalsIgnoreCase(domainDN))
    		{
    			return prop.getProperty("DOMAIN_NAME");
    		}
    	}
    	return domainName;
    }
    
    /**
     * Same truth test as the BOOLEAN case, but the result is the String "1" or "0" appended after
     * the remaining elements; null or empty input becomes a new list holding "0". On any exception
     * the list is returned as it stood.
     */
    public static ArrayList getBooleanFieldValues(ArrayList values,AdventNetResourceBundle rb ){
    	try{
    		if(values != null && values.size()!=0) {
    			String val = values.remove(0).toString();
	    		if(val.equals("1") || val.equalsIgnoreCase("true") || val.equalsIgnoreCase(rb.getString("admp.reports.user.customized_column_values.yes"))) {
	    			values.add("1");
	    		} else {
	    			values.add("0");
	    		}
    		} else  {
    			values = new ArrayList();
    			values.add("0");
    		}
    	}catch(Exception e) {
            e.printStackTrace();
        }
        return values;
    }   
}
