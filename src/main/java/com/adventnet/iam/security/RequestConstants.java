package com.adventnet.iam.security;

public class RequestConstants
{
    /**
     * Valid List of HTTP parameter names
     */
    public enum PARAM_NAME
    {
        /** ISC Signature parameter */
        ISC_SIGNATURE_PARAM_NAME("iscsignature");
        
        private String value = null;
        
        private PARAM_NAME(String value)
        {
            this.value = value;
        }
        
        public String getValue()
        {
            return this.value;
        }
    }
    
    /**
     * Valid List of HTTP header names
     */
    public enum HEADER_NAME
    {
        /** Authorization header */
        AUTHORIZATION("Authorization"),

        /** System authorization header */
        SYSTEM_AUTHORIZATION("ZS-SystemAuthorization");

        private String value = null;
        
        private HEADER_NAME(String value)
        {
            this.value = value;
        }
        
        public String getValue()
        {
            return this.value;
        }
    }
}
