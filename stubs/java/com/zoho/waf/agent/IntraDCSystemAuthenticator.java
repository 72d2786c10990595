/*
 * Stand-in for the vendor's WAF agent: authentication by the service's name and RSA private key
 * (PKCS#8, Base64), which must be a valid key.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.error.WAFAgentException;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class IntraDCSystemAuthenticator implements AgentAuthenticator {

	private final String serviceName;
	private final PrivateKey privateKey;

	public IntraDCSystemAuthenticator(String serviceName, String privateKey) throws WAFAgentException {
		if (serviceName == null || privateKey == null) {
			throw new WAFAgentException("The service name and private key are needed");
		}
		this.serviceName = serviceName;
		try {
			this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
		} catch (Exception e) {
			throw new WAFAgentException("Invalid private key for " + serviceName + ": " + e.getMessage());
		}
	}
}
