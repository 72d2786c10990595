/*
 * Stand-in for the vendor framework's SAML single sign-on: what a product tells the identity
 * provider about itself, its assertion consumer service URL and its issuer (entity id).
 */
package com.manageengine.ads.fw.iamapps.interfaces;

import javax.servlet.http.HttpServletRequest;

public interface SAMLInterface {

	String getACSUrl(HttpServletRequest request);

	String getIssuer(HttpServletRequest request);
}
