/*
 * Tracks the live progress of "run now" jobs per login in memory, with one shared object per
 * RunNowType, each holding its own tables. updateScheduleStatus is the only writer. A SAVING or
 * PROCESSING call appends a JSON entry to the login's array. A COMPLETED call rewrites the
 * matching in-flight entries with the storage path and message, maps the resolved folder back to
 * the schedule id, and clears the login and manual-run bookkeeping. The getters scan those same
 * per-login arrays. No entry is ever removed, so each getter's choice of first, last or newest
 * match decides what it reports.
 */
package com.adventnet.sym.adsm.common.server.wengine;

import com.adventnet.sym.adsm.common.server.acc.ACCUtil;
import com.adventnet.sym.adsm.common.server.automation.AutomationUtil;
import com.adventnet.sym.adsm.common.server.util.AdvancedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.DelayedSchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.security.server.SmbjUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.hierynomus.smbj.share.Directory;
import com.hierynomus.smbj.share.File;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerRunNowObject
{
    /**
     * Maps a login id to a JSONArray of entries keyed SCHEDULE_ID, CURRENT_STATUS, START_TIME,
     * REPORT_DIR and MESSAGE, plus name, domain, description and UNIQUE_ID for PROCESSING entries
     * and SELECTED_MAIL_OPTION once completed; entries only accumulate.
     */
    private Hashtable scheduleHash = new Hashtable();
    /**
     * Shared objects, one per RunNowType, each created on the first call to its matching getter.
     */
    private static volatile SchedulerRunNowObject instance = null;
    private static volatile SchedulerRunNowObject automationInstance = null;
    private static volatile SchedulerRunNowObject delayedTaskInstance = null;
    private static volatile SchedulerRunNowObject accTaskInstance = null;

    /**
     * Chooses which source updateScheduleStatus asks for schedule details; AUTOMATION is also the
     * fallback branch there.
     */
    public enum RunNowType{
        AUTOMATION,REPORTS,DELAYEDTASK,ACCTASK
    }

    /**
     * Maps a schedule id to the logins with a PROCESSING entry for it; added to on PROCESSING and
     * pruned on COMPLETED or by setCompletedStatusForDeletedSchedule.
     */
    private Hashtable scheduleIdVsLoginId = new Hashtable();
    /**
     * Maps the folder resolved at COMPLETED to its schedule id; getScheduleIdFromReportDir matches
     * it by exact string.
     */
    private Hashtable filePathVsscheduleId = new Hashtable();
    /**
     * Holds flags from setIsManualRun; a COMPLETED update removes the entry.
     */
    private Hashtable scheduleIdVsIsManualRun = new Hashtable();
    /**
     * Set only by the four getters; an object built with the public constructor keeps null and is
     * treated as AUTOMATION by updateScheduleStatus.
     */
    private RunNowType type;

    public SchedulerRunNowObject()
    {
        scheduleHash = new Hashtable();
    }

    /**
     * Double-checked lazy creation under the class lock, which all four getters share.
     */
    public static SchedulerRunNowObject getInstance()
    {
        if (instance == null)
        {
            synchronized (SchedulerRunNowObject.class)
            {
                if (instance == null)
                {
                    SchedulerRunNowObject created = new SchedulerRunNowObject();
                    created.type = RunNowType.REPORTS;
                    instance = created;
                }
            }
        }
        return instance;
    }

    public static SchedulerRunNowObject getInstanceForAutomation()
    {
        if (automationInstance == null)
        {
            synchronized (SchedulerRunNowObject.class)
            {
                if (automationInstance == null)
                {
                    SchedulerRunNowObject created = new SchedulerRunNowObject();
                    created.type = RunNowType.AUTOMATION;
                    automationInstance = created;
                }
            }
        }
        return automationInstance;
    }

    public static SchedulerRunNowObject getInstanceForDelayedTask()
    {
        if (delayedTaskInstance == null)
        {
            synchronized (SchedulerRunNowObject.class)
            {
                if (delayedTaskInstance == null)
                {
                    SchedulerRunNowObject created = new SchedulerRunNowObject();
                    created.type = RunNowType.DELAYEDTASK;
                    delayedTaskInstance = created;
                }
            }
        }
        return delayedTaskInstance;
    }

    public static SchedulerRunNowObject getInstanceForACCTask()
    {
        if (accTaskInstance == null)
        {
            synchronized (SchedulerRunNowObject.class)
            {
                if (accTaskInstance == null)
                {
                    SchedulerRunNowObject created = new SchedulerRunNowObject();
                    created.type = RunNowType.ACCTASK;
                    accTaskInstance = created;
                }
            }
        }
        return accTaskInstance;
    }

    /**
     * Sends a COMPLETED update with empty path and message for the logins recorded under this
     * schedule, then drops the schedule's login list.
     */
    public void setCompletedStatusForDeletedSchedule(Long scheduleId)
    {
        if(scheduleIdVsLoginId.get(scheduleId) != null)
        {
            ArrayList loginIds = new ArrayList((ArrayList) scheduleIdVsLoginId.get(scheduleId));
            for(int i=0;i<loginIds.size();i++)
            {
                updateScheduleStatus((Long)loginIds.get(i), scheduleId, "COMPLETED", "", "");
            }
            scheduleIdVsLoginId.remove(scheduleId);
        }
    }

    /**
     * Defaults to a non-advanced report.
     */
    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge)
    {
        updateScheduleStatus(loginId, scheduleId, scheduleStat, storagePath, acKnowledge, false);
    }

    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge, Boolean isAdvReport)
    {
        // Defaults to no unique id and an empty mail option.
        updateScheduleStatus(loginId, scheduleId, scheduleStat, storagePath, acKnowledge, isAdvReport, null, "");
    }

    /**
     * Loads the schedule's details from the source matching this object's type, then acts by
     * status, compared ignoring case; any status other than SAVING, PROCESSING or COMPLETED
     * changes nothing. JSON errors are printed, not thrown.
     */
    public void updateScheduleStatus(Long loginId, Long scheduleId, String scheduleStat, String storagePath, String acKnowledge, Boolean isAdvReport, Long uniqueId, String selectedMailOption)
	{
	    try
	    {
			ArrayList schedulerDetails = null;
			String folderPath = null;
			boolean dontCreateExtraFolder = false;
	        if(type == RunNowType.REPORTS)
	        {    
	            // isAdvReport is unboxed here, so it must not be null for report objects.
	            if(isAdvReport)
	            {
		            Hashtable AdvScheduleDetails = AdvancedSchedulerUtil.getAdvancedSchedulerDetails(scheduleId);
		            schedulerDetails = new ArrayList();
		            // Wraps the single advanced-details table in a list so the get(0) below serves
		            // both report branches.
		            schedulerDetails.add(AdvScheduleDetails);
					dontCreateExtraFolder = AdvancedSchedulerUtil.getDontCreateExtraFolder(scheduleId);
	            }
	            else
	            {
	                schedulerDetails = SchedulerUtil.getSchedulerDetails(scheduleId);
					// dontCreateExtraFolder is read only for reports; other types keep false and
					// resolve the folder from the path itself.
					dontCreateExtraFolder = SchedulerUtil.getDontCreateExtraFolder(scheduleId);
	            }
	        }
	        else if(type == RunNowType.DELAYEDTASK)
	        {    
	            schedulerDetails = DelayedSchedulerUtil.getDelayedTask(scheduleId);
	        }
	        else if(type == RunNowType.ACCTASK)
	        {    
	            schedulerDetails = ACCUtil.getACCDetails(scheduleId);
	        }
	        else
	        {
	            schedulerDetails = AutomationUtil.getAutomationDetails(scheduleId);
	        }
			Hashtable scheduledReportsDetails = null;
			// Only the first row is used; with no rows the details stay null and a PROCESSING
			// update is skipped.
			if(schedulerDetails != null && schedulerDetails.size() > 0)
			{
				scheduledReportsDetails = (Hashtable)schedulerDetails.get(0);
			}
	    	// SAVING adds a bare entry without name or description and does not register the login
	    	// under the schedule.
	    	if(scheduleStat.equalsIgnoreCase("SAVING"))
	        {
	    		synchronized (scheduleHash)
	    		{
	    		JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
	    		if(scheduleJsonArray == null)
	    		{
	    			scheduleJsonArray = new JSONArray();
	    		}
	    		JSONObject scheduleJsonObj = new JSONObject();
	    		scheduleJsonObj.put("SCHEDULE_ID", scheduleId);
	    		scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
				scheduleJsonObj.put("START_TIME", DateTimeUtil.formatDate(System.currentTimeMillis(),loginId));
	    		scheduleJsonObj.put("REPORT_DIR", "");
	    		scheduleJsonObj.put("MESSAGE", "");
	    		scheduleJsonArray.put(scheduleJsonObj);
	    		scheduleHash.put(loginId, scheduleJsonArray);
	    		}
	        }
	        else if(scheduleStat.equalsIgnoreCase("PROCESSING") && scheduledReportsDetails != null)
	        {
	    		String schedule_Name = (String)scheduledReportsDetails.get("SCHEDULER_NAME");
	    		synchronized (scheduleHash)
	    		{
	    		JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
	    		if(scheduleJsonArray == null)
	    		{
	    			scheduleJsonArray = new JSONArray();
	    		}
	    		JSONObject scheduleJsonObj = new JSONObject();
	    		scheduleJsonObj.put("SCHEDULE_ID", scheduleId);
	    		scheduleJsonObj.put("DOMAINS", scheduledReportsDetails.get("DOMAIN_NAME"));
	    		scheduleJsonObj.put("DESCRIPTION", scheduledReportsDetails.get("DESCRIPTION"));
	    		scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
	    		scheduleJsonObj.put("SCHEDULE_NAME", schedule_Name);
				scheduleJsonObj.put("START_TIME", DateTimeUtil.formatDate(System.currentTimeMillis(),loginId));
	    		scheduleJsonObj.put("REPORT_DIR", "");
	    		scheduleJsonObj.put("MESSAGE", "");
	    		// A missing unique id is stored as JSONObject.NULL so getUniqueId can tell it
	    		// apart.
	    		scheduleJsonObj.put("UNIQUE_ID", uniqueId!=null?uniqueId:JSONObject.NULL);
	    		scheduleJsonArray.put(scheduleJsonObj);
	    		scheduleHash.put(loginId, scheduleJsonArray);
	    		}
	    		// Registers the login so setCompletedStatusForDeletedSchedule can close its run;
	    		// the contains check keeps a repeated PROCESSING from listing the login twice.
	    		if(scheduleIdVsLoginId.get(scheduleId) == null)
	    		{
	    			scheduleIdVsLoginId.put(scheduleId, new ArrayList());
	    		}
	    		ArrayList loginIds = (ArrayList) scheduleIdVsLoginId.get(scheduleId);
	    		if(!loginIds.contains(loginId))
	    		{    
	    			loginIds.add(loginId);
	    		}
	        }
	        else if(scheduleStat.equalsIgnoreCase("COMPLETED"))
	        {
	        	JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
	        	if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
	        	{
	    			for(int i=0;i<scheduleJsonArray.length();i++)
	    			{
	    				JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
	    				Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
	    				String scheduleCurrStat = (String)scheduleJsonObj.get("CURRENT_STATUS");
	    				if(schedule_id.equals(scheduleId) && (scheduleCurrStat.equalsIgnoreCase("PROCESSING") || scheduleCurrStat.equalsIgnoreCase("SAVING")))
	    				{
	    					scheduleJsonObj.put("CURRENT_STATUS", scheduleStat);
							scheduleJsonObj.put("REPORT_DIR", storagePath);
							scheduleJsonObj.put("SELECTED_MAIL_OPTION", selectedMailOption);
	    					scheduleJsonObj.put("MESSAGE", acKnowledge);
	    					scheduleJsonObj.put("UNIQUE_ID", uniqueId!=null?uniqueId:JSONObject.NULL);
	    					// For a UNC path, the folder is read back from the SMB handle;
	    					// otherwise it comes from the local file system.
	    					if(SmbjUtil.isValidUNCPath(storagePath,true))
	    					{
								try
							    {
									File smbFile = null;
                                    Directory directory = null;
									if(dontCreateExtraFolder)
									{
										// Here the path is a URL-encoded list of files joined by
										// FILE_LIST_SEPARATOR, escaped with a backslash so split
										// takes it literally; the folder is that of the first
										// file.
										String[] fileList = URLDecoder.decode(storagePath, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
                                        smbFile = SmbjUtil.getSmbJFile(fileList[0], "", true, false);
                                        String pathString = smbFile.getUncPath();
                                        folderPath = pathString.substring(0,pathString.lastIndexOf("\\"));
                                    }
									else
									{
                                        // Without the extra-folder flag the path names the folder
                                        // itself; when no directory handle comes back, the raw
                                        // path is kept.
                                        directory = SmbjUtil.getSmbJDirectory(storagePath, "", false, false);
										if(directory == null)
										{
											folderPath = storagePath;
										}
										else
										{
											folderPath = directory.getUncPath();
										}
									}
	
									// Handles are closed only after their UNC path has been read.
									if(smbFile != null) {
									    smbFile.close();
                                    }
                                    if(directory != null){
                                        directory.close();
                                    }
	    			            } catch(Exception e) {
									e.printStackTrace();
								}
	    					}
	    					else
	    					{
	    						try
							    {
									if(dontCreateExtraFolder)
									{
										String[] fileList = URLDecoder.decode(storagePath, "UTF-8").split("\\"+SchedulerUtil.FILE_LIST_SEPARATOR);
										folderPath = new java.io.File(fileList[0]).getParent();
									}
	    					        else if(storagePath.startsWith("audit-data"))
	    					        {
	    					           // Paths starting with audit-data are taken as relative to
	    					           // the server.home system property; canonicalizing removes .
	    					           // and .. parts.
	    					           folderPath = new java.io.File(System.getProperty("server.home")+"\\"+ storagePath).getCanonicalPath();
	    					        }
	    					        else
	    					        {
	    					            folderPath = new java.io.File(storagePath).getCanonicalPath();
	    					        }
	    			}
	    			catch(IOException e)
	    			{
	    			    // If canonicalizing fails, the raw path is used as the folder.
	    			    folderPath = storagePath;
	    			    e.printStackTrace();
	    			}
								catch(Exception e)
								{
									e.printStackTrace();
								}
	    					}
	    					// Records the folder for the reverse lookup in
	    					// getScheduleIdFromReportDir.
	    					if(folderPath != null)
	    					{
	    						filePathVsscheduleId.put(folderPath, schedule_id);
	    					}
	    				}
	    			}
	        	}
	        	if(scheduleIdVsLoginId.get(scheduleId) != null)
	        	{
		        	ArrayList loginIds = (ArrayList) scheduleIdVsLoginId.get(scheduleId);
	    			if(loginIds.contains(loginId))
		        	{
		        		// loginId is a Long, so this calls remove(Object), removing the value
		        		// rather than the element at an index.
		        		loginIds.remove(loginId);
		        	}
	        	}
                // Clearing the flag makes getIsManualRun return false for later runs of this
                // schedule.
                if(scheduleIdVsIsManualRun.containsKey(scheduleId))
                {
                    scheduleIdVsIsManualRun.remove(scheduleId);
                }
	        }
	    }
	    catch(JSONException e)
	    {
	    	e.printStackTrace();
	    }
	}

	/**
	 * Scans every entry and returns the schedule id of the last PROCESSING one, or 0L when none is
	 * found; callers treat 0 as "nothing running".
	 */
	public Long getProcessingScheduler(Long loginId)
	{
		Long retScheduleId = 0L;
		try
	    {
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
	    	if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
	    	{
				for(int i=0;i<scheduleJsonArray.length();i++)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					String scheduleCurrStat = (String)scheduleJsonObj.get("CURRENT_STATUS");
					if(scheduleCurrStat.equalsIgnoreCase("PROCESSING"))
					{
						retScheduleId = schedule_id;
					}
				}
	    	}
	    }
		catch (JSONException e)
		{
	    	e.printStackTrace();
	    }
		return retScheduleId;
	}

	public boolean isSchedulerProcessing(Long loginId)
	{
		boolean schedulerProcessing = false;
		Long schedule_id = getProcessingScheduler(loginId);
		// The Long is unboxed, so this compares numbers, not references.
		if(schedule_id != 0L)
		{
			schedulerProcessing = true;
		}
		return schedulerProcessing;
	}

	public boolean isSameSchedulerProcessing(Long loginId, Long scheduleId)
	{
		boolean sameSchedulerProcessing = false;
		Long schedule_id = getProcessingScheduler(loginId);
		// When nothing is processing, this compares scheduleId against 0L.
		if(schedule_id.equals(scheduleId))
		{
			sameSchedulerProcessing = true;
		}
		return sameSchedulerProcessing;
	}

	/**
	 * Reports saved unless the newest matching entry is still SAVING; an unknown schedule yields
	 * "" and counts as saved.
	 */
	public boolean isSchedulerSaved(Long loginId, Long scheduleId)
	{
		boolean schedulerSaved = true;
		if(getSchedulerStatus(loginId, scheduleId).equalsIgnoreCase("SAVING"))
		{
			schedulerSaved = false;
		}
		return schedulerSaved;
	}

	/**
	 * Returns the login's stored array itself, so changes made by the caller show in this object;
	 * the result is null when the login has no entries.
	 */
	public JSONArray getScheduledListforTech(Long loginId)
	{
		JSONArray scheduleJsonArray = new JSONArray();
		try
	    {
			scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	    }
		return scheduleJsonArray;
	}

	/**
	 * Scans newest first and stops at the first entry for the schedule: it returns the status if
	 * that entry is in flight, otherwise its MESSAGE, or "" if there is none. For example, with
	 * entries [7 COMPLETED "ok", 7 PROCESSING], the result is PROCESSING.
	 */
	public String getSchedulerStatus(Long loginId, Long scheduleId)
	{
		String scheduleStatus = "";
		try
	    {
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
			if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
			{
				for(int i=scheduleJsonArray.length()-1;i>=0;i--)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					String scheduleCurrStat = (String)scheduleJsonObj.get("CURRENT_STATUS");
					if(schedule_id.equals(scheduleId) && (scheduleCurrStat.equalsIgnoreCase("PROCESSING") || scheduleCurrStat.equalsIgnoreCase("SAVING")))
					{
						scheduleStatus = scheduleCurrStat;
						break;
					}
					else if(schedule_id.equals(scheduleId))
					{
						scheduleStatus = (String)scheduleJsonObj.get("MESSAGE");
						break;
					}
				}
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	   	}
		return scheduleStatus;
	}

	/**
	 * Takes the newest entry's MESSAGE but returns it only when it is in SmbjUtil.smbErrorSet; any
	 * other message gives "".
	 */
	public String getSchedulerAcknowledge(Long loginId, Long scheduleId)
	{
		String scheduleStatus = "";
		try
	    {
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
			if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
			{
				for(int i=scheduleJsonArray.length()-1;i>=0;i--)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					if(schedule_id.equals(scheduleId))
					{
						scheduleStatus = (String)scheduleJsonObj.get("MESSAGE");
						break;
					}
				}
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	   	}
		if(SmbjUtil.smbErrorSet.contains(scheduleStatus)){
			return scheduleStatus;
		}
		return "";
	}

	/**
	 * No break, so the last matching entry, the newest, supplies the path.
	 */
	public String getSchedulerStoragePath(Long loginId, Long scheduleId)
	{
		String reportDir = "";
		try
	    {
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
			if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
			{
				for(int i=0;i<scheduleJsonArray.length();i++)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					if(schedule_id.equals(scheduleId))
					{
						reportDir = (String)scheduleJsonObj.get("REPORT_DIR");
					}
				}
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	    }
		return reportDir;
	}

	public String getSchedulerMailOption(Long loginId, Long scheduleId)
	{
		String mailOption = "";
		try
	    {
			// Entries never completed have no SELECTED_MAIL_OPTION, so get throws; the catch then
			// returns whatever an earlier match set, or "".
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
			if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
			{
				for(int i=0;i<scheduleJsonArray.length();i++)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					if(schedule_id.equals(scheduleId))
					{
						mailOption = (String)scheduleJsonObj.get("SELECTED_MAIL_OPTION");
					}
				}
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	    }
		return mailOption;
	}

	/**
	 * Needs the folder exactly as resolved at COMPLETED; an unknown folder gives null.
	 */
	public Long getScheduleIdFromReportDir(String reportDir)
	{
		return (Long)filePathVsscheduleId.get(reportDir);
	}

	/**
	 * Returns the unique id of the last matching entry that has one, or null if none does.
	 */
	public Long getUniqueId(Long loginId, Long scheduleId)
	{
		Long uniqueId = null;
		try
	    {
			JSONArray scheduleJsonArray = (JSONArray)scheduleHash.get(loginId);
			if(scheduleJsonArray != null && scheduleJsonArray.length() > 0)
			{
				for(int i=0;i<scheduleJsonArray.length();i++)
				{
					JSONObject scheduleJsonObj = (JSONObject)scheduleJsonArray.get(i);
					Long schedule_id = (Long)scheduleJsonObj.get("SCHEDULE_ID");
					if(schedule_id.equals(scheduleId) && scheduleJsonObj.get("UNIQUE_ID") != JSONObject.NULL)
					{
						uniqueId = (Long)scheduleJsonObj.get("UNIQUE_ID");
					}
				}
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();
	    }
		return uniqueId;
	}

	public void setIsManualRun(Long scheduleId, boolean isManualRun)
	{
        scheduleIdVsIsManualRun.put(scheduleId,isManualRun);
	}

	/**
	 * A schedule with no recorded flag counts as not manual.
	 */
	public boolean getIsManualRun(Long scheduleId)
	{
        if(scheduleIdVsIsManualRun.containsKey(scheduleId))
        {
            return (boolean) scheduleIdVsIsManualRun.get(scheduleId);
        }
        return false;
	}
}
