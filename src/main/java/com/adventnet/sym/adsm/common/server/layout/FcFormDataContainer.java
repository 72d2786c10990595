package com.adventnet.sym.adsm.common.server.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The fields of one form (a layout's template data, the data a user entered, the values read
 * from the directory, or the merged result), keyed by field id in layout order. elements()
 * enumerates a snapshot, so fields may be removed while it runs.
 */
public class FcFormDataContainer implements Cloneable {

	private LinkedHashMap<Long, FcLayoutField> fields = new LinkedHashMap<Long, FcLayoutField>();

	public FcFormDataContainer() {
	}

	/**
	 * Holds the layout's own field objects.
	 */
	public void init(FcLayout fcLayout) {
		init(fcLayout, false);
	}

	/**
	 * With copyFields set, holds copies of the layout's fields, so changes made through this
	 * container leave the layout unchanged.
	 */
	public void init(FcLayout fcLayout, boolean copyFields) {
		fields.clear();
		if (fcLayout == null) {
			return;
		}
		for (FcLayoutField field : fcLayout.getFcLayoutFields()) {
			put(field.getFieldId(), copyFields ? field.clone() : field);
		}
	}

	public FcLayoutField get(Long fieldId) {
		return fields.get(fieldId);
	}

	public FcLayoutField get(long fieldId) {
		return fields.get(Long.valueOf(fieldId));
	}

	public boolean containsKey(Long fieldId) {
		return fields.containsKey(fieldId);
	}

	public boolean containsKey(long fieldId) {
		return fields.containsKey(Long.valueOf(fieldId));
	}

	public FcLayoutField put(Long fieldId, FcLayoutField field) {
		return fields.put(fieldId, field);
	}

	public void put(FcLayoutField field) {
		fields.put(field.getFieldId(), field);
	}

	public void put(ArrayList<FcLayoutField> fieldList) {
		for (FcLayoutField field : fieldList) {
			put(field);
		}
	}

	public FcLayoutField remove(Long fieldId) {
		return fields.remove(fieldId);
	}

	public FcLayoutField remove(FcLayoutField field) {
		return field == null ? null : fields.remove(field.getFieldId());
	}

	public Enumeration<FcLayoutField> elements() {
		return Collections.enumeration(new ArrayList<FcLayoutField>(fields.values()));
	}

	public Set<Long> keySet() {
		return fields.keySet();
	}

	public ArrayList<FcLayoutField> getFieldList() {
		return new ArrayList<FcLayoutField>(fields.values());
	}

	public int size() {
		return fields.size();
	}

	public boolean isEmpty() {
		return fields.isEmpty();
	}

	/**
	 * A container of copies of the fields.
	 */
	@Override
	public FcFormDataContainer clone() {
		FcFormDataContainer copy = new FcFormDataContainer();
		for (FcLayoutField field : fields.values()) {
			copy.put(field.getFieldId(), field.clone());
		}
		return copy;
	}
}
