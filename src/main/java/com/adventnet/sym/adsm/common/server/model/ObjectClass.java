package com.adventnet.sym.adsm.common.server.model;

import com.adventnet.persistence.Row;

import java.util.ArrayList;

/**
 * One directory object class that the product keeps, as a row of ADSMObjectClasses gives it: its
 * id (1 user, 2 group, 3 computer, 4 contact, 5 OU, ...), its LDAP class name, its base table and
 * the resource key of its display name, the tables of its multi-valued attributes, the range of
 * its attribute ids (ADSMAttributeDetails.ATTRIB_ID) with the start of its custom attributes, and
 * the attributes every search of the class reads.
 */
public class ObjectClass
{
	private Integer id;
	private String objectClass;
	private String baseTable;
	private String objectDispName;
	private ArrayList multiValueTables;
	private Integer startRange;
	private Integer endRange;
	private Integer customAttribStartRange;
	private ArrayList nativeMandatoryAttributes;

	public ObjectClass(Row row)
	{
		id = toInteger(row.get("OBJECT_ID"));
		objectClass = (String) row.get("OBJECT_CLASS");
		baseTable = (String) row.get("BASE_TABLE");
		objectDispName = (String) row.get("DISPLAY_NAME");
		multiValueTables = toList((String) row.get("MULTI_VALUE_TABLES"));
		startRange = toInteger(row.get("START_RANGE"));
		endRange = toInteger(row.get("END_RANGE"));
		customAttribStartRange = toInteger(row.get("CUSTOM_ATTRIB_START_RANGE"));
		nativeMandatoryAttributes = toList((String) row.get("NATIVE_MANDATORY_ATTRIBUTES"));
	}

	public Integer getId()
	{
		return id;
	}

	public String getObjectClass()
	{
		return objectClass;
	}

	public String getBaseTable()
	{
		return baseTable;
	}

	/** The resource key of the class's display name (admp.common.text.user, ...). */
	public String getObjectDispName()
	{
		return objectDispName;
	}

	public ArrayList getMultiValueTables()
	{
		return multiValueTables;
	}

	public Integer getStartRange()
	{
		return startRange;
	}

	public Integer getEndRange()
	{
		return endRange;
	}

	public Integer getCustomAttribStartRange()
	{
		return customAttribStartRange;
	}

	/** The LDAP names every search of the class reads (objectGUID, distinguishedName, ...). */
	public ArrayList getNativeMandatoryAttributes()
	{
		return new ArrayList(nativeMandatoryAttributes);
	}

	private static Integer toInteger(Object value)
	{
		return value == null ? null : Integer.valueOf(((Number) value).intValue());
	}

	private static ArrayList toList(String csv)
	{
		ArrayList list = new ArrayList();
		if (csv != null)
		{
			for (String item : csv.split(","))
			{
				if (!item.trim().isEmpty())
				{
					list.add(item.trim());
				}
			}
		}
		return list;
	}
}
