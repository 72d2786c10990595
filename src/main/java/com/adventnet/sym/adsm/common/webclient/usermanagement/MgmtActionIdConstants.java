/*
 * Holds the numeric ids of user, computer, contact, group and OU actions as shared Long constants,
 * grouped by the kind of object each one acts on.
 */
package com.adventnet.sym.adsm.common.webclient.usermanagement;

/**
 * These are boxed Long values, all above the range Long.valueOf caches, so compare them with
 * equals. Using == against a Long obtained elsewhere compares references and can be false for
 * equal numbers.
 */
public class MgmtActionIdConstants {
  //user group constants

   public static final Long MODIFY_USER_GROUP_ATTRIBUTES = 1019L;  
   public static final Long MODIFY_COMPUTER_GROUP_ATTRIBUTES = 1034L;  
   public static final Long MODIFY_CONTACT_GROUP_ATTRIBUTES = 5134L;  
   public static final Long MODIFY_GROUP_ORG_ATTRIBUTES = 1053L;
   public static final Long MODIFY_GROUP_EXCH_ATTRIBUTES = 1055L;
   /**
    * Membership actions come in parallel sets. Users use 1233–1236 for add, remove, primary and
    * remove-all, while computers use 1701–1703 with 1707 for remove-all.
    */
   public static final Long USER_ADDTOGROUP_ACTIONID = 1233L;
   public static final Long USER_REMOVEFROMGROUP_ACTIONID = 1234L;
   public static final Long USER_PRIMARYGROUP_ACTIONID = 1235L;
   public static final Long USER_REMOVEFROMALLGROUP_ACTIONID = 1236L;

  // Users
  public static final Long DELETE_USERS_ACTIONID = 1046L;
  public static final Long USERS_RESET_PWD_ACTIONID = 1012L;
  public static final Long USERS_ENABLE_DISABLE_ACTIONID = 1208L;
  public static final Long ACCOUNT_EXPIRES_ACTION_ID = 1209L;
  public static final Long USERS_UNLOCK_ACTIONID = 1015L;
  public static final Long USERS_MODIFY_DEPT_ACTIONID = 1211L;
  public static final Long USERS_MODIFY_MANAGER_ACTIONID = 1213L;
  public static final Long AUTO_REPLY_ACTION_ID=1090L;
  public static final Long MOVE_USER_ACTION_ID = 1020L;
  // Single User
  public static final Long SINGLE_USER_UNLOCK_ACTIONID = 1103L;
  public static final Long CHANGE_TO_NORMAL_ACCOUNT_ACTIONID = 1117L;
   
   public static final Long COMPUTER_ADDTOGROUP_ACTIONID = 1701L;
   public static final Long COMPUTER_REMOVEFROMGROUP_ACTIONID = 1702L;
   public static final Long COMPUTER_PRIMARYGROUP_ACTIONID = 1703L;
   public static final Long COMPUTER_REMOVEFROMALLGROUP_ACTIONID = 1707L;
   public static final Long LOGON_HOURS_ACTIONID=1076L;

//for Reset Password
       public static final Long RESET_PWD_ACTIONID = 1277L;
       /**
        * GEN, TYPE, LOGONNAME and BLANK take 1273–1276 in that order, with RESET_PWD_ACTIONID at
        * 1277 beside them.
        */
       public static final Long GEN_PWD_ACTIONID =1273L;
       public static final Long TYPE_PWD_ACTIONID =1274L;
       public static final Long LOGONNAME_PWD_ACTIONID =1275L;
       public static final Long BLANK_PWD_ACTIONID = 1276L;
       
	public static final Long CHANGE_PWD_NEXTlOGON_ACTIONID =1201L;
	public static final Long CANT_CHANGE_PWD_ACTIONID =1202L;
	public static final Long PWD_NEVER_EXPIRES_ACTIONID =1203L;

	public static final Long DELETE_COMPUTERS_ACTIONID =1200L;
	public static final Long COMPUTERS_RESET_ACTIONID =1290L;
	public static final Long COMPUTERS_ENABLE_DISABLE_ACTIONID =1036L;
	public static final Long MOVE_COMPUTER_ACTION_ID = 1037L;
	
	/**
	 * Contacts have add, remove and remove-all ids, 5137–5139, but no primary-group id.
	 */
	public static final Long CONTACT_ADDTOGROUP_ACTIONID = 5137L;
	public static final Long CONTACT_REMOVEFROMGROUP_ACTIONID = 5138L;
	public static final Long CONTACT_REMOVEFROMALLGROUP_ACTIONID = 5139L;
	public static final Long DELETE_CONTACT_ACTION_ID = 1071L;
		
	/**
	 * Group membership ids are not consecutive (1097, 1099, 1101), so one cannot be derived from
	 * another by a fixed offset of one.
	 */
	public static final Long GROUP_ADDTOGROUP_ACTIONID = 1097L;
	public static final Long GROUP_REMOVEFROMGROUP_ACTIONID = 1099L;
	public static final Long GROUP_REMOVEFROMALLGROUP_ACTIONID = 1101L;
	public static final Long GROUP_EMAIL_ACTION_ID = 1093L;
	public static final Long GROUP_NOTES_ACTION_ID  = 1095L;
        public static final Long GROUP_DESCRIPTION_ACTION_ID = 1094L;
        public static final Long GROUP_MANAGER_ACTION_ID = 1096L;

	public static final Long DELETE_OUS_ACTIONID = 51027L;
}
