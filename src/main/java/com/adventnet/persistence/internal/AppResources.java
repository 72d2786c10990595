/*
 * Holds process-wide settings for the persistence layer as interface constants. Each one is
 * resolved once, when the interface is first initialized, so later changes to system properties or
 * configuration are not seen until restart. Most values come from Configuration, with the default
 * given as a string. Three come from the container's own properties class. Some flags stay as raw
 * strings for their users to interpret, while others are parsed to booleans here.
 */
package com.adventnet.persistence.internal;

import com.zoho.conf.Configuration;

import java.io.File;

public interface AppResources 
{
	/**
	 * Resolution order is the server.home system property, then server_home, then the app.home
	 * configuration entry, then the parent directory relative to the working directory (for
	 * example "../" on Unix). Each source is read twice, once for the null test and once for the
	 * value.
	 */
	public static final String SERVER_HOME = (System.getProperty("server.home") != null) ? System.getProperty("server.home") :
											 (System.getProperty("server_home") != null) ? System.getProperty("server_home") :
											 (com.zoho.conf.Configuration.getString("app.home") != null) ? com.zoho.conf.Configuration.getString("app.home") :
											 (".."+File.separator);
	/**
	 * String-typed flags such as this one are handed over unparsed, and callers compare the text
	 * themselves.
	 */
	public static final String PROCESS_REMOVE_COLUMN_INSTANTLY = Configuration.getString("process.removecolumn.instantly","true");
	public static final String IGNORE_UDT_ON_MISCONFIGURATION = Configuration.getString("ignore.udt.on.misconfiguration","false");
	public static final String ALLOW_SORTROWS_ON_IMMUTABLE_DO = Configuration.getString("allow.sortrows.on.immutable.do","false");
	public static final String TRANSFORM_CRITERIA_VALUE_ON_PERSIST = Configuration.getString("transform.criteria.value.on.persist","false");
	public static final String TRANSFORM_VALUE_FOR_CASEINSENSITIVITY = Configuration.getString("transform.value.for.caseinsensitivity","false");
	public static final String CRITERIA_VALIDATE_DATE_TIME_VALUES = Configuration.getString("criteria.validate.datetime.values","false");
	public static final String VALIDATE_CRITERIA_IN_MATCHES = Configuration.getString("validate.criteria.in.matches","false");
	public static final String DDPARSER_VALIDATE_DATATYPE = Configuration.getString("ddparser.validate.datatype","true");
	public static final String DO_ITERATOR_EXCEPTION_TYPE = Configuration.getString("do.iterator.exception.type","");
	public static final String DISABLE_CLONE_CHILDDO = Configuration.getString("disable.clone.childdo","false");
	/**
	 * Unlike the flags around it, this one holds a named extent rather than true or false, and
	 * defaults to all.
	 */
	public static final String GET_DATAOBJECT_CLONE_EXTENT = Configuration.getString("getdataobject.clone.extent","all");
    /**
     * The default is passed as a string, in the same form as getString's default.
     */
    public static final boolean SQ_EQUALS_IGNORE_COLUMNORDER = Configuration.getBoolean("sq.equals.ignore.columnorder", "true");
    public static final boolean EXPR_EQUALS_IGNORE_ARGUMENTS = Configuration.getBoolean("expr.equals.ignore.arguments", "true");
    /**
     * No default is passed, so the value when the key is absent depends on
     * Configuration.getBoolean.
     */
    public static final boolean GET_TD_FOR_ANY_TABLENAME_CASE = Configuration.getBoolean("get.tabledefinition.for.any.tablenamecase");
    public static final boolean HANDLE_EMPTYARRAY_FOR_INCRITERIA = Configuration.getBoolean("handle.emptyarray.for.incriteria");
	public static final boolean VALIDATE_UPDATEQUERY = Configuration.getBoolean("validate.updatequery","false");
	public static final boolean VALIDATE_TEXTCOLUMN_MAXLENGTH = Configuration.getBoolean("validate.textcolumn.maxlength", "true");
	public static final boolean IGNORE_DERIVEDTABLE_IN_SELECTCOLS_OF_DOB = Configuration.getBoolean("ignore.derivedtable.in.selectcols.of.dob","true");
	public static final boolean USE_MERGE_UPDATE_OLD_BEHAVIOR = Configuration.getBoolean("useMergeUpdateOldBehaviour","false");
	public static final boolean ERROR_FOR_UNKNOWN_REF_COL_IN_GETROW_JOIN = Configuration.getBoolean("error.for.unknown.ref.col.in.getrow.join","false");
	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so text such as "yes" or "1"
	 * yields false.
	 */
	public static final boolean USE_COLALIAS_IN_GROUP_BY = Boolean.valueOf(Configuration.getString("use.colalias.in.groupby",  "false"));
	public static final boolean GENERATE_MULTI_AO_IN_SINGLE_ATQ = Boolean.valueOf(Configuration.getString("generate.multiao.in.single.atq", "false"));
	public static final boolean DISABLE_QUERY_CACHE = Boolean.valueOf(Configuration.getString("disable.query.cache", "false"));
	public static final boolean IGNORE_SQL_VALIDATION_ON_ZERO_DATE = Boolean.valueOf(Configuration.getString("ignore.sql.validation.on.zero.date", "false"));
	public static final boolean TRANSFORM_UDT_CRITERIA_VALUE = Configuration.getBoolean("transform.udt.criteria.value");
	public static final boolean TRANSFORM_NUMERIC_VALUE_TO_BOOLEAN = Boolean.valueOf(Configuration.getString("transform_numeric_value_to_boolean", "true"));
	/**
	 * Read through the container's AppResources class, which is named in full because it shares
	 * this interface's simple name.
	 */
	public static final boolean INIT_DEFAULT_VALUES_IN_CONSTRUCTED_ROW = Boolean.valueOf(com.zoho.sas.container.AppResources.getProperty("init_default_values_in_constructed_row", "true"));
	public static final boolean UPDATE_DEFAULTVALUES_IN_CONSTRUCTED_ROW_ON_SET = Boolean.valueOf(com.zoho.sas.container.AppResources.getProperty("update.defaultvalues.in.constructed.row.on.set", "false"));
	public static final boolean TREAT_EMPTYPK_ASNOCRITERIA = Boolean.valueOf(com.zoho.sas.container.AppResources.getProperty("treat.emptypk.asnocriteria", "true"));
	public static final boolean DISABLE_DO_LOGGING = Configuration.getBoolean("disable.do.logging","false");
	public static final boolean CLONE_ROWS_IN_MERGE_INCOMINGDO = Configuration.getBoolean("clone.rows.in.merge.incomingdo","true");
	public static final boolean TREAT_NULLSTRING_AS_NULL_FOR_INCRITERIA = Configuration.getBoolean("treat.nullstring.as.null.for.incriteria","true");
	public static final boolean USE_OFFSETANDFETCH_FOR_RANGE = Boolean.valueOf(Configuration.getString("use.offsetandfetch.for.range", "false"));
	public static final boolean ONLY_FULL_GROUPBY_IN_SELECT = Configuration.getBoolean("only.full.groupby.in.select", "true");
}
