package com.adventnet.sym.adsm.common.server.layout;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.layout.component.IComponent;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The components a layout field can take, read from FcComponents: per component id, the
 * component class (DATA_PROVIDER_CLASS), the table its layout values are kept in
 * (LAYOUTDATA_TABLE_NAME) and the name of its client-side form (COMPONENT_FORWARD_LOCATION).
 * The rows are read on first use and again when an unknown id is asked for.
 */
public class FcDefaultLayout {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private static FcDefaultLayout instance = null;

	private Hashtable<Long, Row> componentRows = new Hashtable<Long, Row>();

	private FcDefaultLayout() {
	}

	public static synchronized FcDefaultLayout getInstance() {
		if (instance == null) {
			instance = new FcDefaultLayout();
			instance.loadComponents();
		}
		return instance;
	}

	private synchronized void loadComponents() {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("FcComponents", (Criteria) null);
			Hashtable<Long, Row> rows = new Hashtable<Long, Row>();
			Iterator it = dataObject.getRows("FcComponents");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				rows.put((Long) row.get("COMPONENT_ID"), row);
			}
			componentRows = rows;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "FcComponents could not be read", e);
		}
	}

	private Row getComponentRow(Long componentId) {
		if (componentId == null) {
			return null;
		}
		Row row = componentRows.get(componentId);
		if (row == null) {
			loadComponents();
			row = componentRows.get(componentId);
		}
		return row;
	}

	private String getColumn(Long componentId, String column) {
		Row row = getComponentRow(componentId);
		if (row == null || row.get(column) == null) {
			return "";
		}
		return (String) row.get(column);
	}

	public String getDataProviderClass(Long componentId) {
		return getColumn(componentId, "DATA_PROVIDER_CLASS");
	}

	public String getLayoutDataTableName(Long componentId) {
		return getColumn(componentId, "LAYOUTDATA_TABLE_NAME");
	}

	public String getComponentForwardLocation(Long componentId) {
		return getColumn(componentId, "COMPONENT_FORWARD_LOCATION");
	}

	/**
	 * A new, uninitialised instance of the component class of componentId, or null when the id
	 * names no loadable class.
	 */
	public IComponent getIComponent(Long componentId) {
		String className = getDataProviderClass(componentId);
		if (className.equals("")) {
			LOGGER.log(Level.WARNING, "No component class for component id {0}", componentId);
			return null;
		}
		try {
			return (IComponent) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Component class " + className + " could not be created", e);
			return null;
		}
	}
}
