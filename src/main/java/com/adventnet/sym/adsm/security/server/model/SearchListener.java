/*
 * Streams the results of a background access-control search to an HTTP response as they arrive.
 * searchACE registers the search with SearchHandler and starts an Action thread. Each row that
 * thread produces goes through addRow, which records it with SearchHandler and writes a script
 * call to the writer given to setWriter. controlUI runs on the request thread and blocks by
 * polling the shared isCompleted flag until the worker or stopSearch sets it, then writes the
 * result panes and drops the writer. So setWriter must come before rows arrive, and controlUI
 * returns at once unless searchACE has started a search.
 */
package com.adventnet.sym.adsm.security.server.model;

import com.adventnet.sym.adsm.security.server.SearchHandler;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class SearchListener implements com.adventnet.sym.adsm.common.server.model.NativeListener{

	private Long searchId = null;
    
    
    private boolean updateNow = true;
    
    private PrintWriter out = null;
    
    /**
     * Poll interval for controlUI. It drops to 200 after the first wait and is never set back, so
     * later waits on the same instance all use 200 ms.
     */
    private long sleepMillis = 700; // 0.7 seconds
    
    /**
     * True while no search is running. It is read and written by the request thread, the Action
     * thread and stopSearch, and searchACE uses it to refuse a second search.
     */
    private volatile boolean isCompleted = true;
    
    private Action action = null;
    
    public void init(HttpServletRequest request)
    {
        
    }
    
    
    public void setWriter(PrintWriter writer)
    {
        this.out = writer;
    }
    
	public void addRow(Properties prop)
    {
        // The row is stored before it is pushed, so it is kept even when no writer is set and
        // updateUI writes nothing.
        SearchHandler.addSearchResult(prop);
        updateUI(prop);
    }
    
    public void postADActions(Properties prop)
    {
        
    }
    
    
    private void test()
    {
        try
        {
            
            // Makes three placeholder rows, name0 to name2, with a 5 second pause after each, so
            // one run takes about 15 seconds. Any exception, an interrupt included, is printed and
            // ends the loop early.
            for(int i = 0; i < 3; i++)
            {
                Properties prop = new Properties();
                prop.setProperty("NAME","name"+i);
                prop.setProperty("OBJECT_CLASS","objectClass"+i);
                prop.setProperty("LOCATION","location"+i);
                
                addRow(prop);
                
                Thread.sleep(5000);
            }
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
	
    /**
     * The method is synchronized, so the flag check and set below happen as one step and two
     * callers cannot both start a search. A call made while a search runs is ignored without
     * notice.
     */
    public synchronized void searchACE(String userName,String adsPath, String sid, ArrayList aceList)
    {
        if(isCompleted == false || (action != null && action.isAlive()))
        {
            return;
        }
        isCompleted = false;
        System.out.println("SEARCH TEST 11 ");
        try{
            Hashtable prop = new Hashtable();
            prop.put("ADS_PATH", adsPath);
            prop.put("SECURITY_PRINCIPAL", sid);
            prop.put("USER_NAME", userName);
            prop.put("STATUS", 1);
            prop.put("aceList", aceList);
            
            SearchHandler.add(prop);
            
            // SEARCH_ID is read back from the same table after it has been passed to
            // SearchHandler.add.
            searchId = (Long)prop.get("SEARCH_ID");
            
            System.out.println("SEARCH 11 "+adsPath);
            System.out.println("SEARCH 12 "+sid);
            System.out.println("SEARCH 13 "+aceList);
            
            
            // The thread marks the search complete once its rows are produced, which ends the wait
            // in controlUI.
            action = new Action("MAILAGER",adsPath, sid, aceList, this);
            action.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            isCompleted = true;
        }
    }
    

    public void setUpdateNow(boolean updateNow)
    {
        this.updateNow = updateNow;
    }
    
    public boolean getUpdateNow()
    {
        return this.updateNow;
    }
    
    /**
     * Ends controlUI's wait early. The Action thread keeps running and can still add rows until
     * the writer is cleared.
     */
    public void stopSearch()
    {
        this.isCompleted = true;
    }
    
    public void stop(HttpServletRequest request) {
        
    }
    
    public void start(Integer min,HttpServletRequest request)
    {
        
    }
    
    private void updateUI(Properties prop)
    {
        PrintWriter writer = out;
        if(writer != null)
        {
            // Each value is escaped so that quotes or a closing script tag inside a name cannot
            // leave the JavaScript string. A missing property is written as the text null.
            writer.write("<script> updateUI('"+escapeJs(prop.getProperty("NAME"))+"','"+escapeJs(prop.getProperty("OBJECT_CLASS"))+"','"+escapeJs(prop.getProperty("LOCATION"))+"')</script>");
            writer.flush();
        }
    }
    
    // Escapes a value for use inside a single-quoted JavaScript string in a script block
    private static String escapeJs(String value)
    {
        if(value == null)
        {
            return null;
        }
        // For example, O'Neil becomes O\'Neil, and </script> becomes \x3c/script\x3e, which the
        // HTML parser does not treat as the end of the block.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("<", "\\x3c").replace(">", "\\x3e");
    }
    
    
    public boolean isCompleted()
    {
        return this.isCompleted;
    }
    
    
    public boolean isExcludeChildOU()
    {
        return false;
    }
	
    public boolean isReturnData()
    {
    	return false;
    }
	public boolean isDuplicateResultRow(Properties prop)
    {
        return false;
    }
	
	
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    	
    }
    
    public void setNativeError(String domainName, Hashtable errorHash) {
     
    }
    public void setDomainName(String domainName){
    	
    }
    public void setNativeError(String domainName,String dCName ,Hashtable errorHash) {
    	
    }
    
    
    /**
     * Writes three hidden panes whose iframes load ADObjects, SIDs and Permissions through
     * Search.do. It is called only from controlUI after the wait ends.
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
    
    public void controlUI() 
    {
        if(isCompleted == true)
        {
            return;
        }
        boolean actionSet = false;
        
        while(isCompleted == false)
        {
            try
            {
                if(actionSet == false)
                {
                    
                    actionSet = true;
                }
            	
                Thread.sleep(sleepMillis);
                
                // With the defaults the waits are 700, 200, 200 ms and so on, so completion is
                // noticed within 200 ms after the first interval.
                if(sleepMillis == 700) // First Interval Completed. Now set 
                {                      // durations for subsequent intervals
                    sleepMillis =  200;
                }
                
                
                
            }
            catch(Exception e)
            {
                e.printStackTrace();
                
                out.write("<b> Error Occurred : "+e.getMessage()+" </b>");
            }
                
        } // End of While
        
        
        // checkError flushes the writer and returns true once any write has failed, for example
        // after the client has gone. In that case the panes are not written.
        if(out.checkError() == false && isCompleted == true)
        {
        	writeDivTags();
            out.flush();
        }
        // With the writer cleared, later addRow calls from a worker that is still running write
        // nothing.
        out = null; // Set null to GC
    }
    
    
    
	
	/**
	 * Worker thread for one search. As an inner class it calls the enclosing listener's test and
	 * sets that listener's isCompleted field directly.
	 */
	private class Action extends Thread
    {
        private String domainName = null;
        private String adsPath = null;
        private String sid = null;
        private ArrayList aceList = null;
        private SearchListener listener = null;
        

        public Action(String domain,String ads,String s,ArrayList l,SearchListener li)
        {
            this.domainName = domain;
            this.adsPath = ads;
            this.sid = s;
            this.aceList = l;
            this.listener = li;
            super.setName("SearchListenerActionThread");
        }
        
        public void run()
        {
            test();
            // The flag is set only after test returns, so every row has been added before
            // controlUI stops waiting and writes the panes.
            isCompleted = true;
        }
    }
    
    
}
