/*
 * Sets the selection type of an FcWAADObjectSyncType component (id 70). The type is 1 when the
 * account named in dpM365AccountName has dir sync enabled and 2 when it does not.
 */
package com.adventnet.sym.adsm.common.webclient.layout.dataprovider;

import com.adventnet.sym.adsm.common.server.O365MgmtHandlerUtil;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutRhsConstants;
import com.adventnet.sym.adsm.common.server.layout.component.FcWAADObjectSyncType;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.layout.dataprovider.IDataProvider;

import java.util.Hashtable;

public class FcWAADObjectSyncTypeDP implements IDataProvider, FcLayoutRhsConstants
{
    public FcWAADObjectSyncTypeDP()
    {
    }
    @Override
    public void setDefaultValue(Hashtable dpValues, IComponent iComponent, int componentId, String domainName, AdventNetResourceBundle rb, Long loginId)
    {
        if(componentId == 70)
        {
            FcWAADObjectSyncType componentObj;
            componentObj = (FcWAADObjectSyncType)iComponent;
            String m365AccountName;
            // Starts as true, so with no account name in dpValues the selection stays 1.
            boolean isDirSyncEnabled  = true;
            
            if(dpValues.get("dpM365AccountName")!=null)
            {
                m365AccountName = (String)dpValues.get("dpM365AccountName");
                isDirSyncEnabled = O365MgmtHandlerUtil.isDirSyncEnabledAccount(m365AccountName);
            }

            componentObj.setSelectionType(isDirSyncEnabled ? 1 : 2);
        }
 
    }
      
}
