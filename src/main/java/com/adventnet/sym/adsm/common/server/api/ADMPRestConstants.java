/*
 * Holds the REST API's operation names as string constants in the nested PathResource class, so
 * code that reads a request's path and code that dispatches it share one spelling for each
 * operation. The classes have no state and no methods, and every member is a compile-time
 * constant.
 */
package com.adventnet.sym.adsm.common.server.api;

/**
 * Names of the REST API.
 */
public class ADMPRestConstants {

	/**
	 * The path resources (the operation at the end of a REST URI, /RestAPI/ResetPwd: ResetPwd)
	 * that the product serves; ADMPRestAPIAdapter accepts exactly these.
	 */
	public static class PathResource {
		/**
		 * Each value is the exact path segment a client sends, so changing a value changes the URI
		 * clients must call, while renaming a constant only affects Java code; every value here is
		 * distinct, so a segment matches at most one constant.
		 */
		public static final String MOBILE_LOGIN = "MobileLogin";
		public static final String GET_PUBLIC_KEY = "GetPublicKey";
		public static final String GET_AUTH_TOKEN = "GetAuthToken";
		public static final String API_AUTH_TOKEN = "APIAuthToken";
		public static final String API_AUTH_TOKEN_ON_BEHALF = "APIAuthTokenOnBehalf";
		public static final String REMOVE_AUTH_TOKEN = "RemoveAuthToken";
		public static final String VERIFY_TFA = "VerifyTFA";
		public static final String CONFIGURE_TRUST = "ConfigureTrust";
		public static final String REMOVE_TRUST = "RemoveTrust";
		public static final String GET_AUTH_OBJECT = "GetAuthObject";
		public static final String GET_AUTH_INFO = "GetAuthInfo";
		public static final String GET_DOMAIN_DETAILS = "GetDomainDetails";
		public static final String CREATE_USER = "CreateUser";
		public static final String MODIFY_USER = "ModifyUser";
		public static final String RESET_PWD = "ResetPwd";
		public static final String UNLOCK_USER = "UnlockUser";
		public static final String ENABLE_USER = "EnableUser";
		public static final String DISABLE_USER = "DisableUser";
		public static final String DELETE_USER = "DeleteUser";
		public static final String MOVE_USER = "MoveUser";
		public static final String MODIFY_DEPARTMENT = "ModifyDepartment";
		public static final String MODIFY_MANAGER = "ModifyManager";
		public static final String MODIFY_GROUP = "ModifyGroup";
		public static final String ADD_USERS_TO_GROUP = "AddUsersToGroup";
		public static final String REMOVE_USERS_FROM_GROUP = "RemoveUsersFromGroup";
		public static final String MODIFY_COMPUTER = "ModifyComputer";
		public static final String ENABLE_COMPUTER = "EnableComputer";
		public static final String DISABLE_COMPUTER = "DisableComputer";
		public static final String DELETE_COMPUTER = "DeleteComputer";
		public static final String MOVE_COMPUTER = "MoveComputer";
		// the management REST API's other operations (MgmtAPIDispatcher)
		public static final String DELETE_OU = "DeleteOU";
		/**
		 * These continue the group marked above and follow the same naming: the constant name is
		 * the value split into words and upper-cased, so DeleteOU becomes DELETE_OU and MoveGroup
		 * becomes MOVE_GROUP.
		 */
		public static final String ADD_COMPUTERS_TO_GROUP = "AddComputersToGroup";
		public static final String REMOVE_COMPUTERS_FROM_GROUP = "RemoveComputersFromGroup";
		public static final String RESET_COMPUTER = "ResetComputer";
		public static final String CREATE_GROUP = "CreateGroup";
		public static final String DELETE_GROUP = "DeleteGroup";
		public static final String MOVE_GROUP = "MoveGroup";
		public static final String LIST_GROUP_MEMBERS = "ListGroupMembers";
	}
}
