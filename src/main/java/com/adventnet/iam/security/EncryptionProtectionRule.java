/*
 * Holds one encryption-protection rule read from an XML element. It keeps the rule's name, the
 * EncryptionProvider implementation to use and the required scope. It also keeps an optional
 * algorithm, key size, mode, padding and nested encrypted-value rule. All parsing happens in the
 * constructor; the getters only return what it stored, and nothing changes it afterwards.
 */
package com.adventnet.iam.security;

import java.util.logging.Logger;

import org.w3c.dom.Element;

public class EncryptionProtectionRule {

    private static final Logger LOGGER = Logger.getLogger(EncryptionProtectionRule.class.getName());
    private String name;
    private EncryptionProvider encryptionProvider;
    private String algorithm;
    /**
     * -1 means the size attribute was absent.
     */
    private int size = -1;
    private String mode;
    private String scope;
    private String paddingAlgorithm;

    private static final String DELIMITER="/";

    /**
     * The constructor keeps scope as a free string and does not check it against these names.
     */
    public static enum  Scope {common, org}//no i18n

    private EncryptedValueRule encryptedValueRule;

    public EncryptionProtectionRule(Element element) throws Exception {

        this.name = element.getAttribute("name"); //no i18n

        String provider = element.getAttribute("provider"); //no i18n
        if(SecurityUtil.isValid(provider)){
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // The class is loaded through the thread's context class loader and needs a public
            // no-argument constructor; a class that doesn't implement EncryptionProvider fails the
            // cast.
            this.encryptionProvider = (EncryptionProvider) cl.loadClass(provider).newInstance();
        }
        String scope = element.getAttribute("scope"); //no i18n
        if(SecurityUtil.isValid(scope))
        {
            this.scope = scope;
        }
        else {
            // At this point toString shows only name and provider, since algorithm is still null
            // and size still -1.
            throw new RuntimeException("scope must be defined in '<encrytion-protection ../>' rule :: " + toString());
        }
        String algorithm = element.getAttribute("algorithm"); //no i18n
        if(SecurityUtil.isValid(algorithm))
        {
            this.algorithm = algorithm;
        }

        String size = element.getAttribute("size"); //no i18n
        if(SecurityUtil.isValid(size))
        {
            // A non-numeric value throws NumberFormatException out of the constructor.
            this.size = Integer.parseInt(size);
        }

        String mode = element.getAttribute("mode"); //no i18n
        if(SecurityUtil.isValid(mode))
        {
            this.mode = mode;
        }

        String paddingAlgorithm = element.getAttribute("padding"); //no i18n
        if(SecurityUtil.isValid(paddingAlgorithm))
        {
            this.paddingAlgorithm = paddingAlgorithm;
        }

        Element encryptedValueElem = RuleSetParser.getFirstChildNodeByTagName(element, "encrypted-value"); //no i18n
        if (encryptedValueElem != null) {
            this.encryptedValueRule = new EncryptedValueRule(encryptedValueElem);
        }

    }

    public String getName() {
        return this.name;
    }
    public EncryptionProvider getEncryptionProvider() {
        return this.encryptionProvider;
    }
    public int getSize() {
        return size;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getScope() {
        return scope;
    }

    public String getPaddingAlgorithm() {
        return paddingAlgorithm;
    }
    public String getAlgorithmWithModeAndPadding() {
        // Example: AES, GCM and NoPadding give "AES/GCM/NoPadding"; an unset part appears as the
        // text null.
        return algorithm+DELIMITER+mode+DELIMITER+paddingAlgorithm;
    }

    public EncryptedValueRule getEncryptedValueRule() {
        return encryptedValueRule;
    }
    @Override
    public String toString() {
        return "EncryptionProtectionRule :: Name : \""+ this.name +"\" Provider : \""+ this.encryptionProvider +"\" Scope : \""+ this.scope +"\" Algorithm : \""+ this.algorithm +"\" Size : \""+ this.size +"\"";
    }

}
