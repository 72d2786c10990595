/*
 * Binds a response element holding a query string and a valid flag. Both stay text, so callers
 * compare valid as a string rather than as a boolean.
 */
package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "response")
public class SQLResponse implements XMLResponse {

    public String getSqlQuery() {
        return sqlQuery;
    }

    public String getIsValid() {
        return isValid;
    }

    @XmlElement(name = "query")
    private String sqlQuery;

    @XmlElement(name = "valid")
    private String isValid;
}
