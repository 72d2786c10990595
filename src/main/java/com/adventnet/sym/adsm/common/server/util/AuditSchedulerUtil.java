/*
 * Reads and maintains audit report schedules held in three tables: ADSMAuditScheduler for the
 * schedule row, ADSMAuditTechnicians for the chosen technicians and ADSMNotificationIds for the
 * mail ids. Each method builds a Criteria on SCHEDULE_ID, fetches a DataObject through
 * CommonUtil.getPersistence() and copies the rows into Hashtables keyed by column name.
 * removePreviousSelectedHDT is the only method that writes: it deletes stored technician rows that
 * are no longer selected or no longer exist. Every method catches exceptions, prints the stack
 * trace and returns what it has built so far, so callers get empty or partial results instead of
 * errors.
 */
package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class AuditSchedulerUtil {
    
    /**
     * Returns maps holding the schedule's columns plus MAIL_ADDRESS from
     * MailServerUtil.getMailIds. START_DATE and END_DATE are added only when TIME_PERIOD equals
     * "customPeriod", ignoring case. An unknown id yields an empty list.
     */
    public static ArrayList getSchedulerDetails(Long scheduleId) {

        ArrayList schedulerDetails = new ArrayList();
        try{
            
            String tableName = "ADSMAuditScheduler";        
            Criteria crit = new Criteria(Column.getColumn(tableName,"SCHEDULE_ID"),scheduleId,QueryConstants.EQUAL);    
            DataObject dataObj = CommonUtil.getPersistence().get(tableName, crit);
            
           if (!dataObj.isEmpty()){
               Iterator it = dataObj.getRows(tableName);
               Hashtable hash = new Hashtable();
               while(it.hasNext()){
                  Row row = (Row)it.next();
                   String timePeriod = (String)row.get("TIME_PERIOD");
                   hash.put("SCHEDULE_ID", (Long)row.get("SCHEDULE_ID"));
                   hash.put("SCHEDULER_NAME", (String)row.get("SCHEDULER_NAME"));
                   hash.put("DESCRIPTION", (String)row.get("DESCRIPTION"));
                   hash.put("TIME_PERIOD", timePeriod);
                   hash.put("ATTACHMENT_TYPE", (String)row.get("ATTACHMENT_TYPE"));
                   hash.put("MAIL_SUBJECT", (String)row.get("MAIL_SUBJECT"));
                   hash.put("MAIL_CONTENT", (String)row.get("MAIL_CONTENT"));
                   hash.put("MAILING_FORMAT", (String)row.get("MAILING_FORMAT"));
                   hash.put("MAIL_ADDRESS", MailServerUtil.getMailIds(scheduleId));
                   hash.put("FILE_SERVER_PATH", (String)row.get("FILE_SERVER_PATH"));      
                   // A null TIME_PERIOD throws here, and the catch then returns only the entries
                   // added so far.
                   if(timePeriod.equalsIgnoreCase("customPeriod")){
                       hash.put("START_DATE", (Long)row.get("START_DATE"));
                       hash.put("END_DATE", (Long)row.get("END_DATE")); 
                    }
                   schedulerDetails.add(hash);
               }
           }
        }catch(Exception ex){
            ex.printStackTrace();
        }
          return schedulerDetails;
        }
    
       /**
        * Returns one map per stored technician row for the schedule, each map holding the raw
        * TECHNICIAN_ID and TECHNICIAN_TYPE values.
        */
       public static ArrayList getSchedulerTechnicians(Long scheduleId){


        ArrayList techList = new ArrayList();
        try{
            Criteria crit = new Criteria(Column.getColumn("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditTechnicians", crit);
            Iterator it = dataObj.getRows("ADSMAuditTechnicians");
            while(it.hasNext()){
                Hashtable ids = new Hashtable();
                Row row = (Row)it.next();
                ids.put("TECHNICIAN_ID", row.get("TECHNICIAN_ID"));
                ids.put("TECHNICIAN_TYPE", row.get("TECHNICIAN_TYPE"));
                techList.add(ids);
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }
         return techList;
    }

         /**
          * Takes the technicians chosen for a schedule and keeps only those that still exist. Type
          * 1 entries are users, checked against AaaLogin LOGIN_ID; all other types are groups,
          * checked against ADMPGroupBasedHDT GROUP_ID. It then deletes the schedule's stored rows
          * of each type whose id is not kept. The kept entries are returned as new maps, groups
          * first with type 2, then users with type 1.
          */
         public static ArrayList removePreviousSelectedHDT(ArrayList selectedHDT, Long scheduleId){
        ArrayList userTechList = new ArrayList();
        ArrayList groupTechList = new ArrayList();
        ArrayList groupHDTList = new ArrayList();
        ArrayList userHDTList = new ArrayList();
        ArrayList selectedTech = new ArrayList();
        Hashtable ids = new Hashtable();

         for (int i = 0; i < selectedHDT.size(); i++) {
            Hashtable selectedList=(Hashtable)selectedHDT.get(i);
            // equals(1) compares against an Integer, so only a TECHNICIAN_TYPE held as the Integer
            // 1 counts as a user. Any other value goes to the group list.
            if (selectedList.get("TECHNICIAN_TYPE").equals(1)) {
                userTechList.add(selectedList.get("TECHNICIAN_ID"));
            } else {
                groupTechList.add(selectedList.get("TECHNICIAN_ID"));
            }
        }
        try {
            Criteria criteria = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
            // The schedule's current rows are loaded before filtering, so the deletions below can
            // be applied to this DataObject and written back in a single update.
            DataObject dobj = CommonUtil.getPersistence().get("ADSMAuditTechnicians", criteria);
            if (groupTechList.size() > 0) {
                Row r;
                // All group ids are loaded without a criteria so that membership can be checked in
                // memory. The lookup runs only when at least one group was selected.
                DataObject dataObject = CommonUtil.getPersistence().get("ADMPGroupBasedHDT", (Criteria) null);
                for (Iterator iterator = dataObject.getRows("ADMPGroupBasedHDT"); iterator.hasNext(); groupHDTList.add(r.get("GROUP_ID"))) {
                    r = (Row) iterator.next();
                }

            }
            if (userTechList.size() > 0) {
                Row r;
                DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", (Criteria) null);
                for (Iterator iterator = dataObject.getRows("AaaLogin"); iterator.hasNext(); userHDTList.add(r.get("LOGIN_ID"))) {
                    r = (Row) iterator.next();
                }

            }
            for (int i = 0; i < groupTechList.size(); i++) {
                ids = new Hashtable();
                // Removing an element shifts the later ones left, so i is decremented to check the
                // same index again. For example, with ids [5, 7] where 5 is unknown, 5 is removed
                // at i=0, i goes to -1 and back to 0, and 7 is checked next.
                if (!groupHDTList.contains(groupTechList.get(i))) {
                    groupTechList.remove(groupTechList.get(i));
                    i--;
                } else {
                    ids.put("TECHNICIAN_ID", groupTechList.get(i));
                    ids.put("TECHNICIAN_TYPE", 2);
                    selectedTech.add(ids);
                }
            }
            for (int i = 0; i < userTechList.size(); i++) {
                ids = new Hashtable();
                if (!userHDTList.contains(userTechList.get(i))) {
                    userTechList.remove(userTechList.get(i));
                    i--;
                } else {
                    ids.put("TECHNICIAN_ID", userTechList.get(i));
                    ids.put("TECHNICIAN_TYPE", 1);
                    selectedTech.add(ids);
                }
            }
          Criteria crit = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
          // Deletes the schedule's type-2 rows whose id is not among the kept group ids. The user
          // criteria below does the same for type 1.
          crit = crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"), groupTechList.toArray(), QueryConstants.NOT_IN));
          crit = crit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));          
          dobj.deleteRows("ADSMAuditTechnicians", crit);
          Criteria userCrit = new Criteria(new Column("ADSMAuditTechnicians", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
          userCrit = userCrit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_ID"), userTechList.toArray(), QueryConstants.NOT_IN));
          userCrit = userCrit.and(new Criteria(new Column("ADSMAuditTechnicians", "TECHNICIAN_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));          
          dobj.deleteRows("ADSMAuditTechnicians", userCrit);
          // Only the deletions made on dobj are persisted. No rows are added here.
          CommonUtil.getPersistence().update(dobj);

        }catch(Exception ex){
            ex.printStackTrace();
        }
         return selectedTech;
    }
    
       /**
        * Builds one map for the schedule. It holds the scheduler columns, TECHNICIANS from
        * getSchedulerTechnicians and EMAIL_ADDRESS read directly from ADSMNotificationIds. If
        * several rows match, later rows overwrite the earlier values.
        */
       public static Hashtable getAuditSchedulerDetails(Long scheduleId){
      Hashtable details = new Hashtable();
       try{
           Criteria crit = new Criteria(Column.getColumn("ADSMAuditScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
           DataObject dataObj = CommonUtil.getPersistence().get("ADSMAuditScheduler", crit);
           Iterator it = dataObj.getRows("ADSMAuditScheduler");
           while(it.hasNext()){
               Row row = (Row)it.next();
               // Hashtable.put rejects null values, so a null column value throws here. The catch
               // then returns the map without EMAIL_ADDRESS.
               details.put("LOGIN_ID", (Long)row.get("LOGIN_ID"));
               details.put("SCHEDULER_NAME", (String)row.get("SCHEDULER_NAME"));
               details.put("TIME_PERIOD", (String)row.get("TIME_PERIOD"));
               details.put("ATTACHMENT_TYPE", (String)row.get("ATTACHMENT_TYPE"));
               details.put("MAILING_FORMAT", (String)row.get("MAILING_FORMAT"));
               details.put("TECHNICIANS", getSchedulerTechnicians(scheduleId));
               details.put("FILE_SERVER_PATH", (String)row.get("FILE_SERVER_PATH"));
               if(((String)row.get("TIME_PERIOD")).equalsIgnoreCase("customPeriod")){
                       details.put("START_DATE", (Long)row.get("START_DATE"));
                       details.put("END_DATE", (Long)row.get("END_DATE"));
               }
               details.put("INCLUDE_ARCHIVED_AUDITS", (Boolean)row.get("INCLUDE_ARCHIVED_AUDITS"));
           }
           ArrayList mailId = new ArrayList();
           Criteria criteria = new Criteria(Column.getColumn("ADSMNotificationIds", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL);
           DataObject dob = CommonUtil.getPersistence().get("ADSMNotificationIds", criteria);
           for(Iterator iterator = dob.getRows("ADSMNotificationIds"); iterator.hasNext();){
               Row row = (Row)iterator.next();
               String mail = (String)row.get("MAIL_ID");
               mailId.add(mail);
           }
           // Once the queries succeed, EMAIL_ADDRESS is always set, as an empty list when the
           // schedule has no mail ids.
           details.put("EMAIL_ADDRESS", mailId);

       }catch(Exception ex){
           ex.printStackTrace();
       }
       return details;
      }

    
      /**
       * Returns MAILING_FORMAT for the schedule. It returns "PDF_summary" when the row exists but
       * that column is null, and "" when no row matches.
       */
      public static String getReportType(Long scheduleId){
      String reportType = ""; 
      try {  
	  Column col = Column.getColumn("ADSMAuditScheduler","SCHEDULE_ID");
          Criteria crit = new Criteria(col, scheduleId, QueryConstants.EQUAL);
	  DataObject dob = CommonUtil.getPersistence().get("ADSMAuditScheduler", crit);
	  Row r=null;
	  if(!dob.isEmpty()){
	     r = dob.getFirstRow("ADSMAuditScheduler");
	     reportType = (String)r.get("MAILING_FORMAT");   
	  }
	  if(reportType == null)
	      reportType = "PDF_summary";
      }catch(Exception e){
          e.printStackTrace();
      } 
      return reportType;
   }

    
    
}
