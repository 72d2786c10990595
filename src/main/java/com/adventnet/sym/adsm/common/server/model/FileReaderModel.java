/*
 * A file read one record at a time, each record as the list of its fields (a CSV reader, ...).
 * The first call gives the first record; a call after the last record throws EOFException.
 * Closing may fail as reading does (IOException).
 */
package com.adventnet.sym.adsm.common.server.model;

import java.io.IOException;
import java.util.Vector;

public interface FileReaderModel {

	public Vector getAllFieldsInLine() throws IOException;

	public void close() throws IOException;
}
