/*
 * Batches directory object property sets from callers and writes them to a named table on its own
 * worker thread. Callers pass the table and sync mode through setProperties, start the thread,
 * feed objects to addToQueue and then call waitForCompletion. addToQueue derives normalized keys
 * such as SID_STRING and TYPE_STRING and appends each object to sidList. The worker wakes every
 * 500 ms, or sooner when 500 items are pending. It swaps out the pending items under the obj lock
 * and hands them to SidTableObject. Producers stall at 1000 pending items until the worker drains
 * the queue or shutDown is set.
 */
package com.adventnet.sym.adsm.common.server;

import com.adventnet.sym.adsm.common.server.adsync.SidTableObject;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.util.StrUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SidQueue extends Thread
{
	private static Logger logger = Logger.getLogger(SidQueue.class.getName());

	/**
	 * Cleared by each addToQueue call and set by run only after a process pass finds sidList
	 * empty; volatile so the thread polling in waitForCompletion sees changes.
	 */
	private volatile boolean isCompleted = false;
	private ArrayList sidList = null;
	/**
	 * Worker-side snapshot of one batch, refilled on each process pass.
	 */
	private ArrayList list = null;
	private Hashtable resultTable = null;
	private boolean isFullSync = false;
	private String sidTable = null;
	/**
	 * Items added since the last drain: 500 wakes the worker early and 1000 blocks producers.
	 */
	private int counter = 0;
	private volatile boolean shutDown = false;
	/**
	 * Lock for sidList and counter, separate from the this monitor, so process can drain while a
	 * producer is parked in its wait loop.
	 */
	private Object obj= new Object();
	
	public SidQueue()
	{
		sidList = new ArrayList();
		list = new ArrayList();
		resultTable = new Hashtable();
		super.setName("SidQueueThread");
	}
	public boolean isCompleted()
	{
		// After shutDown, waiters stop even if items are still pending.
		if(shutDown)
		{
			return true;
		}
		return isCompleted;
	}
	
	public void shutDown()
	{
		this.shutDown = true;
	}
	
	public void setProperties(String sidTable, boolean isFullSync)
	{
		this.sidTable = sidTable;
		this.isFullSync = isFullSync;
	}
	/**
	 * Parses a numeric string, or on failure prints the trace and returns the current time in
	 * milliseconds; "20" gives 20 and "abc" gives now.
	 */
	private Long getLong(String s)
	{
		Long t= System.currentTimeMillis();
		try
		{
			t = Long.valueOf(s);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return t;
	}
	/**
	 * add the property object to the list which contains SID properties.
	 * Objects without an objectGUID are not queued.
	 * @param prop
	 */
	public synchronized void addToQueue(Properties prop)
	{
		isCompleted = false;
		boolean isUpdate = false;
		
		if (prop.get("objectSID") != null)
		{
			ArrayList objectSID = (ArrayList) prop.get("objectSID");
			String SID_STRING = (String)objectSID.get(0);
			prop.setProperty("SID_STRING",SID_STRING);
			
			// The RID is the text after the last hyphen, so "A-B-42" gives "42"; with no hyphen,
			// lastIndexOf returns -1 and the whole string is kept.
			int index = SID_STRING.lastIndexOf("-");
			String RID_STRING = SID_STRING.substring(index + 1);
			prop.setProperty("RID_STRING",RID_STRING);
			isUpdate =  true;
		}
		// A nonempty primaryGroupID overwrites the RID taken from objectSID.
		if(prop.get("primaryGroupID") != null) 
		{
			ArrayList ridString = (ArrayList)prop.get("primaryGroupID");
			if(!ridString.isEmpty())
			{
				String RID_STRING = (String)ridString.get(0);
				prop.setProperty("RID_STRING",RID_STRING);
				
			}
		}
		if (prop.get("objectGUID") != null)
		{
			ArrayList objectGUID = (ArrayList) prop.get("objectGUID");
			String OBJECT_GUID = (String) objectGUID.get(0);
			prop.setProperty("OBJECT_GUID",OBJECT_GUID);

			if (prop.get("distinguishedName") != null)
			{

				ArrayList distinguishedName = (ArrayList) prop.get("distinguishedName");
				String DN_STRING = (String)distinguishedName.get(0);

				prop.setProperty("DN_STRING",DN_STRING);

				// A null or empty OU name is stored as "-".
				String ouName = ReportAttributeHandler.getInstance().getOUName(prop.getProperty("DOMAIN_NAME"), DN_STRING);
				if(ouName==null || ouName.isEmpty())
				{
					ouName = "-";
				}
				prop.setProperty("OU_NAME",ouName);

				prop.setProperty("OU_DN_NAME",(StrUtil.getContainerDNFromDN((String)distinguishedName.get(0))));
				isUpdate = true;
			}
			if (prop.get("objectClass") != null)
			{
				ArrayList objectClass = (ArrayList) prop.get("objectClass");
				// The last objectClass value becomes the type, so [top, person, user] gives
				// "user".
				String TYPE_STRING = (String)objectClass.get(objectClass.size() - 1);
				prop.setProperty("TYPE_STRING",TYPE_STRING);

				isUpdate = true;
				if (TYPE_STRING.equals("computer"))
				{
					prop.setProperty("IMAGE_ICON","images/computer-small.gif");
					prop.put("SID_IDENTIFIER",3);
				}
				else if(TYPE_STRING.equals("user")||TYPE_STRING.equals("inetOrgPerson"))
				{
					prop.setProperty("IMAGE_ICON","images/user.gif");
					prop.put("SID_IDENTIFIER",1);
				}
				else if (TYPE_STRING.equals("group"))
				{
					prop.setProperty("IMAGE_ICON","images/group.gif");
					prop.put("SID_IDENTIFIER",2);
				}
				else if (TYPE_STRING.equals("foreignSecurityPrincipal"))
				{
					prop.setProperty("IMAGE_ICON","images/closed_dir.png");
					prop.put("SID_IDENTIFIER",4);
				}
				else if (TYPE_STRING.equals("msDS-ManagedServiceAccount") || TYPE_STRING.equals("msDS-GroupManagedServiceAccount"))
				{
					prop.setProperty("IMAGE_ICON","images/closed_dir.png");
					prop.put("SID_IDENTIFIER",5);
				}
				else
				{
					// An object of any other class is dropped without being queued.
					return;
				}

			}
			if(prop.get("whenCreated")!=null)
			{
				ArrayList whenCreated = (ArrayList)prop.get("whenCreated");
				Long creationTime = getLong((String)whenCreated.get(whenCreated.size()-1));
				prop.put("CREATION_TIME", creationTime);
				isUpdate = true;
			}
			if(prop.get("whenChanged") != null)
			{
				ArrayList whenChanged = (ArrayList) prop.get("whenChanged");
				Long modifiedTime = getLong((String)whenChanged.get(whenChanged.size()-1));
				prop.put("MODIFIED_TIME", modifiedTime);
				isUpdate = true;
			}
			else
			{
				// A missing whenChanged stores 0 as a long instead of leaving MODIFIED_TIME unset.
				prop.put("MODIFIED_TIME", 0l);
			}
			if(prop.get("cn") != null)
			{
				ArrayList values = (ArrayList) prop.get("cn");
				prop.setProperty("DISPLAY_NAME",(String)values.get(0));
				isUpdate = true;
			}
			else if(prop.get("name") != null)
			{
				ArrayList values = (ArrayList) prop.get("name");
				prop.setProperty("DISPLAY_NAME",(String)values.get(0));
				isUpdate = true;
			}
			if(prop.get("isDeleted") != null)
			{
				ArrayList values = (ArrayList) prop.get("isDeleted");
				if(!values.isEmpty())
				{
					String isDeleted = (String)values.get(0);
					prop.put("IS_DELETED",(isDeleted.equals("1")));
					isUpdate = true;
				}
			}
			
			// isUpdate also counts the SID fields set above, so an object carrying only objectSID
			// and objectGUID is still queued.
			if(!isUpdate)
			{
				return;
			}
			
			synchronized(obj)
			{
				counter++;
				sidList.add(prop);
				
			}
			// notifyAll is legal here because this synchronized method holds the this monitor that
			// waitForUpdate waits on.
			if (counter >= 500)
			{
				if(!isFullSync)
				{
				logger.log(Level.INFO," Updation for " + sidTable +" is exceeding to "+ counter );
				}
				
				notifyAll();
			}
			
			// block the producer until the processing thread drains the queue
			while ( counter >= 1000 && !shutDown)
			{
				try
				{
					// wait releases the this monitor, so the worker can enter waitForUpdate;
					// process resets counter under obj, which ends this loop.
					super.wait(50);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drains one batch and returns early when nothing is pending. Under obj it moves sidList into
	 * list and resets counter. It then keys each item by OBJECT_GUID in resultTable and collects
	 * the GUIDs for SidTableObject.addOrUpdateRow.
	 */
	public void process()
	{
		try
		{
			synchronized(obj)
			{
				if(sidList.isEmpty())
				{
					return;
				}

				//copy SID List to list...
				list.clear();	
				list.addAll(sidList);
				sidList.clear();
				counter=0;
			}
			resultTable.clear();

			ArrayList updateList = new ArrayList();

			for(int i =0; i < list.size();i++)
			{
				Properties p = (Properties)list.get(i);
				// With a duplicate GUID in one batch, the later item replaces the earlier one in
				// resultTable, but updateList holds the GUID twice.
				resultTable.put(((String)p.get("OBJECT_GUID")), p);

				updateList.add((String)p.get("OBJECT_GUID"));
			}

			SidTableObject sidTableObject = new SidTableObject(sidTable);
			sidTableObject.addOrUpdateRow(resultTable, updateList, isFullSync);

		}
		catch (Exception e)
		{
			// A failed batch is already removed from sidList and is not requeued.
			e.printStackTrace();	
		}
	}
	
	/**
	 * Polls every 100 ms until isCompleted reports true, which shutDown also forces.
	 */
	public void waitForCompletion()
	{
		while (isCompleted() == false)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void waitForUpdate(long t)
	{
		try
		{
			super.wait(t);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void run()
	{
		try
		{
			while (shutDown == false)
			{
				// Waking at least every 500 ms ensures that batches below the 500-item threshold
				// are still written.
				waitForUpdate(500);

				process();
				// Holding this monitor keeps the check from running in the middle of an addToQueue
				// call, except one parked in its wait(50).
				synchronized(this)
				{
					if (sidList.size() == 0)
					{
						isCompleted = true;
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
