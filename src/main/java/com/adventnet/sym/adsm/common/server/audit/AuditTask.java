package com.adventnet.sym.adsm.common.server.audit;

import com.adventnet.ds.query.Criteria;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONObject;

/**
 * An audit-style report that can be exported: a report row names the subclass (ADSMReports
 * CLASS_NAME), the subclass gives the rows of the report, and exportReport writes them to the
 * response as a file: CSV, or an HTML table for "html" (other formats are written as CSV).
 */
public abstract class AuditTask {

	/**
	 * The rows to export, each as its column headings (already localized) and values, in order.
	 */
	protected abstract List<LinkedHashMap<String, Object>> getExportRows(Criteria criteria, String sortColumn, boolean ascending, Long loginId, AdventNetResourceBundle rb) throws Exception;

	/**
	 * Writes the rows of the criteria, sorted by the column, to the response. mode "FILES" sends
	 * the file as an attachment named after the report (params' "fileName", else "Export").
	 */
	public void exportReport(ArrayList domainList, ArrayList technicianList, String mode, String format, String fileName, Long loginId, long fromTime, long toTime, HttpServletResponse response, HttpServletRequest request, String ascending, String sortColumn, Criteria criteria, AdventNetResourceBundle rb, String mailIds, String storagePath, Long scheduleId, boolean isScheduler, String description, String title, JSONObject params) throws Exception {
		List<LinkedHashMap<String, Object>> rows = getExportRows(criteria, sortColumn, Boolean.parseBoolean(ascending), loginId, rb);
		boolean html = "html".equalsIgnoreCase(format);
		String name = fileName != null ? fileName : params != null ? params.optString("fileName", "Export") : "Export";
		response.setContentType(html ? "text/html; charset=UTF-8" : "text/csv; charset=UTF-8");
		if ("FILES".equals(mode)) {
			response.setHeader("Content-Disposition", "attachment; filename=\"" + name + (html ? ".html" : ".csv") + "\"");
		}
		PrintWriter out = response.getWriter();
		if (html) {
			out.print("<table>");
		}
		boolean first = true;
		for (LinkedHashMap<String, Object> row : rows) {
			if (first) {
				writeLine(out, new ArrayList<Object>(row.keySet()), html, true);
				first = false;
			}
			writeLine(out, new ArrayList<Object>(row.values()), html, false);
		}
		if (html) {
			out.print("</table>");
		}
		out.flush();
	}

	private static void writeLine(PrintWriter out, List<Object> values, boolean html, boolean heading) {
		StringBuilder line = new StringBuilder(html ? "<tr>" : "");
		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i) == null ? "" : values.get(i).toString();
			if (html) {
				line.append(heading ? "<th>" : "<td>").append(StringEscapeUtils.escapeHtml4(value)).append(heading ? "</th>" : "</td>");
			} else {
				line.append(i == 0 ? "" : ",").append(StringEscapeUtils.escapeCsv(value));
			}
		}
		out.print(line.append(html ? "</tr>" : "\r\n"));
	}
}
