package com.adventnet.sym.adsm.common.server.reports;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.adviewer.server.util.ADViewerUtil;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.DomainHandler;
import com.adventnet.sym.adsm.common.server.DomainInfoCache;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationConstants;
import com.adventnet.sym.adsm.common.server.admin.notification.NotificationTemplateHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.fileserver.ManageDFSNamespaceList;
import com.adventnet.sym.adsm.common.server.framework.EscapeUtil;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.usermanagement.SingleObjectModificationUtil;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.DomainUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.common.server.util.HelpdeskUtil;
import com.adventnet.sym.adsm.common.server.util.OUUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class ComputerHandler extends GroupHandler {

    public static int getComputersCount(String defaultNamingContext,
                                        String searchPattern, Long loginId, String updateList,AdventNetResourceBundle rb) {
        return getComputersCount(defaultNamingContext, searchPattern, loginId,
                updateList, rb, null);
    }    	  
    
    public static int getComputersCount(String defaultNamingContext,
                                        String searchPattern, Long loginId, String updateList,AdventNetResourceBundle rb,ArrayList authOUList) 
    {
        Integer ret = null;
        String domainName = null;
		ArrayList ouList=  new ArrayList();
        try {
            Integer reportId = 1022;
            Long ret1 = ReportHandler.getRecentlyGeneratedReports(reportId,
                                                                  loginId);
            domainName = DomainUtil.getDomainName(defaultNamingContext);
            if(ret1 == null)
            {
                init(domainName,defaultNamingContext, reportId);
            }
            if (updateList != null && updateList.equalsIgnoreCase("true")) {
                if (searchPattern == null) {
                    searchPattern = "*";
                }
                DomainHandler.updateDomainDatas(domainName, loginId,
                                                new String[] { "Computer" });
            }
            // query
            String tableName = "ADSMComputerGeneralDetails";
            Column column = Column.getColumn(tableName, "COMPUTER_NAME");
            Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0);
            
            criteria= criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,0));
           
            if (searchPattern != null && updateList == null) {
                criteria = criteria.and(new Criteria(column, searchPattern,
                        2, false));
            }
            Criteria ouCrit = null;
            if(authOUList!=null){
            	ouList = EscapeUtil.getEscapedOUDNList(authOUList);
            }else{
            	ouList=HelpdeskUtil.getEscapedOUDNList(domainName,loginId);
            }          
            if(ouList!=null && !ouList.isEmpty()){
               for(int i=0;i<ouList.size();i++){
               	String ouDN=(String)ouList.get(i);
               	Criteria crite = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11);
               	if(ouCrit==null){
               		ouCrit=crite;
               	}else{
               	   ouCrit=ouCrit.or(crite);
               	}
               }
               criteria = criteria.and(ouCrit);
            }   
            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if(criteria!=null)
            {
                sq.setCriteria(criteria);
            }
            Column countColumn = Column.getColumn(null, "*");
            sq.addSelectColumn(countColumn.count());
            ret = DBUtil.getCount(sq);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret != null ? ret : 0;
    }

    public static DataObject getComputers(String defaultNamingContext,
                                          String searchPattern, int startIndex,
                                          int numOfObjects, Long loginId)
    {
    	return getComputers(defaultNamingContext,searchPattern,startIndex,numOfObjects,loginId,null);
    }    	    
    
    public static DataObject getComputers(String defaultNamingContext,
                                          String searchPattern, int startIndex,
                                          int numOfObjects, Long loginId,ArrayList authOUList) {
        DataObject dataObj = null;
        try {
            Integer reportId = 1022;
            Long ret = ReportHandler.getRecentlyGeneratedReports(reportId,
                                                                 loginId);
            String domainName = DomainUtil.getDomainName(defaultNamingContext);
            if(ret == null)
            {
                init(domainName,defaultNamingContext, reportId);
            }
            // query
	        String tableName = "ADSMComputerGeneralDetails";
	        Column column = Column.getColumn(tableName, "COMPUTER_NAME");
	        Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0);
	        criteria= criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,0));
            if (searchPattern != null) {
                criteria = criteria.and(new Criteria(column, searchPattern,
                        2, false));
            }
            Criteria ouCrit = null;
			ArrayList ouList = null;
			if(authOUList!=null){
				ouList = EscapeUtil.getEscapedOUDNList(authOUList);
			}else{
				ouList=HelpdeskUtil.getEscapedOUDNList(domainName,loginId);
			}
			if(ouList!=null && !ouList.isEmpty())
			{                         
				for(int i=0;i<ouList.size();i++){
					String ouDN=(String)ouList.get(i);
					Criteria crite = new Criteria(Column.getColumn(tableName,"DISTINGUISHED_NAME"),ouDN,11);
					if(ouCrit==null){
						ouCrit=crite;
					}else{
					   ouCrit=ouCrit.or(crite);
					}
				}
				criteria = criteria.and(ouCrit);
			}
	            SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
            if(criteria!=null)
            {
                sq.setCriteria(criteria);
            }
            sq.addSortColumn(new SortColumn(tableName,
                                            "COMPUTER_NAME",
                                            true));
            Range range = new Range(startIndex, numOfObjects);
            sq.setRange(range);
            sq.addSelectColumn(Column.getColumn(tableName,"OU_NAME"));
            sq.addSelectColumn(Column.getColumn(tableName,"OBJECT_GUID"));
	        sq.addSelectColumn(Column.getColumn(tableName,"DISTINGUISHED_NAME"));
	        sq.addSelectColumn(Column.getColumn(tableName,"SID_STRING"));
	        sq.addSelectColumn(column);
	        dataObj = CommonUtil.getPersistence().get(sq);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataObj;
    }
    
    public static String getDN(String sid, String domainName)
	{
		String dn = null;
		try{
			String tableName = "ADSMComputerGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),sid,0);
			crit=crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
			DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				dn = (String) r.get("COMPUTER_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dn;
		
	}
    
    public static String getDistinguishedName(String sid, String domainName)
	{
		String dn = null;
		try{
			String tableName = "ADSMComputerGeneralDetails";
			Criteria crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),sid,0);
			crit=crit.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0));
			DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				dn = (String) r.get("DISTINGUISHED_NAME");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return dn;
		
	}
    
	public static String getName(String sid, String path, String domainName) {
		String serverTable = null;
		try{
			String tableName = "ADSMComputerGeneralDetails";
			Criteria crit = null;
			if (sid== null  ||  sid.length() == 0) {
				int start = path.indexOf("\\");
				int end = path.indexOf("\\", start + 2);
				if (end == -1 && path.indexOf(".") != -1) {
					end = path.indexOf(".");
				} else if (end == -1) {
					end = path.length();
				}

				String server = path.substring(start + 2, end);
				crit = new Criteria(Column.getColumn(tableName,"COMPUTER_NAME"), server,0);
				crit = crit.or(new Criteria(Column.getColumn(tableName,"DNS_NAME"), server,0));
				serverTable = server + "_" + domainName;
				// keep the table name short enough before the "_SERVER" suffix is added
				if (serverTable.length() > 55) {
					serverTable = serverTable.substring(0, 55);
				}
				serverTable = serverTable + "_SERVER";
				serverTable = CommonUtil.escapedTableName(serverTable);
			} else{
				crit = new Criteria(Column.getColumn(tableName,"SID_STRING"),sid,0);
			}
			DataObject obj = CommonUtil.getPersistence().get(tableName,crit);
			if(!obj.isEmpty()){
				Row r = obj.getFirstRow(tableName);
				 sid	=  (String) r.get("SID_STRING");
				int index = sid.lastIndexOf("-");
				index = index + 1;
				String rid = sid.substring(index, sid.length());
				serverTable = domainName + "_SERVER_" + rid;
				serverTable = CommonUtil.getValidTableName(serverTable);
			}
			// table names must not start with a digit
			if (Character.isDigit(serverTable.charAt(0))) {
				serverTable = "dynamic_" + serverTable;
			}

		} catch (Exception e) {
 			e.printStackTrace();
 		}
		
		return serverTable;
	}
          
	public static HashMap getSharesListForServers(ArrayList inputsList, Long loginId, String domainName)
			{
		
		HashMap<String, ArrayList> serverVsShares = new HashMap<String, ArrayList>();
		String pathName = null;
		try{
			String domainDNSName = DomainHandler.getDomainDNSName(domainName);
			for (Iterator it = inputsList.iterator(); it.hasNext();) {
				
				Hashtable inputValues = (Hashtable) it.next();
				pathName = (String) inputValues.get("INPUT_NAME");
			    if (FileServerMgmtUtil.getFolderType(pathName).equalsIgnoreCase(
			            "SERVER")) {
			        String serverName = FileServerMgmtUtil
			                .getServerForFolder(pathName);
			        if (serverName.toLowerCase().endsWith(domainDNSName.toLowerCase())) {
			            serverName = (serverName.toLowerCase()).substring(0, (serverName
			                    .toLowerCase()).indexOf(domainDNSName.toLowerCase()) - 1);
			        }

			        ArrayList list = ComputerHandler.getSharedFolders("",
			                loginId, serverName, domainName, "true");
			        ArrayList sharesList = new ArrayList();
			        for (int j = 0; j < list.size(); j++) {
			            Hashtable listProps = (Hashtable) list.get(j);
			            String shareName = (String) listProps.get("Name");
			            String path = (String) listProps.get("Location");
			            sharesList.add(path);
			        }
			        serverVsShares.put(pathName,sharesList);
			    }
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return serverVsShares;
}
    
    public static ArrayList getSharedFolders(String defaultNamingContext, Long loginId,String serverName,String updateList)
    {
    	return getSharedFolders(defaultNamingContext,loginId,serverName,null,updateList);
    }

	public static ArrayList getSharedFolders(String defaultNamingContext, Long loginId,String serverName, String domainName,
                                             String updateList) {
                                            	
        String[] keyProps = new String[] { "SHARE_NAME", "LOCATION",
                "HOST_COMPUTER", "LOCAL_PATH", "DESCRIPTION", "MAX_USER_COUNT",
                "CURRENT_USER_COUNT" };
        String[] ldapProps = new String[] { "Name", "Location",
                "Host Computer", "Local Path", "Description",
                "Max User Count", "Current User Count" };
        ArrayList list = null;
		try {
            if (domainName == null) {
                domainName = DomainInfoCache.getInstance()
                        .getDefaultNamingContextVsDomainName().get(defaultNamingContext);
            }
            if (updateList != null) {
                Properties prop1 = ADHandler.getSharesForServer(domainName,
                        loginId, serverName);
                ArrayList updatedProp = (ArrayList) prop1.get("shares");
                if (updatedProp != null) {
                    Criteria crit = new Criteria(Column.getColumn(
                            "ADSMShareGeneralDetails", "HOST_COMPUTER"),
                            new String[] { serverName,
                                    (serverName + "." + domainName) },
                            8);
                    DataObject dataObj = CommonUtil.getPersistence().get(
                            "ADSMShareGeneralDetails", crit);
                    updateList(dataObj, crit, "ADSMShareGeneralDetails",
                            "LOCATION", updatedProp, keyProps, ldapProps);
                }
            }
            list = getSharesList("ADSMShareGeneralDetails", serverName,
                    domainName);
            if (list == null || list.size() <= 0) {
                Properties prop = ADHandler.getSharesForServer(domainName,
                        loginId, serverName);
                ArrayList sharePropList = (ArrayList) prop.get("shares");
                if (sharePropList != null) {
                    for (int i = 0; i < sharePropList.size(); i++) {
                        Properties shareVsLocation = new Properties();
                        Properties shareProp = (Properties) sharePropList.get(i);
                        ArrayList values = (ArrayList) shareProp.get("Name");
            			shareVsLocation.put("SHARE_NAME", values.get(0));
                        ArrayList values1 = (ArrayList)shareProp.get("Location");
                        Object propValue = "-";
            			if(!values1.isEmpty() && values1.get(0) != null){
                            propValue = values1.get(0);
                        }
                        shareVsLocation.put("LOCATION", propValue);
            			values = (ArrayList)shareProp.get("Host Computer");
            			propValue = "-";
            			if(!values.isEmpty() && values.get(0) != null){
                            propValue = values.get(0);
                        }
                        shareVsLocation.put("HOST_COMPUTER",propValue);
            			values = (ArrayList)shareProp.get("Local Path");
            			propValue = "-";
                        if(!values.isEmpty() &&  values.get(0) != null){
                            propValue = values.get(0) ;
                        }
                        shareVsLocation.put("LOCAL_PATH",propValue);
            			values = (ArrayList)shareProp.get("Description");
            			propValue = "-";
            			if( !values.isEmpty()  && values.get(0) != null)
                        {
                                propValue = values.get(0);
                        }
            			shareVsLocation.put("DESCRIPTION",propValue);
            			values = (ArrayList)shareProp.get("Max User Count");
                        long maxUserCount = -1;
            			if(!values.isEmpty() && values.get(0) != null){
                            maxUserCount = (Long.valueOf( (String)values.get(0) ) ).longValue();
                        }
            			shareVsLocation.put("MAX_USER_COUNT",maxUserCount);
            			
            			values = (ArrayList)shareProp.get("Current User Count");
                        long currentUserCount = 0;
            			if(!values.isEmpty() &&  values.get(0) != null){
                            currentUserCount = (Long.valueOf( (String)values.get(0) ) ).longValue();
                        }
            			shareVsLocation.put("CURRENT_USER_COUNT",currentUserCount);
            			
            			ADViewerUtil.addACLS("ADSMShareGeneralDetails", keyProps, shareVsLocation);
                    }

                }
				list = getSharesList("ADSMShareGeneralDetails", serverName,domainName);
			}

		} catch (Exception e) {
			      e.printStackTrace();
		      }
                  
				return list;
                }

    public static void updateList(DataObject dataObj, Criteria crit,
                                  String tableName, String keyColumnName,
                                  ArrayList updatedProp, String[] keyProps,
                                  String[] ldapProps) {
        try {
            String[] keyValues = new String[updatedProp.size()];
            for (int i = 0; i < updatedProp.size(); i++) {
                Properties newProp = (Properties) updatedProp.get(i);
                Row r = new Row(tableName);
                for (int j = 0; j < keyProps.length; j++) {
                    Object values = newProp.get(ldapProps[j]);
                        String val = null;
                        if (values instanceof List) {
                            ArrayList list = (ArrayList) values;
                            if(list != null && list.size()!=0){
                                val = (String) list.get(0);
                            }
                        } else {
                            val = (String) values;
                    }
                    if (keyProps[j].equalsIgnoreCase(keyColumnName)) {
                        keyValues[i] = val;
                        r.set(keyProps[j], val);
                    } else if ((keyProps[j].equalsIgnoreCase("MAX_USER_COUNT") || keyProps[j].equalsIgnoreCase("CURRENT_USER_COUNT")) && val != null ) {
                        r.set(keyProps[j], Long.valueOf(val));
                    }
                    else {
                        r.set(keyProps[j], val);
                    }

                }
                Criteria crit1 = new Criteria(Column.getColumn(tableName,
                        keyColumnName), keyValues[i], 0);
                Row oldRow = dataObj.getRow(tableName, crit1);
                if (oldRow == null) {
                    dataObj.addRow(r);
                } else {
                    for (int j = 0; j < keyProps.length; j++) {
                        oldRow.set(keyProps[j], r.get(keyProps[j]));
                    }
                    dataObj.updateRow(oldRow);
                }

                CommonUtil.getPersistence().update(dataObj);
            }
            Criteria deleteCrit = crit.and(new Criteria(Column.getColumn(
                    tableName, keyColumnName), keyValues, 9));

            CommonUtil.getPersistence().delete(deleteCrit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static ArrayList getSharesList(String tableName,
                                          String serverName, String domainName) {
        ArrayList list = new ArrayList();
        try {
            Criteria crit = new Criteria(Column.getColumn(tableName,
                    "HOST_COMPUTER"), new String[] { serverName,
                    (serverName + "." + domainName) }, 8);
            DataObject dataObj = CommonUtil.getPersistence().get(tableName,
                    crit);
            for (Iterator it = dataObj.getRows(tableName); it.hasNext();) {
                Hashtable shareVsLocation = new Hashtable();

                Row r = (Row) it.next();
                shareVsLocation.put("Name", (String) r.get("SHARE_NAME"));
                shareVsLocation.put("Location", (String) r.get("LOCATION"));
                list.add(shareVsLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public static ArrayList getSubnets(String defaultNamingContext, Long loginId,String updateList)
    {
    	String[] keyProps = new String[]{"SUBNET_NAME","DISTINGUISHED_NAME","OBJECT_GUID","DOMAIN_NAME"};
    	ArrayList list = null;
    	try{
	        if (updateList!=null)
			{
				ArrayList subnetList = ADHandler.getAllSubnets(defaultNamingContext, loginId);
                Criteria crit = new Criteria(Column.getColumn(
                        "ADSMSubnetGeneralDetails", "DOMAIN_NAME"),
                        defaultNamingContext, 0);

                DataObject dataObj = CommonUtil.getPersistence().get(
                        "ADSMSubnetGeneralDetails", crit);
				updateList(dataObj,crit,"ADSMSubnetGeneralDetails","OBJECT_GUID",subnetList,keyProps,keyProps);	
   			}
			list = getSubnetList("ADSMSubnetGeneralDetails",defaultNamingContext);
			if(list == null || list.size()<= 0){
				ArrayList subnetList = ADHandler.getAllSubnets(defaultNamingContext, loginId);
				for (int i = 0; i < subnetList.size(); i++) 
                {
					Properties subnetProperties = (Properties) subnetList.get(i);
					ADViewerUtil.addACLS("ADSMSubnetGeneralDetails",keyProps, subnetProperties);
				}
				list = getSubnetList("ADSMSubnetGeneralDetails",defaultNamingContext);
			}

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	
        return list;
    }

    public static ArrayList getSubnetList(String tableName,
			String domainName)
    {
		ArrayList list = new ArrayList();
		try
		{
			Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName , 0);
			DataObject dataObj = CommonUtil.getPersistence().get(tableName,crit);
			for(Iterator it = dataObj.getRows(tableName);it.hasNext();){
				Hashtable shareVsLocation = new Hashtable();

				Row r = (Row)it.next();
				shareVsLocation.put("name", (String)r.get("SUBNET_NAME"));
				shareVsLocation.put("distinguishedName", (String)r.get("DISTINGUISHED_NAME"));
				shareVsLocation.put("objectGuid", (String)r.get("OBJECT_GUID"));
				list.add(shareVsLocation);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return list;
     }

    public static String getSubnetDistinguishedName(String guid)
    {
        String dn = null;
        try {
            String tableName = "ADSMSubnetGeneralDetails";
            Criteria crit = new Criteria(Column.getColumn(tableName,
                    "OBJECT_GUID"), guid, 0);
            DataObject obj = CommonUtil.getPersistence().get(tableName,
                    crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                dn = (String) r.get("DISTINGUISHED_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dn;
    }

    public static String getSubnetName(String guid)
    {
        String dn = null;
        try {
            String tableName = "ADSMSubnetGeneralDetails";
            Criteria crit = new Criteria(Column.getColumn(tableName,
                    "OBJECT_GUID"), guid, 0);
            DataObject obj = CommonUtil.getPersistence().get(tableName,
                    crit);
            if (!obj.isEmpty()) {
                Row r = obj.getFirstRow(tableName);
                dn = (String) r.get("SUBNET_NAME");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dn;
    }

    
   	   
	public static DataObject getSubnetListDO(String tableName,String domainName,Long loginId,String update,int startIndex,int numOfObjects)
	{
		DataObject dataObj = null;
    	String[] keyProps = new String[]{"SUBNET_NAME","DISTINGUISHED_NAME","OBJECT_GUID","DOMAIN_NAME"};
   	 	try{
   	 		if(update.equalsIgnoreCase("true")){
   	 			ArrayList subnetList = ADHandler.getAllSubnets(domainName, loginId);
				for (int i = 0; i < subnetList.size(); i++) 
                {
					Properties subnetProperties = (Properties) subnetList.get(i);
					ADViewerUtil.addACLS("ADSMSubnetGeneralDetails",keyProps, subnetProperties);
				}
   	 		}

   	 		Criteria crit = new Criteria(Column.getColumn(tableName, "DOMAIN_NAME"),domainName , 0);
	        SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
	        sq.addSelectColumn(Column.getColumn(tableName, "*"));
            if (crit != null) {
                sq.setCriteria(crit);
            }
	        if(startIndex!=-1)
			{
				sq.setRange(new Range(startIndex,numOfObjects));
			}
            sq.addSortColumn(new SortColumn(Column
                    .getColumn("ADSMSubnetGeneralDetails", "SUBNET_NAME"),
                    Boolean.TRUE.booleanValue()));
			dataObj = CommonUtil.getPersistence().get(sq);
   	 		if(!update.equalsIgnoreCase("true") && dataObj.size(tableName)<= 0)
            {
   	 		    ArrayList subnetList = ADHandler.getAllSubnets(domainName, loginId);
   	 		    for (int i = 0; i < subnetList.size(); i++) 
                {
                    Properties subnetProperties = (Properties) subnetList.get(i);
                    ADViewerUtil.addACLS("ADSMSubnetGeneralDetails",keyProps, subnetProperties);
                }
   	 		    dataObj = CommonUtil.getPersistence().get(sq);
            }
			
   	 	}catch(Exception e){
   	 		e.printStackTrace();
   	 	}

		return dataObj;
	}  

	 public static Integer getSubnetCount(String tableName,String domainName){
	    	Connection connection = null;
			DataSet dataSet = null;
	        Integer count = 0;
	        try{
	               Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"),domainName,0);
	            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
	                  if(criteria!= null)
	                   {
	                     query.setCriteria(criteria);
	                    }
					   Column countColumn = Column.getColumn(null, "*");
	                query.addSelectColumn(countColumn.count());
					connection = RelationalAPI.getInstance().getConnection();
					dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
					
					while(dataSet.next()){
						count = (Integer)dataSet.getValue(1);
					}
	              
	        } catch(Exception e){
	           e.printStackTrace();
	        
	        } finally{
				DBUtil.closeDataSetAndConnection(dataSet, connection);
			}
			
	      return count;
	   }
	 
	 public static ArrayList getComputerList(String domainName, String searchPattern, int startIndex, int numOfObjects,
				ArrayList ouList, HashMap ouAndExcludeMap, String[] resultColumns, String sortColumn,
				String sortOrder, String[] searchColumns, ArrayList<String> customSearchColumns, Criteria filterTextCriteria, boolean isMobileRequest, AdventNetResourceBundle rb, long loginId) {
	        
		    ArrayList computerList = new ArrayList();
		    String tableName = "ADSMComputerGeneralDetails";
	        DataObject dataObj = getComputerDO(domainName, searchPattern, startIndex, numOfObjects, ouList, ouAndExcludeMap, resultColumns, sortColumn, sortOrder, searchColumns, customSearchColumns, filterTextCriteria);
	        try{
	            if(!dataObj.isEmpty() && isMobileRequest){
	            	computerList = CommonUtil.getList(dataObj,resultColumns, tableName);
	            }
	            else if(!dataObj.isEmpty() && !isMobileRequest){
	            	
	            	Iterator iterator = dataObj.getRows(tableName);
		            while (iterator.hasNext()) {
		                Row r = (Row) iterator.next();
		                Properties props = new Properties();
		                for (int i = 0; i < resultColumns.length; i++) {
		                    String columnName = resultColumns[i];
		                    if (r.get(columnName) != null) {
		                    	props.put(columnName, SingleObjectModificationUtil.getvalue(rb, columnName, r.get(columnName).toString(), Long.valueOf(loginId)));
		                    }
		                    else
		                    {
		                    	props.put(columnName, "-");
		                    }
		                }
		                computerList.add(props);

	            	}
	            }
	        }
	        catch(Exception e){
	        	e.printStackTrace();
	        }
	        return computerList;
	    }
	 
	 public static DataObject getComputerDO(String domainName, String searchPattern, int startIndex, int numOfObjects,
				ArrayList ouList, HashMap ouAndExcludeMap, String[] resultColumns, String sortColumn,
				String sortOrder, String[] searchColumns, ArrayList<String> customSearchColumns, Criteria filterTextCriteria) {
	        DataObject dataObj = null;
	        if (sortColumn == null) {
	            sortColumn = "COMPUTER_NAME";
	        }
	        try {
	        	String baseTable = "ADSMComputerGeneralDetails";
	            String joinTable = "ADSMComputerCustomDetails";
	            Criteria criteria = new Criteria(Column.getColumn(baseTable,"DOMAIN_NAME"), domainName, 0);
	            if (searchPattern != null && !(searchPattern = searchPattern.trim()).equals("")) {
	    			Criteria searchCrit = null;
	    			for (int i = 0; i < searchColumns.length; i++) {

	    				String tableName = customSearchColumns!=null && customSearchColumns.contains(searchColumns[i]) ? joinTable : baseTable;

	    				if (i == 0) {
	    					searchCrit = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false);
	    				} else {
	    					searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false));
	    				}

	    			}
	    			criteria = criteria.and(searchCrit);

	    		} else if (filterTextCriteria != null) {
	    			criteria = criteria.and(filterTextCriteria);
	    		}
	            if(ouList != null && !ouList.isEmpty()) 
	            {
	            	Criteria ouCrit = null;
	            	if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
	            	{
	                	ouCrit = OUUtil.getOUCriteriaForExludedOus(baseTable,ouAndExcludeMap);
	            	}
	            	else
	            	{
	    				ouCrit = OUUtil.getOUCriteriaWithEndsWITH(baseTable, (ArrayList)ouList.get(0));
	            	}
					criteria = criteria.and(ouCrit);
	            }  
	            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
	            if (customSearchColumns != null && !customSearchColumns.isEmpty()) {
	    			query.addJoin(new Join(baseTable, joinTable, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	    		}
	            criteria= criteria.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1,0));
	            if(criteria!=null)
	            {
	                query.setCriteria(criteria);
	            }
	            boolean ascending = (sortOrder == null) ? true : (!(sortOrder.equals("descending")));
	            sortColumn = sortColumn.toUpperCase();
	            if(Arrays.asList(resultColumns).contains(sortColumn)){
	            	query.addSortColumn(new SortColumn(baseTable, sortColumn, ascending));
	            }
	            if (startIndex != -1) {
	                query.setRange(new Range(startIndex, numOfObjects));
	            }
	            for (int i = 0; i < resultColumns.length; i++) {
	            	query.addSelectColumn(Column.getColumn(baseTable, resultColumns[i]));
	    		}
	            query.addSelectColumn(Column.getColumn(baseTable, "UNIQUE_ID"));
	            dataObj = CommonUtil.getPersistence().get(query);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        return dataObj;
	    }
	 
	 public static Integer getComputerCount(String domainName,String searchPattern, Long loginId, String updateList,AdventNetResourceBundle rb)
		{
		 	String[] searchColumns = {"COMPUTER_NAME"};
			if (updateList != null && updateList.equalsIgnoreCase("true")) 
			{
				searchPattern = null;
				DomainHandler.updateDomainDatas(domainName, loginId,
						new String[] { "Computer" });
			}
			return getComputerCount(domainName, searchPattern, null, null, null, searchColumns, null, null);
		}
	 
	 public static Integer getComputerCount(String domainName, String searchPattern, ArrayList ouList, HashMap ouAndExcludeMap, Criteria inputCrit, String[] searchColumns, ArrayList<String> customSearchColumns, Criteria filterTextCriteria){

		  	Integer count = 0;
		  	try{
		  		String baseTable = "ADSMComputerGeneralDetails";
	            String joinTable = "ADSMComputerCustomDetails";
	            Criteria criteria = new Criteria(Column.getColumn(baseTable, "DOMAIN_NAME"), domainName, 0);
	    		if (searchPattern != null && !(searchPattern = searchPattern.trim()).equals("")) 
	    		{
	        		Criteria searchCrit = null;
	        		for (int i = 0; i < searchColumns.length; i++) 
	        		{			
	        			String tableName = customSearchColumns!=null && customSearchColumns.contains(searchColumns[i]) ? joinTable : baseTable;
	            		if (i == 0) {
	        				searchCrit = new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false);
	        			} else {
	        				searchCrit = searchCrit.or(new Criteria(Column.getColumn(tableName, searchColumns[i]), searchPattern, 2, false));
	        			}			
	        		}
	        		criteria = criteria.and(searchCrit);
	        		
	    		} else if ( filterTextCriteria != null ){
	    			criteria = criteria.and(filterTextCriteria);
	    		}
	    		if(ouList != null && !ouList.isEmpty()) 
	            {
	            	Criteria ouCrit = null;
	            	if(ouAndExcludeMap != null && !ouAndExcludeMap.isEmpty())
					{
						ouCrit = OUUtil.getOUCriteriaForExludedOus(baseTable,ouAndExcludeMap);
					}
					else
					{
						ouCrit = OUUtil.getOUCriteriaWithEndsWITH(baseTable, (ArrayList)ouList.get(0));
					}
	            	criteria = criteria.and(ouCrit);
	            }
	            SelectQuery query = new SelectQueryImpl(Table.getTable(baseTable));
	            if (customSearchColumns != null && !customSearchColumns.isEmpty()) {
	    			query.addJoin(new Join(baseTable, joinTable, new String[] { "UNIQUE_ID" }, new String[] { "UNIQUE_ID" }, 1));
	    		}
	            if(inputCrit != null){
	            	criteria = inputCrit;
	            }
	            criteria= criteria.and(new Criteria(Column.getColumn(baseTable, "IS_DELETED"), 1,0));
	            if(criteria!= null){
	            	query.setCriteria(criteria);
	            }
				Column countColumn = Column.getColumn(null, "*");
	            query.addSelectColumn(countColumn.count());
	            Integer tempCount = DBUtil.getCount(query);
				if(tempCount != null){
					count = tempCount;
				}
		  	}
		  	catch(Exception e){
		  		e.printStackTrace();
		  	}
		  	return count;
		}
	 
	 public static HashMap getComputerDetails(Iterator it, String password , boolean isExecution, Integer wfNotificationTypeId) {
			HashMap userProperties = new HashMap();
			JSONObject domainVsAttributeList = new JSONObject();
			JSONObject domainNameVsObjectGuids = new JSONObject();
			JSONObject objectGuidVsAttributeValues = new JSONObject();
			try {
				ArrayList<String> list = new ArrayList<String>();
				while (it.hasNext()) {
					list.add((String) it.next());
				}
				String[] objectGuid = list.toArray(new String[list.size()]);
				Criteria crit = new Criteria(Column.getColumn(
						"ADSMComputerGeneralDetails", "OBJECT_GUID"), objectGuid,
						8);
				DataObject dataObj = CommonUtil.getPersistence().get(
						"ADSMComputerGeneralDetails", crit);
				HashMap prop = null;
				Iterator iterator = dataObj
						.getRows("ADSMComputerGeneralDetails");
				ArrayList guids = new ArrayList();
				while (iterator.hasNext() && wfNotificationTypeId != null) {
					Row r = (Row) iterator.next();
					String objectGuidStr = (String) r.get("OBJECT_GUID");
					String domainName = (String) r.get("DOMAIN_NAME");
					if(!domainVsAttributeList.has(domainName)) {
						domainVsAttributeList.putOpt(domainName, NotificationTemplateHandler.getMailOrMobileAttributeList(domainName, wfNotificationTypeId));
					}
					if (domainNameVsObjectGuids.has(domainName)) {
						guids = (ArrayList) domainNameVsObjectGuids.get(domainName);
						guids.add(objectGuidStr);
					} else {
						guids = new ArrayList();
						guids.add(objectGuidStr);
					}
					domainNameVsObjectGuids.putOpt(domainName, guids);
				}
				objectGuidVsAttributeValues = NotificationTemplateHandler
						.getMailMobileAttributeValuesObj(
								CommonUtil.ADMIN_LOGIN_ID, domainVsAttributeList,
								domainNameVsObjectGuids, "Computer", wfNotificationTypeId);
				iterator = dataObj.getRows("ADSMComputerGeneralDetails");
				while (iterator.hasNext()) {
					String computerName = "";
					String mail = "";
					String mobile = "";
					String manager = "";
					Row r = (Row) iterator.next();
					String objectGuidStr = (String) r.get("OBJECT_GUID");
					prop = null;
					if (!userProperties.containsKey(objectGuidStr)) {
						userProperties.put(objectGuidStr, new HashMap());
					}
					prop = (HashMap) userProperties.get(objectGuidStr);
					if (r.get("SAM_ACCOUNT_NAME") != null) {
						computerName = (String) r.get("SAM_ACCOUNT_NAME");
					}
					if (r.get("MANAGER") != null) {
						manager = (String) r.get("MANAGER");
					}
					if (objectGuidVsAttributeValues.has(objectGuidStr)
							&& objectGuidVsAttributeValues.get(objectGuidStr) != null && wfNotificationTypeId == NotificationConstants.MAIL_TYPE_ID) {
						mail = (String) objectGuidVsAttributeValues
								.get(objectGuidStr);
					}
					if (objectGuidVsAttributeValues.has(objectGuidStr)
							&& objectGuidVsAttributeValues.get(objectGuidStr) != null && wfNotificationTypeId == NotificationConstants.SMS_TYPE_ID) {
						mobile = (String) objectGuidVsAttributeValues.get(objectGuidStr);
					}
					prop.put("admp.common.attrib_disp_name.password", password);
					prop.put("jsp.login.user_name", computerName);
					prop.put("mail", mail);
					prop.put("mobile", mobile);
					prop.put("admp.workflow.notification.macros.Manager", manager);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userProperties;
		}
	 
	 public static String getComputerGUID(Properties ldapvsvalueprops, String domainName,Boolean nativeCheckNeeded){
		 return getComputerGUID(ldapvsvalueprops,domainName, nativeCheckNeeded, new ArrayList());
	 }
	 
	public static String getComputerGUID(Properties ldapvsvalueprops, String domainName,Boolean nativeCheckNeeded,ArrayList dnName){
		 //get Computer guid from ADSMComputerGeneralDetails by comparing ldap prop values with column values.
		 // if not get Computer guid from AD by comparing ldap prop values with AD values
		  
         String guid = "";
         String[] keyLdapNames = {"sAMAccountName","name","distinguishedName"};
         String[] keyColumnNames = {"SAM_ACCOUNT_NAME","COMPUTER_NAME","DISTINGUISHED_NAME"};
         try{
        	  // try to get computer guid from ADSMComputerGeneralDetails table
        	 String tableName = "ADSMComputerGeneralDetails";
             Criteria criteria = new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0);
             Criteria searchCrit = null;
             for(int i=0; i< keyLdapNames.length; i++){
                 for(Object key: ldapvsvalueprops.keySet())
                 {
                         String ldapName = key.toString();
                         if(ldapName.equalsIgnoreCase(keyLdapNames[i]))
                         {
                             String searchString;
                             if(ldapName.equalsIgnoreCase("sAMAccountName"))
                             {
                            	 searchString =  (ldapvsvalueprops.get(key).toString().endsWith("$"))?(String)(ldapvsvalueprops.get(key)) : ldapvsvalueprops.get(key)+"$";
                             }
                             else
                             {
                            	 searchString = ldapvsvalueprops.getProperty(ldapName);
                             }
                             if(searchString == null || searchString.equalsIgnoreCase("") )
                             {
                                 continue;
                             }
                             else
                             {
                            	 searchCrit = new Criteria(Column.getColumn(tableName,keyColumnNames[i]),searchString,  0,false);
                                 break;
                             }
                         }
                 }
                 if( searchCrit != null ) break;
             }
            	 if(searchCrit == null){
            	 return null;
             }
            	 criteria =  criteria.and(searchCrit);
     		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
     		if(criteria != null){
     			query.setCriteria(criteria);
     		}
             query.addSelectColumn(Column.getColumn(tableName, "OBJECT_GUID"));
             query.addSelectColumn(Column.getColumn(tableName, "DISTINGUISHED_NAME"));
             query.addSelectColumn(Column.getColumn(tableName, "UNIQUE_ID"));
     		DataObject dataObj = CommonUtil.getPersistence().get(query);
     	    if(!dataObj.isEmpty()){
     	    	guid = (String) dataObj.getFirstRow("ADSMComputerGeneralDetails").get("OBJECT_GUID");
     	    	dnName.add((String) dataObj.getFirstRow("ADSMComputerGeneralDetails").get("DISTINGUISHED_NAME"));
   			      return guid;
     	    }
     	    // if computer not found in ADSMComputerGeneralDetails check in AD based on nativeCheckNeeded
     	    if(nativeCheckNeeded) {
     	    	 String searchString = "(&(objectClass=Computer)";
     	    	 for(Object key: ldapvsvalueprops.keySet())
                 {
                	 String value;
             	    String ldapName = key.toString();
             	    if(ldapName.equalsIgnoreCase("sAMAccountName"))
             	    {
             	    	value =  (ldapvsvalueprops.get(key).toString().endsWith("$"))?(String)(ldapvsvalueprops.get(key)) : ldapvsvalueprops.get(key)+"$";
             	    }
             	    else
             	    {
             	    	value =  (String)ldapvsvalueprops.get(key);
             	    }
                	   searchString += "("+key+"="+escapeLdapFilterValue(value)+")";
                 }
     	    	 searchString += ")";
     	    	 ArrayList obj = ADHandler.getObjectsWithOutListener(HDTDomainHandler.getConfiguredValues(domainName,CommonUtil.ADMIN_LOGIN_ID), DomainUtil.getDefaultNamingContext(domainName),new ArrayList(Arrays.asList(new String[] { "objectGUID" })), searchString);
	             Properties userProps = (Properties) obj.get(0);
	             guid = (String)(((ArrayList)userProps.get("objectGUID")).get(0));
     	    }
             
		  }
		 catch(Exception e)
         {
                e.printStackTrace();
         }
		 return guid;
		 
	 }

	// escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeLdapFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\u0000':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}

	public static boolean isComputerAuthorized(String sid, String domainName,Hashtable delegatedDomainOUMap){
		try{
			String tableName = "ADSMComputerGeneralDetails";
            Criteria criteria = new Criteria(Column.getColumn(tableName,"SID_STRING"), sid, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0));
            criteria= criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,0));
            DataObject dataObj  =  CommonUtil.getPersistence().get(tableName,criteria);
            if(dataObj.isEmpty())
            {
            	return false;
            }
            Row r = dataObj.getFirstRow(tableName);
            String dn = (String)r.get("DISTINGUISHED_NAME");
            HashMap delegatedOUMap = null;
            if(delegatedDomainOUMap != null)
            {
            	delegatedOUMap = (HashMap)delegatedDomainOUMap.get(domainName);
            }
            return (HelpdeskUtil.isAuthorizedObject(dn,delegatedOUMap));
        
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean isSharePathAuthorized(String path, String domainName,Hashtable delegatedDomainOUMap)
	{
		try{
            String domainDNSName = DomainHandler.getDomainDNSName(domainName);
			String computerName = FileServerMgmtUtil.getServerForFolder(path);
	    	if(computerName.endsWith(domainDNSName))
	    	{
	    		computerName = computerName.substring(0,computerName.indexOf(domainDNSName)-1);
	    	}
			String tableName = "ADSMComputerGeneralDetails";
            Criteria criteria = new Criteria(Column.getColumn(tableName,"COMPUTER_NAME"), computerName, 0);
            criteria = criteria.and(new Criteria(Column.getColumn(tableName,"DOMAIN_NAME"), domainName, 0));
            criteria= criteria.and(new Criteria(Column.getColumn(tableName, "IS_DELETED"), 1,0));
            DataObject dataObj  =  CommonUtil.getPersistence().get(tableName,criteria);
            if(dataObj.isEmpty())
            {
            	return true;
            }
            Row r = dataObj.getFirstRow(tableName);
            String dn = (String)r.get("DISTINGUISHED_NAME");
            HashMap delegatedOUMap = null;
            if(delegatedDomainOUMap != null)
            {
            	delegatedOUMap = (HashMap)delegatedDomainOUMap.get(domainName);
            }
            return (HelpdeskUtil.isAuthorizedObject(dn,delegatedOUMap));
        
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	public static void getDFSNamespaces(String domainName, Long loginId,HashMap<String, ArrayList> domainVsNamespaces) {
		
		try {
			ManageDFSNamespaceList.getAllDFSNamespaces(domainName, loginId);
			ArrayList dfsNamespaces = ManageDFSNamespaceList
			.getDFSNamespaces(null, -1, -1, false);
			ArrayList<String> nameSpacesList = new ArrayList<String>();
			for(int j=0;j<dfsNamespaces.size();j++){
				Properties listProps = (Properties) dfsNamespaces.get(j);
				String path = (String) listProps.get(FileSystemConstant.ENTRY_PATH);
				nameSpacesList.add(path);
			}
			domainVsNamespaces.put(domainName,nameSpacesList);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
}
