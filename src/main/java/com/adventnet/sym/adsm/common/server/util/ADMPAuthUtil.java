package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.sym.adsm.mobilesso.TicketHandler;

/**
 * The authentication tokens (tickets) of the technicians, as the mobile and REST API logins keep
 * them.
 */
public class ADMPAuthUtil {

	/** The login's tokens that match the criteria (null: all of them), sorted by the column. */
	public static DataObject getAllAuthTicketRows(Criteria criteria, Long loginId, String sortColumn, boolean ascending) throws Exception {
		return TicketHandler.getAllAuthTicketRows(criteria, loginId, sortColumn, ascending);
	}
}
