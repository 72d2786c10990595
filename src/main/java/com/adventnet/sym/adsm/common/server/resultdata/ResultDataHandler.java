package com.adventnet.sym.adsm.common.server.resultdata;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Collects the result rows of running reports and writes them into their result tables. A report
 * registers for a table, hands over one row string at a time (built by ResultDataUtil.getDBString),
 * posts what it has collected, and finally deregisters.
 */
public class ResultDataHandler {

	private static Logger logger = Logger.getLogger(ResultDataHandler.class.getName());
	private static ResultDataHandler resultDataHandler = null;

	private static final AtomicLong REGISTRATION_IDS = new AtomicLong(System.currentTimeMillis());

	private ResultProcessor processor = new ResultProcessor();
	private MultiDCSyncProcessor multiDCSyncProcessor = new MultiDCSyncProcessor();

	public static synchronized ResultDataHandler getInstance() {
		if (resultDataHandler == null) {
			resultDataHandler = new ResultDataHandler();
		}
		return resultDataHandler;
	}

	public ResultProcessor getProcessor() {
		return processor;
	}

	public MultiDCSyncProcessor getMultiDCSyncProcessor() {
		return multiDCSyncProcessor;
	}

	/**
	 * Result rows, buffered per registration until they are posted.
	 */
	public static class ResultProcessor {

		private Hashtable<Long, String> tableNames = new Hashtable<Long, String>();
		private Hashtable<Long, ArrayList<String>> pendingRows = new Hashtable<Long, ArrayList<String>>();
		private Hashtable<Long, Long> registrationTimes = new Hashtable<Long, Long>();

		public Long registerForUpdate(String tableName) {
			Long regId = REGISTRATION_IDS.incrementAndGet();
			tableNames.put(regId, tableName);
			pendingRows.put(regId, new ArrayList<String>());
			registrationTimes.put(regId, System.currentTimeMillis());
			return regId;
		}

		public void updateData(Long regId, String dbString) {
			ArrayList<String> rows = pendingRows.get(regId);
			if (rows == null) {
				logger.log(Level.WARNING, "No result registration {0}; row dropped", regId);
				return;
			}
			synchronized (rows) {
				rows.add(dbString);
			}
		}

		/**
		 * Writes the rows collected so far into the registered table. The last post of a run
		 * passes true; rows posted earlier are written all the same.
		 */
		public void postNativeData(Long regId, boolean isFinalPost) {
			ArrayList<String> rows = pendingRows.get(regId);
			String tableName = tableNames.get(regId);
			if (rows == null || tableName == null) {
				return;
			}
			ArrayList<String> toWrite;
			synchronized (rows) {
				toWrite = new ArrayList<String>(rows);
				rows.clear();
			}
			if (toWrite.isEmpty()) {
				return;
			}
			try {
				TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
				DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
				for (String dbString : toWrite) {
					JSONObject values = new JSONObject(dbString);
					Row row = new Row(tableName);
					Iterator<String> columns = values.keys();
					while (columns.hasNext()) {
						String column = columns.next();
						ColumnDefinition colDef = tableDef.getColumnDefinitionByName(column);
						row.set(column, MetaDataUtil.convert(values.getString(column), colDef.getDataType()));
					}
					dataObject.addRow(row);
				}
				CommonUtil.getPersistence().add(dataObject);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Could not write the results into " + tableName, e);
			}
		}

		public void deRegister(Long regId) {
			pendingRows.remove(regId);
			tableNames.remove(regId);
			registrationTimes.remove(regId);
		}

		/**
		 * Drops the registrations made before the given time that were never deregistered, with
		 * the rows they still hold.
		 */
		void cleanUp(long registeredBefore) {
			for (Long regId : new ArrayList<Long>(registrationTimes.keySet())) {
				Long time = registrationTimes.get(regId);
				if (time != null && time < registeredBefore) {
					deRegister(regId);
				}
			}
		}
	}

	/**
	 * The result processors of running multi-DC syncs, by registration id; the sync finds its
	 * processor through the id it is given as RESULT_REGISTER_ID.
	 */
	public static class MultiDCSyncProcessor {

		private Hashtable<Long, Object> resultProcessors = new Hashtable<Long, Object>();
		private Hashtable<Long, Long> registrationTimes = new Hashtable<Long, Long>();

		public Long registerForUpdate(String tableName) {
			Long regId = REGISTRATION_IDS.incrementAndGet();
			registrationTimes.put(regId, System.currentTimeMillis());
			return regId;
		}

		public void addResultProcessor(Long regId, Object resultProcessor) {
			resultProcessors.put(regId, resultProcessor);
		}

		/**
		 * The sync has handed over everything: the processor no longer takes data through this
		 * registration.
		 */
		public void postNativeData(Long regId) {
			resultProcessors.remove(regId);
		}

		public void deRegister(Long regId) {
			resultProcessors.remove(regId);
			registrationTimes.remove(regId);
		}

		void cleanUp(long registeredBefore) {
			for (Long regId : new ArrayList<Long>(registrationTimes.keySet())) {
				Long time = registrationTimes.get(regId);
				if (time != null && time < registeredBefore) {
					deRegister(regId);
				}
			}
		}
	}
}
