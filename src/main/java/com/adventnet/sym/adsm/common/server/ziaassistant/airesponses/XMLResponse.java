package com.adventnet.sym.adsm.common.server.ziaassistant.airesponses;

/**
 * An answer of the language model that comes as XML and is bound (JAXB) to a class of its own.
 */
public interface XMLResponse {
}
