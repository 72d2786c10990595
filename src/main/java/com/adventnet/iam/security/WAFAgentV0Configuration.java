/*
 * Supplies the WAF agent with its settings, drawn from SecurityFilterProperties. The constructor
 * sets the server host and the authenticator only when the IAM implementation is in use, AppSense
 * is enabled and the context is ROOT. The getters then hand back those stored values, or read
 * others straight from the properties. The config source is always LOCAL.
 */
package com.adventnet.iam.security;

import com.zoho.waf.agent.AgentAuthenticator;
import com.zoho.waf.agent.IntraDCSystemAuthenticator;
import com.zoho.waf.agent.WAFAgentConfiguration;
import com.zoho.waf.agent.error.WAFAgentException;
import com.zoho.waf.util.constant.AgentConfigurationConstant;

import java.util.logging.Level;
import java.util.logging.Logger;

public class WAFAgentV0Configuration implements WAFAgentConfiguration {
    private static final Logger LOGGER = Logger.getLogger(WAFAgentV0Configuration.class.getName());
    private SecurityFilterProperties securityFilterProperties;
    private String wafServerHost;
    private AgentAuthenticator agentAuthenticator;
    
    public WAFAgentV0Configuration(SecurityFilterProperties securityFilterProperties) throws WAFAgentException  {
        this.securityFilterProperties = securityFilterProperties;
        // All three checks must pass for the host and authenticator to be set. In every other case
        // both fields stay null, so getWAFServerHost and getAgentAuthenticator return null.
        if(SecurityFilterProperties.isUsingIAMImpl()) {
            if(securityFilterProperties.isAppSenseEnabled()) {
                if(SecurityFilterProperties.isROOTContext()) {                          
                    this.wafServerHost = SecurityFilterProperties.getZohoSecurityServerHost();
                    // The authenticator is built from the service name and private key read at
                    // construction time, so later changes to those properties do not reach it.
                    this.agentAuthenticator = new IntraDCSystemAuthenticator(SecurityFilterProperties.getServiceName(), SecurityFilterProperties.getPrivateKey());
                }
                else {
                    // This warning is logged only when IAM and AppSense are both on but the
                    // context is not ROOT; the other failed checks pass silently.
                    LOGGER.log(Level.WARNING, "AppSense not enabled for the context  :: {0}", SecurityFilterProperties.getContextName());
                }
            }
        }
    }
    
    @Override
    public String getAgentConfigCache() {
        // Defers to the interface's default implementation and adds no caching of its own.
        return WAFAgentConfiguration.super.getAgentConfigCache();
    }


    @Override
    public String getAppName() {
        return SecurityFilterProperties.getServiceName();
    }

    @Override
    public String getPortalID() {
        return securityFilterProperties.getZohoSecurityPortalId();
    }

    @Override
    public String getWAFServerHost() {
        return this.wafServerHost;
    }

    @Override
    public AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE getWAFConfigSource() {
        // Fixed at LOCAL whatever the constructor decided, so it does not depend on a host having
        // been set.
        return AgentConfigurationConstant.WAF_CONFIG_SOURCE_VALUE.LOCAL;  
    }

    @Override
    public AgentAuthenticator getAgentAuthenticator() {
        return this.agentAuthenticator;
    }
}
