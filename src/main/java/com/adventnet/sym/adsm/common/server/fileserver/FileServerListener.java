/*
 * Loads the domain's server computers from Active Directory into the file-system table as NTFS
 * entries, optionally deleting the domain's earlier rows first. addFileServers starts an Action
 * thread that runs the directory search with this object as the callback. Each result reaches
 * addRow, which queues a row in a shared list. The calling thread polls that list every half
 * second and writes each batch through process. It keeps polling until the search thread sets
 * nativeCompleted and the list is empty.
 */
package com.adventnet.sym.adsm.common.server.fileserver;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.ADHandler;
import com.adventnet.sym.adsm.common.server.helpdesk.HDTDomainHandler;
import com.adventnet.sym.adsm.common.server.model.NativeListener;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

public class FileServerListener implements NativeListener {

    /**
     * Kept in step with attributeList: the i-th LDAP attribute is written to the i-th column, so
     * both lists must keep the same order and length.
     */
    public static String[] columns = { FileSystemConstant.DISPLAY_NAME,
	    FileSystemConstant.OBJECT_GUID, FileSystemConstant.ACCESS_PATH };

    ArrayList attributeList = null;

    /**
     * Rows queued by addRow and drained by process; appends and swaps lock on the class object.
     */
    ArrayList list = null;

    String domainName = null;

    boolean shutDown = false;

    /**
     * Volatile because the search thread sets it while the caller polls it; with an empty list it
     * ends the polling loop.
     */
    volatile boolean nativeCompleted = false;

    public FileServerListener(String domainName) {
	this.domainName = domainName;
	attributeList = new ArrayList();
	list = new ArrayList();

	attributeList.add("name");
	attributeList.add("objectGUID");
	attributeList.add("dNSHostName");
    }

    public void addFileServers(boolean deleteAndUpdate, Long loginId) {
	try {
	    // Removes this domain's earlier rows, further filtered on storage type, before the new
	    // search adds rows again.
	    if (deleteAndUpdate) {
		Column c = Column.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,
			FileSystemConstant.DOMAIN_NAME);
		Criteria cri = new Criteria(c, this.domainName, 0);
		cri = cri.and(new Criteria(Column
			.getColumn(FileSystemConstant.ADSM_FILE_SYSTEMS,
				FileSystemConstant.STORAGE_TYPE),
			FileSystemConstant.DFS_FILE_SYSTEM, 1));
		CommonUtil.getPersistence().delete(cri);
	    }
	    nativeCompleted = false;
	    Action action = new Action(this, loginId);
	    action.start();

	    // Blocks the caller and flushes queued rows until the search ends and nothing is left to
	    // write.
	    checkCompletedStatus();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    private void checkCompletedStatus() {
	// The search thread also enters this loop after the search, so both threads may flush batches
	// at the same time.
	while (!nativeCompleted || list.size() > 0) {
	    try {
		process();
		Thread.sleep(500);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    private class Action extends Thread {
	private FileServerListener listener = null;

	private Long loginId = 0l;

	public Action(FileServerListener listener, Long loginId) {
	    this.listener = listener;
	    this.loginId = loginId;
	    super.setName("FileServerListenerThread");
	}

	@Override
	public void run() {
	    try {
		String searchString = "(&(objectCategory=computer)(objectClass=computer)(operatingSystem=*server*))";

		Properties domainDetails = HDTDomainHandler
			.getConfiguredValues(domainName, loginId);

		ADHandler.getObjects(domainDetails, domainDetails
			.getProperty("DEFAULT_NAMING_CONTEXT"),
			attributeList, searchString, listener);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    // Set even when the search throws, so the waiting caller is released.
	    nativeCompleted = true;
	    checkCompletedStatus();
	}
    }

    @Override
    public void addRow(Properties prop) {
	try {
	    Row r = new Row(FileSystemConstant.ADSM_FILE_SYSTEMS);

	    ArrayList value = null;
	    for (int i = 0; i < attributeList.size(); i++) {
		// An attribute missing from the result gives null, which getString stores as "-".
		value = (ArrayList) prop.get(attributeList.get(i));
		r.set(columns[i], getString(value));
	    }
	    r.set(FileSystemConstant.DOMAIN_NAME, domainName);
	    r.set(FileSystemConstant.STORAGE_TYPE,
		    FileSystemConstant.NTFS_FILE_SYSTEM);
	    synchronized (FileServerListener.class) {
		list.add(r);
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}

    }

    @Override
    public void postADActions(Properties prop) {

    }

    /**
     * Takes the last value of a multi-valued attribute, e.g. [a, b] gives "b"; a null or empty
     * list gives "-".
     */
    private String getString(ArrayList values) {
	String result = "-";
	if (values != null) {
	    if (values.size() > 0) {
		result = (String) values.get(values.size() - 1);
	    }
	}
	return result;
    }

    public void shutDown() {
	this.shutDown = true;
    }

    @Override
    public boolean isCompleted() {
	// Reports only whether shutDown was called, not whether the search has finished.
	return this.shutDown;
    }

    private void process() {
	try {
	    if (list.size() > 0) {
		ArrayList rows = null;
		synchronized (FileServerListener.class) {
		    // Swaps in a new empty list under the lock, so addRow can keep appending while this
		    // batch is written outside the lock.
		    rows = list;
		    list = new ArrayList();
		}

		DataObject dataObj = CommonUtil.getPersistence()
			.constructDataObject();
		for (int i = 0; i < rows.size(); i++) {
		    dataObj.addRow((Row) rows.get(i));
		}
		CommonUtil.getPersistence().add(dataObj);
	    }

	} catch (Exception e) {
	    // When the write fails, rows queued since the swap are dropped along with the failed
	    // batch.
	    list = new ArrayList();
	    System.out.println("clearing list when exception occurs.");
	    e.printStackTrace();
	}
    }

    @Override
    public boolean isReturnData() {
	return false;
    }

    @Override
    public boolean isExcludeChildOU() {
	return false;
    }

    @Override
    public boolean isDuplicateResultRow(Properties prop) {
	return false;
    }

    @Override
    public void setIsExcludeChildOU(Boolean isExcludeChildOU) {
    }

    @Override
    public void setDomainName(String domainName) {
	this.domainName = domainName;
    }

    @Override
    public void setNativeError(String domainName, Hashtable errorHash) {
    }

    @Override
    public void setNativeError(String domainName, String dCName,
	    Hashtable errorHash) {
    }
}
