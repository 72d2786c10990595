/*
 * Servlet filter that first refuses requests carrying HTTP method-override headers, then runs two
 * sub-checks before letting a request continue. The first sub-check keeps a clustered technician
 * on its assigned node, and the second is a custom SSO step. init loads the product's filter
 * parameters and, when clustering uses a technician hash strategy, loads the technician IDs mapped
 * to this node and to the other nodes. technicanNodeFilter reads those lists on each request, so
 * init must complete before doFilter is useful.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.sym.adsm.common.server.admin.clustering.ClusterUtil;
import com.manageengine.ads.fw.common.util.CommonUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ADMPFilter implements Filter
{
	/**
	 * Technician IDs mapped to the current node. These lists are created only when the technician
	 * strategy is enabled and are null otherwise, so they are read only while isTechnicianStrategy
	 * is true.
	 */
	private ArrayList<Long> allowedLoginIds;
	/**
	 * Technician IDs whose mapped node row is selected by the second node-name criteria in init.
	 */
	private ArrayList<Long> restrictedLoginIds;
	private Boolean isTechnicianStrategy = false;
	/**
	 * This product's rows from ADSFilterParams, keyed by PARAM_NAME.
	 */
	private JSONObject filterParams = new JSONObject();

	/**
	 * Pattern.matches must match the whole URI, so "/app/securityTabs/lbRedirect" matches while
	 * the same path with a trailing slash does not.
	 */
	private static final String LB_REDIRECT_URL = ".*securityTabs/lbRedirect";

	public ADMPFilter()
	{
	}

	@Override
	public void init(FilterConfig filterConfig)
		throws ServletException
	{
		filterParams = getFilterParams();
		// Reset first so that node checks are enabled only when a configured
		// TechnicianHashStrategy is found below.
		isTechnicianStrategy = false;
		if(ClusterUtil.isClusteringEnabled())
		{
			try
			{
				String className = CommonUtil.getProductParamValue("LB_CUSTOM_DISPATCH_STRATEGY");
				// Substring test on the configured class name, so any name containing
				// TechnicianHashStrategy enables the checks.
				if(className != null && className.contains("TechnicianHashStrategy"))
				{
					isTechnicianStrategy = true;
					allowedLoginIds = new ArrayList<Long>();
					restrictedLoginIds = new ArrayList<Long>();
					String techTableName = "ADSMClusterTechnicianIDVsNode";
					SelectQuery query = new SelectQueryImpl(Table.getTable(techTableName));
					// Joins each technician-to-node row with its node details on NODE_ID, so that
					// rows can be filtered by node name.
					query.addJoin(new Join(techTableName, "ADSClusterNodeDetails", new String[]{"NODE_ID"}, new String[]{"NODE_ID"}, 2));
					query.addSelectColumn(Column.getColumn(null, "*"));
					DataObject dataObject = CommonUtil.getPersistence().get(query);
					// The single fetched DataObject is filtered twice in memory against the
					// current node name, once for each list, so one query serves both.
					Criteria crit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), ClusterUtil.getCurrNodeName(), 0, false);
					Iterator<?> iterator = dataObject.getRows(techTableName, crit);
					while(iterator.hasNext()) {
						Row row = (Row) iterator.next();
						allowedLoginIds.add((Long)row.get("TECHNICIAN_ID"));
					}
					crit = new Criteria(Column.getColumn("ADSClusterNodeDetails", "NODE_NAME"), ClusterUtil.getCurrNodeName(), 1, false);
					Iterator<?> iterator1 = dataObject.getRows(techTableName, crit);
					while(iterator1.hasNext()) {
						Row row = (Row) iterator1.next();
						restrictedLoginIds.add((Long)row.get("TECHNICIAN_ID"));
					}
				}
			}
			catch(Exception ex)
			{
				// Failures are only printed and init still completes. If the failure happened
				// before the flag was set, requests pass through with no node check.
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void doFilter(ServletRequest s, ServletResponse res, FilterChain chain)
		throws IOException, ServletException
	{
		HttpServletRequest servletRequest = (HttpServletRequest)s;
		HttpServletResponse servletResponse = (HttpServletResponse) res;

		Enumeration<String> headerNames = ((HttpServletRequest)s).getHeaderNames();

		while(headerNames.hasMoreElements())
                {
                        String header = headerNames.nextElement();
			// URIs containing "403error" in any case are exempt, so the error page that a rejected
			// request is redirected to is not itself redirected again.
			String url = servletRequest.getRequestURI();
			if(!url.toLowerCase().contains("403error")) {
			if( header.equalsIgnoreCase("X-HTTP-Method") || header.equalsIgnoreCase("X-HTTP-Method-Override") || header.equalsIgnoreCase("X-Method-Override")){
				((HttpServletResponse)res).sendRedirect("/403Error.do");
				return;
                        }
		   }
		}
		
		// The chain continues only when both sub-checks pass; a failing technician check has
		// already sent a redirect.
		if(doSubFilters(servletRequest, servletResponse, chain))
		{
			chain.doFilter(servletRequest, servletResponse);
		}
	}

	@Override
	public void destroy()
	{
	}

	private boolean doSubFilters(ServletRequest s, ServletResponse res, FilterChain chain)
	{
		Boolean FILTER_PASSED = Boolean.TRUE;
		Boolean FILTER_FAILED = Boolean.FALSE;

		HttpServletRequest request = (HttpServletRequest)s;
       	HttpServletResponse response = (HttpServletResponse) res;
		String reqURI = request.getRequestURI();

		// TECHNICIAN NODE
		if(!technicanNodeFilter(request, response))
		{
			return FILTER_FAILED;
		}

		// CUSTOM SSO
		try
		{
			if(!ADMPCustomSSOFilter.doAction(request, response))
			{
				return FILTER_FAILED;
			}
		}
		catch(Exception ex)
		{
			// An exception from the SSO step is printed and the request still passes.
			ex.printStackTrace();
		}

		return FILTER_PASSED;
	}

	private boolean technicanNodeFilter(HttpServletRequest request, HttpServletResponse response)
	{
		Boolean FILTER_PASSED = Boolean.TRUE;
		String reqURI = request.getRequestURI();
		try
		{
			// Only requests arriving through the load balancer are checked, and only while the
			// technician strategy is on.
			if(ClusterUtil.isRequestFromLoadBalancer(request) && isTechnicianStrategy && request != null)
			{
				Long loginId = (Long)request.getSession().getAttribute("ADMP_SESSION_LOGIN_ID");
				if(loginId == null)
				{
					// A request with no login in the session gets a loginId header of 0 and is
					// allowed to continue.
					response.addHeader("loginId","0"); // No I18N
				}
				else if(Pattern.matches(LB_REDIRECT_URL, reqURI))
				{
					// Redirects only when the ID is absent from this node's list, present in the
					// other list, and the ignoreTechNode header is missing. For example, login 5
					// in the restricted list only produces header loginId: 5 and a redirect to
					// "/". An ID in neither list passes.
					if(!allowedLoginIds.contains(loginId) && restrictedLoginIds.contains(loginId) && request.getHeader("ignoreTechNode") == null)
					{
						response.addHeader("loginId",loginId.toString());
						response.sendRedirect("/"); // No I18N
						return !FILTER_PASSED;
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Any exception here lets the request pass.
			ex.printStackTrace();
		}

		return FILTER_PASSED;
	}

	/**
	 * Builds a JSON object from this product's ADSFilterParams rows, keyed by PARAM_NAME. A
	 * repeated name keeps the last row read, and the result is an empty object when there are no
	 * rows or the query fails.
	 */
	static JSONObject getFilterParams()
	{
		JSONObject params = new JSONObject();
		String tableName = "ADSFilterParams";
		try
		{
			Criteria c = new Criteria(Column.getColumn(tableName, "PRODUCT_ID"), CommonUtil.getProductId(), 0); // No I18N
			DataObject dO = CommonUtil.getPersistence().get(tableName, c);
			if(!dO.isEmpty())
			{
				Iterator<?> it = dO.getRows(tableName);
				while(it.hasNext())
				{
					Row row = (Row)it.next();
					params.put((String)row.get("PARAM_NAME"), (Object)row.get("PARAM_VALUE")); // No I18N
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return params;
	}
}
