/*
 * Reads a CSV through a FileReaderModel and maps each data row onto the attribute definitions of
 * the given object classes, keeping results and failures on the instance instead of throwing.
 * doImport reads the header and validates it: it must not be empty, must have no blank names, must
 * have no names that repeat ignoring case, and must meet each object class's custom-attribute
 * rules. It then reads every row, and each row must have as many fields as the header. Unless
 * updateAUTable is false, each row is matched column by column to attribute definitions, building
 * per-row detail maps and custom-attribute lists. Callers set the handling policies, report id and
 * reader first, then call doImport and read isSuccess, getErrorList and the getters.
 */
package com.adventnet.sym.adsm.common.server.csv;

import com.adventnet.sym.adsm.common.server.i18n.AdventNetResourceBundle;
import com.adventnet.sym.adsm.common.server.model.FileReaderModel;
import com.adventnet.sym.adsm.common.server.model.ObjectClass;
import com.adventnet.sym.adsm.common.server.multidc.MultiDCUtil;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class ImportCSV {

	private Logger logger = Logger.getLogger(ImportCSV.class.getName());
	/**
	 * Object classes whose attribute definitions are matched against the header; each one's id
	 * keys the per-class maps below.
	 */
	private ArrayList<ObjectClass> objectsList = null;
	private int userCreationID = -1;
	private Hashtable<Integer,ArrayList<String>> importedAttributes = null;//<objclass,attrs>
	private boolean isSuccess = false;

	// when false, rows are only read into valueList without being mapped to attribute details
	boolean updateAUTable = true;
	/**
	 * Each failure is a map with an "ERROR" message and a "SOLUTION" text; any recorded failure
	 * leaves isSuccess false.
	 */
	private ArrayList<Hashtable>  errorList = null;
	private FileReaderModel csvReader = null;

	/**
	 * Attribute definition maps that matched at least one header column, across all object
	 * classes, each added once.
	 */
	ArrayList<Hashtable> importedAttribList = null;
	/**
	 * Attribute definitions per object class id, fetched once during header validation and reused
	 * when mapping rows.
	 */
	Hashtable<Integer,ArrayList<Hashtable>> objVsAttributedetails = null;
	/**
	 * Header names accepted as custom attributes for each object class id, as filled in by
	 * ImportCSVUtil.doCustomAttributeValidation.
	 */
	Hashtable<Integer,ArrayList<String>> objVSCustomAttribs = null;

	/**
	 * Policies compared against ImportCSVUtil.ALLOW, IGNORE and ERROR; these defaults apply unless
	 * a setter runs before doImport.
	 */
	private Integer customAttributeHandling = ImportCSVUtil.ALLOW;
	private Integer multiValueAttributeHandling = ImportCSVUtil.ALLOW;
	private Integer multiDCAttributeHandling = ImportCSVUtil.IGNORE;

	Vector headerVector = null;
	/**
	 * Data rows in file order; each Vector has the same size as headerVector.
	 */
	ArrayList<Vector> valueList = null;
	/**
	 * One map per row, from attribute column name to the field value, or to a list of strings for
	 * type-1 attributes; a row that matched nothing adds no entry.
	 */
	ArrayList<Hashtable> userDetailsList = null;
	/**
	 * One list of CUSTOM_ATTRIB_NAME/CUSTOM_ATTRIB_VALUE Properties per row that has
	 * custom-attribute columns.
	 */
	ArrayList customAttributesList = null;
	private String domainName = null;
	private AdventNetResourceBundle rb = null;
	/**
	 * Compared with 54 at the end of doImport to decide whether custom attributes alone are enough
	 * to pass the "some attribute matched" check.
	 */
	private Integer reportId = 0;
	public ImportCSV(FileReaderModel reader,ArrayList objTypes, AdventNetResourceBundle rb) {
		this.csvReader = reader;
		this.objectsList=objTypes;
		this.rb= rb;
		errorList = new ArrayList<Hashtable>();
		importedAttribList = new ArrayList<Hashtable>();
		importedAttributes = new Hashtable<Integer, ArrayList<String>>();
		objVsAttributedetails = new Hashtable<Integer, ArrayList<Hashtable>>();
		headerVector = new Vector();
		valueList = new ArrayList<Vector>();
		userDetailsList = new ArrayList<Hashtable>();
		customAttributesList = new ArrayList();
		objVSCustomAttribs = new Hashtable<Integer, ArrayList<String>>();
	}
	/**
	 * The steps run in a fixed order: header, validation, per-class attribute lookup, reading
	 * rows, then mapping. Each handled failure records an error and returns with isSuccess false,
	 * and the reader is already closed before mapping starts.
	 */
	public void doImport(){
		try{
			Vector valuesVector = new Vector();
			int headerSize =0;
			try{
				// The first line read is the header; an EOFException here means the file has no
				// lines at all.
				headerVector = csvReader.getAllFieldsInLine();
				headerSize = headerVector.size();
			}
			catch(Exception headerVectorException){
				Hashtable<String, String> error = new Hashtable<String, String>();
				errorList.add(error);
				if(headerVectorException instanceof EOFException){
					csvReader.close();
					headerVectorException.printStackTrace();
					error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_file"));
					error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
					return;
				}
				headerVectorException.printStackTrace();
				csvReader.close();
				error.put("ERROR", headerVectorException.getMessage());
				error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
				return;
			}
			logger.log(Level.INFO, "Header:"+headerVector);
			
			boolean isCSVHeaderValid = checkDuplicateCSVHeader(headerVector);
			
			if(headerVector==null || headerVector.isEmpty())
			{
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.empty_file"));
				error.put("SOLUTION",rb.getString("admp.mgmt.fc_layout_error.provide_both_header_and_value"));
				errorList.add(error);
				csvReader.close();
				return;
			}
			if(ImportCSVUtil.hasEmptyValue(headerVector)){
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("ERROR", rb.getString("admp.mgmt.fc_layout_error.empty_header_is_detected"));
				error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.remove_empty_header_and_import_again"));
				errorList.add(error);
				csvReader.close();
				return;
			}
			if(!isCSVHeaderValid) {
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("ERROR", rb.getString("admp.mgmt.fc_layout_error.popup_duplicate_header_is_detected"));
				error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.remove_duplicate_header_and_import_again"));
				errorList.add(error);
				csvReader.close();
				return;
			}
			
			// Attribute definitions for each object class are fetched under the current
			// custom-attribute policy and the header is checked against them. A false result is
			// reported as custom attributes not being allowed.
			for (ObjectClass objClass : objectsList) {
				ArrayList<Hashtable> attributeList = ImportCSVUtil.getAttributeList(objClass,customAttributeHandling);
				objVsAttributedetails.put(objClass.getId(),attributeList);
				ArrayList<String>customAttribList = new ArrayList<String>();

				if(!ImportCSVUtil.doCustomAttributeValidation(objClass,attributeList,headerVector,customAttributeHandling,customAttribList,multiValueAttributeHandling)){
					Hashtable<String, String> error = new Hashtable<String, String>();
					error.put("ERROR", rb.getString("admp.reports.csv.error.custom_attribs_notallowed"));
					error.put("SOLUTION", rb.getString("admp.mgmt.csv.error.removecustom_header.configure"));
					errorList.add(error);
					csvReader.close();
					return;
				}
				// Stored even when empty, so the mapping phase finds an entry for every object
				// class.
				objVSCustomAttribs.put(objClass.getId(),customAttribList);

			}
			try{
				// The loop ends through the EOFException the reader throws at end of file. A row
				// whose field count differs from the header's stops the import; for example, a
				// 3-column header followed by a 2-field row fails here.
				while (true) {
					valuesVector = csvReader.getAllFieldsInLine();
					if(valuesVector.size() != headerSize){
						csvReader.close();
						Hashtable<String, String> error = new Hashtable<String, String>();
						error.put("ERROR",rb.getString("admp.mgmt.fc_layout_error.header_and_value_size_should_equal"));
						error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
						errorList.add(error);
						return;
					}
					valueList.add(valuesVector);
				}
			}
			catch (EOFException eofexception) {
				// end of file reached, all rows read
				csvReader.close();
			} catch (IOException e) {
				e.printStackTrace();
				csvReader.close();
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("ERROR", e.getMessage());
				error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
				errorList.add(error);
				return;
			}
			catch(Exception valuesVectorException){
				if(!(valuesVectorException instanceof EOFException)){
					valuesVectorException.printStackTrace();
					csvReader.close();
					Hashtable<String, String> error = new Hashtable<String, String>();
					error.put("ERROR", valuesVectorException.getMessage());
					error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
					errorList.add(error);
					return;
				}else{
					csvReader.close();
				}
			}
			// A file that has a header but no data rows fails here.
			if(valueList.isEmpty()){
				Hashtable<String, String> error = new Hashtable<String, String>();
				error.put("ERROR", rb.getString("admp.mgmt.csv_import.common.statmsg.one_row_available_provide_both_ldap_attrib_header_values_in_consecutive_rows"));
				error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
				errorList.add(error);
				return;
			}
			else{
				// With updateAUTable false, success needs only a valid header and at least one
				// row.
				if(updateAUTable) {
					for(ObjectClass objClass : objectsList) {
						ArrayList<Hashtable> attributeList = objVsAttributedetails.get(objClass.getId());
						ArrayList objCustomList = objVSCustomAttribs.get(objClass.getId()) == null ?  new ArrayList() : objVSCustomAttribs.get(objClass.getId());
						ArrayList<String>admponlyCustomlist =	attributeList.stream()
								.filter(table -> ((Integer) table.get("ATTRIB_LEVEL")).intValue() == 0)
								.map(attr-> (String)attr.get("ATTRIB_LDAP_NAME"))
								.collect(Collectors.toCollection(ArrayList::new));
					// attributes with ATTRIB_LEVEL 0 are removed from importAttribList after the rows are processed
						
						LinkedHashSet importAttribList = new LinkedHashSet();
						// j is the 1-based row number, and userDetailsList and
						// customAttributesList are indexed by j-1. A later object class therefore
						// adds its values into the map an earlier class already stored for that
						// row. This holds only while every earlier row stored a non-empty entry.
						int j = 1;
						for (Vector vector : valueList) {
							try{
								Hashtable userDetails = userDetailsList.size()<j ? new Hashtable() : userDetailsList.get(j-1);
								ArrayList arrayList = customAttributesList.size()<j ? new ArrayList() : (ArrayList)customAttributesList.get(j-1);
								for (int i = 0; i < vector.size(); i++) {
									Object object = vector.get(i);
									String headerObject = (String)headerVector.get(i);
									// Under ALLOW, a header listed as custom for this class
									// becomes a name/value Properties in the row's custom list and
									// is not matched against regular attributes.
									if(customAttributeHandling == ImportCSVUtil.ALLOW){
										if(objCustomList.contains(headerObject)){
											Properties properties = new Properties();
											properties.setProperty("CUSTOM_ATTRIB_NAME", headerObject);
											properties.setProperty("CUSTOM_ATTRIB_VALUE", object.toString());
											arrayList.add(properties);
											if(!importAttribList.contains(headerObject)){
												importAttribList.add(headerObject);
											}
										}
									}					
										// Non-custom headers are matched case-insensitively to the
										// attribute definition with the same LDAP name, and the
										// break after a stored match ends the search.
										if(!objCustomList.contains(headerObject)){
											for (Hashtable hashtable : attributeList) {
												String ldapName = (String)hashtable.get("ATTRIB_LDAP_NAME");
												Integer relationalType = (Integer)hashtable.get("RELATIONAL_TYPE");
												if(ldapName.equalsIgnoreCase(headerObject)){								
													// RELATIONAL_TYPE 1 takes the multi-value branch and
													// is handled entirely by
													// multiValueAttributeHandling.
													if (relationalType == 1 ){
														// Under IGNORE, continue moves on to the next
														// attribute definition, so this column's value is
														// not stored for this match.
														if(multiValueAttributeHandling == ImportCSVUtil.IGNORE){
															//If multi valued attribute are restricted then not to allow it
															continue;
														}
														else if(multiValueAttributeHandling == ImportCSVUtil.ERROR){
															Hashtable<String, String> error = new Hashtable<String, String>();
															error.put("ERROR", rb.getString("admp.reports.csv.error.multi_val_attribs_notallowed"));
															error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
															errorList.add(error);
															return;
														}
														else if(multiValueAttributeHandling == ImportCSVUtil.ALLOW){
															ArrayList l =  new ArrayList();
															String str = (String)object;
															// Splits on semicolons not preceded by a backslash,
															// so "a;b\;c" gives "a" and "b\;c"; the backslash
															// stays in the value.
															String[] multiValuesArray = str.split("(?<!\\\\);");
															for (String string : multiValuesArray) {
																l.add(string);
															}
															if(ldapName.equalsIgnoreCase(headerObject)){
																userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), l);

																if(!importAttribList.contains(ldapName)){
																	importAttribList.add(ldapName);
																}
																if(!importedAttribList.contains(hashtable)){
																	importedAttribList.add(hashtable);

																}
															}
														}
														// Once a type-1 attribute is handled, the search
														// stops here without reaching the multi-DC check
														// below.
														break;
													}

													// Attributes that MultiDCUtil reports as supported
													// are skipped or rejected according to
													// multiDCAttributeHandling; under ALLOW they are
													// stored like any single value.
													if(MultiDCUtil.isSupportedAttribute(ldapName,null)){
														if(multiDCAttributeHandling == ImportCSVUtil.IGNORE) {
															continue;
														} else if(multiDCAttributeHandling == ImportCSVUtil.ERROR){
															Hashtable<String, String> error = new Hashtable<String, String>();
															error.put("ERROR", rb.getString("admp.reports.csv.error.non_repl_attribs_notallowed"));
															error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
															errorList.add(error);
															return;
														}
													}
													// Single-valued columns store the raw field object
													// under the attribute's column name.
													userDetails.put(hashtable.get("ATTRIB_COLUMN_NAME"), object);

													if(!importAttribList.contains(ldapName)){
														importAttribList.add(ldapName);
													}
													if(!importedAttribList.contains(hashtable)){
														importedAttribList.add(hashtable);
													}
													break;
												}
											}
										}
									
								}
								// A row's result is appended only if it is non-empty and the row
								// has no entry yet; otherwise the existing map was already updated
								// in place.
								if(userDetails.size() >0 && userDetailsList.size()<j){
									userDetailsList.add(userDetails);
								}
								if(arrayList.size() >0 && customAttributesList.size()<j){
									customAttributesList.add(arrayList);
								}
								j++; // no of row of import
							}catch(Exception exception){
								exception.printStackTrace();
								Hashtable<String, String> error = new Hashtable<String, String>();
								error.put("ERROR", String.valueOf(exception.getMessage()));
								error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
								errorList.add(error);
								return;
							}
						}
						importAttribList.removeAll(admponlyCustomlist);
						// For this class, importedAttributes holds the matched and custom header
						// names in first-seen order, minus the level-0 attributes.
						importedAttributes.put(objClass.getId(),new ArrayList<String>(importAttribList));
					}
					// The import fails if no row matched a regular attribute, unless reportId is
					// 54 and at least one row had custom attributes.
					if(userDetailsList.isEmpty() && (!reportId.equals(54) || customAttributesList.isEmpty()) ){
						Hashtable<String, String> error = new Hashtable<String, String>();
						error.put("ERROR", rb.getString("admp.mgmt.csv_import.common.statmsg.provided_ldap_attrib_not_match_with_object_ldap_names"));
						error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
						errorList.add(error);
						return;
					}
				}
				isSuccess = true;	
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			Hashtable<String, String> error = new Hashtable<String, String>();
			error.put("ERROR", e.getMessage());
			error.put("SOLUTION", rb.getString("admp.mgmt.fc_layout_error.fix_and_reimport_csv_again"));
			errorList.add(error);
			return;
		}
	}

	/**
	 * Returns false as soon as a header name repeats ignoring case; for example,
	 * ["Mail","sn","mail"] fails at the third entry. A count never passes 1, because the second
	 * sighting returns.
	 */
	public boolean checkDuplicateCSVHeader(Vector headerVector) {
		
		Hashtable<String,Integer> ldapCountHash = new Hashtable<String,Integer>();
		
		ArrayList<String> duplicateLDAPList = new ArrayList<String>();
		
		for(int i=0;i<headerVector.size();i++) {
			
			/**
			 * Headers that differ only in upper and lower case
			 * are considered duplicate headers
			 */
			String ldapName = (String)headerVector.get(i);
			String lowerCaseLdapName = ldapName.toLowerCase();
			int count = ldapCountHash.get(lowerCaseLdapName)==null?0:ldapCountHash.get(lowerCaseLdapName);

			if(count==1) {
				return false;
			}
			count++;
			ldapCountHash.put(lowerCaseLdapName, count);

		}

		return true;
	}
	public Integer getCustomAttributeHandling() {
		return customAttributeHandling;
	}
	public void setCustomAttributeHandling(Integer customAttributeHandling) {
		this.customAttributeHandling = customAttributeHandling;
	}

	public Integer getMultiValueAttributeHandling() {
		return multiValueAttributeHandling;
	}
	public void setMultiValueAttributeHandling(Integer multiValueAttributeHandling) {
		this.multiValueAttributeHandling = multiValueAttributeHandling;
	}

	public Integer getMultiDCAttributeHandling() {
		return multiDCAttributeHandling;
	}
	public void setMultiDCAttributeHandling(Integer multiDCAttributeHandling) {
		this.multiDCAttributeHandling = multiDCAttributeHandling;
	}
	/**
	 * Stays -1, since no method of this class assigns it.
	 */
	public int getUserCreationID(){
		return this.userCreationID;
	}

	public Hashtable<Integer,ArrayList<String>> getImportedAttributes()
	{
		return this.importedAttributes;
	}

	public boolean isSuccess(){
		return isSuccess;
	}

	public ArrayList<Hashtable> getErrorList(){
		return errorList;
	}
	public void setFileReader(FileReaderModel fileReader){
		csvReader= fileReader;
	}
	public String getDomainName(){
		return domainName;
	}
	public void setDomainName(String domainName){
		this.domainName = domainName;
	}
	public ArrayList<Hashtable> getImportedAttribList(){
		return importedAttribList;
	}
	/**
	 * Must be called before doImport to take effect.
	 */
	public void setUpdateAUTable(boolean updateAUTable){
		this.updateAUTable = updateAUTable;
	}
	public Vector getHeaderVector(){
		return headerVector;
	}
	public ArrayList<Vector> getValueList(){
		return valueList;
	}
	public ArrayList<Hashtable> getUserDetailsList(){
		return userDetailsList;
	}
	public ArrayList getCustomAttributesList(){
		return customAttributesList;
	}
	/**
	 * Must be called before doImport, which compares this value with 54.
	 */
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

}
