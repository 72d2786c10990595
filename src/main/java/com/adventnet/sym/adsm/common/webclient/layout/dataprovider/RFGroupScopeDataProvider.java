/*
 * Fills an FcDropDown component (id 3) with four group scope options. Each option's value is its
 * resource key and its label is the string rb returns for that key, and the first option is
 * selected.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcDropDown;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.stream.Collectors;

public class RFGroupScopeDataProvider implements FcLayoutRhsConstants, IDataProvider {
  @Override
  public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId) {

    if (componentId == 3) {
      FcDropDown fcDropDown = (FcDropDown) iComponent;
      String[] groupScopeResourceKeys = {
              "admp.reports.group_reports.group_scopes.builtin_local",
              "admp.reports.group_reports.group_scopes.domain_local",
              "admp.reports.group_reports.group_scopes.global",
              "admp.reports.group_reports.group_scopes.universal"};
      // rb is called once per key, so it must be non-null. Every option is created unselected and
      // keeps the order of the key array.
      ArrayList<FcOption> fcOptionList = Arrays.stream(groupScopeResourceKeys)
              .map(scope -> new FcOption(scope, rb.getString(scope), Boolean.FALSE.booleanValue()))
              .collect(Collectors.toCollection(ArrayList::new));
      // Selecting index 0 afterwards leaves exactly one selected option, the builtin local scope.
      fcOptionList.get(0).setIsSelected(Boolean.TRUE);
      fcDropDown.setFcOptionList(fcOptionList);

    }
  }
}
