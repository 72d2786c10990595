package com.adventnet.sym.adsm.mobilesso;

import com.adventnet.persistence.Row;

import java.io.Serializable;

/**
 * One auth token of the REST API and the mobile app, as its AdmpMobileAuthTokens row holds it: the
 * token, the technician it signs in (LOGIN_ID), its scopes and the time it is valid until.
 */
public class Ticket implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long uniqueId;
	private final String authToken;
	private final Long loginId;
	private final long validDate;
	private final String scopes;

	Ticket(Row row) {
		this.uniqueId = toLong(row.get("UNIQUE_ID"));
		this.authToken = (String) row.get("AuthToken");
		this.loginId = toLong(row.get("LOGIN_ID"));
		Long valid = toLong(row.get("ValidDate"));
		this.validDate = valid == null ? 0L : valid.longValue();
		this.scopes = (String) row.get("SCOPES");
	}

	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	public Long getUniqueId() {
		return uniqueId;
	}

	public String getAuthToken() {
		return authToken;
	}

	public Long getLoginId() {
		return loginId;
	}

	/** The time (ms) the token is valid until; a token stored with ValidDate 0 never expires. */
	public long getValidDate() {
		return validDate == 0L ? Long.MAX_VALUE : validDate;
	}

	/** The token's scope names, comma-separated; null or empty: not restricted. */
	public String getScopes() {
		return scopes;
	}
}
