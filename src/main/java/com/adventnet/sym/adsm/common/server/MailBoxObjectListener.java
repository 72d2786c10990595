/*
 * Loads the mail-enabled directory objects of one domain into the ADSMMailBoxObjects table.
 * addMailBoxObjects can first clear that domain's stored rows, then starts an Action thread that
 * runs an LDAP search through ADHandler and passes this object in as the listener. Each result
 * that reaches addRow becomes a Row and is queued in list. After the search call returns, the
 * thread loops in checkCompletedStatus, writing the queue in batches through process until it is
 * empty, and then sets shutDown so that isCompleted returns true. Deletes and batch writes both
 * lock the class, so instances write to persistence one at a time.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.refresh.RefreshHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class MailBoxObjectListener implements NativeListener {

    /**
     * Target columns, matched by index to attributeList. The last entry, FOLDER, has no attribute
     * and is filled separately in addRow.
     */
    public static String[] columns = {
                                                                "NAME",
                                                                "DISTINGUISHED_NAME",
                                                                "OU_DN_NAME",
                                                                "LOGON_NAME",
                                                                "SAM_ACCOUNT_NAME",
                                                                "EMAIL_ADDRESS",
                                                                "OBJECT_CLASS",
                                                                "HOME_MDB",
                                                                "OBJECT_GUID",
                                                                "RECIPIENT_TYPE",
                                                               "CANONICAL_NAME",
                                                               "LEGACY_EXCHANGE_DN",
                                                               "MAIL_SERVER",
                                                               "FOLDER"

                                                            };
    ArrayList attributeList = null;

    ArrayList list = null;

    String domainName = null;
    boolean shutDown = false;

    volatile boolean nativeCompleted = false;

    private Object mailboxSyncObj = new Object();

    public MailBoxObjectListener(String domainName){
        this.domainName = domainName;
        attributeList = new ArrayList();
        list = new ArrayList();

        // Order matters, because entry i fills columns[i]. distinguishedName appears twice so that
        // index 2 lines up with OU_DN_NAME, which addRow then overwrites with the container DN.
        attributeList.add("name");
        attributeList.add("distinguishedName");
        attributeList.add("distinguishedName");
        attributeList.add("userPrincipalName");
        attributeList.add("sAMAccountName");
        attributeList.add("mail");
        attributeList.add("objectClass");
        attributeList.add("homeMDB");
        attributeList.add("objectGUID");
        attributeList.add("msExchRecipientTypeDetails");
        attributeList.add("canonicalName");
        attributeList.add("legacyExchangeDN");
        attributeList.add("msExchHomeServerName"); // used for mailserver details
    }

    public boolean isExcludeChildOU() {
        return false;
    }

    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
        // not implemented
    }

    public boolean isReturnData() {
        return false;
    }

    public boolean isDuplicateResultRow(Properties prop) {
        return false;
    }

    /**
     * When deleteAndUpdate is true, every stored row for this domain is removed before the reload.
     * The flags are reset so that a listener reused for another run starts out incomplete.
     */
    public void addMailBoxObjects(boolean deleteAndUpdate,Long loginId) {
        try{
            if(deleteAndUpdate) {
                Column column = Column.getColumn("ADSMMailBoxObjects", "DOMAIN_NAME");
                Criteria criteria = new Criteria(column, domainName, 0);
                synchronized (MailBoxObjectListener.class) {
                    CommonUtil.getPersistenceNT().delete(criteria);
                }
            }
            nativeCompleted = false;
            shutDown = false;
            Action action = new Action(this, loginId);
            action.start();
        }catch(Exception e){
            e.printStackTrace();
        }

    }

    private void checkCompletedStatus(){
        // Keeps draining until the search has finished and nothing is left in the queue. For
        // example, with 1200 rows queued, one process call writes them all and the next check
        // exits. Each wait lasts at most 500 ms, or less if addRow notifies.
        while(!nativeCompleted || list.size() > 0) {
            try {                                        
                process();
                synchronized (this) {
                    wait(500);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        shutDown = true;
    }



    private class Action extends Thread {

        private MailBoxObjectListener listener = null;
        private Long loginId = null;
        public Action (MailBoxObjectListener mailBoxListener, Long loginId) {
            this.listener = mailBoxListener;
            this.loginId = loginId;
            super.setName("MailBoxObjectActionThread");
        }
        public void run() {
            try {
                // If registration fails, no search runs, but the thread still marks completion,
                // drains and deregisters.
                if (RefreshHandler.getInstance().register(loginId, "MailBoxObjectListener", domainName)) {
                    // Matches objects that have a mailnickname and are one of: users with neither
                    // or both of homeMDB and msExchHomeServerName, contacts, groups, public
                    // folders, or dynamic distribution lists.
                    String searchString = "(&(mailnickname=*)(|(&(objectCategory=person)(objectClass=user)(!(homeMDB=*))(!(msExchHomeServerName=*)))(&(objectCategory=person)(objectClass=user)(homeMDB=*)(msExchHomeServerName=*))(&(objectCategory=person)(objectClass=contact))(objectCategory=group)(objectCategory=publicFolder)(objectCategory=msExchDynamicDistributionList)))";
                    Properties domainDetails = HDTDomainHandler.getConfiguredValues(domainName, loginId);
                    ADHandler.getObjects(domainDetails, domainDetails.getProperty("DEFAULT_NAMING_CONTEXT"), attributeList, searchString, listener);                    

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set only after the search call returns or throws, so checkCompletedStatus can then
            // empty whatever was queued.
            nativeCompleted = true;
            checkCompletedStatus();
            RefreshHandler.getInstance().deregister(loginId, "MailBoxObjectListener", domainName);
        }

    }
    public void addRow(Properties prop) {
        Row r = new Row("ADSMMailBoxObjects");
        // The loop runs over the 13 entries of attributeList, so FOLDER, the 14th column, is not
        // set here.
        for (int i=0;i<attributeList.size();i++){

            r.set(columns[i], getString((ArrayList)prop.get(attributeList.get(i))));
        }
        r.set("OU_DN_NAME", StrUtil.getContainerDNFromDN(getString((ArrayList)prop.get("distinguishedName"))));
        String ouName = ReportAttributeHandler.getInstance().getOUName(domainName, getString((ArrayList)prop.get("distinguishedName")));
        // An empty OU name is stored as "-", the same placeholder that getString uses.
        if(ouName.length() == 0){
            ouName = "-";
        }
        r.set("FOLDER", ouName);
        r.set("DOMAIN_NAME", domainName);
        // Uses the same lock that process holds while swapping lists, so every row lands either in
        // the batch being taken or in the new list.
        synchronized(mailboxSyncObj) {
            list.add(r);
        }
        // Once more than 500 rows are queued, this wakes the drain loop early instead of letting
        // it sleep out its 500 ms.
        if(list.size() > 500) {
            synchronized(this) {
                notifyAll();
            }
        }
    }

    public void postADActions(Properties prop) {

    }

    /**
     * Returns the last value of a multi-valued attribute: ["a","b"] gives "b", and a null or empty
     * list gives "-".
     */
    private String getString(ArrayList values){
        String s = "-";
        if (values !=null){
            if (values.size() > 0){
                s = (String)values.get(values.size() - 1);
            }
        }
        return s;
    }

    public void shutDown() {
        shutDown = true;
    }

    /**
     * Becomes true after the drain loop ends or after shutDown() is called.
     */
    public boolean isCompleted() {
        return shutDown;
    }

    public void setNativeError(String domainName, Hashtable h)
    {

    }

    public void setNativeError(String domainName, String dCName,Hashtable h){

    }


    private void process(){
        try {
            // Swaps in a fresh list under the lock so that addRow can keep queueing while this
            // batch is built and written outside that lock.
            if (list.size() > 0) {
                ArrayList pending = null;
                synchronized(mailboxSyncObj) {
                    pending = list;
                    list = new ArrayList();
                }
                DataObject dataObj = CommonUtil.getPersistence().constructDataObject();
                for(int i=0;i<pending.size();i++){
                    dataObj.addRow((Row) pending.get(i));
                }
                synchronized (MailBoxObjectListener.class) {
                    CommonUtil.getPersistence().add(dataObj);
                }
            }
        } catch (Exception e) {
            // The rows of the failed batch, and any queued since the swap, are discarded, and the
            // drain loop carries on with an empty queue.
            list = new ArrayList();                         //If exception occurs, clear the list.
            System.out.println("clearing list when exception occurs.");
            e.printStackTrace();
        }
    }

    /**
     * Changes the domain used by later deletes, OU lookups and the DOMAIN_NAME column.
     */
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
