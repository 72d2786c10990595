package com.adventnet.sym.adsm.common.server.layout;

/**
 * The management handler of the "create Microsoft 365 users for AD users" category: the
 * category's fields mapped to their Microsoft 365 attributes.
 */
public class CreateO365UserForADUserMgmtHandler extends FcADMgmtHandler {

	private static CreateO365UserForADUserMgmtHandler instance = null;

	private CreateO365UserForADUserMgmtHandler() {
	}

	public static synchronized CreateO365UserForADUserMgmtHandler getInstance() {
		if (instance == null) {
			instance = new CreateO365UserForADUserMgmtHandler();
			instance.templateCategoryId = FcExecuteActionConstants.o365UserForADUserTemplateCategoryId;
			instance.initDataObjForFieldsToAttributes();
		}
		return instance;
	}
}
