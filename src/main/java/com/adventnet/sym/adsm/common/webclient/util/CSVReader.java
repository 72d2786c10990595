package com.adventnet.sym.adsm.common.webclient.util;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a CSV file one record at a time: fields separated by commas, a field in double quotes may
 * hold commas, line breaks and doubled quotes (""), blank lines are skipped and a byte order mark
 * at the start is dropped. After the last record getAllFieldsInLine throws EOFException; a quote
 * that is never closed is an IOException with the bundle's message.
 */
public class CSVReader implements FileReaderModel {

	private static final Logger LOGGER = Logger.getLogger(CSVReader.class.getName());

	private final BufferedReader reader;
	private final AdventNetResourceBundle rb;
	private boolean first = true;

	public CSVReader(InputStream in, AdventNetResourceBundle rb) {
		this(in, null, rb);
	}

	/** encoding is a charset name; null or empty means UTF-8. */
	public CSVReader(InputStream in, String encoding, AdventNetResourceBundle rb) {
		Charset charset = encoding == null || encoding.trim().isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding.trim());
		this.reader = new BufferedReader(new InputStreamReader(in, charset));
		this.rb = rb;
	}

	public Vector getAllFieldsInLine() throws IOException {
		String line;
		do {
			line = reader.readLine();
			if (line == null) {
				throw new EOFException();
			}
			if (first) {
				first = false;
				if (line.startsWith("\uFEFF")) {
					line = line.substring(1);
				}
			}
		} while (line.trim().isEmpty());
		Vector fields = new Vector();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int i = 0;
		while (true) {
			if (i == line.length()) {
				if (!quoted) {
					break;
				}
				String next = reader.readLine();
				if (next == null) {
					throw new IOException(rb.getString("admp.mgmt.csv_import.common.statmsg.unclosed_quote_in_csv"));
				}
				field.append('\n');
				line = next;
				i = 0;
				continue;
			}
			char c = line.charAt(i++);
			if (quoted) {
				if (c == '"') {
					if (i < line.length() && line.charAt(i) == '"') {
						field.append('"');
						i++;
					} else {
						quoted = false;
					}
				} else {
					field.append(c);
				}
			} else if (c == '"') {
				quoted = true;
			} else if (c == ',') {
				fields.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields;
	}

	/**
	 * The next record read as a header of LDAP attribute names: each field without the spaces
	 * around it.
	 */
	public Vector getFieldsInLineAsLDAP() throws IOException {
		Vector fields = getAllFieldsInLine();
		for (int i = 0; i < fields.size(); i++) {
			fields.set(i, ((String) fields.get(i)).trim());
		}
		return fields;
	}

	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			LOGGER.log(Level.FINE, "Could not close the CSV file", e);
		}
	}
}
