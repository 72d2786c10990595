/*
 * Collects share permission entries for the selected servers, enriches each with account details
 * looked up by SID, filters them, indexes each one as an Elasticsearch document and sends preview
 * rows to the UI. executeTask (scheduled) and start (interactive) both do the same setup: create
 * the index, get an indexer, mark the generation as started, then start an Action thread plus an
 * UpdateAction. Action calls ADHandler.getAllShares once per input with this object as the
 * listener, and the results come back through addRow(Properties). Entries whose SID cannot be
 * resolved yet are parked in permissionsPropList, and Action waits for that list to drain before
 * it moves to the next input. The export methods pick an exporter from the report type and the
 * export settings.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.AdmpInput;
import com.adventnet.sym.adsm.common.server.LocalizedException;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.reports.ComputerHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportTask;
import com.adventnet.sym.adsm.common.server.reports.SIDCacheManager;
import com.adventnet.sym.adsm.common.server.util.DBUtil;
import com.adventnet.sym.adsm.common.server.util.ESUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.server.util.SchedulerUtil;
import com.adventnet.sym.adsm.common.server.util.SidTableUtil;
import com.adventnet.sym.adsm.common.webclient.export.ExportDataSource;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;
import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;
import com.manageengine.ads.fw.onpremise.elasticsearch.data.ESDocument;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharesListener extends AbstractNTFSReportsListener
{
	 /**
	  * Set on every interactive export from whether an export file password is configured. Because
	  * it is static, every instance of this class shares the same value.
	  */
	 private static boolean isPasswordPresent = false;
	
	 /**
	  * Maps a generationId to a Hashtable from guid to a small Hashtable that holds the generated
	  * tableKey value for that guid. createRows fills it and addRow and getUniqueId read it. It is
	  * static, so every listener instance shares it, and an entry stays until deRegisterMap
	  * removes that generation.
	  */
	 protected static Hashtable genIdTableKeyMap = new Hashtable();
	 
	 /**
	  * Holds copies of callback entries whose SID lookup returned null. addRow adds to it and
	  * addPermissions replays from it, both synchronized on this. Action.run reads its size while
	  * locked on the listener, which is this same object in both start paths.
	  */
	 protected ArrayList permissionsPropList = new ArrayList();
	 
	 /**
	  * Assigned and started right before the Action thread is started. Action.run calls shutDown on
	  * it once all inputs are processed.
	  */
	 UpdateAction updateAction ;
	 
	 /*
	  * List of filters for including or excluding users in the output
	 */
	 private String EVERYONE_WITH_FULCONTROL_FILTER = "11";
	 /**
	  * Along with the filter code just above, these codes are passed unchanged to the inherited
	  * getRefineResultFilterProps. Only that method gives them meaning.
	  */
	 private String PERMOF_SELECTED_ACCONTS_FILTER = "13";
	 private String PERMOF_SELECTED_GROUPS_MEMBERS_FILTER = "17";

	 /**
	  * Action.run sets this before each input's native call, and indexRecord stamps it as INPUT_ID
	  * on every document. Documents are therefore tagged with whichever input is being processed
	  * when the callback arrives.
	  */
	 protected Long inputId;
	 
	 /**
	  * Filled by both export paths from ListenerUtil.getInputValues. Its trusteesList entry is the
	  * per-input list handed to the exporters.
	  */
	 private HashMap inputHash = null;
	
	 @Override
	 public Long getCategoryId() {
		 // A new Long is built on every call, so compare the result with equals, not ==.
		return new Long(1061);
	 }
	
	 public boolean isResultViewOutputFilterAvailable() {
		return true;
	}

	@Override
	public boolean isPermissionColumnIncluded() {
		return true;
	}
	
	public String getOutputFilterLabelText() {
		// This is a resource bundle key, not display text. The caller localizes it.
		return "admp.reports.server_report.text.showing_servers_of";
	}
	
//	Unique Id used to insert the records in the ES index
	private int uniqueDocId =0;
	
	private JSONObject includeExcludeFilter = null;
	
	/**
	 * Action.run sets this from the include/exclude filter. addRow compares it with showOnly and
	 * exclude to drop entries by account status. Any other value, including the initial empty
	 * string, applies no status filter.
	 */
	private String isExcludeOrInclude = "";
	
	/**
	 * Intentionally empty. start still calls it, so the attribute list passes through unchanged.
	 */
	@Override
	protected void checkAttributeList(ArrayList attributeList) {
		
	}

	/**
	 * Left empty. In this class the per-input work is done by Action.run.
	 */
	@Override
	protected void doAction(String domainName, Long loginId, String dn,ArrayList attributeList, NativeListener listener) throws Exception {
		
	}

	/**
	 * Also empty. ADHandler.getAllShares inside Action.run takes the place of this hook.
	 */
	protected void doAction(String domainName, String directoryPath,
			String userDn, Long loginId, ArrayList attributeList,
			NativeListener listener) throws Exception {
		
	}

	/**
	 * If the bean's inputObjects list is non-empty and does not contain inputId, the criterion
	 * ANDed on INPUT_ID uses 0 instead of the requested id. For example, with inputObjects
	 * ["5","7"], the id "9" yields INPUT_ID with value 0, while "7" yields "7". An empty list
	 * always uses inputId. Any exception is printed, and crit is returned as it stood at that
	 * point.
	 */
	@Override
	public Criteria getReportResultFilterCriteria(HttpServletRequest request,
			DynaValidatorForm bean, Criteria crit, String inputId) {
		try
		{
			String columnName = "INPUT_ID";
			ArrayList inputObjects = (ArrayList)bean.get("inputObjects");
			if(!inputObjects.contains(inputId) && inputObjects.size() != 0)
			{
				if(crit == null)
				{
					crit = new Criteria(new Column(this.resultTableName, columnName),(Long.valueOf(0l)), 0);
				}
				else 
				{
					crit = crit.and(new Criteria(new Column(this.resultTableName, columnName),(Long.valueOf(0l)), 0));
				}
			}
			else
			{	
				if(crit == null)
				{
					crit = new Criteria(new Column(this.resultTableName, columnName), inputId, 0);
				}
				else 
				{
					crit = crit.and(new Criteria(new Column(this.resultTableName, columnName), inputId, 0));
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return crit;
	}

	/**
	 * tableKey SHARE_ID is the generated key column that createRows and getUniqueId track per
	 * guid. tempTableKey LOCATION is the column each multi-valued row gets set to the guid.
	 */
	public SharesListener() {
		tableKey = "SHARE_ID";
		tempTableKey = "LOCATION";
		attrKey = "Location";
	}

	
	/**
	 * Copies report configuration from the row. It loads the default bundle only when none is
	 * loaded yet, and calls setESIndexPattern after the report fields are set.
	 */
	@Override
	public void init(Row r)
	{
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		if(rb == null)
		{
			 rb = ResourceBundleMgr.getInstance().getBundle();
		}
		title = (String) r.get("REPORT_NAME");
		
		setESIndexPattern();
	}
	
	/**
	 * Unlike init(Row), this always reloads the bundle for the request's locale.
	 * request.getSession() creates a session if none exists. setGenerationId runs before
	 * setESIndexPattern, and start relies on that generationId.
	 */
	@Override
	public void init(HttpServletRequest request,Row r) {
		request.getSession();
		Locale locale = request.getLocale();
		rb = ResourceBundleMgr.getInstance().getBundle(locale);
		baseTableName = (String) r.get("BASE_TABLE_NAME");
		resultTableName = (String) r.get("RESULT_TABLE_NAME");
		reportId = (Integer) r.get("REPORT_ID");
		onClickText = (String) r.get("ONCLICK_TEXT");
		title = (String) r.get("REPORT_NAME");
		
		setGenerationId(request);
		setESIndexPattern();
	}
	
	
	/**
	 * The tableKey here is LOCATION, while this instance's own tableKey field is SHARE_ID.
	 */
	public Hashtable getQueueProps(){
		Hashtable tableProps = new Hashtable();

		tableProps.put("baseTableName", baseTableName);
		tableProps.put("resultTableName", resultTableName);
		tableProps.put("generationId", generationId);
		tableProps.put("resultHandling", "updateMultiValues");
		tableProps.put("tableKey", "LOCATION");
		return tableProps;
	}
	
	/**
	 * Creates a new Elasticsearch index from indexPattern and stores its name in indexName, which
	 * indexRecord uses for every document. If creation fails, indexName keeps its previous value
	 * and the failure is only printed.
	 */
	public void dropAndCreateTable()
	{
		try
		{ 
			indexName = ESUtil.createIndex(indexPattern);
			reportLogger.log(Level.INFO, "IndexName " + indexName + " used for generationId " + generationId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			String message = e.getMessage();
			System.out.println("Exception message :  "+message);
		}
	}
	
	public ArrayList getDBCustomizedValues(String columnName, String ldapName, Properties prop)
	{
		// Starts from the inherited conversion. The checks below are independent ifs, so a later
		// match replaces ret, and the permission branch wins over the column-name branches.
		ArrayList ret = super.getDBCustomizedValues(columnName, ldapName, prop);
		ArrayList values =(ArrayList)prop.get(ldapName);
		if(columnName.equalsIgnoreCase("MAX_USER_COUNT"))
		{
			// Both user counts parse the first string into a Long. An empty or missing value gives
			// an empty list, and a non-numeric string throws NumberFormatException to the caller.
			ret = new ArrayList();
			if(values != null && values.size()!=0)
				ret.add(new Long((String)values.get(0)));
		}
		if(columnName.equalsIgnoreCase("CURRENT_USER_COUNT"))
		{
			ret = new ArrayList();
			if(values != null && values.size()!=0)
				ret.add(new Long((String)values.get(0)));
		}
		if(columnName.equalsIgnoreCase("LOCAL_PATH"))
		{
			// A missing local path becomes "-" so the column is never empty.
			ret = new ArrayList();
			if(values != null && values.size()!=0)
				ret.add((String)values.get(0));
			else
			    ret.add("-");
		}
		// Produces one value per permission entry, in entry order, localizing the enum-like fields
		// through rb.
		if(ldapName.equalsIgnoreCase("permission"))
		{
			ret = new ArrayList();
			for(int i=0;i<values.size();i++)
			{
				Properties p = (Properties)values.get(i);
				if(columnName.equalsIgnoreCase("ACE_TYPE"))
				{
					ArrayList val = (ArrayList)p.get("aceType");
					ret.add(rb.getString((String)val.get(0)));
				}
				else if(columnName.equalsIgnoreCase("APPLIES_TO"))
				{
					ArrayList val = (ArrayList)p.get("appliesTo");
					ret.add(rb.getString((String)val.get(0)));
				}
				else if(columnName.equalsIgnoreCase("SECURITY_PRINCIPAL"))
				{
					ArrayList val = (ArrayList)p.get("trustee");
					ret.add((String)val.get(0));
				}
				else if(columnName.equalsIgnoreCase("DISTINGUISHED_NAME"))
				{
					// Entries without a domain add nothing, so this list can be shorter than the
					// permission list.
					if(p.get("domain")!=null)
					{
						ArrayList val = (ArrayList)p.get("domain");
						if(val.size() > 0)
						    ret.add((String)val.get(0));
					}
				}
				else if(columnName.equalsIgnoreCase("INHERITED_ACE"))
				{
					ArrayList val = (ArrayList)p.get("inheritedAce");
					ret.add(rb.getString((String)val.get(0)));
				}
				else if(columnName.equalsIgnoreCase("PERMISSION_TYPE"))
				{
						ArrayList val = (ArrayList)p.get("permissionType");
						ret.add(rb.getString((String)val.get(0)));
				}
				else if(columnName.equalsIgnoreCase("TRUSTEE_SID"))
				{
						ArrayList val = (ArrayList)p.get("sid");
						ret.add((String)val.get(0));
				}
				else if(columnName.equalsIgnoreCase("PERMISSIONS"))
				{
					// The permission value is either a List of resource keys or one
					// comma-separated string of keys. Each key is localized and the results are
					// joined with ", ". For example, "k1,k2" becomes "<label of k1>, <label of
					// k2>".
					ArrayList val = (ArrayList)p.get("permissionStr");
					Object object = val.get(0);
					if(object instanceof List){
					ArrayList permList = (ArrayList) object;
					StringBuffer permissionsBuffer = new StringBuffer();
					for(int j=0;j<permList.size();j++){
						if(j == 0)
						{
							permissionsBuffer.append(rb.getString((String)permList.get(j)));
						}
						else
						{
							permissionsBuffer.append(", ");
							permissionsBuffer.append(rb.getString((String)permList.get(j)));
						}
					}
					
					// An empty join is stored as a single space. That is the value
					// getSelectQuery's PERMISSIONS criterion compares against.
					if(permissionsBuffer.toString().equals(""))
						ret.add(" ");
					else
						ret.add(permissionsBuffer.toString());
					}else if(object instanceof String){
						String permString = (String) object;
						String[] permList = permString.split(",");
						StringBuffer permissionsBuffer = new StringBuffer();
						for(int j=0;j<permList.length;j++){
							if(j == 0)
							{
								permissionsBuffer.append(rb.getString(permList[j]));
							}
							else
							{
								permissionsBuffer.append(", ");
								permissionsBuffer.append(rb.getString(permList[j]));
							}
						}
						
						if(permissionsBuffer.toString().equals(""))
							ret.add(" ");
						else
							ret.add(permissionsBuffer.toString());
					}
				}
			}
		}
		return ret;
	}
	
	
	/**
	 * Builds the DB rows for one object across every table of the report. The base table is moved
	 * to the front because its createRows call stores the generated key for the guid in
	 * genIdTableKeyMap, and the permission details branch below reads that key.
	 */
	public void addRow(Properties prop,String guid,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties uiValues,Hashtable stringRowMap) 
	{
		try
		{
			ArrayList values = null;
			ArrayList tableNames = ReportAttributeHandler.getInstance().getTableNames(reportId);
			int baseTableIndex = tableNames.indexOf(baseTableName);
			// Example: [X, Base, ADSMSharePermissionDetails] becomes [Base, X,
			// ADSMSharePermissionDetails]. Index 0 or -1 leaves the list unchanged.
			if(baseTableIndex > 0)
			{
				tableNames.remove(baseTableIndex);
				tableNames.add(0, baseTableName);
			}
			ArrayList writerTableList = ReportAttributeHandler.getInstance().getWriterTables();
			String tableName = null;
			for(int i=0;i<tableNames.size(); i++)
			{
				tableName = (String) tableNames.get(i);
				ArrayList attributeList = ReportAttributeHandler.getInstance().getAttributes(tableName, reportId);
				// This branch is taken whenever a writer table list exists, whatever it contains.
				// The table name gets the _generationId suffix also used by updateAttributeList
				// and getSelectQuery.
				if(writerTableList != null  && tableName.equalsIgnoreCase("ADSMSharePermissionDetails"))
				{
					tableName = tableName+"_"+generationId;
					Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
					Hashtable sidVsAcl = (Hashtable)sidVsAclIdMap.get(guid);
					// The row is keyed by the value stored under tableKey for this guid. If
					// createRows did not run first for this guid, the lookup fails, the exception
					// is printed, and the remaining tables are skipped.
					DBWriterUtil.createStringRows(tableName,attributeList,stringRowMap,prop,uiValues,this,tableKey,((Long)sidVsAcl.get(tableKey)).toString());
				}
				else
				{
					createRows(tableName,attributeList,tableRowMap,relationalTableRowMap,prop,uiValues,tableKey,guid);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Rewrites TABLE_NAME in place on the shared attribute Properties so later readers use the
	 * generation-specific permission table. It must run with the same generationId the rows are
	 * written under.
	 */
	public void updateAttributeList(ReportBean bean,ArrayList attributeList)
	{
		String generatedTableName = "ADSMSharePermissionDetails"+"_"+generationId;
		Properties prop = null;
		for(int i=0;i<attributeList.size();i++)
		{
			 prop = (Properties)attributeList.get(i);
			 String tableName = prop.getProperty("TABLE_NAME");
			 if(tableName.equalsIgnoreCase("ADSMSharePermissionDetails"))
			 {
				 prop.put("TABLE_NAME", generatedTableName);
			 }
		}
	}
	
	/**
	 * Turns one object's attribute values into Rows for one table. Single-valued attributes fill
	 * one row, and multi-valued attributes (RELATIONAL_TYPE 1) are spread across one row per value
	 * index. For each attribute, the UI text is collected into uiValues.
	 */
	public void createRows(String tableName,ArrayList attributeList,Hashtable tableRowMap,Hashtable relationalTableRowMap,Properties prop,Properties uiValues,String tableKey,String guid) throws Exception
	{
		ArrayList rowList = new ArrayList();
		ArrayList values = null;
		ArrayList multipleTableRowList = new ArrayList();
		Integer relationalType = null;
		Row r = null;
		MetaDataUtil.getTableDefinitionByName(tableName);
		for(int j=0;j<attributeList.size();j++)
		{
			Properties p = (Properties)attributeList.get(j);
			String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
			String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
			Integer attributeId = (Integer)p.get("ATTRIB_ID");
			relationalType = (Integer)p.get("RELATIONAL_TYPE");
			// A null toBeExecutedAttributeList means every attribute is processed.
			if(toBeExecutedAttributeList == null || toBeExecutedAttributeList.contains(ldapName) )
			{
				values =(ArrayList)prop.get(ldapName);
				values = getDBCustomizedValues(columnName, ldapName, prop);
				StringBuffer buf = new StringBuffer();
				// Row k collects the k-th value of every multi-valued attribute. For example,
				// A=[a1,a2] and B=[b1,b2] give rows {A=a1,B=b1} and {A=a2,B=b2}. The values must
				// be Strings because of the cast below.
				if(relationalType.equals(new Integer(1)))
				{
					buf.append("-");
					if(values != null && !values.isEmpty())
					{
						for(int k=0;k<values.size();k++)
						{
							String value = (String)values.get(k);
							Row r1 = null;
							if(multipleTableRowList.size() > k){
								r1= (Row)multipleTableRowList.get(k);
							}else{
								r1 = new Row(tableName);
								// A non-empty tableRowMap means the base table was already handled
								// for this object, so getUniqueId can take the key kept for the
								// guid.
								if(tableRowMap.size() > 0){
									getUniqueId(generationId,r1,guid);
								}
								multipleTableRowList.add(k, r1);
								
							}
							r1.set(columnName, value);
							r1.set(tempTableKey, guid);
							buf.append(value);
							// The UI text is the comma-joined value list, for example "a1,a2". A
							// list with no values gives "-".
							if(k!=values.size()-1)
							{
								buf.append(",");
							}
						}
					}
					else
					{
						if(r == null){
							r = new Row(tableName);
							
						}
						r.set(columnName, "-");
					}
				}
				else
				{
					if(values!=null && !values.isEmpty())
					{
						//	Single-valued attributes all go into one row
						if(r == null){
							r = new Row(tableName);
						}
						r.set(columnName, values.get(0));
						buf.append(values.get(0));
					}
					else
					{
						if(r == null){
							r = new Row(tableName);
						}
						r.set(columnName, "-");
						buf.append("-");
					}
					
				} 
				// Only attributes shown in the result view get a UI value.
				if(viewAttributeList.contains(attributeId))
				{
					uiValues.put(attributeId, buf.toString());
				}
			}
		}
		// The single row is added, and its generated key recorded, only the first time this
		// generation sees the guid. Later calls for the same guid add no single row.
		if(r != null){
			Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
			if(sidVsAclIdMap == null){
				sidVsAclIdMap = new Hashtable();
			}
			if(sidVsAclIdMap.get(guid) == null){
				Hashtable securityprincipalMap = new Hashtable();
				DBUtil.fillGeneratedValues(r);
				sidVsAclIdMap.put(guid, securityprincipalMap);
				securityprincipalMap.put(tableKey,r.get(tableKey));
				rowList.add(r);
			}
			genIdTableKeyMap.put(generationId, sidVsAclIdMap);
		}
		if(multipleTableRowList.size() > 0)
		{
			rowList.addAll(multipleTableRowList);
		}
		// The RELATIONAL_TYPE of the last attribute in the list, processed or not, decides which
		// map receives the rows. An empty attribute list leaves it null and this check throws.
		if(relationalType.equals(new Integer(0)))
		{
			tableRowMap.put(tableName, rowList);
		}
		else
		{
			if(rowList.size()>0)
			{
				relationalTableRowMap.put(tableName,rowList);
			}
		}
	}
	
	/**
	 * Copies whatever the guid's map holds under tableKey into the row's tableKey column and fills
	 * generated values. It then writes the row's tableKey back into the map, so the next row for
	 * this guid starts from the latest value. A missing generation or guid entry throws, the
	 * exception is printed, and the row gets no key from here.
	 */
	public void getUniqueId(Long generationId, Row r , String guid)  {
			try {
				Hashtable sidVsAclIdMap = (Hashtable)genIdTableKeyMap.get(generationId);
				Hashtable aclIdVsSecurityPrincipal = (Hashtable)sidVsAclIdMap.get(guid);
				r.set(tableKey, aclIdVsSecurityPrincipal.get(tableKey));
				DBUtil.fillGeneratedValues(r);
				aclIdVsSecurityPrincipal.put(tableKey, r.get(tableKey));
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Only the first permission entry's SID is read. A missing permission list gives null, and
	 * addRow drops such callbacks.
	 */
	private String getSid(Properties prop)
	{
		ArrayList values = (ArrayList)prop.get("permission");
		if(values == null)
			return null;
		Properties p = (Properties)values.get(0);
		ArrayList sid = (ArrayList)p.get("sid");
		return (String)sid.get(0);
	}
	
	/**
	 * Expects a UNC path such as \\srv01\data and returns the text between the leading two
	 * characters and the next backslash, here srv01.
	 */
	private String getLookupServer(Properties prop)
	{
		ArrayList values = (ArrayList)prop.get("Location");
		String pathName = (String)values.get(0);
	    String lookupServer = pathName.substring(2,pathName.indexOf("\\",2));
	    return lookupServer;
	 }
	
	/**
	 * Merges the lookup result into the first permission entry in place. Keys present in both are
	 * overwritten with the lookup values.
	 */
	private void setProps(Properties prop,Properties sidProp)
	{
		ArrayList values = (ArrayList)prop.get("permission");
		Properties p = (Properties)values.get(0);
		p.putAll(sidProp);
	}

	
	/**
	 * Callback for one share permission entry. It resolves the SID, applies the account-status
	 * filter and the licence limit, indexes the entry, and pushes a preview row. It is
	 * synchronized with addPermissions and with Action's size check.
	 */
	public synchronized void addRow(Properties prop)
	{
		reportLogger.log(Level.FINE, "RESULT FROM NATIVE : "+prop);
		String sid = getSid(prop);
		try
		{
			if(sid == null)
				return;
			// These inherited steps add derived properties. If they fail, the exception is printed
			// and processing continues.
			fillAccessMaskProps(prop);
			fillCriteriaFlag(prop);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		String lookupServer = getLookupServer(prop);
		Properties props = new Properties();
		try
		{
			// The SID is resolved against the server named in the share path.
			Properties sidProp = SIDCacheManager.getInstance().get(domainName,loginId,sid,lookupServer);
			// putAll copies references only, so props shares the same lists and permission
			// Properties as prop, and the later setProps merge is visible through props too.
			props.putAll(prop);
			// An unresolved SID is parked for a later replay through addPermissions rather than
			// dropped.
			if(sidProp == null) {
				permissionsPropList.add(props);
				return;
			}
	        if(sidProp.get("Description") != null)
	        {
	        	ArrayList descriptionList = (ArrayList)sidProp.get("Description");
	        	props.put("Description", descriptionList);
	        }
	        if(sidProp.get("accountStatus") != null)
	        {
	        	// The status is compared after localization through rb, so this relies on the
	        	// bundle values for these keys being exactly Enabled and Disabled.
	        	String accountStatus = rb.getString((String)((ArrayList)sidProp.get("accountStatus")).get(0));
        		if(isExcludeOrInclude.equalsIgnoreCase("showOnly"))
        		{
		        	// showOnly keeps only entries whose status is neither Enabled nor empty.
		        	// exclude drops only Disabled entries.
		        	if(accountStatus.equalsIgnoreCase("Enabled") || accountStatus.isEmpty())
		        	{
		                return;
		        	}
        		}	
        		else if(isExcludeOrInclude.equalsIgnoreCase("exclude"))
        		{
	        		if(accountStatus.equalsIgnoreCase("Disabled"))
		        	{
		                return;
		        	}
        		}
	        }
			setProps(prop, sidProp);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if(noOfObjects!=null && reportId != null)
		{
			if(!noOfObjects.equalsIgnoreCase("unlimited"))
			{
				try
				{
					int licensedCount = Integer.parseInt(noOfObjects);
					// Example: with a limit of 50, a report with id 42 stops once totalCount
					// reaches 50, and one with id 150 continues. A limit of exactly 100 stops
					// every report at 100. Stopping clears continueAction, so Action ends before
					// the next input.
					if((reportId.intValue() < 100 && totalCount >= licensedCount) || (totalCount >= licensedCount && licensedCount == 100))
					{
						continueAction = false;
						System.out.println("Number Of Objects exceeded beyond the License Limit");
						return;
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			// A missing licence count or report id stops the run the same way as an exceeded
			// limit.
			continueAction = false;
			System.out.println("Number Of Objects exceeded beyond the License Limit");
			return; 	
		}
		try
		{
			Integer attributeId = null;
			String guid  =  getGuid(props);
			// An entry without a guid is dropped and not counted.
			if(guid == null)
			{
				return;
			}
			totalCount++;
			// The view attribute list is loaded lazily before the first UI update, and indexRecord
			// and the loop below depend on it.
			if(updatedCount < 1)
			{
				viewAttributeList = ReportAttributeHandler.getInstance().getViewAttributesList(reportId,loginId);
			}

			Properties uiValues = new Properties();
			indexRecord(props, guid, uiValues);
			if(!guidList.contains(guid))
				guidList.add(guid);
			StringBuffer b = new StringBuffer();
			String s = null;
			b.append("[");
			// Builds a bracketed list of quoted values in view-column order, for example
			// ['srv01','-','Read']. A blank or missing value becomes '-'.
			for(int i=0; i< viewAttributeList.size(); i++)
			{
				attributeId = (Integer)viewAttributeList.get(i);
				b.append("'");
				s = (String)uiValues.get(attributeId);
				if(s==null || s.trim().equalsIgnoreCase(""))
				{
					b.append("-");
				}
				else
				{
					s = ListenerUtil.getDynamicUpdateValues(attributeId, s);
					b.append(s);
				}
				b.append("'");
				if(i!=viewAttributeList.size()-1)
				{	
					b.append(",");
				}
			}
			b.append("]");
			ArrayList permissionType = (ArrayList) props.get("permissionType");
//			The UI is updated only for folder permission entries
			if("folder".equalsIgnoreCase((String) permissionType.get(0))){
				// The first updates send full rows. After updatedCount passes 25, only the count
				// is updated. The row key is sid_guid.
				if(updatedCount <= 25)
					updateUI(uiValues,null,sid+"_"+guid, b.toString());
				else
					updateUICount(uiValues,null,sid+"_"+guid);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one Elasticsearch document per permission entry with the generation, the input and a
	 * running UNIQUE_ID, plus every index-field attribute. Only the first converted value of each
	 * attribute is stored.
	 */
	public void indexRecord(Properties prop, String guid, Properties uiValues)
	{
		try
		{
			Map<String, Object> source = new HashMap<>();
			// The counter is incremented before use, so after start or executeTask reset it to 0,
			// the first document gets 1. A failure later in this method still uses up the number.
			uniqueDocId++;
			source.put("GENERATION_ID", generationId);
			source.put("INPUT_ID", inputId);
			source.put("UNIQUE_ID", uniqueDocId);
			ArrayList permissionTypeArr = (ArrayList) prop.get("permissionType");
			String permissionType = (String) permissionTypeArr.get(0);
			source.put("PERMISSION_TYPE", permissionType);
			ArrayList attributeList = ReportAttributeHandler.getInstance().getIndexFieldAttributes(indexPattern, reportId);
			//	Example: ACE_TYPE - aceType
			for(int i=0;i<attributeList.size();i++)
			{
				Properties p = (Properties)attributeList.get(i);
				String ldapName = (String)p.get("ATTRIB_LDAP_NAME");
				String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
				Integer relationalType = (Integer)p.get("RELATIONAL_TYPE");
				Integer attributeId = (Integer)p.get("ATTRIB_ID");
				Long fieldId = (Long)p.get("FIELD_ID");
				String fieldName = (String)p.get("FIELD_NAME");
				ArrayList values =(ArrayList)prop.get(ldapName);
				values = getDBCustomizedValues(columnName, ldapName, prop);
				StringBuffer buf = new StringBuffer();
				if(values!=null && !values.isEmpty())
				{
					source.put(fieldName, values.get(0));
					buf.append(values.get(0));
				}
				else
				{
					// These fields get 0L when empty so they stay numeric in the index. Every
					// other field gets "-".
					if(fieldName.equalsIgnoreCase("COMBINED_ACCESS_MASK") || fieldName.equalsIgnoreCase("CRITERIA_FLAG") || fieldName.equalsIgnoreCase("MAX_USER_COUNT") 
							|| fieldName.equalsIgnoreCase("CURRENT_USER_COUNT") || fieldName.equalsIgnoreCase("LAST_ACCESS_TIME") || fieldName.equalsIgnoreCase("LAST_WRITE_TIME") 
							|| fieldName.equalsIgnoreCase("CREATION_TIME"))
					{
						source.put(fieldName, 0L);
					}
					else
					{
						source.put(fieldName, "-");
					}
					buf.append("-");
				}
				if(viewAttributeList.contains(attributeId))
				{
					uiValues.put(attributeId, buf.toString());
				}
			}
			// The document id is generationId_uniqueDocId, for example 3412_7 for the seventh
			// document of generation 3412. This keeps ids distinct across generations that share
			// an index.
			ESDocument esDocument = new ESDocument(indexName, "_doc", generationId.toString()+"_"+Integer.toString(uniqueDocId));
			esDocument.setDocSource(source);
			esIndexer.indexRecord(esDocument);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}


	/**
	 * Replays parked entries through addRow, which parks an entry again if its SID still resolves
	 * to nothing. Java monitors are reentrant, so the nested synchronized addRow call does not
	 * block.
	 */
	public synchronized void addPermissions() {
		int count = permissionsPropList.size();
		for(int i=0;i<count;i++)
		{
			addRow((Properties)permissionsPropList.remove(0));
		}
	}
	
	/**
	 * A worker thread that runs one report generation over every input. It reads and writes the
	 * outer instance's state (errorMessage, errorList, continueAction, inputId,
	 * isExcludeOrInclude), so only one Action should run per listener at a time.
	 */
	public class Action extends Thread
	{
		private Map inputParams = null;
		private String domainName = null;
		private ArrayList attributeList = null;
		private NativeListener listener = null;
		private Long loginId = null;
		private JSONObject includeExcludeFilter = null;
		private Properties showOnlyFilters = null;
		private Properties excludeFilters  = null;

		public Action(Long loginId,String domainName,Map inputParams,ArrayList attributeList,NativeListener li)
		{
			this.domainName = domainName;
			this.loginId = loginId;
			this.attributeList=attributeList;
			this.listener = li;
			this.inputParams = inputParams;
			super.setName("SharesListenerActionThread");
		}
		
		/**
		 * Both start and executeTask use this form, passing an empty JSONObject when there is no
		 * filter.
		 */
		public Action(Long loginId, String domainName, Map inputParams, ArrayList attributeList, NativeListener li, JSONObject includeExcludeFilter)
		{
			this.domainName = domainName;
			this.loginId = loginId;
			this.attributeList=attributeList;
			this.listener = li;
			this.inputParams = inputParams;
			this.includeExcludeFilter = includeExcludeFilter;
			super.setName("SharesListenerActionThread");
		}
		/**
		 * For each input it checks authorization, runs the native share enumeration, then waits
		 * until no parked entries remain. It then shuts down the updater and resets the counters.
		 * executeTask's wait loop only returns after isCompleted turns true.
		 */
		public void run()
		{
			errorMessage = null;
			if(!errorList.isEmpty())
			{
				errorList = new Hashtable();
			}
			Hashtable errors;
			ArrayList inputsList = (ArrayList)inputParams.get("trusteesList");
			showOnlyFilters = new Properties();
			excludeFilters  = new Properties();
			// An empty filter object skips the refine filters, so isExcludeOrInclude keeps its
			// previous value.
			if(includeExcludeFilter.length()>0) {
				getRefineResultFilterProps(includeExcludeFilter, showOnlyFilters, excludeFilters);
				isExcludeOrInclude = AbstractNTFSReportsListener.fillIncludeOrExcludeDetails(includeExcludeFilter,reportId);
			}
			for(int i=0;i<inputsList.size();i++)
			{
				// addRow clears continueAction when the licence limit is hit, which ends the loop
				// before the next input.
				if(!continueAction)
					break;
				Hashtable inputValues = (Hashtable)inputsList.get(i);
				try
				{
					setDomainName(domainName);
					inputId = (Long)inputValues.get("INPUT_ID");
					// An unauthorized input sets the error message and is skipped. The remaining
					// inputs still run.
					boolean isAuthorized = ComputerHandler.isComputerAuthorized((String)inputValues.get("INPUT_OBJECT_ID"),domainName, delegatedDomainOUMap);
					if(!isAuthorized)
					{
						setErrorMessage(rb.getString("admp.reports.common.stat_msg.selected_inputs_not_authorized"));
						continue;
					}
					listener.setDomainName(domainName);
					ADHandler.getAllShares(domainName, loginId, listener,(String)inputValues.get("INPUT_NAME"), getCriteriaFilters(),showOnlyFilters,excludeFilters);
					int size = 0;
					// The do-while reads the size at least once and always sleeps 500 ms per pass,
					// even when nothing is parked.
					do
					{
						try
						{
							// listener is this object, so this lock is the same monitor held by
							// the synchronized addRow and addPermissions.
							synchronized (listener) {
								size = permissionsPropList.size();
							}
							Thread.sleep(500);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
					while(size > 0);
				}
				catch(LocalizedException e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage(rb);
					errors = new Hashtable();
					errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
					errors.put("ERROR_MESSAGE", errorMessage);
					// Errors are keyed by the input id as a string. getReportResultFilterCriteria
					// reads the same keys to report messages for filtered inputs.
					errorList.put(inputValues.get("INPUT_ID").toString(),errors);
					updateErrorStatus(errors);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					errorMessage = e.getMessage();
					errors = new Hashtable();
					errors.put("INPUT_NAME",(String)inputValues.get("INPUT_NAME"));
					errors.put("ERROR_MESSAGE", errorMessage);
					errorList.put(inputValues.get("INPUT_ID").toString(),errors);
					updateErrorStatus(errors);
				}
			}
			updateAction.shutDown();
			updatedCount =0;
			totalCount = 0;
			completedAction();
		}
		private JSONObject getIncludeExcludeFilter() {
			return includeExcludeFilter;
		}
	}

	/**
	 * Drops this generation's guid-to-key map from the shared static table.
	 */
	private void deRegisterMap(Long generationId)
	{
		genIdTableKeyMap.remove(generationId);
	}
	/**
	 * Fills one input's Hashtable with the name, the DN and SID resolved from the guid, and the
	 * generationId field. It then stores the input through the report's trusteesList input table.
	 * A missing SID is stored as "". A lookup failure is printed and leaves only INPUT_NAME set.
	 */
	private void fillInputValues (String domainName,String inputName,Long genId, String guid, Hashtable inputs) 
	{
		try{
			inputs.put("INPUT_NAME", inputName);
			Properties objProps = SidTableUtil.getSidFromGuid(domainName, guid);
			String sid = (String)objProps.get("SID_STRING");
			if(sid == null){
				sid = "";
			}
	 		String dn = (String)objProps.get("DN_STRING");
			inputs.put("DISTINGUISHED_NAME", dn);
			inputs.put("INPUT_OBJECT_ID", sid);
			inputs.put("REPORT_GENERATION_ID", generationId);
			String[] key = {"trusteesList"};
			Hashtable inputHashTable = ListenerUtil.getInputTable(reportId,key);
			String inputTable = (String) inputHashTable.get("trusteesList");
			ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs without OU exclusions.
	 */
	public void executeTask(ArrayList containerList, Hashtable dnDomainNameMap,
			ReportFilterConfig reportFilterConfig) {
		executeTask(containerList, dnDomainNameMap,null, null,reportFilterConfig);
	}
	/**
	 * Scheduled run. It parses the inputs, registers a generation, builds the per-server inputs,
	 * and starts the Action and UpdateAction threads the same way start does. Unlike start, it
	 * blocks until the run completes and then marks the generation finished.
	 */
	public void executeTask(ArrayList containerList,Hashtable dnDomainNameMap, Hashtable excludedOUList, Hashtable domainVsExcludeChildOU, ReportFilterConfig reportFilterConfig)
	{
		try
		{
			// Reset so document ids restart at 1 for the new generation.
			uniqueDocId=0;
			
			loginId = reportFilterConfig.getLoginId();
			isCompleted = false;
			
			String includeExcludeFilterStr = "";

			ArrayList trusteesList = new ArrayList();
			
			for(AdmpInput admpInput : reportFilterConfig.getInputList())
			{
				if(!admpInput.getIsMultiple())
				{
					// The single-valued includeExcludeFilter input carries a JSON string.
					// Multi-valued inputs each become one trustee Hashtable with sid, dn and name
					// taken from matching option labels.
					if(admpInput.getName().equalsIgnoreCase("includeExcludeFilter"))
					{
						includeExcludeFilterStr = admpInput.getValue();
					}
				}
				else
				{
					Hashtable valueList =  new Hashtable();
					for(FcOption fcOption : admpInput.getMultipleInput())
					{
						if(fcOption.getLabel().equalsIgnoreCase("SID_STRING"))
						{
							valueList.put("sid", fcOption.getValue());
						}
						else if(fcOption.getLabel().equalsIgnoreCase("DISTINGUISHED_NAME"))
						{
							valueList.put("dn", fcOption.getValue());
						}
						else if(fcOption.getLabel().equalsIgnoreCase("NAME"))
						{
							valueList.put("name", fcOption.getValue());
						}
					}
					
					trusteesList.add(valueList);
				}
			}
			
			// The generation is registered before the domain check, so an unknown domain returns
			// with a generation already recorded.
			generationId = ReportHandler.addReportGenerationDetails(reportId, desc, loginId, reportFilterConfig.getGenerationType());
			
			domainName = (String)dnDomainNameMap.get(containerList.get(0));
			if(domainName == null){
				return;
			}

			getDescription(new Object[]{domainName});
			ArrayList serverList = new ArrayList();
			String serverID = null;
			String serverName = null;
			Hashtable valuesOfServer;
			for(int i=0;i<trusteesList.size();i++)
			{
				valuesOfServer = (Hashtable)trusteesList.get(i);
				serverName = (String)valuesOfServer.get("name");
				serverID = (String)valuesOfServer.get("sid");
				Hashtable inputs = new Hashtable();

				// The value labelled SID_STRING is passed as the guid argument.
				fillInputValues(domainName,serverName,generationId,serverID,inputs);
				Long inputId = ListenerUtil.getInputId(reportId, generationId, "trusteesList", serverName);

				inputs.put("INPUT_ID", inputId);
				serverList.add(inputs);
			}
			Map reportInputParams = new HashMap();
			reportInputParams.put("trusteesList", serverList);
			// Index creation must come before the indexer and the status update, because both
			// depend on indexName and indexPattern.
			dropAndCreateTable();
			esIndexer = ESHandler.getESIndexer("SharesListener"+generationId);
			ReportHandler.updateReportGenerationDetails(generationId, 0, desc, loginId,indexPattern);
			// An empty filter string becomes an empty JSONObject, which Action treats as no refine
			// filter.
			Action action = new Action(loginId,domainName,reportInputParams,getAttributeList(),this,(includeExcludeFilterStr.isEmpty()?new JSONObject():new JSONObject(includeExcludeFilterStr)));
			updateAction = new UpdateAction(this);
			updateAction.start();
			action.start();
			// Polls every 200 ms, so the caller's thread stays here for the whole run.
			while(!isCompleted)
			{
				try
				{
					Thread.sleep(200);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			// Status 1 is written only after the wait loop ends. An exception earlier leaves the
			// status at 0.
			ReportHandler.updateReportGenerationDetails(generationId, 1, desc, loginId);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns a fixed list of attribute ids. A new array is built on each call, so callers may
	 * modify it.
	 */
	public Integer[] getScheduleShareAttributes(){
		return new Integer[]{72203,72201,72209,72210,72211,72212,72216,72217,72218};
	}

	public void exportReport(Row reportDetails,String reportType,ArrayList attributelist,Map inputParams,HttpServletRequest request,HttpServletResponse response,String reportList,AbstractListener listener,ArrayList trusteesList,ReportReqParams reqParams)
	{
		ReportExportUtil.exportReportWithSubReport(reportDetails, reportType, attributelist, inputParams, request, response, reportList, listener, trusteesList, reqParams);
	}
	
	/**
	 * Interactive export. When a sendmail parameter is present, its value is parsed as JSON and
	 * mail parameters are prepared. The exporter is then chosen by type: xls with the single-sheet
	 * data view, xls with standard mode on, pdf, or the default group view.
	 */
	public void exportReport(Row reportDetails, String reportType, Map inputParams, HttpServletRequest request, HttpServletResponse response, AbstractListener listener)
	{
		try
		{
			Boolean isSendMail = false;
			JSONObject reqParamsJSON = new JSONObject();
			// isSendMail can only become true inside this check. A value that is not valid JSON
			// throws and ends the export through the catch below.
			if(request.getParameter("sendmail")!=null && request.getParameter("sendmail").length()>0  ) {
				isSendMail = request.getParameter("sendmail").length()>0;
				reqParamsJSON = new JSONObject(request.getParameter("sendmail"));
			}
			String password =PasswordUtil.getExportFilePassword(loginId);
			isPasswordPresent = (password!=null&&!password.isEmpty());
			if(isSendMail){
				String reportName =  (String) reportDetails.get("REPORT_NAME");
				inputParams.put("reportName", reportName);
				Integer reportId = Integer.parseInt(request.getParameter("reportId"));
				inputParams.put("REPORT_ID",reportId );
				inputParams.put("sendMailParamsJSON", reqParamsJSON.toMap());
				inputParams.put("sendmail", isSendMail);
				ArrayList domainList = ListenerUtil.getDomainList(generationId);
				String domainStr = "";
				// Domains are joined with commas, for example ["a.com","b.com"] gives
				// "a.com,b.com".
				for(int i=0;i<domainList.size();i++)
				{
					if(i==0)
					{
						domainStr=(String)domainList.get(i);
					}
					else
					{
						domainStr = domainStr+","+(String)domainList.get(i);
					}
				}
				inputParams.put("loginId", loginId);
				inputParams.put("DOMAIN_NAME", domainStr);
				inputParams.put("rb",rb);
				ExportDataSource eds = new ExportDataSource(inputParams, null);
				eds.setResponseHeader(response,password, reportType, (String)inputParams.get("fileName"),inputParams);
			}
			fillTabSelectionDetails(request, inputParams);
			inputHash = ListenerUtil.getInputValues(generationId, reportId, request);
			
			ArrayList inputList = (ArrayList)inputHash.get("trusteesList");
			
			String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
			HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(Long.valueOf(1), reportId.intValue(), null, Boolean.FALSE,Boolean.FALSE);
			// "xls" is matched as a substring, so "xlsx" takes these branches too. The
			// single-sheet setting is checked before standard mode.
			if(reportType.toLowerCase().indexOf("xls") != -1 && exportSettings != null && exportSettings.get("EXPORT_DATA_VIEW") != null &&
					String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET")){
				ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList, request, response, listener);
			}
			else if(reportType.toLowerCase().indexOf("xls") != -1 && xlsxStdModeEnabled !=null&&xlsxStdModeEnabled.equalsIgnoreCase("true")){
				ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList, request, response, listener);
			}
			else if(reportType.toLowerCase().indexOf("pdf")!= -1)
				ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
			else 
				ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList, request, response, listener);
			
			ReportExportUtil.setMailParams(inputParams, isSendMail, password,null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Scheduled export of an already generated report. A template notification exports once per
	 * associated type, otherwise one type is used, defaulting to pdf. Zipping runs whether or not
	 * count was positive.
	 */
	public void exportReport(int reportId, Long loginId, Long generationId, ReportTask listenerRT, boolean zip, Long schedule_id, String storagePath,Integer count,ReportFilterConfig rfConfig,String description,ArrayList fileList) 
	{
		try
		{
			ArrayList<String> reportTypesForNotificationTemplate  =  null;
			if(count > 0){
				this.loginId = loginId;
				fillDefaultTabSelectionDetails(rfConfig);
				boolean isNotificationOfTemplateType = SchedulerUtil.scheduleNotificationType(schedule_id);
				String reportType = null;
				if(isNotificationOfTemplateType){
					reportTypesForNotificationTemplate = SchedulerUtil.reportTypesForNotificationTemplatesAssociated(schedule_id);
				}else{
					reportType = SchedulerUtil.getReportType(schedule_id);
				}
				DataObject obj = ReportHandler.getReportDetails(reportId);
				
				Row reportDetails = obj.getFirstRow("ADSMReports");
				Map inputParams = new HashMap();
				Row row = ReportHandler.getGeneratedReportDetails(generationId,loginId);
				// The report date is CREATION_TIME formatted with the login's date format. An
				// explicit description overrides the stored one.
				inputParams.put("date",DateTimeUtil.getDateFormat(loginId).format(new Date((Long)row.get("CREATION_TIME"))));
				if(description != null && !description.isEmpty()){
		   			 inputParams.put("desc", description);
		   		}else{
	   	   			inputParams.put("desc", (String)row.get("DESCRIPTION"));
				}
				if(reportType == null){
					reportType = "pdf";
				}
				inputHash = ListenerUtil.getInputValues(generationId, Integer.valueOf(reportId), null);
				ArrayList inputList = (ArrayList)inputHash.get("trusteesList");
				AbstractListener listener = (SharesListener)listenerRT;
				String xlsxStdModeEnabled = ADSMPersUtil.getSyMParameter("NTFS_XLSX_EXPORT_STANDARD_MODE");
				HashMap<String, Object> exportSettings = ReportHandler.getExportSettings(Long.valueOf(1), reportId, null, Boolean.FALSE,Boolean.FALSE);
				if(isNotificationOfTemplateType){
					for(String repType :  reportTypesForNotificationTemplate){
						exportReport(repType,exportSettings,xlsxStdModeEnabled,reportDetails,inputParams,inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
					}
				}else{
					exportReport(reportType,exportSettings,xlsxStdModeEnabled,reportDetails,inputParams,inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
				}
			}
			if(zip){
				String password = PasswordUtil.getExportFilePassword(loginId); 
				if(SchedulerUtil.getDontCreateExtraFolder(schedule_id)) {
					String zipName;
					// With overwrite on, the zip is named after the scheduler, for example
					// Weekly.zip. Otherwise a timestamp is added so that earlier files are kept.
					if(SchedulerUtil.getFilesOverWrite(schedule_id)) {
						zipName = SchedulerUtil.getSchedulerName(schedule_id.longValue())+".zip";
					}else {
						zipName = SchedulerUtil.getSchedulerName(schedule_id.longValue())+"_"+ new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis())) + ".zip";
					}
					ZipUtility.makeZip(storagePath, password, fileList,zipName);
					fileList.forEach(file -> {
						new File((String) file).delete();
					});
					// The list, which held the individual files already deleted, is emptied and
					// replaced by the single zip path, with a separator added only when
					// storagePath lacks one.
					fileList.removeAll(fileList);
					fileList.add(storagePath +(storagePath.endsWith(File.separator)?"":File.separator)+ zipName);
				}else
					ZipUtility.makeZip(storagePath,password,fileList,(String) null);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * The type is lower-cased once, then checked in the same order as the interactive export.
	 */
	public void exportReport(String repType,Map<String, Object> exportSettings,String xlsxStdModeEnabled, Row reportDetails,Map inputParams,ArrayList inputList,Long schedule_id,String storagePath,AbstractListener listener,Long loginId,ReportFilterConfig rfConfig,ArrayList fileList) {
		String reportType = repType.toLowerCase();
		if(reportType.toLowerCase().contains("xls") && exportSettings != null && exportSettings.get("EXPORT_DATA_VIEW") != null &&
					String.valueOf(exportSettings.get("EXPORT_DATA_VIEW")).equalsIgnoreCase("NTFS_XLSX_EXPORT_SINGLE_SHEET")){
			ReportExportUtil.exportXlsxReportInSingleSheet(reportDetails, reportType, inputParams, inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
		}
		else if(reportType.toLowerCase().contains("xls") && xlsxStdModeEnabled !=null&&xlsxStdModeEnabled.equalsIgnoreCase("true")){
			ReportExportUtil.exportReportInXLSXStdMode(reportDetails, reportType, inputParams, inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
		}
		else if(reportType.toLowerCase().contains("pdf"))
			ReportExportUtil.exportGroupViewPdfReport(reportDetails, reportType, inputParams, inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
		else 
			ReportExportUtil.exportGroupViewReport(reportDetails, reportType, inputParams, inputList,schedule_id,storagePath,listener,loginId,rfConfig,fileList);
	}

	/**
	 * For each share, builds its column values in attribute order. It then adds one Hashtable per
	 * sub-report holding the query, the attribute list and the generation's permission table,
	 * which the exporter runs later. The sub-report NAME becomes the PERMISSION_TYPE filter.
	 */
	public ArrayList getExportData(ArrayList sharesList, ArrayList attributeList, ArrayList subReportList) {
		ArrayList resultList = new ArrayList();
		for(int k=0;k<sharesList.size();k++)
		{
			Properties shareProp = (Properties)sharesList.get(k);
			ArrayList data = new ArrayList();
			for(int i=0;i<attributeList.size();i++){
    			Properties attrProp =(Properties) attributeList.get(i);
    			String attribName = (String)attrProp.get("ATTRIB_COLUMN_NAME");
    			data.add((String)shareProp.get(attribName));
    		}
			for(int i=0;i<subReportList.size();i++){
    			Properties attrProp =(Properties) subReportList.get(i);
    			ArrayList subAttributeList = (ArrayList)attrProp.get("ATTRIBUTE_LIST");
    			String type = (String)attrProp.get("NAME");
    			String shareId = (String) shareProp.get("SHARE_ID");
    			SelectQuery sq = getSelectQuery(subAttributeList, shareId,type);
    			Hashtable ht = new Hashtable();
    			ht.put("sq", sq);
    			ht.put("attr", subAttributeList);
    			ht.put("table","ADSMSharePermissionDetails_"+generationId);
    			data.add(ht);
			}
			resultList.add(data);
		}
		return resultList;
	}

	/**
	 * Selects the given columns plus PERMISSION_ID from the generation's permission table, sorted
	 * ascending by the first column. An empty attribute list means no sort, and a null shareId
	 * means no criteria.
	 */
	public SelectQuery getSelectQuery(ArrayList attrList,String shareId,String type) 
	{
		String tableName = "ADSMSharePermissionDetails_"+generationId;
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		Criteria c = null;
		for(int i=0;i<attrList.size();i++)
		{
			Properties p = (Properties)attrList.get(i);
			String columnName = (String)p.get("ATTRIB_COLUMN_NAME");
			if(i == 0)
    		{
				SortColumn sc=new SortColumn(tableName,columnName,true);
    			sq.addSortColumn(sc);
    		}
			sq.addSelectColumn(Column.getColumn(tableName, columnName));
		}
		sq.addSelectColumn(Column.getColumn(tableName, "PERMISSION_ID"));
		if(shareId!=null)
		{
			c= new Criteria(Column.getColumn(tableName, "SHARE_ID"),shareId,0);
			if(type!=null)
			{
				c=c.and(new Criteria(Column.getColumn(tableName,"PERMISSION_TYPE"),type,0));
			}
			// Compares PERMISSIONS against the single space that getDBCustomizedValues writes for
			// an empty permission set.
			c = c.and(new Criteria(Column.getColumn(tableName,"PERMISSIONS")," ",1));
			sq.setCriteria(c);
		}
		return sq;
	}
	/**
	 * Turns the selected id-to-name pairs under key into input Hashtables and stores each through
	 * ListenerUtil.fillValues. For example, {"id1":"srv01"} gives INPUT_OBJECT_ID id1 and
	 * INPUT_NAME srv01. The list is published as a request attribute under the same key, in
	 * JSONObject key order.
	 */
	public void fillInputDetails(String inputTable,JSONObject params,String key,HttpServletRequest request) {
		try
		{
			Hashtable inputs;
			String id,inputName,domain;
			JSONObject selectedObjects;
			ArrayList valuesList = new ArrayList();
			Iterator<String> idIter;
			Long loginId = (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
			domain = params.getString("selectedDomain");
			selectedObjects = params.getJSONObject(key);
			idIter = selectedObjects.keys();
			while(idIter.hasNext())
			{
				id = idIter.next();
				inputName = selectedObjects.getString(id);
				inputs = new Hashtable();
				inputs.put("INPUT_NAME",inputName);
				inputs.put("INPUT_OBJECT_ID",id);
				inputs.put("DISTINGUISHED_NAME",ComputerHandler.getDistinguishedName(id,domain));
				inputs.put("REPORT_GENERATION_ID", generationId);
				ListenerUtil.fillValues(inputTable,reportId,inputs,generationId);
				valuesList.add(inputs);
			}
			request.setAttribute(key,valuesList);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Interactive start. It relies on generationId having been set beforehand, as
	 * init(HttpServletRequest, Row) does, because the index, the indexer key and the status update
	 * all use it. It returns right after starting the threads.
	 */
	public void start(ArrayList attributeList,HttpServletRequest request, HttpServletResponse response) 
	{
		try
		{
			uniqueDocId=0;
			checkAttributeList(attributeList);
			HttpSession session = request.getSession();
			Long loginId = (Long)session.getAttribute("ADMP_SESSION_LOGIN_ID");

			JSONObject params = new JSONObject(request.getParameter("params"));
			String domainName = params.getString("selectedDomain");
			/**
			 * For Including or Excluding permissions
			 */
			ArrayList includeExcludeFilterArr = (ArrayList)request.getAttribute("includeExcludeFilter");
			// The first entry's INPUT_PROPERTY_VALUE must be a valid JSON string. Otherwise the
			// exception is printed and no run starts.
			Hashtable filterHash = (Hashtable)includeExcludeFilterArr.get(0);
			String includeExcludeFilterStr = (String)filterHash.get("INPUT_PROPERTY_VALUE");
			JSONObject includeExcludeFilter = new JSONObject(includeExcludeFilterStr);
			
			this.domainName = domainName;
			this.loginId = loginId;
			dropAndCreateTable();
			esIndexer = ESHandler.getESIndexer("SharesListener"+generationId);
			ReportHandler.updateReportGenerationDetails(generationId, 0, desc, loginId,indexPattern);
			Map inputParams = new HashMap();
			inputParams.put("trusteesList", request.getAttribute("trusteesList"));
			getDescription(new Object[]{domainName});
			Action action = new Action(loginId,domainName,inputParams,attributeList,this, includeExcludeFilter);
			updateAction = new UpdateAction(this);
			updateAction.start();
			action.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Restricts results to the input ids given as keys in rvcFilter.trusteeList, and appends the
	 * stored error message of each listed input to errorMessage, comma-separated. A missing
	 * rvcFilter throws JSONException and crit is returned unchanged.
	 */
	public Criteria getReportResultFilterCriteria(Criteria crit, JSONObject reqParams, ArrayList tableNames) {
		
		try {

			JSONObject trusteeList = reqParams.getJSONObject("rvcFilter");
			JSONArray rvcFiltersArray = trusteeList.getJSONArray("trusteeList");
			String columnName = "INPUT_ID";

			if (rvcFiltersArray != null && rvcFiltersArray.length() > 0) {
				Hashtable errorValues;
				String[] inputFiltervalues = new String[rvcFiltersArray.length()];
				for (int index = 0; index < rvcFiltersArray.length(); index++) {
					JSONObject rvcFilterObject = (JSONObject) rvcFiltersArray.get(index);
					Iterator iterator = rvcFilterObject.keys();
					while (iterator.hasNext()) {
						String inputId = (String) iterator.next();
						// If an element has several keys, only the last one stays at that
						// position.
						inputFiltervalues[index] = inputId;
						errorValues = (Hashtable) errorList.get(inputId);
						if (errorValues != null) {
							if (errorMessage == null)
								errorMessage =  (String)errorValues.get("ERROR_MESSAGE");
							else
								errorMessage = errorMessage + "," + (String)errorValues.get("ERROR_MESSAGE");
						}
					}
				}
				if (crit == null)
					crit = new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8);
				else
					crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputFiltervalues, 8));
			}
		} catch (JSONException jsonEx) {
			jsonEx.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return crit;
	}

	/**
	 * ANDs an INPUT_ID criterion for the given input onto any existing criteria.
	 */
	public Criteria getOutputfilterCriteria(Long inputId, ReportReqParams reqParams, Criteria crit) {
		
		try
		{
			String columnName = "INPUT_ID";
			if (crit == null) {
				crit = new Criteria(Column.getColumn(resultTableName, columnName), inputId, 0);
			} else {
				crit = crit.and(new Criteria(Column.getColumn(resultTableName, columnName), inputId, 0));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return crit;
	}
	
	/**
	 * Uses this class's three filter codes along with domainName and loginId, which both start
	 * paths set before the Action thread calls this.
	 */
	private void getRefineResultFilterProps(JSONObject filters,Properties showOnlyFilter,Properties excludeFilter) {
		getRefineResultFilterProps(filters, showOnlyFilter, excludeFilter, EVERYONE_WITH_FULCONTROL_FILTER, PERMOF_SELECTED_ACCONTS_FILTER, PERMOF_SELECTED_GROUPS_MEMBERS_FILTER,domainName,loginId);
	}
	
	/**
	 * Uses the same key as the start paths, for example SharesListener3412 for generation 3412.
	 */
	public void setESIndexer() {
		esIndexer = ESHandler.getESIndexer("SharesListener"+generationId);
	}
	/**
	 * Always returns an empty string, whatever dates are passed.
	 */
	public String getFilterString(String startDateVal, String endDateVal, String dataLableText) {
		return "";
	}
}
