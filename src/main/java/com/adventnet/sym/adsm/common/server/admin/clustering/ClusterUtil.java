package com.adventnet.sym.adsm.common.server.admin.clustering;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The nodes of a cluster of installations that share one database and sit behind a load balancer.
 * Each node is a row of ADSClusterNodeDetails (NODE_ID, NODE_NAME: the node's host name); this
 * installation runs as a cluster node when its host name is among them. A message cast to the
 * other nodes is queued for each of them in ADSClusterMessages (TARGET_NODE_ID, MESSAGE_TYPE,
 * MESSAGE, CREATED_TIME).
 */
public class ClusterUtil {

	private static final Logger LOGGER = Logger.getLogger(ClusterUtil.class.getName());
	private static final ClusterUtil INSTANCE = new ClusterUtil();

	private ClusterUtil() {
	}

	public static ClusterUtil getClusterInstance() {
		return INSTANCE;
	}

	/** This node's name: the host name. */
	public static String getCurrNodeName() {
		return AuthUtil.getLocalHostName();
	}

	public static boolean isClusteringEnabled() {
		try {
			return !getNodes(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), getCurrNodeName(), 0, false)).isEmpty();
		} catch (DataAccessException e) {
			LOGGER.log(Level.WARNING, "Cannot read the cluster nodes", e);
			return false;
		}
	}

	/** Whether the load balancer passed the request on: it names the client in X-Forwarded-For. */
	public static boolean isRequestFromLoadBalancer(HttpServletRequest request) {
		return request != null && request.getHeader("X-Forwarded-For") != null;
	}

	/** The client's address: the last one of X-Forwarded-For (the load balancer adds it; those before came with the request), else the connection's. */
	public static String getRemoteAddr(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty()) {
			return forwarded.substring(forwarded.lastIndexOf(',') + 1).trim();
		}
		return request.getRemoteAddr();
	}

	/** Queues the message for every node but this one. */
	public void castMessageToAllNodes(String messageType, JSONObject message) throws DataAccessException {
		DataObject nodes = getNodes(new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), getCurrNodeName(), 1, false));
		DataObject messages = DataAccess.constructDataObject();
		Iterator it = nodes.getRows("ADSClusterNodeDetails");
		while (it.hasNext()) {
			Row node = (Row) it.next();
			Row row = new Row("ADSClusterMessages");
			row.set("TARGET_NODE_ID", node.get("NODE_ID"));
			row.set("MESSAGE_TYPE", messageType);
			row.set("MESSAGE", message.toString());
			row.set("CREATED_TIME", System.currentTimeMillis());
			messages.addRow(row);
		}
		if (!messages.isEmpty()) {
			DataAccess.update(messages);
		}
	}

	private static DataObject getNodes(Criteria criteria) throws DataAccessException {
		return DataAccess.get("ADSClusterNodeDetails", criteria);
	}
}
