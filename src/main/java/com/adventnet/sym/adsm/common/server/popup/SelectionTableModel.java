/*
 * Extends the Swing TableModel with a single-or-multiple selection setting, total result and
 * header column counts, sort column names by index, an additional-info JSON, HTML-escape
 * exclusions, a hide-total flag and per-column maps.
 */
package com.adventnet.sym.adsm.common.server.popup;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.TableModel;

import org.json.JSONObject;

/**
 * Table model used by popup selections.
 */
public interface SelectionTableModel extends TableModel {

	public void setIsSingleOrMultiple(Integer isSingleOrMultiple);

	public Integer getIsSingleOrMultiple();

	public int getTotalResultCount();

	public int getHeaderColumnCount();

	public String getSortColumnName(int sortColumn);
	
	public JSONObject getAdditionalInfoObj();

	public ArrayList getToBeExcludeEscapeHtmlColumnIndexes();

	public void setToBeExcludeEscapeHtmlColumnIndexes(ArrayList toBeExcludeEscapeHtmlColumnIndexes);

	public void setHideTotalCount(boolean hideTotalCount);

	public boolean getHideTotalCount();

	public HashMap getColumnMap(int columnIndex);

}
