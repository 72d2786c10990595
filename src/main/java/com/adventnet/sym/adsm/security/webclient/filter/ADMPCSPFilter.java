/*
 * Adds a Content-Security-Policy header to each request and then passes the request down the
 * chain. The policy is built from a per-request script nonce and from the domains the session's
 * product is allowed to reach. A temp parameter decides whether the header blocks violations or
 * only reports them. getNonce runs first, and it also leaves the plain and encrypted nonce on the
 * request as attributes for later handlers.
 */
package com.adventnet.sym.adsm.security.webclient.filter;

import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.sym.adsm.common.server.util.CommonUtil;
import com.adventnet.sym.adsm.common.webclient.CSPProperties;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ADMPCSPFilter implements Filter
{
    public ADMPCSPFilter()
    {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException
    {
		HttpServletRequest req = (HttpServletRequest)servletRequest;
		HttpServletResponse res = (HttpServletResponse)servletResponse;
		// Must run before the header is built, because it also stores the nonce request attributes
		// that the rest of this request can read.
		String nonce = getNonce(req);
		
		HttpSession session = req.getSession();
		String productName = (String) session.getAttribute("APPSPANE_PRODUCT_NAME");
		String reverseProxyTag = (String) session.getAttribute("REVERSE_PROXY_TAG_NAME");
		// A missing attribute becomes false, so the allowed-domains lookup always gets a non-null
		// flag.
		Boolean reverseProxyResetTag = session.getAttribute("REVERSE_PROXY_RESET_TAG")!= null ? (Boolean)session.getAttribute("REVERSE_PROXY_RESET_TAG") : false;
		String allowedDomainURL = "";
		// With no product name in the session, allowedDomainURL stays empty and the directive is
		// built from the nonce alone.
		if(productName != null && !productName.isEmpty() ) {
			allowedDomainURL = com.manageengine.ads.fw.security.SecurityManager.getAllowedDomainsUrlString(productName, reverseProxyTag, reverseProxyResetTag, session); // No I18N
		}
		
		String cspHeader = CSPProperties.getCSPDirective(nonce, allowedDomainURL);

		// parseBoolean returns false for null or for any text other than "true" in any case. So
		// unless the parameter is set to true, the header is report-only and the browser reports
		// violations without blocking them.
		if(Boolean.parseBoolean(ADSMPersUtil.getTempParameter("IS_CSP_STRICT_MODE"))) {
			res.setHeader("Content-Security-Policy", cspHeader);
		}else {
			res.setHeader("Content-Security-Policy-Report-Only", cspHeader);
		}
		
		filterChain.doFilter(req, res);
    }

    @Override
    public void destroy()
    {

    }
    
  /**
   * With no "nonce" header or parameter, this takes the wrapper's fresh nonce and encrypts
   * "admpop-" plus that nonce. Otherwise the header wins over the parameter and its value is
   * decrypted. If the result contains the prefix, the nonce is reused with the prefix stripped:
   * "admpop-abc" becomes "abc". If it lacks the prefix, a fresh nonce is issued as in the first
   * case.
   */
  private String getNonce(HttpServletRequest req) {
        String nonce = "";
    	String encryptedNonce = "";
    	String noncePrefix = "admpop-"; // No I18N
    	if(req.getHeader("nonce") == null && req.getParameter("nonce") == null ) {
    		nonce =SecurityRequestWrapper.getInstance(req).getCSPNonce();
    		encryptedNonce = CommonUtil.encrypt(noncePrefix+nonce);
    	}
    	else {
    		encryptedNonce = req.getHeader("nonce")!= null ? req.getHeader("nonce"): req.getParameter("nonce"); // No I18N
    		nonce = CommonUtil.decrypt(encryptedNonce);
    		if(nonce.contains(noncePrefix)){
    			nonce = nonce.replaceAll(noncePrefix, ""); // No I18N
    		}else {
    			nonce =SecurityRequestWrapper.getInstance(req).getCSPNonce();
    			encryptedNonce = CommonUtil.encrypt(noncePrefix+nonce);
    		}
    		
    	}
    	// Both values are kept so the plain nonce can be used in the page, and the encrypted one
    	// can come back as the nonce header or parameter that this method decrypts.
    	req.setAttribute("nonce", nonce); // No I18N
    	req.setAttribute("encryptedNonce", encryptedNonce); // No I18N
		return nonce;
    }
  

}
