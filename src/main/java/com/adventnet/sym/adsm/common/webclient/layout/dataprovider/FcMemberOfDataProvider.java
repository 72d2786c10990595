/*
 * Empties the option list of a layout component whenever a default value is requested, so the
 * component starts with nothing chosen. The component id decides which concrete component class
 * the generic IComponent is cast to before the empty list is set, and an id that matches none of
 * the branches leaves the component untouched.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcConfigMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcDeliveryRestriction;
import com.adventnet.sym.adsm.common.server.layout.component.FcMemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365MemberOf;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365Roles;
import com.adventnet.sym.adsm.common.server.layout.component.FcO365TeamsChannels;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.FcSendOnBehalf;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Hashtable;

public class FcMemberOfDataProvider implements IDataProvider, FcLayoutRhsConstants {

  /**
   * Uses only iComponent and componentId; dpValues, domainName, rb and loginId have no effect on
   * the result.
   */
  @Override
  public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {
    clearValue(iComponent, componentId);
  }

  /**
   * Each call builds its own new empty list, so components cleared by separate calls never share
   * one list. The component passed in must really be of the class tied to its id, otherwise the
   * cast throws ClassCastException.
   */
  public void clearValue(IComponent iComponent, int componentId) {
    ArrayList<FcOption> fcOptionList = new ArrayList<>();
    if (componentId == 8) {
      ((FcMemberOf) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 72) {
      ((FcConfigMemberOf) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 82) {
      ((FcO365MemberOf) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 87) {
      ((FcO365TeamsChannels) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 164) {
      ((FcO365Roles) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 13) {
      ((FcDeliveryRestriction) iComponent).setFcOptionList(fcOptionList);
    } else if (componentId == 29) {
      ((FcSendOnBehalf) iComponent).setFcOptionList(fcOptionList);
    }
  }

}
