/*
 * Holds one bulk management template as components in a container kept on the layout data provider
 * that every component shares. init(Long) reads the template row, its components sorted by
 * DISPLAY_ORDER, and each component's UI rows into templateDO. It then instantiates each row's
 * CLASS_NAME. applyFieldValues must come after init(Long), because it reads templateDO and walks
 * the stored rows in step with the container. init(JSONObject) rebuilds plain base components from
 * JSON and leaves templateDO unset, and toJSONObject writes the template back out as JSON.
 */
package com.adventnet.sym.adsm.common.server.template;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.manageengine.ads.fw.common.templates.ADSTemplateComponentContainer;
import com.manageengine.ads.fw.common.templates.TemplateComponent;
import com.manageengine.ads.fw.common.templates.TemplateUIComponent;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A bulk management template: its components (ADSTemplateComponent rows, each of the class its
 * CLASS_NAME names) and their inputs (ADSTemplateUIComponent rows), read for a technician and
 * domain (the layout data provider), or read back from the JSON toJSONObject wrote.
 */
public class ADSMTemplate {

	private static final Logger LOGGER = Logger.getLogger("FcLogger");

	private Long templateId = null;
	private String templateName = "";
	/**
	 * The provider is final and handed to every component. Each init replaces only its container.
	 */
	private final ADSMLayoutDataProvider layoutDataProvider = new ADSMLayoutDataProvider();
	/**
	 * Only init(Long) sets this field, so applyFieldValues depends on that call.
	 */
	private DataObject templateDO = null;

	public ADSMLayoutDataProvider getLayoutDataProvider() {
		return layoutDataProvider;
	}

	public ADSTemplateComponentContainer getTemplateComponentContainer() {
		return layoutDataProvider.getTemplateComponentContainer();
	}

	/**
	 * Reads the stored template: its components in display order with their inputs.
	 */
	public void init(Long templateId) throws Exception {
		this.templateId = templateId;
		templateDO = read(templateId);
		ADSTemplateComponentContainer container = new ADSTemplateComponentContainer();
		layoutDataProvider.setTemplateComponentContainer(container);
		// If no template row matched, the name keeps its previous value (initially empty).
		if (templateDO.containsTable("ADSTemplate")) {
			templateName = (String) templateDO.getFirstRow("ADSTemplate").get("TEMPLATE_NAME");
		}
		Iterator it = templateDO.getRows("ADSTemplateComponent");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			TemplateComponent component = newInstance((String) row.get("CLASS_NAME"), TemplateComponent.class);
			// A null flag counts as true; only an explicit FALSE disables or hides a component.
			component.init((String) row.get("COMPONENT_NAME"), !Boolean.FALSE.equals(row.get("IS_ENABLED")), !Boolean.FALSE.equals(row.get("IS_VISIBLE")), layoutDataProvider);
			Iterator uiRows = templateDO.getRows("ADSTemplateUIComponent", new Criteria(Column.getColumn("ADSTemplateUIComponent", "COMPONENT_ID"), row.get("COMPONENT_ID"), QueryConstants.EQUAL));
			while (uiRows.hasNext()) {
				Row uiRow = (Row) uiRows.next();
				TemplateUIComponent uiComponent = newInstance((String) uiRow.get("CLASS_NAME"), TemplateUIComponent.class);
				component.addUIComponent(uiComponent);
			}
			container.put(component.getComponentName(), component);
		}
	}

	private static DataObject read(Long templateId) throws Exception {
		// Starts from the ADSTemplate row with this id; the component and UI rows are merged into
		// the same DataObject.
		DataObject dataObject = CommonUtil.getPersistence().get("ADSTemplate", new Criteria(Column.getColumn("ADSTemplate", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
		SelectQuery query = new SelectQueryImpl(Table.getTable("ADSTemplateComponent"));
		query.addSelectColumn(Column.getColumn("ADSTemplateComponent", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ADSTemplateComponent", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("ADSTemplateComponent", "DISPLAY_ORDER"), true));
		DataObject components = CommonUtil.getPersistence().get(query);
		dataObject.merge(components);
		// Runs one extra query per component. For example, a template with five components costs 1
		// + 1 + 5 = 7 queries.
		Iterator it = components.getRows("ADSTemplateComponent");
		while (it.hasNext()) {
			Object componentId = ((Row) it.next()).get("COMPONENT_ID");
			SelectQuery uiQuery = new SelectQueryImpl(Table.getTable("ADSTemplateUIComponent"));
			uiQuery.addSelectColumn(Column.getColumn("ADSTemplateUIComponent", "*"));
			uiQuery.setCriteria(new Criteria(Column.getColumn("ADSTemplateUIComponent", "COMPONENT_ID"), componentId, QueryConstants.EQUAL));
			// Sorting UI rows by id fixes their order, which applyFieldValues relies on when
			// pairing them with UI components.
			uiQuery.addSortColumn(new SortColumn(Column.getColumn("ADSTemplateUIComponent", "UI_COMPONENT_ID"), true));
			dataObject.merge(CommonUtil.getPersistence().get(uiQuery));
		}
		return dataObject;
	}

	/**
	 * A null or empty class name gives the base type itself. Otherwise the named class needs an
	 * accessible no-argument constructor, and the cast throws ClassCastException if the class is
	 * not a subtype of the requested type.
	 */
	static <T> T newInstance(String className, Class<T> type) throws Exception {
		if (className == null || className.equals("")) {
			return type.getDeclaredConstructor().newInstance();
		}
		return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
	}

	/**
	 * Settles each input of the read template (its stored value against the technician's data),
	 * then lets the components that narrow themselves to the technician's delegation do so.
	 */
	public void applyFieldValues() throws Exception {
		// Pairs component rows with container values by position, so the container must iterate in
		// row order. A component with fewer rows than UI components makes next() throw
		// NoSuchElementException.
		Iterator components = templateDO.getRows("ADSTemplateComponent");
		for (TemplateComponent component : getTemplateComponentContainer().values()) {
			Row componentRow = (Row) components.next();
			Iterator uiRows = templateDO.getRows("ADSTemplateUIComponent", new Criteria(Column.getColumn("ADSTemplateUIComponent", "COMPONENT_ID"), componentRow.get("COMPONENT_ID"), QueryConstants.EQUAL));
			for (TemplateUIComponent uiComponent : component.getAllUIComponents()) {
				Row uiRow = (Row) uiRows.next();
				// Each input receives the whole DataObject and its own UI_COMPONENT_ID, so it can
				// find its stored row there.
				uiComponent.init(templateDO, (Long) uiRow.get("UI_COMPONENT_ID"));
			}
			// Only components implementing ADSMComponentDelegation are narrowed; all others keep
			// every input.
			if (component instanceof ADSMComponentDelegation) {
				((ADSMComponentDelegation) component).applyComponentAuthorization(component);
			}
		}
	}

	/**
	 * Reads a template as toJSONObject wrote it (the values a technician submitted): each
	 * component with its inputs' parameter names and values.
	 */
	public void init(JSONObject templateJson) throws Exception {
		// Uses has() because toJSONObject leaves the key out when the id is null: org.json's put
		// with a null value removes the key.
		templateId = templateJson.has("templateId") ? templateJson.getLong("templateId") : null;
		templateName = templateJson.optString("templateName", "");
		ADSTemplateComponentContainer container = new ADSTemplateComponentContainer();
		layoutDataProvider.setTemplateComponentContainer(container);
		JSONArray components = templateJson.optJSONArray("components");
		for (int i = 0; components != null && i < components.length(); i++) {
			JSONObject componentJson = components.getJSONObject(i);
			// Always builds base classes, so subclass behaviour chosen by CLASS_NAME in init(Long)
			// is absent here.
			TemplateComponent component = new TemplateComponent();
			component.init(componentJson.getString("componentName"), componentJson.optBoolean("isEnabled", true), componentJson.optBoolean("isVisible", true), layoutDataProvider);
			JSONArray inputs = componentJson.optJSONArray("uiComponents");
			for (int j = 0; inputs != null && j < inputs.length(); j++) {
				JSONObject input = inputs.getJSONObject(j);
				TemplateUIComponent uiComponent = new TemplateUIComponent();
				// A missing paramName stays null, a missing value becomes an empty string, and
				// visibility defaults to true.
				uiComponent.paramName = input.optString("paramName", null);
				uiComponent.value = input.optString("value", "");
				uiComponent.isVisible = input.optBoolean("isVisible", true);
				component.addUIComponent(uiComponent);
			}
			container.put(component.getComponentName(), component);
		}
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		// A null id removes the key rather than writing null, which is why init(JSONObject) treats
		// a missing key as no id.
		json.put("templateId", templateId);
		json.put("templateName", templateName);
		JSONArray components = new JSONArray();
		for (TemplateComponent component : getTemplateComponentContainer().values()) {
			components.put(component.toJSON());
		}
		json.put("components", components);
		return json;
	}
}
