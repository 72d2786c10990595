/*
 * Builds the risk assessment PDF in memory with PDFBox and writes it to the response. createPdf
 * gathers text lines: four header lines, a blank line, then a table header and one row per risk
 * result. It places the first five lines on a cover page with the optional chart below them, and
 * the remaining lines on further pages of 50 lines each. getRiskLines picks the Active Directory
 * or Microsoft 365 results table, filters it by login and, for Active Directory only, by domain,
 * and names each risk from the risk table. If the results cannot be read, the whole export fails
 * and answers with status 500 when nothing has been sent yet.
 */
package com.adventnet.sym.adsm.common.webclient.reports.riskassessment;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.riskassessment.RiskAssessmentConstants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * The risk assessment PDF: a cover with the domain, the overall severity and the score chart the
 * client drew, then one line per risk of the domain's latest results for the login (risk, level,
 * risky and total objects, percentage).
 */
public class RiskReportExportHandler {

	/**
	 * The logger that export and read failures are written to.
	 */
	private static Logger riskreportLogger = Logger.getLogger("RiskReportLogger");

	/**
	 * Margin in PDF points. Text starts this far from the top and left edges, and the chart is no
	 * wider than the page width minus two margins.
	 */
	private static final float MARGIN = 40;

	/**
	 * Writes the PDF to the response. chartFile is a PNG file (it may be missing); iamAppId picks
	 * the Active Directory or Microsoft 365 results.
	 */
	public static void exportRiskReport(Long loginId, String domainName, String chartFile, AdventNetResourceBundle rb, String severity,
			HttpServletRequest request, HttpServletResponse response, int iamAppId) {
		try {
			// The PDF is built fully in memory first, so the content length is known and any
			// failure comes before a byte is written, leaving the response uncommitted and able to
			// be reset.
			byte[] pdf = createPdf(loginId, domainName, chartFile, rb, severity, iamAppId);
			response.setContentLength(pdf.length);
			OutputStream out = response.getOutputStream();
			out.write(pdf);
			out.flush();
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Risk report export failed for " + domainName, e);
			// Once the response is committed, its status can no longer change, so the failure is
			// only logged.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}

	public static byte[] createPdf(Long loginId, String domainName, String chartFile, AdventNetResourceBundle rb, String severity, int iamAppId) throws IOException {
		List<String> lines = new ArrayList<>();
		lines.add(text(rb, "admp.risk.reports.export.title", "Risk Assessment Report"));
		lines.add(text(rb, "admp.common.attrib_disp_name.domain_name", "Domain") + ": " + domainName);
		lines.add(text(rb, "admp.risk.reports.export.severity", "Severity") + ": " + (severity == null ? "-" : severity));
		// The generation time is formatted in the server's default time zone.
		lines.add(text(rb, "admp.risk.reports.export.generated_on", "Generated on") + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		lines.add("");
		// The risk lines start at index 5, right after the four header lines and the blank line.
		lines.addAll(getRiskLines(loginId, domainName, rb, iamAppId));

		PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
		try (PDDocument document = new PDDocument(); java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
			PDPage page = new PDPage(PDRectangle.A4);
			document.addPage(page);
			// The PDF origin is at the bottom left, so text runs downward from about 801.9 points
			// (A4 height 841.89 minus 40).
			float top = PDRectangle.A4.getHeight() - MARGIN;
			File chart = chartFile == null ? null : new File(chartFile);
			int line = 0;
			try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
				// At most five lines go on the cover. With a leading of 14, their baselines end 56
				// points below top, so the chart's top edge at top - 90 leaves a gap under them.
				writeLines(stream, font, lines.subList(0, Math.min(5, lines.size())), top);
				if (chart != null && chart.isFile()) {
					PDImageXObject image = PDImageXObject.createFromFile(chart.getAbsolutePath(), document);
					// The width is clamped to the printable width of about 515.3 points and the
					// height is scaled by the same ratio. A 1000 x 400 image becomes about 515.3 x
					// 206.1.
					float width = Math.min(image.getWidth(), PDRectangle.A4.getWidth() - 2 * MARGIN);
					float height = image.getHeight() * width / image.getWidth();
					stream.drawImage(image, MARGIN, top - 90 - height, width, height);
				}
			}
			// Resumes at the first line the cover did not show, which is the table header.
			line = Math.min(5, lines.size());
			// 50 lines at a leading of 14 take 700 points, within the roughly 762 points between
			// the two margins. With 126 lines, the 121 after the cover fill pages of 50, 50 and
			// 21.
			int perPage = 50;
			while (line < lines.size()) {
				PDPage next = new PDPage(PDRectangle.A4);
				document.addPage(next);
				try (PDPageContentStream stream = new PDPageContentStream(document, next)) {
					// The end of the sub-list is clamped, so the last page gets only the remaining
					// lines.
					writeLines(stream, font, lines.subList(line, Math.min(line + perPage, lines.size())), top);
				}
				line += perPage;
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * Writes the lines in 9-point Helvetica with a leading of 14, from the left margin down from
	 * top, each line first passed through printable.
	 */
	private static void writeLines(PDPageContentStream stream, PDType1Font font, List<String> lines, float top) throws IOException {
		stream.beginText();
		stream.setFont(font, 9);
		stream.setLeading(14);
		stream.newLineAtOffset(MARGIN, top);
		for (String line : lines) {
			stream.showText(printable(line));
			stream.newLine();
		}
		stream.endText();
	}

	/**
	 * One line per risk result of the domain and login, by risk id. Active Directory results come
	 * from ADSMRiskResults, Microsoft 365 ones from ADSMO365RiskResults.
	 */
	private static List<String> getRiskLines(Long loginId, String domainName, AdventNetResourceBundle rb, int iamAppId) {
		List<String> lines = new ArrayList<>();
		try {
			// Only a non-zero id that equals OFFICE_365_APPID as text selects the Microsoft 365
			// table; 0 and every other id select the Active Directory table.
			boolean isM365 = iamAppId != 0 && String.valueOf(iamAppId).equals(String.valueOf(com.adventnet.sym.adsm.common.server.layout.FcLayoutConstants.OFFICE_365_APPID));
			String table = isM365 ? RiskAssessmentConstants.O365_RISK_RESULTS_TABLE : RiskAssessmentConstants.RISK_RESULTS_TABLE;
			TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(table);
			// When the table is not defined, no lines are added, not even the table header, so the
			// PDF has only the cover lines.
			if (tableDef == null) {
				return lines;
			}
			Criteria crit = null;
			// The login filter applies only when the table has LOGIN_ID and a login is given; the
			// domain filter applies only to Active Directory results.
			if (tableDef.hasColumn("LOGIN_ID") && loginId != null) {
				crit = new Criteria(Column.getColumn(table, "LOGIN_ID"), loginId, QueryConstants.EQUAL);
			}
			if (!isM365 && tableDef.hasColumn("DOMAIN_NAME")) {
				Criteria domainCrit = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
				crit = crit == null ? domainCrit : crit.and(domainCrit);
			}
			HashMap<Object, String> riskNames = getRiskNames(rb);
			lines.add(text(rb, "admp.risk.reports.export.risk", "Risk") + " | " + text(rb, "admp.risk.reports.export.level", "Level") + " | "
					+ text(rb, "admp.risk.reports.export.risky_objects", "Risky objects") + " | " + text(rb, "admp.risk.reports.export.total_objects", "Total objects") + " | %");
			DataObject dataObject = DataAccess.get(table, crit);
			Iterator<Row> it = dataObject.getRows(table);
			while (it.hasNext()) {
				Row row = it.next();
				Object riskId = row.get("RISK_ID");
				// Both the names map and this lookup use String.valueOf of the id, so a risk id of
				// 7 matches key "7" whatever its number type. An id with no name is shown as it
				// is.
				String name = riskNames.containsKey(String.valueOf(riskId)) ? riskNames.get(String.valueOf(riskId)) : String.valueOf(riskId);
				lines.add(name + " | " + value(row, "RISK_LEVEL") + " | " + value(row, "RISKY_OBJECTS") + " | " + value(row, "TOTAL_OBJECTS") + " | " + value(row, "PERCENTAGE"));
			}
		} catch (Exception e) {
			riskreportLogger.log(Level.WARNING, "Could not read the risk results of " + domainName, e);
			// The failure is rethrown so the export stops, rather than producing a PDF without its
			// results.
			throw new IllegalStateException("Could not read the risk results of " + domainName, e);
		}
		return lines;
	}

	private static HashMap<Object, String> getRiskNames(AdventNetResourceBundle rb) throws Exception {
		HashMap<Object, String> names = new HashMap<>();
		String table = RiskAssessmentConstants.RISK_TABLE;
		if (MetaDataUtil.getTableDefinitionByName(table) == null) {
			return names;
		}
		// Reads every row of the risk table. RISK_NAME is tried as a bundle key, with the name
		// itself as the fallback.
		Iterator<Row> it = DataAccess.get(table, (Criteria) null).getRows(table);
		while (it.hasNext()) {
			Row row = it.next();
			String name = (String) row.get("RISK_NAME");
			names.put(String.valueOf(row.get("RISK_ID")), name == null ? "-" : text(rb, name, name));
		}
		return names;
	}

	private static String value(Row row, String column) {
		// A column the row lacks, or a null value, is shown as "-".
		if (!row.getColumns().contains(column) || row.get(column) == null) {
			return "-";
		}
		return row.get(column).toString();
	}

	private static String text(AdventNetResourceBundle rb, String key, String fallback) {
		try {
			String value = rb == null ? null : rb.getString(key);
			// The fallback is used when there is no bundle, when the bundle returns null or the
			// key itself, or when the lookup throws.
			return value == null || value.equals(key) ? fallback : value;
		} catch (Exception e) {
			return fallback;
		}
	}

	private static String printable(String text) {
		StringBuilder printable = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Characters below 32, 127, and those from 256 up become '?', so only that range of
			// characters reaches showText.
			printable.append(c >= 32 && c < 256 && c != 127 ? c : '?');
		}
		return printable.toString();
	}
}
