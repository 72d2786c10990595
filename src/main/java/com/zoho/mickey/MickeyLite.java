/*
 * Describes a versioned component with a fixed name, version, description and one dependency, and
 * orders version strings for it. Both compare and getPatchType first pass their input through
 * getSemVersion, so four-digit build numbers and dotted versions can be mixed before SemVer
 * compares them.
 */
package com.zoho.mickey;

import com.zoho.versioning.Component;
import com.zoho.versioning.PatchType;
import com.zoho.versioning.SemVer;

public class MickeyLite implements Component {

    @Override
    public int compare(String v1, String v2) {
        return new SemVer(getSemVersion(v1))
                .compareTo(new SemVer(getSemVersion(v2)));
    }

    // Turns a four-digit build number such as "4341" into "4.34.1"; other values are returned unchanged.
    private String getSemVersion(String version) {
        String semVersion;
        // Only exactly four characters are split; a five-digit value like "43418" passes through
        // unchanged.
        if (version.length() == 4) {
            semVersion = String.format("%s.%s.%s", version.substring(0, 1), version.substring(1, 3), version.substring(3, 4));
        } else {
            semVersion = version;
        }
        return semVersion;
    }

    public PatchType getPatchType(String version) {
        // The installed version is the left operand, so "4341" becomes "4.34.1", which is older
        // than "4.34.18", giving a positive comparison result.
        return PatchType.getType(new SemVer(version()).compareTo(new SemVer(getSemVersion(version))));
    }

    public String name() {
        return "AdventNetMickeyLite";
    }

    public String version() {
        return "4.34.18";
    }

    public String description() {
        return "Micro Kernel Framework";
    }

    public String[] componentType() {
        return new String[0];
    }

    public String[][] dependencies() {
        return new String[][]{
                {"Versioning", "1.0.0"}
        };
    }

}
