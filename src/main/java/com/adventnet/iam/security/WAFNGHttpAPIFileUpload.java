/*
 * Adapts an UploadedFileItem to the WAF HttpAPIFileUpload type. The field name, and the file name,
 * extension, hash, detected type and request content type of the returned definition, are read
 * from the wrapped item. Content, value and parsed component values are not supplied: those
 * getters return null and the setter keeps nothing. The scan result comes from the first entry of
 * the item's scan list.
 */
package com.adventnet.iam.security;

import com.zoho.waf.api.http.HttpAPIFileUpload;
import com.zoho.waf.api.ma.FileScanResult;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.def.UploadedFileDefinition;
import com.zoho.waf.core.validator.ParsedObject;

import java.io.IOException;
import java.util.List;

class WAFNGHttpAPIFileUpload extends HttpAPIFileUpload {

    private UploadedFileItem uploadedFileItem;

    public WAFNGHttpAPIFileUpload(UploadedFileItem uploadedFileItem) {
        this.uploadedFileItem = uploadedFileItem;
    }

    @Override
    public String getFieldName() {
        return this.uploadedFileItem.getFieldName();
    }

    @Override
    public UploadedFileDefinition getValidatedUploadedFile() {
        // Each call builds a new anonymous definition that holds no copies. Its getters read
        // through to the wrapped item when they are called, so changes made to the item later show
        // up.
        return new UploadedFileDefinition() {
            @Override
            public String getFileName() {
                return WAFNGHttpAPIFileUpload.this.uploadedFileItem.getFileName();
            }

            @Override
            public String getFileExtension() {
                return WAFNGHttpAPIFileUpload.this.uploadedFileItem.getExtension();
            }

            @Override
            public String getHash() {
                return WAFNGHttpAPIFileUpload.this.uploadedFileItem.getFileHash();
            }

            @Override
            public String getDetectedContentType() {
                return WAFNGHttpAPIFileUpload.this.uploadedFileItem.getDetectedContentType();
            }

            @Override
            public String getUploadContentType() {
                return WAFNGHttpAPIFileUpload.this.uploadedFileItem.getRequestContentType();
            }

            // Returns null, so callers get no file bytes through this definition.
            @Override
            public Object getContent() throws IOException {
                return null;
            }

            @Override
            public boolean isMalicious() {
                // Always false; scan outcomes are exposed separately through getFileScanResult.
                return false;
            }

            @Override
            public Object getValue() {
                return null;
            }

            @Override
            public void setParsedComponentValue(Component component, ParsedObject componentValue) {
            }

            @Override
            public ParsedObject getParsedComponentValue(Component component) {
                return null;
            }

        };
    }

    @Override
    public FileScanResult getFileScanResult() {
        List<FileScanResult> fileScanResults = this.uploadedFileItem.getFileScanResults();
        // Only a null list is guarded. With a non-null list, the first entry is returned and later
        // entries are ignored, and an empty list makes get(0) throw IndexOutOfBoundsException.
        if (fileScanResults != null) {
            return fileScanResults.get(0);
        }
        return null;
    }
}
