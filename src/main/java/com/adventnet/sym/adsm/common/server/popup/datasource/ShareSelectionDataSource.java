/*
 * Fills the popup table for choosing file servers or shares, with paging, on top of the
 * folder-selection popup it extends. The folderTypeProp properties set the mode. SERVER lists file
 * servers of the requested storage type. SHARE lists the shares under folderPath for the current
 * folder generation and, for non-admin logins, limits them to delegated shares. Each result row
 * becomes a list of path, display value, image type and then one value per configured column, and
 * the total count is stored for paging.
 */
package com.adventnet.sym.adsm.common.server.popup.datasource;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.fileserver.FileServerMgmtHandler;
import com.adventnet.sym.adsm.common.server.fileserver.FileSystemConstant;
import com.adventnet.sym.adsm.common.server.fileserver.ManageFileServerList;
import com.adventnet.sym.adsm.common.server.popup.datamodel.PopupExplorerDataModel;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.server.util.FileServerMgmtUtil;
import com.adventnet.sym.adsm.security.server.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class ShareSelectionDataSource extends FolderSelectionDataSource {

    /**
     * Any resultType other than SERVER or SHARE leaves count at 0 and dataObj null, so the model
     * gets an empty table and a total of 0. The count is fetched separately from the page, so the
     * model holds the full total while tableData holds only the rows from startingIndex over
     * range.
     */
    @Override
    public void setTableData(PopupExplorerDataModel popupTableModel, String folderPath, Properties folderTypeProp, Boolean isRefresh) {
        ArrayList columns = popupTableModel.getColumnList();
        Criteria criteria = null;
        Long loginId = popupReqParams.getLoginId();

        String resultTableName = folderTypeProp.getProperty("resultTableName");
        String resultType = folderTypeProp.getProperty("resultType");
        int count = 0;
        DataObject dataObj = null;
        int fileServerType = popupReqParams.getFileServerType();
        if (resultType.equals("SERVER")) {
            criteria = getFileServerCriteria(columns, resultTableName);
            Criteria c = new Criteria(Column.getColumn(resultTableName, FileSystemConstant.STORAGE_TYPE), fileServerType, 0);
            // The storage-type filter is always applied: it is combined with any filter from the
            // column criteria, or used alone when there is none.
            criteria = criteria != null ? criteria.and(c) : c;
            count = ManageFileServerList.getFileServerCount(criteria, resultTableName);
            dataObj = ManageFileServerList.getFileServerList(popupReqParams.getStartingIndex().intValue(), popupReqParams.getRange().intValue(), criteria, resultTableName);
        } else if (resultType.equals("SHARE")) {
            criteria = getCriteria(columns);
            String domainName = FileServerMgmtUtil.getDomainForFolder(folderPath);
            // The count query and the page query below both use this generation id for folderPath;
            // isRefresh is passed on to the handler.
            Long generationId = FileServerMgmtHandler.getFolderGenerationId(domainName, loginId, folderPath,resultType, popupReqParams.getSessionId(),isRefresh);

            // non-admin technicians only see the shares delegated to them
            if (resultTableName.startsWith("ShareResult_") && !loginId.equals(CommonUtil.ADMIN_LOGIN_ID)) {
                String[] shareList = FileServerMgmtHandler.getDelegatedSharesForTech(loginId, folderPath);
                // A null list adds no share filter, so the criteria stay as built from the
                // columns.
                if (shareList != null) {
                    Criteria shareCri = new Criteria(Column.getColumn(resultTableName, "FOLDER_PATH"), shareList, 8);
                    criteria = criteria != null ? criteria.and(shareCri) : shareCri;
                }
            }
            count = FileServerMgmtHandler.getSubDirectoryCount(generationId, criteria, resultTableName);
            dataObj = FileServerMgmtHandler.getSubDirectoryList(generationId, popupReqParams.getStartingIndex(), popupReqParams.getRange(), criteria, resultTableName);
        }
        HashMap uniqueColumnMap = popupTableModel.getUniqueColumnMap();
        HashMap uniqueDisplayColumnMap = popupTableModel.getUniqueDisplayColumnMap();
        HashMap imageColumnMap = popupTableModel.getImageColumnMap();
        ArrayList tableData = new ArrayList();
        // dataObj is read only when count is positive, so the null dataObj left by an unknown
        // resultType is never used.
        if (count > 0) {
            try {
                Iterator it = dataObj.getRows(resultTableName);
                while (it.hasNext()) {
                    Row r = (Row) it.next();
                    ArrayList tableRow = new ArrayList();
                    String columnName = (String) uniqueColumnMap.get("COLUMN_NAME");
                    String path = (String) r.get(columnName);
                    columnName = (String) uniqueDisplayColumnMap.get("COLUMN_NAME");
                    String uniqueDisplayColumnValue = (String) r.get(columnName);
                    // In SERVER mode, a row whose path column holds "-" and whose display column
                    // holds "fs01" gets path "fs01", and the next step turns it into \\fs01. In
                    // SHARE mode the path is kept as read.
                    if ((path == null || path.equals("-")) && !uniqueDisplayColumnValue.equals("-") && resultType.equalsIgnoreCase("SERVER")) {
                        path = uniqueDisplayColumnValue;
                    }
                    if(resultType.equalsIgnoreCase("SERVER") && path != null) {
                    	path = "\\\\"+path;
                    }
                    tableRow.add(path);
                    tableRow.add(uniqueDisplayColumnValue);

                    columnName = (String) imageColumnMap.get("COLUMN_NAME");
                    String imageColumn = "computer";
                    // When the image column is the storage type, every row gets the fixed
                    // "computer" image, which is also the only type that setBrowsable marks as
                    // browsable.
                    if (!columnName.equalsIgnoreCase(FileSystemConstant.STORAGE_TYPE)) {
                        imageColumn = (String) r.get(columnName);
                    }
                    tableRow.add(imageColumn);
                    // The configured columns follow the three fixed cells in the order of the
                    // column list, so each column's cell index is its list position plus 3.
                    for (int index = 0; index < columns.size(); index++) {
                        HashMap mapDetails = (HashMap) columns.get(index);
                        columnName = (String) mapDetails.get("COLUMN_NAME");
                        Object value = r.get(columnName);
                        // MODIFIED_TIME is held as a Long file time and converted to a date for
                        // the current login; null values are passed through unchanged.
                        if (value != null && columnName.equalsIgnoreCase("MODIFIED_TIME")) {
                            value = DateTimeUtil.getDateFromFileTime((Long) value, loginId);
                        }
                        tableRow.add(value);
                    }
                    tableData.add(tableRow);
                }
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
        }
        popupTableModel.setTableData(tableData);
        popupTableModel.setTotalResultCount(count);
    }

    /**
     * Marks only "computer" entries as browsable, which matches the image that server rows get
     * when the image column is the storage type.
     */
    @Override
    public void setBrowsable(PopupExplorerDataModel popupTableModel) {
        ArrayList<String> browsableTypes = new ArrayList<>();
        browsableTypes.add("computer");
        popupTableModel.setBrowsableTypes(browsableTypes);
    }
}
