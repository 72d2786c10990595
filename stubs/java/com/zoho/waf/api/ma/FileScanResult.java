/*
 * Stand-in for the vendor's WAF API: the result of a malware scan of a file.
 */
package com.zoho.waf.api.ma;

public interface FileScanResult {
}
