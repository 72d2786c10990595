package com.adventnet.sym.adsm.common.server;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.layout.component.FcOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One input of a task, rule or filter: a name with a single value, or with several values (each
 * an FcOption of label and value). Its JSON form is {name, value, isMultiple, multipleInput};
 * stored, it is one input row (VARIABLE_NAME, VALUE, IS_MULTIPLE_VALUE) with one row per value in
 * a multiple-input table (CLIENT_VALUE the label, SERVER_VALUE the value) that points to it.
 */
public class AdmpInput
{
	private static final Logger LOGGER = Logger.getLogger(AdmpInput.class.getName());

	private String name = "";
	private String value = "";
	private boolean isMultiple = false;
	private ArrayList<FcOption> multipleInput = new ArrayList<FcOption>();

	public AdmpInput()
	{
	}

	public AdmpInput(String name, String value, boolean isMultiple)
	{
		this.name = name;
		this.value = value;
		this.isMultiple = isMultiple;
	}

	/** Reads the JSON form; "isMultiple" may be a boolean or its text. */
	public AdmpInput(JSONObject json)
	{
		this.name = json.optString("name", "");
		Object v = json.opt("value");
		this.value = v == null || v == JSONObject.NULL ? "" : v.toString();
		this.isMultiple = json.optBoolean("isMultiple", false);
		JSONArray options = json.optJSONArray("multipleInput");
		if (options != null)
		{
			for (int i = 0; i < options.length(); i++)
			{
				this.multipleInput.add(new FcOption(options.getJSONObject(i)));
			}
		}
	}

	/**
	 * Reads a stored input: its name, value and flag from the input row, and its values from the
	 * rows of multipleInputTable whose keyColumn holds the input row's key.
	 */
	public void init(Row row, DataObject dataObject, String multipleInputTable, String keyColumn, AdventNetResourceBundle rb)
	{
		this.name = row.get("VARIABLE_NAME") == null ? "" : row.get("VARIABLE_NAME").toString();
		this.value = row.get("VALUE") == null ? "" : row.get("VALUE").toString();
		this.isMultiple = Boolean.TRUE.equals(row.get("IS_MULTIPLE_VALUE"));
		this.multipleInput = new ArrayList<FcOption>();
		try
		{
			if (dataObject.containsTable(multipleInputTable))
			{
				Iterator it = dataObject.getRows(multipleInputTable, new Criteria(Column.getColumn(multipleInputTable, keyColumn), row.get(keyColumn), 0));
				while (it.hasNext())
				{
					Row option = (Row) it.next();
					String label = option.get("CLIENT_VALUE") == null ? "" : option.get("CLIENT_VALUE").toString();
					String optionValue = option.get("SERVER_VALUE") == null ? "" : option.get("SERVER_VALUE").toString();
					this.multipleInput.add(new FcOption(optionValue, label, true));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the values of input " + name, e);
		}
	}

	/**
	 * Stores the input: fills the given input row, adds it with its key generated, then adds one
	 * row of multipleInputTable per value, pointing to it through keyColumn.
	 */
	public void addRow(Row row, DataObject dataObject, String multipleInputTable, String keyColumn) throws Exception
	{
		row.set("VARIABLE_NAME", name);
		row.set("VALUE", value);
		row.set("IS_MULTIPLE_VALUE", isMultiple);
		dataObject.addRow(row);
		DataAccess.generateValues(row);
		Object key = row.get(keyColumn);
		for (FcOption option : multipleInput)
		{
			Row optionRow = new Row(multipleInputTable);
			optionRow.set(keyColumn, key);
			optionRow.set("CLIENT_VALUE", option.getLabel());
			optionRow.set("SERVER_VALUE", option.getValue());
			dataObject.addRow(optionRow);
		}
	}

	/** Stores the input in the request's history, under the request task of reqMonitorTaskRow. */
	public void addMgmtInputHistoryRow(DataObject dataObject, Row reqMonitorTaskRow) throws Exception
	{
		Row row = new Row("ReqMonitorTaskInputDetails");
		row.set("REQ_MONITOR_TASK_ID", reqMonitorTaskRow.get("REQ_MONITOR_TASK_ID"));
		addRow(row, dataObject, "ReqMonitorTaskMultiInput", "TASK_SINGLE_INPUT_ID");
	}

	public JSONObject serializeToJsonObject()
	{
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("value", value);
		json.put("isMultiple", isMultiple);
		JSONArray options = new JSONArray();
		for (FcOption option : multipleInput)
		{
			options.put(option.serializeToJSONObject());
		}
		json.put("multipleInput", options);
		return json;
	}

	/** The same name, value and values (in order). */
	public boolean isEquals(AdmpInput other)
	{
		if (other == null || !name.equals(other.getName()) || !value.equals(other.getValue()) || isMultiple != other.getIsMultiple())
		{
			return false;
		}
		ArrayList<FcOption> others = other.getMultipleInput();
		if (others.size() != multipleInput.size())
		{
			return false;
		}
		for (int i = 0; i < multipleInput.size(); i++)
		{
			if (!multipleInput.get(i).isEquals(others.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean getIsMultiple()
	{
		return isMultiple;
	}

	public void setIsMultiple(boolean isMultiple)
	{
		this.isMultiple = isMultiple;
	}

	public ArrayList<FcOption> getMultipleInput()
	{
		return multipleInput;
	}

	public void setMultipleInput(ArrayList multipleInput)
	{
		this.multipleInput = multipleInput == null ? new ArrayList<FcOption>() : multipleInput;
	}
}
