/*
 * Holds everything one report export needs: the rows, the columns, the request settings and the
 * stream the exporter writes to. A constructor stores the caller's inputs and calls init, which
 * reads export settings for batch size, sheet size and column width, and sets up a temporary file
 * prefix. Before writing, a caller runs handleRequestAndResponseParameters (or initSchedulerParams
 * for scheduled runs). That step fills the shared inputParams map with login, locale and header
 * texts, loads the export password, and chooses the target. The target is the servlet response, a
 * file under a send-mail temp folder, or a saved report file. Downstream writers then read the
 * chosen writer or stream and inputParams through the getters.
 */
package com.adventnet.sym.adsm.common.webclient.export;

import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.i18n.ResourceBundleMgr;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.reports.ReportsUtil;
import com.adventnet.sym.adsm.common.server.resultview.RVReqParams;
import com.adventnet.sym.adsm.common.server.util.I18NUtil;
import com.adventnet.sym.adsm.common.server.util.PasswordUtil;
import com.adventnet.sym.adsm.common.webclient.reports.AbstractListener;
import com.adventnet.sym.adsm.common.webclient.reports.ReportExportUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class ExportDataSource {
    private ArrayList data;

    private ArrayList columns;

    private Hashtable multipleValuesSids;
    
    private Hashtable columnWidths;

    private Map inputParams;

    ReportFilterConfig rfConfig;

    private ReportReqParams reqParams;

    private RVReqParams rvReqParams;

    private AbstractListener listener;

    private ArrayList exportData;

    /**
     * Name of the result column to change; taken from the request and set to MESSAGE when absent,
     * empty or "undefined".
     */
    private String modifyResultColumn;

    /**
     * Only one of printWriter and outputStream is normally set for a browser download, depending
     * on whether inline HTML preview was chosen; the mail path sets both.
     */
    private PrintWriter printWriter;

    private OutputStream outputStream;

    private JSONObject reportResult;

    private AdventNetResourceBundle rb = null;

    private String exportPageSize;

    private String fixedExportWidth;

    private String tempExportFilePrefix;

    /**
     * Export password loaded for the current login id; a non-empty value makes csv and html
     * exports switch to the zip extension.
     */
    private String password;

    /**
     * Rows to fetch per batch; 5000 unless the EXPORT_PER_ROW_COUNT setting gives a different
     * value.
     */
    private int noOfObjToFetch;

    /**
     * Page column width; starts at ExportUtil.columnWidth and is replaced by EXPORT_PAGE_SIZE only
     * when fixed export width is on.
     */
    private int pageColumnWidth;

    private boolean flexWidth;

    private boolean isPrintPreview = Boolean.FALSE;

    private boolean isPasswordPresent;
    
    private  boolean isInline;
    
    /**
     * Defaults to "default" and is overwritten only when the request's params JSON carries a
     * viewOf key; it is always copied into inputParams.
     */
    private String viewOf = "default";
    
    private String storagePath = null;
    
    private Long loginId = null;
    
    private Long scheduleId = null;
    private Locale locale = null;
  
    private ArrayList trusteesList;
    
    private Long wfTaskId;
    
    private Integer reportId;

    /**
     * Used as rowsPerSheet when EXPORT_PER_ROW_COUNT is "-1".
     */
    private static int MAX_SUPPORTED_ROW= 1000000; // Setting Default Max Rows as 1M

    /**
     * Each constructor stores its inputs before calling init, because init may write rowsPerSheet
     * into inputParams, so that map must be non-null and writable.
     */
    public ExportDataSource(Map inputParams, ArrayList columns, AbstractListener listener, ReportReqParams reqParams) {
        this.inputParams = inputParams;
        this.listener = listener;
        this.reqParams = reqParams;
        this.columns = columns;
        this.init();
    }

    public ExportDataSource(Map inputParams, RVReqParams reqParams) {
        this.inputParams = inputParams;
        this.rvReqParams = reqParams;
        this.init();
    }
    public ExportDataSource(Map inputParams, AbstractListener listener, ReportFilterConfig rfconfig) {
        this.inputParams = inputParams;
        this.listener = listener;
        this.rfConfig = rfconfig;
        this.init();
    }

    /**
     * Used when the rows to export are already gathered, so exportData, the multi-value map and
     * the column widths come in ready-made.
     */
    public ExportDataSource(Map inputParams, ArrayList attributeList, ArrayList exportData, Hashtable multipleValuesSids,
            Hashtable columnWidths, AbstractListener listener) {
        this.inputParams = inputParams;
        this.columns = attributeList;
        this.exportData = exportData;
        this.multipleValuesSids = multipleValuesSids;
        this.columnWidths = columnWidths;
        this.listener = listener;
        this.init();
    }

    public String getPassword() {
		return password;
	}

    public boolean isInline() {
		return isInline;
	}

    /**
     *  return true if entererpassword option is enabled else returns false 
     *  @return - ispasswordpresent represents.
     */

	public boolean isPasswordPresent() {
		return isPasswordPresent;
	}

    /**
     * return isfixedExportWidth value
     */

    public String getFixedExportWidth() {
        return fixedExportWidth;
    }

    /**
     *  returns no of objects which should be polled from the database//sql file
     * @return number of int any given time .
     */

    public int getNoOfObjToFetch() {
        return noOfObjToFetch;
    }

    /**
     * 
     * @return width of the pagecolumn
     */
    public int getPageColumnWidth() {
        return pageColumnWidth;
    }

    public Integer getExportPageSize() {
        if (exportPageSize == null) {
            return null;
        }
        // Parsed again on every call; a value that is not a number throws NumberFormatException
        // here, not in init.
        return Integer.parseInt(exportPageSize);
    }

    /**
     * @return the flexWidth
     */
    public boolean isFlexWidth() {
        return flexWidth;
    }
    public String getViewOf(){
        return viewOf;
    }
    public String getStoragePath() {
		return storagePath;
	}
    public Long getLoginId() {
		return loginId;
	}
    public Long getScheduleId() {
		return scheduleId;
	}
    public Locale getLocale() {
		return locale;
	}
    public ArrayList getTrusteesList() {
		return trusteesList;
	}
    public String getTempExportFilePrefix() {
        return tempExportFilePrefix;
    }

    /**
     * Reads the export settings once per instance and derives batch size, sheet size, width mode
     * and the temp file prefix from them.
     */
    public void init() {
        Hashtable exportParams = ExportUtil.exportSettings();
        this.exportPageSize = (String) exportParams.get("EXPORT_PAGE_SIZE");
        this.fixedExportWidth = (String) exportParams.get("FIXED_EXPORT_WIDTH");
        // Three cases: "-1" gives fetch 5000 and rowsPerSheet 1000000; "2000" gives fetch 2000 and
        // rowsPerSheet 2000; no setting gives fetch 5000 and leaves rowsPerSheet unset.
        if(exportParams.get("EXPORT_PER_ROW_COUNT") != null )    
        {
          if (exportParams.get("EXPORT_PER_ROW_COUNT").equals("-1")) {            
              noOfObjToFetch = 5000;
              inputParams.put("rowsPerSheet",MAX_SUPPORTED_ROW);
          } else {
              noOfObjToFetch = Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT"));
              inputParams.put("rowsPerSheet",Integer.parseInt((String) exportParams.get("EXPORT_PER_ROW_COUNT")));              
          }
        }else {                  	
            noOfObjToFetch = 5000;
        }
        // Flexible width is the default; only FIXED_EXPORT_WIDTH "true" (any case) turns it off,
        // e.g. with EXPORT_PAGE_SIZE "1200" the page column width becomes 1200.
        this.flexWidth = true;
        this.pageColumnWidth = ExportUtil.columnWidth;
        if (this.fixedExportWidth != null && this.fixedExportWidth.equalsIgnoreCase("TRUE")) {
            this.flexWidth = false;
            if (this.exportPageSize != null) {
                this.pageColumnWidth = Integer.parseInt(this.exportPageSize);
            }
        }
        String productHome = getProductHome();
        // nextInt(1000) adds a number from 0 to 999, e.g. ExportReport_417_, so that concurrent
        // exports are less likely to share file names.
        tempExportFilePrefix = productHome + File.separator + "temp" + File.separator + "jaspertemp" + File.separator
                + "ExportReport_" + new SecureRandom().nextInt(1000) + "_";
        // Makes sure the jaspertemp folder exists before any file is written under
        // tempExportFilePrefix.
        this.createTempDirectory(productHome);
    }

    public Map getInputParams() {
        return this.inputParams;
    }

    public Object getInputParams(String key) {
        return this.inputParams.get(key);
    }

    public void setLoginId(Long loginId){
        this.loginId = loginId;
    }
    
    public void setScheduleId(Long scheduleId){
        this.scheduleId = scheduleId;
    }
    
    public void setReportId(Integer reportId){
        this.reportId = reportId;
    }
    /**
     * @return the columnWidths
     */
    public Hashtable getColumnWidths() {
        return columnWidths;
    }

    /**
     * @param columnWidths
     *            the columnWidths to set
     */
    public void setColumnWidths(Hashtable columnWidths) {
        this.columnWidths = columnWidths;
    }

    
    /**
     * @return the multipleValuesSids
     */
    public Hashtable getMultipleValuesSids() {
        return multipleValuesSids;
    }

    /**
     * @param multipleValuesSids
     *            the multipleValuesSids to set
     */
    public void setMultipleValuesSids(Hashtable multipleValuesSids) {
        this.multipleValuesSids = multipleValuesSids;
    }

    /**
     * @return the columns
     */
    public ArrayList getColumns() {
        return columns;
    }

    /**
     * @param columns
     *            the columns to set
     */
    public void setColumns(ArrayList columns) {
        this.columns = columns;
    }


    
    /**
     * @return the data
     */
    public ArrayList getData() {
        return data;
    }

    /**
     * @param data
     *            the data to set
     */
    public void setData(ArrayList data) {
        this.data = data;
    }

    /**
     * @return the reqParams
     */
    public ReportReqParams getReqParams() {
        return reqParams;
    }

    /**
     * @param reqParams
     *            the reqParams to set
     */
    public void setReqParams(ReportReqParams reqParams) {
        this.reqParams = reqParams;
    }

    /**
     * @return the listener
     */
    public AbstractListener getListener() {
        return listener;
    }

    /**
     * @param listener
     *            the listener to set
     */
    public void setListener(AbstractListener listener) {
        this.listener = listener;
    }
    
    /**
     * @param rfConfig
     *            the rfConfig to set
     */
    public void setRfConfig(ReportFilterConfig rfConfig) {
        this.rfConfig = rfConfig;
    }
    
    /**
     * @return the rfConfig
     */
    public ReportFilterConfig getRfConfig() {
        return rfConfig;
    }

    /**
     * @return the rvReqParams
     */
    public RVReqParams getRvReqParams() {
        return rvReqParams;
    }

    /**
     * @return the exportData
     */
    public ArrayList getExportData() {
        return this.exportData;
    }

    /**
     * @param exportData
     *            the exportData to set
     */
    public void setExportData(ArrayList exportData) {
        this.exportData = exportData;
    }
     
    public void setRb(AdventNetResourceBundle rb){
        this.rb =rb;
    }
    
    public AdventNetResourceBundle getRb(){
        return this.rb;
    }

    public void handleRequestAndResponseParameters(HttpServletRequest request, HttpServletResponse response, String exportType) {
		// Plain download path: isSendMail is false, so the simple header overload is used when a
		// response is given.
		handleRequestAndResponseParameters(request, response, exportType, Boolean.valueOf(false));
	}

    /**
     * Get Request Parameter Values
     * @param request - HttpServletRequest object has set of Request parameters
     * @param response - HttpServletResponse object,response settings set with response parameter values
     * @param isSendMail - Boolean object based on that getting response header value
     */
    public void handleRequestAndResponseParameters(HttpServletRequest request, HttpServletResponse response,
			String exportType, Boolean isSendMail) {
        // With a request, the login, locale and JSON params come from the HTTP request and
        // session; without one (scheduled or background run), the login id must already be in
        // inputParams.
        if (request != null) {
            if (request.getParameter("params") != null) {
                // params must be a valid JSON object string; otherwise the JSONObject constructor
                // throws and none of the values below are set.
                JSONObject getparams = new JSONObject(request.getParameter("params"));
                JSONObject dbFilterDetails = null;
                if (getparams.has("viewOf") && !getparams.isNull("viewOf")) {
                    viewOf = (String) getparams.get("viewOf");
                }
                if (getparams.has("dbFilterDetails") && !getparams.isNull("dbFilterDetails")) {
                    dbFilterDetails = getparams.getJSONObject("dbFilterDetails");
                    inputParams.put("dbFilterDetails", dbFilterDetails);
                }
                // A missing isPrintPreview key leaves preview off; only preview plus html and no
                // password gives the inline writer in setResponseHeader.
                isPrintPreview = getparams.optBoolean("isPrintPreview", Boolean.FALSE);
            }
            HttpSession session = request.getSession();
            loginId = (Long) session.getAttribute("ADMP_SESSION_LOGIN_ID");
            locale = I18NUtil.getDefaultLocale(request);
            modifyResultColumn = request.getParameter("modifyResultColumn");
            if (modifyResultColumn == null || modifyResultColumn.equals("") || modifyResultColumn.equalsIgnoreCase("undefined")) {
                modifyResultColumn = "MESSAGE";
            }
        } else if(inputParams.containsKey("loginId")){
        	loginId = (Long) inputParams.get("loginId");
        	locale = I18NUtil.getDefaultLocale(loginId);
        }
        // rb must be non-null before the header texts below are read, either from this locale
        // lookup or from an earlier setRb call.
        if(locale != null){
        	rb = ResourceBundleMgr.getInstance().getResourceBundle(locale);
        }
        inputParams.put("viewOf", viewOf);
        inputParams.put("loginId", loginId);
        inputParams.put("locale", locale);
        // Page header and footer texts are stored in the user's language so the report templates
        // can print them.
        inputParams.put("Generated at",  rb.getString("admp.reports_export.pageheader.generated_at"));
        inputParams.put("Page",  rb.getString("admp.reports_export.pagefooter.page"));
        inputParams.put("IS_IGNORE_PAGINATION", Boolean.FALSE);
        // A blank title placeholder; initSchedulerParams replaces it with the listener's localized
        // title for scheduled runs.
        inputParams.put("title", " ");
        // The password must be loaded before setResponseHeader runs, because the extension choice
        // there reads isPasswordPresent.
        password = PasswordUtil.getExportFilePassword(loginId);
        isPasswordPresent = (password != null && !password.isEmpty()) ? true : false;
        if (response != null) {
        	// The file name is built from the date, fileName and reportName entries of inputParams
        	// by ExportUtil.
        	String exportFileName = ExportUtil.getExportFileName((String) inputParams.get("date"), (String) inputParams.get("fileName"),
                  (String) inputParams.get("reportName"));
        	if(isSendMail) {
				// Mail exports use the raw fileName entry and the REPORT_ID from inputParams
				// rather than the built exportFileName.
				setResponseHeader(response, password, exportType, (String) inputParams.get("fileName"), inputParams);
			} else {
				setResponseHeader(response, exportType, exportFileName);
			}
		} else if (inputParams.containsKey("saveExport") && inputParams.containsKey("REPORT_FILE_NAME")) {
            String reportFileName = (String) inputParams.get("REPORT_FILE_NAME");
            File file1 = new File(reportFileName);
            // If the file cannot be opened, the exception is printed and the export stops with an
            // unchecked exception.
            try {
                OutputStream fileOutputStream = new FileOutputStream(file1);
                this.outputStream = fileOutputStream;
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
    }

    public String getModifyResultColumn(){
        return modifyResultColumn;
    }
    public PrintWriter getPrintWriter(){
        return printWriter;
    }
    public OutputStream getOutputStream(){
        return outputStream;
    }
    public JSONObject getReportResult(){
        return reportResult;
    }
    public void setReportResult(JSONObject reportResult){
        this.reportResult = reportResult;
    }
 
    /**
     * Get the Response headers for the PrintWriter and OutputStream
     * @param response
     * @param exportType
     * @param exportFileName
     */
    public void setResponseHeader(HttpServletResponse response, String exportType, String exportFileName) {
        // Picks the file extension, then chooses between an inline HTML writer and a binary
        // attachment stream on the response.
        try {
            String fileExtension = getExtensionType(exportType);
            // URLEncoder turns spaces into "+", so they are changed to %20; e.g. "User Report"
            // with csv gives User%20Report.csv, or User%20Report.zip when a password is set.
            exportFileName = URLEncoder.encode(exportFileName, StandardCharsets.UTF_8.name()).replace("+", "%20") + "." + fileExtension;
            // Only one of getWriter and getOutputStream is called on the response, since a servlet
            // response allows just one of the two.
            if (exportType.equalsIgnoreCase("html") && isPrintPreview && !isPasswordPresent) {
                this.printWriter = response.getWriter();
                response.setContentType("text/html");
                response.setHeader("Content-Disposition", "inline; filename=" + exportFileName);
            } else {
                this.outputStream = response.getOutputStream();
                response.setContentType("application/" + fileExtension);
                response.setHeader("content-disposition", "attachment; filename=" + exportFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 
     * Gets the response OutputStream and sets the response headers for it.
     * To download a single zipped file if a password is set or the user selects separate files export view
     * 
     * added the response headers for OutputStream based on the selected options in password file configuration page and export view
     * 
     * @param response       
     * @param password - export file password
     * @param exportType - contains export file type value
     * @param exportViewType - selected export view
     * @param exportFileName - is set as an export file name
     * @param reportId - used to decide the export file type based on the reports
     */
    public void setResponseHeader(HttpServletResponse response, String password, String exportType, String exportViewType, String exportFileName,
            int reportId) {
        try {
            // The stream is taken first, so it is set even in the zip branch that resets the
            // response.
            this.outputStream = response.getOutputStream();
            // When setPassword option is enabled Or For DeploymentGroupMembers Report if the user select multiple export view to export a ZIPPED
            // file
            if ((password != null && !password.isEmpty()) || (reportId == 40 && exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES")) && !exportType.equalsIgnoreCase("pdf"))) {
                if (response != null) {
                    // Clears any headers or buffered content already set before the zip headers
                    // are written.
                    response.reset();
                    response.setContentType("application/zip");
                    response.setHeader("content-disposition", "attachment;filename=ADMPReports.zip");
                }
            } else {
                // In this branch exportType is used unchanged as the extension, so a csvde type is
                // not turned into csv.
                exportFileName = URLEncoder.encode(exportFileName, StandardCharsets.UTF_8.name()).replace("+", "%20");
                response.setContentType("application/" + exportType);
                response.setHeader("content-disposition", "attachment; filename=" + exportFileName + "." + exportType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 
     * @param response
     * @param password
     * @param exportType
     * @param exportFileName
     * @param inputParams
     */
	public void setResponseHeader(HttpServletResponse response, String password, String exportType, String exportFileName,
			Map inputParams) {
		// Passes no export views list, so only a password can lead to the zip branch; REPORT_ID
		// must be present because the Integer is unboxed to int.
		setResponseHeader(response, password, exportType, (ArrayList) null, exportFileName,
				(Integer) inputParams.get("REPORT_ID"), inputParams);
	}

    /**
     * There are 3 types of formats can be used to export files
     * 1.Download Export file 2.Send Report as a Mail file 3.Save in sepcified path
     * 
     * @param response
     * @param password
     * @param exportType
     * @param exportViewsList
     * @param exportFileName
     * @param reportId
     * @param inputParams
     */
	public void setResponseHeader(HttpServletResponse response, String password, String exportType, ArrayList exportViewsList,
			String exportFileName, int reportId, Map inputParams) {
        try {
            // sendmail must be present in inputParams, since the Boolean is unboxed in the checks
            // below.
            Boolean isSendMail = (Boolean) inputParams.get("sendmail");
            String fileExtension = getExtensionType(exportType, inputParams, password);
            String exportViewType = inputParams.containsKey("EXPORT_DATA_VIEW") ? (String) inputParams.get("EXPORT_DATA_VIEW") : "";
            boolean isSeparateFileExportForDGM = exportViewType.equalsIgnoreCase(ReportsUtil.getExportDataViewDescription("SEPARATE_FILES"));
            // The name with extension is used only in the non-zip mail case; the zip case uses a
            // fixed name.
            exportFileName = exportFileName + "." + fileExtension;
            if ((password != null && !password.isEmpty())
                    || (exportViewsList != null && reportId == 40 && exportViewsList.size() > 1 && isSeparateFileExportForDGM)
                    && !exportType.equalsIgnoreCase("pdf")) {
				// Both branches act only for mail exports; when sendmail is false no writer or
				// stream is set by this method.
				if (isSendMail) {
					setMailOutputStream("zip", "ADMPReport.zip", response, inputParams);
				}
			} else if (isSendMail) {
				setMailOutputStream(fileExtension, exportFileName, response, inputParams);
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPrintPreview() {
        return this.isPrintPreview;
    }
    /**
     * Adds a STATUS column after the existing ones, with a localized display name; columns and rb
     * must already be set.
     */
    public void addStatusColumn(){
        Properties props = new Properties();
        props.put("ATTRIB_COLUMN_NAME", "STATUS");
        props.put("ATTRIB_DISP_NAME",  rb.getString("admp.mgmt.user_mgmt.naming_attribs.statmsg.status"));
        props.put("ATTRIB_LDAP_NAME", "status");
        props.put("ATTRIB_ID", 100000);
        props.put("RELATIONAL_TYPE", 0);
        columns.add(props);
    }  
    
    
    /**
     * Prefers the product.home system property and falls back to server.home.
     */
    private String getProductHome() {
        String productHome = System.getProperty("product.home");
        if (productHome == null) {
            productHome = System.getProperty("server.home");
        }
        return productHome;
    }

    private void createTempDirectory(String productHome) {
        File file = new File(productHome + File.separator + "temp" + File.separator + "jaspertemp");
        // mkdirs creates missing parent folders and leaves an existing folder as it is.
        file.mkdirs();
    }
    
    /**
     * Relies on isPasswordPresent, so it gives the right result only after
     * handleRequestAndResponseParameters has loaded the password; e.g. csvde with a password
     * becomes csv, then zip.
     */
    public String getExtensionType(String exportType) {
        if (exportType.equalsIgnoreCase("csvde")) {
            exportType = "csv";
        }
        if (isPasswordPresent && (exportType.equalsIgnoreCase("csv") || exportType.equalsIgnoreCase("html"))) { // added to export a zip file while we selects the option = set Password
            exportType = "zip";
        }
        return exportType;
    }
    
    /**
     * Scheduled runs have no request, so the login, schedule, report id, storage path and trustees
     * are read from inputParams; rfConfig, rb and listener must already be set.
     */
    public void initSchedulerParams() {
        loginId = (Long) inputParams.get("loginId");
        scheduleId = (Long) inputParams.get("scheduleId");
        reportId = (Integer) inputParams.get("reportId");
        storagePath = (String) inputParams.get("storagePath");
        trusteesList = (ArrayList) inputParams.get("trusteesList"); 
        isInline = ReportExportUtil.checkIsInline(scheduleId);
        // Report filter settings fill only keys the caller did not supply, so values already in
        // inputParams take priority.
        if(!inputParams.containsKey("showLogo")){
			inputParams.put("showLogo",this.getRfConfig().getReportShowLogo());
		}
        if(!inputParams.containsKey("showSerialNumber")){
			inputParams.put("showSerialNumber",this.getRfConfig().getReportShowSerialNumber());
		}
        if(!inputParams.containsKey("showHyphen")){
			inputParams.put("showHyphen",this.getRfConfig().getReportShowHyphen());
		}
       	if(!inputParams.containsKey("fixedExportWidth")){
			inputParams.put("fixedExportWidth",this.getRfConfig().getIsFixedExportWidth());
		}
       	if(!inputParams.containsKey("exportShowSummary")){
			inputParams.put("exportShowSummary",this.getRfConfig().getIsExportShowSummary());
		}
       	if(!inputParams.containsKey("exportEnableDescription")){
			inputParams.put("exportEnableDescription",this.getRfConfig().getIsExportEnableDescription());
		}
        inputParams.put("isInline", isInline());
        // The listener's title is a resource key that is resolved through rb, replacing the blank
        // title set earlier.
        inputParams.put("title", this.rb.getString(this.getListener().getTitle()));
        inputParams.put("Description", this.rb.getString("admp.reports_export.pageheader.description"));
    }
    public Integer getReportId(){
        return reportId;
    }
    
    /*This method will get fileExtension as an argument and returns file extension type accordingly */
    public static String getExtensionType(String exportType, Map inputParams, String password) {
        if (exportType.equalsIgnoreCase("csvde")) {
            exportType = "csv";
        }
        if ((password != null && !password.isEmpty()) && (exportType.equalsIgnoreCase("csv") || exportType.equalsIgnoreCase("csvde") || exportType.equalsIgnoreCase("html"))) { // added to export a
                                                                                                                                                                                   // zip file while we selects the option =
                                                                                                                                                                                   // set Password
            exportType = "zip";
        }
        return exportType;
    }
    
  /**
     * Get the OutputStream object for the sending report as an mail attachment file
     * Create a Directory in temp folder for saving exports
     * @param fileExtension
     * @param exportFileName
     * @param response
     * @param inputParams
     */
    private void setMailOutputStream(String fileExtension, String exportFileName, HttpServletResponse response, Map inputParams) {
        try {
            // One new folder per mail export, named from the yyyyMMdd_HHmmss pattern plus a unique
            // suffix, so two mail exports in the same second do not share a folder.
            // Uses server.home, not product.home, so mail files may sit under a different root
            // than the jaspertemp files.
            String mailDir = System.getProperty("server.home") + File.separator + "temp" + File.separator + "SendReportAsMail";
            new File(mailDir).mkdirs();
            String tempFolder = Files.createTempDirectory(Paths.get(mailDir), new SimpleDateFormat("yyyyMMdd_HHmmss").format(Long.valueOf(Calendar.getInstance().getTimeInMillis())) + "_").getFileName().toString();
            String storageDir = mailDir + File.separator + tempFolder;
            String fileName = storageDir + File.separator + (exportFileName);
            File dir = new File(storageDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(fileName);
            OutputStream fileOutputStream = new FileOutputStream(file);
            // The response writer is taken as well as the file stream, so a reply can still go to
            // the browser while the attachment is written to disk.
            PrintWriter printWriter = response.getWriter();
            this.outputStream = fileOutputStream;
            this.printWriter = printWriter;
            // tempFolder is stored so that later steps can find the attachment folder again from
            // inputParams.
            inputParams.put("tempFolder", tempFolder);
            inputParams.put("outputStream", outputStream);
            inputParams.put("Writer", printWriter);
            inputParams.put("fileExtension", fileExtension);
            inputParams.put("exportFileName", exportFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void setWFTaskID(Long wfTaskId) 
    {
    	this.wfTaskId = wfTaskId;
    }
    
    public Long getWFTaskID() 
    {    	
    	return this.wfTaskId;
    }
    

}
