package com.adventnet.sym.adsm.common.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Teams and their channels as the Teams fields of the forms name them: a team by its id, a channel
 * as "teamId\channelId"; names from the tenants' team reports (O365Teams, O365TeamChannels).
 */
public class O365TeamsMgmtUtil {

	private static Logger logger = Logger.getLogger("ADManagerLogger");

	public static final String SEPARATOR = "\\";

	private static Row first(String table, Criteria criteria) throws Exception {
		DataObject dataObject = CommonUtil.getPersistence().get(table, criteria);
		return dataObject.isEmpty() ? null : dataObject.getFirstRow(table);
	}

	private static Criteria ofAccount(String table, Criteria criteria, Long account) {
		return account == null ? criteria : criteria.and(new Criteria(Column.getColumn(table, "O365_ACCOUNT_ID"), account, QueryConstants.EQUAL));
	}

	/**
	 * The name of a team ("Team") or channel ("Team\Channel") of the tenant (its name; null: any
	 * linked tenant); the id itself when the reports do not have it.
	 */
	public static String getTeamDisplayName(String objectId, String m365AccountName) {
		if (objectId == null) {
			return null;
		}
		try {
			Long account = m365AccountName == null ? null : O365Util.accountOf(m365AccountName);
			int split = objectId.indexOf(SEPARATOR);
			String teamId = split < 0 ? objectId : objectId.substring(0, split);
			Row team = first("O365Teams", ofAccount("O365Teams", new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"), teamId, QueryConstants.EQUAL), account));
			String teamName = team == null || team.get("DISPLAY_NAME") == null ? teamId : (String) team.get("DISPLAY_NAME");
			if (split < 0) {
				return teamName;
			}
			String channelId = objectId.substring(split + 1);
			Row channel = first("O365TeamChannels", ofAccount("O365TeamChannels", new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"), channelId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("O365TeamChannels", "TEAM_ID"), teamId, QueryConstants.EQUAL)), account));
			String channelName = channel == null || channel.get("DISPLAY_NAME") == null ? channelId : (String) channel.get("DISPLAY_NAME");
			return teamName + SEPARATOR + channelName;
		} catch (Exception e) {
			logger.log(Level.WARNING, "Cannot read the name of team " + objectId, e);
			return objectId;
		}
	}

	/**
	 * The values of a CSV column of teams and channels that name one: a team by id or name, a
	 * channel as team\channel (each by id or name); as ids (team, or "teamId\channelId"), each once,
	 * in the CSV's order. The others are left out.
	 */
	public static ArrayList<String> getTeamsChannelValidIds(String[] values) {
		ArrayList<String> ids = new ArrayList<String>();
		if (values == null) {
			return ids;
		}
		for (String raw : values) {
			if (raw == null || raw.trim().isEmpty()) {
				continue;
			}
			try {
				String value = raw.trim();
				int split = value.indexOf(SEPARATOR);
				String teamId = findTeam(split < 0 ? value : value.substring(0, split).trim());
				if (teamId == null) {
					continue;
				}
				String id = teamId;
				if (split >= 0) {
					String channelId = findChannel(teamId, value.substring(split + 1).trim());
					if (channelId == null) {
						continue;
					}
					id = teamId + SEPARATOR + channelId;
				}
				if (!ids.contains(id)) {
					ids.add(id);
				}
			} catch (Exception e) {
				logger.log(Level.WARNING, "Cannot check the team " + raw, e);
			}
		}
		return ids;
	}

	private static String findTeam(String idOrName) throws Exception {
		Row team = first("O365Teams", new Criteria(Column.getColumn("O365Teams", "OBJECT_ID"), idOrName, QueryConstants.EQUAL, false)
				.or(new Criteria(Column.getColumn("O365Teams", "DISPLAY_NAME"), idOrName, QueryConstants.EQUAL, false)));
		return team == null ? null : (String) team.get("OBJECT_ID");
	}

	private static String findChannel(String teamId, String idOrName) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("O365TeamChannels", "TEAM_ID"), teamId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("O365TeamChannels", "OBJECT_ID"), idOrName, QueryConstants.EQUAL, false)
						.or(new Criteria(Column.getColumn("O365TeamChannels", "DISPLAY_NAME"), idOrName, QueryConstants.EQUAL, false)));
		Iterator rows = CommonUtil.getPersistence().get("O365TeamChannels", criteria).getRows("O365TeamChannels");
		return rows.hasNext() ? (String) ((Row) rows.next()).get("OBJECT_ID") : null;
	}
}
