/*
 * Limits a password template component to the password options that the current helpdesk
 * technician may use in the layout's domain. applyComponentAuthorization reads the auth object and
 * the domain from the layout data provider. It asks HelpdeskUtil about four password actions and
 * rebuilds the first UI component's option set from the answers. That set is the static one held
 * by ADSMPasswordUIComponent, so each change is seen by every instance. With no auth object,
 * nothing is changed.
 */
package com.adventnet.sym.adsm.common.server.template.templatecomponent;

import com.adventnet.sym.adsm.common.server.delegation.DelegationUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.layout.FcExecuteActionConstants;
import com.adventnet.sym.adsm.common.server.template.ADSMComponentDelegation;
import com.adventnet.sym.adsm.common.server.template.ADSMLayoutDataProvider;
import com.adventnet.sym.adsm.common.server.template.templateuicomponent.ADSMPasswordUIComponent;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.templatecomponent.PasswordComponent;

public class ADSMPasswordComponent extends PasswordComponent implements ADSMComponentDelegation {
	
	@Override
	public void applyComponentAuthorization(TemplateComponent templateComponent) {
		ADSMLayoutDataProvider adsmLayoutDataProvider = (ADSMLayoutDataProvider)templateComponent.getLayoutDataProvider();
		ADMPAuthObject authObj = adsmLayoutDataProvider.getAuthObject();
		String domainName = adsmLayoutDataProvider.getDomainName();
		if(authObj != null){
			// The cast assumes the first UI component is an ADSMPasswordUIComponent. Clearing the
			// set first means only the options granted below remain, in the order they are
			// checked.
			ADSMPasswordUIComponent uiComponent = (ADSMPasswordUIComponent)templateComponent.getAllUIComponents().get(0);
			uiComponent.getSupportedPasswordOptions().clear();
			// All four checks use the same auth object and domain, so a grant made for a different
			// domain does not enable an option here.
			Boolean isGeneratePasswordAuthorized = HelpdeskUtil.isAuthorized(authObj, domainName, FcExecuteActionConstants.GEN_PWD_ACTIONID);
			Boolean isOwnPasswordAuthorized = HelpdeskUtil.isAuthorized(authObj, domainName, FcExecuteActionConstants.TYPE_PWD_ACTIONID);
			Boolean isSameUserNameAuthorized = HelpdeskUtil.isAuthorized(authObj, domainName, FcExecuteActionConstants.LOGONNAME_PWD_ACTIONID);
			Boolean isBlankPasswordAuthorized = HelpdeskUtil.isAuthorized(authObj, domainName, FcExecuteActionConstants.BLANK_PWD_ACTIONID);
			if(isGeneratePasswordAuthorized){
				// The password-policy flag is only set when random generation is granted;
				// otherwise it keeps whatever value it already had.
				uiComponent.isPPEDelegated = HelpdeskUtil.isAuthorized(authObj, domainName, DelegationUtil.ADMINTAB.PASSWORD_POLICY.getValue());
				uiComponent.getSupportedPasswordOptions().add("randomPassword");
				
			}
			if(isOwnPasswordAuthorized){
				uiComponent.getSupportedPasswordOptions().add("ownPasswordPlain");
			}
			if(isSameUserNameAuthorized){
				uiComponent.getSupportedPasswordOptions().add("sameAsUserLogon");
			}
			if(isBlankPasswordAuthorized){
				uiComponent.getSupportedPasswordOptions().add("blankPassword");
			}
			
			// Hide the component when no password option is authorized
			if(!isGeneratePasswordAuthorized && !isBlankPasswordAuthorized && !isOwnPasswordAuthorized && !isSameUserNameAuthorized){
				templateComponent.isVisible = false;
			}
		}
	}

}
