/*
 * Fills the UPN suffix dropdown of an FcLogonName component (id 24) with the routing mail domain
 * of each account returned by getM365AccList. An account's routing domain is offered only when it
 * exists, the login is authorized for it, and the user has not edited the suffix. In any other
 * case FcLogonNameDataProvider sets the default for that account instead.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.O365MgmtHandler;
import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcLogonName;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class FcRemoteRoutingAddrDP implements IDataProvider, FcLayoutRhsConstants {

  public FcRemoteRoutingAddrDP() {
  }

  @Override
  public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {

    if (componentId == 24) {
      ArrayList authorizedDomains = null;
      String mailDomainName = null;
      String m365AccountName = "";
      FcOption fcOpt = null;
      ArrayList<FcOption> fcOptionList = new ArrayList<>();

      // An empty list, when neither account source applies, makes the loop below do nothing.
      ArrayList<String> accList = getM365AccList(loginId, dpValues, domainName);

      for (int i = 0; i < accList.size(); i++) {
        m365AccountName = accList.get(i);
        Long waadAccountId = O365MgmtHandler.getWaadDomainId(m365AccountName);
        mailDomainName = O365MgmtHandlerUtil.getRoutingMailDomain(m365AccountName);
        // Domains authorized for this login under the account's waad domain id; a routing domain
        // outside this list falls back below.
        authorizedDomains = HelpdeskUtil.getAuthorizedWaadDomainList(waadAccountId, loginId, 3);

        // The isEdited check keeps a suffix the user already changed from being overwritten with
        // the routing domain.
        if (mailDomainName == null || ((FcLogonName) iComponent).getFcUpnSuffix().isEdited()
                || authorizedDomains == null || !authorizedDomains.contains(mailDomainName)) {
          FcLogonNameDataProvider fcLogonNameDp = new FcLogonNameDataProvider();
          fcLogonNameDp.setDefaultValue(dpValues, iComponent, componentId, domainName, rb, loginId);
        } else {
          fcOpt = new FcOption();
          // Only the first account's option is preselected and typed in. For accounts [A, B] that
          // both pass, the list ends as [A selected, B not] and the typed value is A's domain.
          if (i == 0) {
            fcOpt.setIsSelected(true);
          } else {
            fcOpt.setIsSelected(false);
          }
          fcOpt.setValue(mailDomainName);
          // Both the value and the label are the routing mail domain.
          fcOpt.setLabel(mailDomainName);
          fcOptionList.add(fcOpt);
          ((FcLogonName) iComponent).getFcUpnSuffix().setFcOptionList(fcOptionList);
          if (i == 0) {
            ((FcLogonName) iComponent).getFcUpnSuffix().setUserTypedValue(mailDomainName);
          }
        }
      }
    }
  }

  /**
   * Returns account names from one of two sources. For the field
   * ENABLE_REMOTE_MAILBOX_BUM_FIELD_ID, it takes the AD-linked tenants of domainName that also
   * appear among the login's delegated accounts, in the cache's order. Otherwise it takes the
   * single dpM365AccountName, and it returns an empty list when that is absent.
   */
  public ArrayList getM365AccList(Long loginId, Hashtable dpValues, String domainName) {
    ArrayList<String> accList = new ArrayList<>();
    if (dpValues.get("fieldId") != null && dpValues.get("fieldId").equals(ENABLE_REMOTE_MAILBOX_BUM_FIELD_ID)) {
      JSONObject domain;
      ArrayList delegatedM365Acc = new ArrayList();
      JSONArray allDelegatedAccList = HelpdeskUtil.getAuthorizedM365Domains(loginId);
      // Collects the DOMAIN_NAME of each delegated entry, so the membership test below compares
      // account names.
      for (int j = 0; j < allDelegatedAccList.length(); j++) {
        domain = (JSONObject) allDelegatedAccList.get(j);
        delegatedM365Acc.add(domain.get("DOMAIN_NAME"));
      }

      ArrayList<String> accADLinkedList = O365InfoCache.getInstance().getADVsM365Tenants(domainName);
      for(Object account : accADLinkedList) {
        if(delegatedM365Acc.contains(account))
          accList.add((String)account);
      }
    } else if (dpValues.get("dpM365AccountName") != null) {
      accList.add((String)dpValues.get("dpM365AccountName"));
    }
    return accList;
  }
}
