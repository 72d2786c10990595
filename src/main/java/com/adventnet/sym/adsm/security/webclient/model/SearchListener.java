/*
 * Runs an access-control-entry search on a background thread and streams each result to the
 * browser as script calls written into an HTTP response. searchACE registers the search with
 * SearchHandler, keeps its id, and starts the inner Action thread, which hands this listener to
 * ADHandler.searchACE; addRow takes each result row. controlUI holds the request thread in a
 * polling loop until isCompleted is set, either by the thread's finally block or by stopSearch. It
 * then resets the page buttons and reloads the page. The shared writer is set with setWriter and
 * is cleared by controlUI when it finishes.
 */
package com.adventnet.sym.adsm.security.webclient.model;

import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.webclient.model.DynamicController;
import com.adventnet.sym.adsm.common.webclient.util.ClientUtil;
import com.adventnet.sym.adsm.security.server.SearchHandler;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SearchListener implements NativeListener, DynamicController
{
	private Long searchId = null;
	private PrintWriter out = null;
	/**
	 * The first wait in controlUI is 700 ms and every later wait is 200 ms.
	 */
	private long sleepMillis = 700;
	/**
	 * Volatile because the Action thread and stopSearch write it while controlUI polls it on the
	 * request thread. It starts true so that the first searchACE is accepted.
	 */
	private volatile boolean isCompleted = true;
	/**
	 * Number of rows received in the current search; each searchACE resets it to zero.
	 */
	private int count = 0;
	private Action action = null;

	AdventNetResourceBundle rb = null;

	public SearchListener(AdventNetResourceBundle resourceBundle)
	{
		rb = resourceBundle;
	}

	public void setWriter(PrintWriter o)
	{
		out = o;
	}

	public Long getSearchId()
	{
		return searchId;
	}

	public boolean isReturnData()
	{
		return false;
	}

	public void init(HttpServletRequest request)
	{

	}

	public void start(Integer id, HttpServletRequest request)
	{

	}

	public void stop(HttpServletRequest request)
	{

	}

	/**
	 * Uses the last entry of the objectClass list, so an empty list throws. Properties rejects
	 * null values, so a row lacking name, FQDN or distinguishedName throws before it is stored.
	 */
	public void addRow(Properties prop)
	{
		ArrayList list = (ArrayList)prop.get("objectClass");
		String objectClass = (String)list.get(list.size()-1);
		prop.setProperty("OBJECT_CLASS",objectClass);
		prop.setProperty("NAME",prop.getProperty("name"));
		prop.setProperty("LOCATION",prop.getProperty("FQDN"));
		prop.setProperty("DISTINGUISHED_NAME",prop.getProperty("distinguishedName"));
		SearchHandler.addSearchResult(prop);
		updateUI(prop);
	}

	public void postADActions(Properties prop)
	{
	}

	/**
	 * Synchronized so that two callers cannot both pass the running check. A call made while a
	 * search is still running returns without doing anything.
	 */
	public synchronized void searchACE(String sessionId,String domainName,Long loginId, String userName, String adsPath, String sid, ArrayList aceList, ArrayList sidList)
	{
		if(!isCompleted || (action != null && action.isAlive())) //No I18N
		{
			return;
		}

		isCompleted = false;
		try
		{
			count = 0;
			Hashtable prop = new Hashtable();
			prop.put("SESSION_ID",sessionId); //No I18N
			prop.put("ADS_PATH",adsPath); //No I18N
			prop.put("SECURITY_PRINCIPAL",sid); //No I18N
			prop.put("USER_NAME",userName); //No I18N
			prop.put("STATUS",new Integer(1)); //No I18N
			prop.put("aceList",aceList); //No I18N

			SearchHandler.add(prop);
			// The id is read back from the same table after add, so it is null if add did not set
			// SEARCH_ID.
			searchId = (Long)prop.get("SEARCH_ID");
			action = new Action(domainName,loginId,adsPath,sid,aceList,sidList,this);
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Resets the flag so that a failed start, including one inside the Action constructor,
			// does not block the next search.
			isCompleted = true;
		}
	}

	public void stopSearch()
	{
		// Sets only the flag: the worker thread keeps running, but controlUI's loop ends and a new
		// search may start.
		this.isCompleted = true;
	}

	public void setNativeError(String domainName, Hashtable errorHash)
	{

	}

	public void setNativeError(String domainName, String dCName, Hashtable errorHash)
	{

	}

	/**
	 * The first 25 rows are written as updateUI calls, with name and location HTML-escaped and
	 * then script-escaped. Every row also updates the count, so the 30th row writes only
	 * updateCount('30'). With no writer, the count still increases.
	 */
	private void updateUI(Properties prop)
	{
		++count;
		PrintWriter writer = out;
		if (writer != null)
		{
			if(count<=25)
			{
				writer.write("<script> updateUI('"+ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("NAME")))+"','"+
						prop.getProperty("OBJECT_CLASS")+"','"+ClientUtil.scriptEscape(ClientUtil.htmlEscape(prop.getProperty("LOCATION")))+"')"+"</script>");
				writer.flush();
			}
			writer.write("<script> updateCount('"+count+"')"+"</script>");
			writer.flush();
		}
	}

	public boolean isCompleted()
	{
		return isCompleted;
	}
	@Override
	public void setDomainName(String domainName) {
		
	}
	@Override
	public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
		
	}
	@Override
	public boolean isExcludeChildOU() {
		return false;
	}

	@Override
	public boolean isDuplicateResultRow(Properties prop) {
		return false;
	}
	/**
	 * Works on its own copies of the inputs. The constructor runs on the caller's thread, builds a
	 * DN-to-SID map, and copies each ACE's type, mask and inheritance flag. A GUID is copied only
	 * when it is neither null nor the text "null".
	 */
	private class Action extends Thread
	{
		private String domainName = null;
		private Long loginId = null;
		private String adsPath = null;
		private String sid = null;
		private ArrayList aceList = null;
		private SearchListener listener = null;
		private Properties dnSIDMap = null;

		public Action(String domain,Long loginId,String ads,String s,ArrayList l, ArrayList sids,SearchListener li)
		{
			this.domainName = domain;
			this.loginId = loginId;
			this.adsPath = ads;
			this.sid = s;
			aceList = new ArrayList();
			listener = li;
			dnSIDMap = new Properties();
			for(int i=0;i<sids.size();i++)
			{
				Properties p = (Properties)sids.get(i);
				dnSIDMap.setProperty(p.getProperty("DN_STRING"),p.getProperty("SID_STRING"));
			}
			for(int i=0;i<l.size();i++)
			{
				Hashtable h = (Hashtable)l.get(i); //No I18N
				Properties p = new Properties();
				p.put("ACE_TYPE",h.get("ACE_TYPE")); //No I18N
				p.put("ACCESS_MASK",h.get("ACCESS_MASK")); //No I18N
				p.put("INHERIT_TYPE_FLAG",h.get("INHERIT_TYPE_FLAG")); //No I18N
				if(h.get("PERMISSION_GUID") != null && !h.get("PERMISSION_GUID").equals("null")) //No I18N
				{
					p.put("PERMISSION_GUID",h.get("PERMISSION_GUID")); //No I18N
				}
				if(h.get("APPLIES_GUID") != null && !h.get("APPLIES_GUID").equals("null")) //No I18N
				{
					p.put("APPLIES_GUID",h.get("APPLIES_GUID")); //No I18N
				}
				aceList.add(p);
			}
		}

		/**
		 * Feeds three made-up rows through addRow, one second apart.
		 */
		public void test()
		{
			for(int i=0;i<3;i++)
			{
				Properties p = new Properties();
				p.setProperty("name","name"+i);
				ArrayList list = new ArrayList();
				list.add("objectClass"+i);
				p.put("objectClass",list);
				p.setProperty("FQDN","FQDN"+i);
				addRow(p);
				try
				{
					Thread.sleep(1000);
				}
				catch(Exception e){}
			}
		}

		public void run()
		{
			try
			{
				ADHandler.searchACE(domainName,loginId,null,null,null,null,aceList,dnSIDMap,listener);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Marks the search complete on success or failure, which ends controlUI's loop and
				// lets the next searchACE start.
				isCompleted = true;
			}
		}
	}

	/**
	 * Writes three hidden divs, each holding an iframe that loads a different Search.do method;
	 * out must already be set.
	 */
	private void writeDivTags()
	{
		out.write("<div id=\"ADObjects\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"ADObjects\" src=\"Search.do?methodToCall=getADObjects\"> </iframe>\n");
		out.write("</div>\n");

		out.write("<div id=\"SIDs\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"SIDs\" src=\"Search.do?methodToCall=getSIDs\"> </iframe>\n");
		out.write("</div>\n");

		out.write("<div id=\"Permissions\"  style=\"display:none\" height=\"700\" >\n");
		out.write("<iframe frameborder=\"1\" width=\"100%\" name=\"Permissions\" src=\"Search.do?methodToCall=getPermissions\"> </iframe>\n");
		out.write("</div>\n");
	}

	private void setClientButtons(boolean start)
	{
		// The flag reaches the page as the string 'true' or 'false'.
		out.write("<script> setClientButtons('"+start+"'); </script>");
		out.flush();
	}

	/**
	 * Returns at once when no search is running. Otherwise it shows the running buttons once and
	 * polls until completion, writing a localized error message if a wait fails. Afterwards, only
	 * if the writer exists and checkError reports no write failure, it resets the buttons and
	 * sends the page back to the search admin tab.
	 */
	public void controlUI(PrintWriter o,String nonce)
	{
		if(isCompleted)
		{
			return;
		}
		boolean actionSet = false;

		while(!isCompleted)
		{
			try
			{
				if(!actionSet)
				{
					setClientButtons(true);
					actionSet = true;
				}
				Thread.sleep(sleepMillis);
				if(sleepMillis == 700)
				{
					sleepMillis = 200;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
				out.write(MessageFormat.format(rb.getString("admp.mgmt.security_mgmt.statmsg.error_occurred_message"), e.getMessage()));
			}
		}
		try
		{
			if(out != null && !out.checkError() && isCompleted)
			{
				setClientButtons(false);
				out.write("<script>window.location.href='Search.do?methodToCall=search&selectedTab=admin'</script>");
				out.flush();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// Cleared so that rows arriving later are not written to a finished response; updateUI
		// skips writing when this is null.
		out = null;
	}
}
