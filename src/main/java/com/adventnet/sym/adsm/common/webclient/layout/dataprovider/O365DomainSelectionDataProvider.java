/*
 * Builds the domain choices of an O365DomainSelection component (id 299), taking the account name
 * from m365AccountName or, failing that, from dpM365AccountName. When an authObject is present,
 * the options are the domains it is authorized for. Otherwise, in workflow mode, they are the
 * account's domains from O365InfoCache. The first domain in either list is preselected, and the
 * component is only changed when at least one option was built.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365InfoCache;
import com.adventnet.sym.adsm.common.server.helpdesk.ADMPAuthObject;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.component.O365DomainSelection;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;
import com.adventnet.sym.adsm.common.server.util.O365Util;

import java.util.ArrayList;
import java.util.Hashtable;

public class O365DomainSelectionDataProvider implements IDataProvider, FcLayoutRhsConstants{
    public O365DomainSelectionDataProvider(){ 
  
    }
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String adDomainName, AdventNetResourceBundle rb, Long loginId){
        if(componentId == 299)
        {
            O365DomainSelection o365Domains= (O365DomainSelection)iComponent;

            try
            {
                ArrayList<FcOption> fcOptionList = new ArrayList<FcOption>();
                String m365AccountName = (String) dpValues.get("m365AccountName");
                if(m365AccountName == null){
                    m365AccountName = (String) dpValues.get("dpM365AccountName"); 
                }
                // An authObject takes precedence, so isWorkFlowMode is not read when one is
                // present.
                if(dpValues.containsKey("authObject")){
                    ArrayList<String> authorizedWaadDomainList = O365Util.getAuthorizedWaadDomains((ADMPAuthObject)dpValues.get("authObject"), m365AccountName);
                    for(int i=0;i<authorizedWaadDomainList.size();i++){
                        String domainName = authorizedWaadDomainList.get(i);
                        boolean isSelected = (i == 0);
                        FcOption optionObject = new FcOption(domainName, domainName, isSelected);
                        fcOptionList.add(optionObject);
                    }
                }
                else if((Boolean) dpValues.get("isWorkFlowMode")){
	            ArrayList o365DomainsList = O365InfoCache.getInstance().getO365Domains(m365AccountName);
                    // A null or empty cache result returns early, with the same effect as
                    // producing no options.
                    if (o365DomainsList == null || o365DomainsList.size()==0){
                    return;
                    }
                    for(int i=0;i<o365DomainsList.size();i++){
                        String domainName = (String)o365DomainsList.get(i);
                        // For cached domains [a.com, b.com], a.com becomes the selected option and
                        // b.com is listed unselected.
                        boolean isSelected = (i == 0);
                        FcOption optionObject = new FcOption(domainName, domainName, isSelected);
                        fcOptionList.add(optionObject);
                    }

                }
                // With no options, the existing list, account name and AD domain on the component
                // are all kept as they were.
                if(!fcOptionList.isEmpty()){
                    o365Domains.setFcOptionList(fcOptionList);
                    o365Domains.setM365AccountName(m365AccountName);
                    o365Domains.setADDomain(adDomainName);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else{
            // Any other component id only writes a console message.
            System.out.println("IF check flase ");
        }
    }
}
