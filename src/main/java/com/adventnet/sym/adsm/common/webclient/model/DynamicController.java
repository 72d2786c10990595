package com.adventnet.sym.adsm.common.webclient.model;

/**
 * Marks a listener that feeds a page while its work runs: it writes the rows it gets to the
 * page's open response as they arrive.
 */
public interface DynamicController
{
}
