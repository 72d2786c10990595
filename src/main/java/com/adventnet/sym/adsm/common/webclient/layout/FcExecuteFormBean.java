package com.adventnet.sym.adsm.common.webclient.layout;

import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.FcFormDataContainer;
import com.adventnet.sym.adsm.common.server.layout.FcIamApps;
import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;
import com.adventnet.sym.adsm.common.server.layout.IMgmtListener;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The form a technician is executing (kept in the session as "FcExecuteFormBean"): the layout,
 * the data sent to the client, the data the user entered, the object's directory values, and the
 * listener that carries out the category's action.
 */
public class FcExecuteFormBean {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private Long templateCategoryId = null;
	private Long layoutId = null;
	private Long creationId = null;
	private String domainName = null;
	private FcLayout executeFormLayout = null;
	private FcFormDataContainer toClientData = new FcFormDataContainer();
	private FcFormDataContainer userData = new FcFormDataContainer();
	private FcFormDataContainer adData = new FcFormDataContainer();
	private FcIamApps iamApps = null;

	/**
	 * Sets the bean up for the request's "layoutId", "templateCategoryId" (else the layout's) and
	 * "domainName": the layout is read and its fields become the data sent to the client.
	 */
	public void initForExecution(HttpServletRequest request) {
		AdventNetResourceBundle rb = ResourceBundleMgr.getInstance().getBundle(request);
		layoutId = Long.valueOf(request.getParameter("layoutId"));
		domainName = request.getParameter("domainName");
		String category = request.getParameter("templateCategoryId");
		templateCategoryId = category != null ? Long.valueOf(category) : FcLayoutViewHandler.getTemplateCategoryId(layoutId);
		executeFormLayout = new FcLayout(layoutId, rb, domainName);
		if (domainName == null) {
			domainName = executeFormLayout.getDomainName();
		}
		toClientData = new FcFormDataContainer();
		toClientData.init(executeFormLayout, true);
		userData = new FcFormDataContainer();
		adData = new FcFormDataContainer();
		iamApps = new FcIamApps(templateCategoryId);
		creationId = System.currentTimeMillis();
	}

	/**
	 * A new listener of the category (FcTemplateCategory.MGMT_LISTENER_CLASS), or null.
	 */
	public IMgmtListener getIMgmtListener() {
		return getListener(templateCategoryId, "MGMT_LISTENER_CLASS");
	}

	static IMgmtListener getListener(Long templateCategoryId, String column) {
		Row row = FcLayoutViewHandler.getTemplateCategoryRow(templateCategoryId);
		String className = row == null ? null : (String) row.get(column);
		if (className == null || className.equals("")) {
			LOGGER.log(Level.WARNING, "No {0} for category {1}", new Object[]{column, templateCategoryId});
			return null;
		}
		try {
			return (IMgmtListener) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Listener " + className + " could not be created", e);
			return null;
		}
	}

	public Long getTemplateCategoryId() {
		return templateCategoryId;
	}

	public Long getLayoutId() {
		return layoutId;
	}

	public Long getCreationId() {
		return creationId;
	}

	public String getDomainName() {
		return domainName;
	}

	public FcLayout getExecuteFormLayout() {
		return executeFormLayout;
	}

	public FcFormDataContainer getToClientData() {
		return toClientData;
	}

	public FcFormDataContainer getUserData() {
		return userData;
	}

	public FcFormDataContainer getADData() {
		return adData;
	}

	public FcIamApps getIamApps() {
		return iamApps;
	}
}
