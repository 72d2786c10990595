/*
 * Each public export entry point comes down to one call of export, which fixes the output type,
 * the login and whether XLSX groups share one sheet. Screen exports take the login from the
 * session and write to the response, while scheduled ones get the login passed in and write a
 * file. export reads the view columns and the attribute-to-index-field map, and takes the
 * documents of the listener's index. It keeps those of the listener's generation for each input,
 * giving one header plus one row list per input. toPdf, toXlsx or toText then turn those parallel
 * group lists into bytes.
 */
package com.adventnet.sym.adsm.common.webclient.reports;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.automation.ReportFilterConfig;
import com.adventnet.sym.adsm.common.server.reports.ReportAttributeHandler;
import com.adventnet.sym.adsm.common.server.reports.ReportReqParams;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.onpremise.elasticsearch.ESHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the results of a report run that keeps its rows in a search index (the share and
 * folder permission reports): grouped by the run's inputs (inputList, each with INPUT_ID and
 * INPUT_NAME), as PDF, XLSX (one sheet per input, or all in one sheet), CSV or HTML. The columns
 * are the report's view columns; a value is the index field of the column's attribute. An export
 * goes to the response, or for a scheduler into a file of its storage folder, which is added to
 * fileList.
 */
public class ReportExportUtil {

	private static Logger reportLogger = Logger.getLogger("ReportLogger");

	/**
	 * Screen export: the login comes from the request's session and there is no storage path, so
	 * the bytes go to the response.
	 */
	public static void exportGroupViewPdfReport(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		export(reportDetails, "pdf", inputList, listener, loginOf(request), response, null, null, false);
	}

	/**
	 * Scheduled export: with no response, export writes into storagePath and appends the file to
	 * fileList.
	 */
	public static void exportGroupViewPdfReport(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, Long scheduleId, String storagePath, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
		export(reportDetails, "pdf", inputList, listener, loginId, null, storagePath, fileList, false);
	}

	/**
	 * CSV, or HTML when the report type asks for it.
	 */
	public static void exportGroupViewReport(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		export(reportDetails, textType(reportType), inputList, listener, loginOf(request), response, null, null, false);
	}

	public static void exportGroupViewReport(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, Long scheduleId, String storagePath, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
		export(reportDetails, textType(reportType), inputList, listener, loginId, null, storagePath, fileList, false);
	}

	public static void exportReportInXLSXStdMode(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		export(reportDetails, "xlsx", inputList, listener, loginOf(request), response, null, null, false);
	}

	public static void exportReportInXLSXStdMode(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, Long scheduleId, String storagePath, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
		export(reportDetails, "xlsx", inputList, listener, loginId, null, storagePath, fileList, false);
	}

	public static void exportXlsxReportInSingleSheet(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, HttpServletRequest request, HttpServletResponse response, AbstractListener listener) {
		export(reportDetails, "xlsx", inputList, listener, loginOf(request), response, null, null, true);
	}

	public static void exportXlsxReportInSingleSheet(Row reportDetails, String reportType, Map inputParams, ArrayList inputList, Long scheduleId, String storagePath, AbstractListener listener, Long loginId, ReportFilterConfig rfConfig, ArrayList fileList) {
		export(reportDetails, "xlsx", inputList, listener, loginId, null, storagePath, fileList, true);
	}

	/**
	 * The report with its sub-report columns (attributelist) for each trustee input.
	 */
	public static void exportReportWithSubReport(Row reportDetails, String reportType, ArrayList attributelist, Map inputParams, HttpServletRequest request, HttpServletResponse response, String reportList, AbstractListener listener, ArrayList trusteesList, ReportReqParams reqParams) {
		// Checked in order: "pdf" anywhere in reportType wins, then "xls" (so xls and xlsx both
		// give XLSX), then htm or CSV; e.g. "XLSX" gives xlsx. The trustee list is passed as the
		// input list, so each trustee becomes one group.
		String type = reportType.toLowerCase().contains("pdf") ? "pdf" : reportType.toLowerCase().contains("xls") ? "xlsx" : textType(reportType);
		export(reportDetails, type, trusteesList, listener, loginOf(request), response, null, null, false);
	}

	/**
	 * Whether the scheduler mails its reports inline, as HTML in the mail.
	 */
	public static boolean checkIsInline(Long scheduleId) {
		// No scheduler id means no inline mail, and no query is run.
		if (scheduleId == null) {
			return false;
		}
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("ADSMScheduler", new Criteria(Column.getColumn("ADSMScheduler", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
			// Only the first scheduler row is read; an empty result or any attachment type other
			// than inlinehtml (case ignored) gives false.
			return !dataObject.isEmpty() && "inlinehtml".equalsIgnoreCase((String) dataObject.getFirstRow("ADSMScheduler").get("ATTACHMENT_TYPE"));
		} catch (Exception e) {
			// A failed read is logged and falls through to false.
			reportLogger.log(Level.SEVERE, "Could not read scheduler " + scheduleId, e);
		}
		return false;
	}

	/**
	 * Records for the mail of an export whether it is mailed, the password of its attachment and
	 * its message.
	 */
	public static void setMailParams(Map inputParams, Boolean isSendMail, String password, String mailMessage) {
		// Stored as a plain boolean, so a null isSendMail counts as false.
		inputParams.put("sendmail", Boolean.TRUE.equals(isSendMail));
		// A null or empty password sets nothing, so any attachmentPassword already in the map
		// stays.
		if (password != null && !password.isEmpty()) {
			inputParams.put("attachmentPassword", password);
		}
		if (mailMessage != null) {
			inputParams.put("mailMessage", mailMessage);
		}
	}

	private static Long loginOf(HttpServletRequest request) {
		// No request, as in a scheduled run, gives a null login; getSession creates a session when
		// the request has none.
		return request == null ? null : (Long) request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
	}

	private static String textType(String reportType) {
		// Only a type containing "htm" in any case gives html; e.g. "HTML" gives html, while
		// "CSV", "text" or null give csv.
		return reportType != null && reportType.toLowerCase().contains("htm") ? "html" : "csv";
	}

	/**
	 * The rows of each input of the run: the values of the view columns of the documents the run
	 * indexed for that input.
	 */
	private static void export(Row reportDetails, String type, ArrayList inputList, AbstractListener listener, Long loginId, HttpServletResponse response, String storagePath, ArrayList fileList, boolean singleSheet) {
		try {
			Integer reportId = (Integer) reportDetails.get("REPORT_ID");
			// The view columns fix both the header and the order of the values in every row.
			ArrayList attributes = ReportAttributeHandler.getInstance().getViewColumn(reportId, loginId);
			// Only an AbstractNTFSReportsListener supplies an index pattern and index name; for
			// any other listener the pattern is null and the document list empty, so each group
			// gets a header but no rows.
			String indexPattern = listener instanceof AbstractNTFSReportsListener ? ((AbstractNTFSReportsListener) listener).indexPattern : null;
			Hashtable<Object, String> fields = new Hashtable<Object, String>();
			// Maps ATTRIB_ID to FIELD_NAME; a later entry with the same id replaces an earlier
			// one.
			for (Object field : ReportAttributeHandler.getInstance().getIndexFieldAttributes(indexPattern, reportId)) {
				fields.put(((Properties) field).get("ATTRIB_ID"), ((Properties) field).getProperty("FIELD_NAME"));
			}
			ArrayList<String> header = new ArrayList<String>();
			for (Object attribute : attributes) {
				Properties props = (Properties) attribute;
				// The display name falls back to the column name, and is then looked up in the
				// bundle when one is set.
				String name = props.getProperty("ATTRIB_DISPLAY_NAME", props.getProperty("ATTRIB_COLUMN_NAME"));
				header.add(AbstractListener.rb != null ? AbstractListener.rb.getString(name) : name);
			}
			// All documents of the index are read once and scanned again for each input below, so
			// the work grows as inputs times documents.
			List<Map<String, Object>> documents = listener instanceof AbstractNTFSReportsListener ? ESHandler.getDocuments(((AbstractNTFSReportsListener) listener).indexName) : new ArrayList<Map<String, Object>>();
			ArrayList<String> groups = new ArrayList<String>();
			ArrayList<ArrayList<ArrayList<String>>> groupRows = new ArrayList<ArrayList<ArrayList<String>>>();
			// A null inputList counts as empty and yields no groups.
			for (Object input : inputList == null ? new ArrayList() : inputList) {
				Hashtable inputValues = (Hashtable) input;
				ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
				for (Map<String, Object> document : documents) {
					// Both ids are compared as text, so an Integer 5, a Long 5 and the string "5"
					// all match; a missing value becomes "null" and matches only another missing
					// one.
					if (String.valueOf(document.get("GENERATION_ID")).equals(String.valueOf(listener.getGenerationId())) && String.valueOf(document.get("INPUT_ID")).equals(String.valueOf(inputValues.get("INPUT_ID")))) {
						ArrayList<String> row = new ArrayList<String>();
						for (Object attribute : attributes) {
							// A document without the column's field gives "-" in that cell.
							Object value = document.get(fields.get(((Properties) attribute).get("ATTRIB_ID")));
							row.add(value == null ? "-" : value.toString());
						}
						rows.add(row);
					}
				}
				// The group name and its rows go in at the same index, which the writers rely on
				// when they read groupRows.get(g).
				groups.add(String.valueOf(inputValues.get("INPUT_NAME")));
				groupRows.add(rows);
			}
			String title = (String) reportDetails.get("REPORT_NAME");
			title = AbstractListener.rb != null ? AbstractListener.rb.getString(title) : title;
			byte[] content;
			if ("pdf".equals(type)) {
				content = toPdf(title, header, groups, groupRows);
			} else if ("xlsx".equals(type)) {
				content = toXlsx(header, groups, groupRows, singleSheet);
			} else {
				content = toText(type, title, header, groups, groupRows);
			}
			// Every character other than a word character, dot or hyphen becomes an underscore;
			// e.g. "Share Permissions" gives "Share_Permissions.csv".
			String fileName = title.replaceAll("[^\\w.-]", "_") + "." + type;
			if (response != null) {
				response.setHeader("content-disposition", "attachment; filename=" + fileName);
				OutputStream out = response.getOutputStream();
				out.write(content);
				out.flush();
			} else {
				File file = new File(storagePath, fileName);
				// Creates the storage folder when it does not exist yet, before the file is
				// written.
				file.getParentFile().mkdirs();
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(content);
				}
				if (fileList != null) {
					// The absolute path names the written file whatever the caller's working
					// directory.
					fileList.add(file.getAbsolutePath());
				}
			}
		} catch (Exception e) {
			reportLogger.log(Level.SEVERE, "Could not export the report", e);
			// An error status can only be sent while nothing is committed; after a partial write
			// the failure is only logged.
			if (response != null && !response.isCommitted()) {
				try {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				} catch (IOException ioe) {
					reportLogger.log(Level.WARNING, "Could not send the error response", ioe);
				}
			}
		}
	}

	/**
	 * HTML gives one heading and table per group under the title; CSV gives, per group, a quoted
	 * name line, the header, the rows and a blank line, all CRLF-ended and UTF-8 encoded.
	 */
	private static byte[] toText(String type, String title, ArrayList<String> header, ArrayList<String> groups, ArrayList<ArrayList<ArrayList<String>>> groupRows) {
		StringBuilder text = new StringBuilder();
		boolean html = "html".equals(type);
		if (html) {
			text.append("<html><body><h2>").append(escapeHtml(title)).append("</h2>");
		}
		for (int g = 0; g < groups.size(); g++) {
			if (html) {
				text.append("<h3>").append(escapeHtml(groups.get(g))).append("</h3><table border=\"1\"><tr>");
				for (String column : header) {
					text.append("<th>").append(escapeHtml(column)).append("</th>");
				}
				text.append("</tr>");
				for (ArrayList<String> row : groupRows.get(g)) {
					text.append("<tr>");
					for (String value : row) {
						text.append("<td>").append(escapeHtml(value)).append("</td>");
					}
					text.append("</tr>");
				}
				text.append("</table>");
			} else {
				text.append(csv(groups.get(g))).append("\r\n");
				text.append(csvLine(header));
				for (ArrayList<String> row : groupRows.get(g)) {
					text.append(csvLine(row));
				}
				text.append("\r\n");
			}
		}
		if (html) {
			text.append("</body></html>");
		}
		return text.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static String csvLine(List<String> values) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				line.append(',');
			}
			line.append(csv(values.get(i)));
		}
		return line.append("\r\n").toString();
	}

	private static String csv(String value) {
		// Every value is quoted and inner quotes are doubled, e.g. a"b becomes "a""b".
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	private static String escapeHtml(String value) {
		// The ampersand is replaced first so the entities added after it are not escaped a second
		// time.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] toXlsx(ArrayList<String> header, ArrayList<String> groups, ArrayList<ArrayList<ArrayList<String>>> groupRows, boolean singleSheet) throws IOException {
		try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			Sheet sheet = null;
			int rowIndex = 0;
			for (int g = 0; g < groups.size(); g++) {
				// A new sheet starts for every group, or only for the first group in single-sheet
				// mode; rowIndex resets only with a new sheet.
				if (sheet == null || !singleSheet) {
					sheet = workbook.createSheet(sheetName(groups.get(g), g));
					rowIndex = 0;
				}
				org.apache.poi.ss.usermodel.Row title = sheet.createRow(rowIndex++);
				title.createCell(0).setCellValue(groups.get(g));
				org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(rowIndex++);
				for (int c = 0; c < header.size(); c++) {
					headerRow.createCell(c).setCellValue(header.get(c));
				}
				for (ArrayList<String> values : groupRows.get(g)) {
					org.apache.poi.ss.usermodel.Row row = sheet.createRow(rowIndex++);
					for (int c = 0; c < values.size(); c++) {
						row.createCell(c).setCellValue(values.get(c));
					}
				}
				// Leaves one empty row after each group; e.g. a group with 2 rows fills rows 0 to
				// 3, row 4 stays empty and the next group starts at row 5.
				rowIndex++;
			}
			// With no groups the workbook would have no sheet, so a sheet named Report is made
			// with the header alone.
			if (sheet == null) {
				sheet = workbook.createSheet("Report");
				org.apache.poi.ss.usermodel.Row headerRow = sheet.createRow(0);
				for (int c = 0; c < header.size(); c++) {
					headerRow.createCell(c).setCellValue(header.get(c));
				}
			}
			workbook.write(out);
			return out.toByteArray();
		}
	}

	/**
	 * A sheet name Excel accepts: at most 31 characters, none of []:*?/\, unique by its index.
	 */
	private static String sheetName(String name, int index) {
		String cleaned = name.replaceAll("[\\[\\]:*?/\\\\]", "_");
		String suffix = "_" + (index + 1);
		// The name is cut so that it plus the suffix fits 31 characters; e.g. a 40-character name
		// at index 0 gets "_1" and is cut to 29, giving 31, and "a/b" at index 2 gives "a_b_3".
		return (cleaned.length() > 31 - suffix.length() ? cleaned.substring(0, 31 - suffix.length()) : cleaned) + suffix;
	}

	private static byte[] toPdf(String title, ArrayList<String> header, ArrayList<String> groups, ArrayList<ArrayList<ArrayList<String>>> groupRows) throws IOException {
		ArrayList<String> lines = new ArrayList<String>();
		// Flattens the report to plain lines: the title, then per group a blank line, its name,
		// and the header and rows joined with " | ".
		lines.add(title);
		for (int g = 0; g < groups.size(); g++) {
			lines.add("");
			lines.add(groups.get(g));
			lines.add(String.join(" | ", header));
			for (ArrayList<String> row : groupRows.get(g)) {
				lines.add(String.join(" | ", row));
			}
		}
		// Helvetica from the standard 14 fonts, which needs no font file.
		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// Lines go 50 to a page at 14-point leading, starting 40 points below the top of an A4
			// page; e.g. 120 lines give pages of 50, 50 and 20.
			int perPage = 50;
			for (int start = 0; start < lines.size(); start += perPage) {
				PDPage page = new PDPage(PDRectangle.A4);
				document.addPage(page);
				try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
					stream.beginText();
					stream.setFont(font, 9);
					stream.setLeading(14);
					stream.newLineAtOffset(40, PDRectangle.A4.getHeight() - 40);
					for (int i = start; i < Math.min(start + perPage, lines.size()); i++) {
						// showText fails on a character the font cannot encode, so each line is
						// filtered first.
						stream.showText(printable(lines.get(i)));
						stream.newLine();
					}
					stream.endText();
				}
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * The text as the standard PDF font can write it: characters outside Latin-1 become "?".
	 */
	private static String printable(String text) {
		StringBuilder printable = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Control characters below 32 and DEL (127) become "?" as well.
			printable.append(c >= 32 && c < 256 && c != 127 ? c : '?');
		}
		return printable.toString();
	}
}
