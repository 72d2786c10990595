/*
 * Contract for a rule's provider class: it names itself, supplies the public key a request should
 * encrypt with, and decrypts submitted values.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public interface EncryptionProvider {

    String getProviderName();

    String getEncryptionPublicKey(HttpServletRequest req, EncryptionProtectionRule encryptionProtectionRule, String serviceName);

    String decrypt(HttpServletRequest req, EncryptionProtectionRule encryptionProtectionRule, String serviceName, String encryptedValue) throws Exception;
}
