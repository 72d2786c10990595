package com.adventnet.sym.adsm.common.server.reports;

/**
 * The parameters of a request on a report's results (export, output filter). The reports of this
 * product read what they need from their listener and the request, so it carries nothing of its
 * own yet.
 */
public class ReportReqParams {
}
