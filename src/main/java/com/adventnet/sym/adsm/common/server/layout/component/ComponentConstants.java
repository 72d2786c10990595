package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * Marker for the constants of the layout components; Component implements it.
 */
public interface ComponentConstants {
}
