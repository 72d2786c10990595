package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcDefaultLayoutHandler;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutUtil;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A bulk run of a template category over staged objects: the creation id the objects are staged
 * under, the domain and container, the layout used for objects that name none, and (for bulk
 * modifications) how the imported objects are found and which columns apply.
 */
public class FcBulkExecuteFormBean {

	private Long objectCreationId = null;
	private Long templateCategoryId = null;
	private Long defaultLayoutId = null;
	private Long actionId = null;
	private String domainName = null;
	private String commonContainerName = "";
	private String m365AccountName = "";
	private Hashtable dpValues = new Hashtable();
	private boolean isWorkFlowMode = false;
	private boolean isMgmtModification = false;
	private boolean importAndValidate = false;
	private ArrayList csvLdapNames = new ArrayList();
	private ArrayList keyLdapNameList = new ArrayList();
	private ArrayList searchCritLdapNames = new ArrayList();
	private ArrayList searchStringList = new ArrayList();
	private ArrayList importedObjectsPropsList = new ArrayList();

	/**
	 * A run of the objects staged under objectCreationId. layoutId is the layout of objects that
	 * name none (the category's default layout when null).
	 */
	public void initForBulkExecution(Long objectCreationId, Long templateCategoryId, Long layoutId, String domainName, String commonContainerName, Long loginId, AdventNetResourceBundle rb, String m365AccountName) {
		this.objectCreationId = objectCreationId;
		this.templateCategoryId = templateCategoryId;
		this.domainName = domainName;
		this.commonContainerName = commonContainerName == null ? "" : commonContainerName;
		this.m365AccountName = m365AccountName == null ? "" : m365AccountName;
		this.defaultLayoutId = layoutId != null ? layoutId : FcDefaultLayoutHandler.getDefaultLayoutId(templateCategoryId, null);
		Properties actionDetails = FcLayoutViewHandler.getTemplateActionDetails(templateCategoryId);
		this.actionId = (Long) actionDetails.get("BULK_MGMT_ACTION_ID");
		this.isMgmtModification = FcLayoutUtil.isModifyObjectCategory(templateCategoryId);
		this.dpValues = FcLayoutUtil.getDPValues(templateCategoryId, loginId, domainName, rb, isWorkFlowMode, isMgmtModification, null, m365AccountName);
	}

	/**
	 * Which staged column finds each imported object (bulk modification): the LDAP names searched
	 * by, each object's search value and {"searchKey", "objectIndexId"}, and the columns the CSV
	 * holds.
	 */
	public void setImportDetails(ArrayList searchCritLdapNames, ArrayList searchStringList, ArrayList importedObjectsPropsList, ArrayList csvLdapNames, boolean importAndValidate) {
		this.searchCritLdapNames = searchCritLdapNames;
		this.searchStringList = searchStringList;
		this.importedObjectsPropsList = importedObjectsPropsList;
		this.csvLdapNames = csvLdapNames;
		this.keyLdapNameList = new ArrayList(searchCritLdapNames);
		this.importAndValidate = importAndValidate;
	}

	/**
	 * A new bulk listener of the category (FcTemplateCategory.BULK_MGMT_LISTENER_CLASS), or null.
	 */
	public IMgmtListener getIMgmtListener() {
		return FcExecuteFormBean.getListener(templateCategoryId, "BULK_MGMT_LISTENER_CLASS");
	}

	public Long getObjectCreationId() {
		return objectCreationId;
	}

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	public Long getDefaultLayoutId() {
		return defaultLayoutId;
	}

	public Long getActionId() {
		return actionId;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getCommonContainerName() {
		return commonContainerName;
	}

	public String getM365AccountName() {
		return m365AccountName;
	}

	public Hashtable getDPValues() {
		return dpValues;
	}

	public boolean getIsWorkFlowMode() {
		return isWorkFlowMode;
	}

	public void setIsWorkFlowMode(boolean isWorkFlowMode) {
		this.isWorkFlowMode = isWorkFlowMode;
	}

	public boolean getIsMgmtModification() {
		return isMgmtModification;
	}

	public boolean IsImportAndValidate() {
		return importAndValidate;
	}

	public ArrayList getCsvLdapNames() {
		return csvLdapNames;
	}

	public ArrayList getKeyLdapNameList() {
		return keyLdapNameList;
	}

	public ArrayList getSearchCritLdapNames() {
		return searchCritLdapNames;
	}

	public ArrayList getSearchStringList() {
		return searchStringList;
	}

	public ArrayList getImportedObjectsPropsList() {
		return importedObjectsPropsList;
	}
}
