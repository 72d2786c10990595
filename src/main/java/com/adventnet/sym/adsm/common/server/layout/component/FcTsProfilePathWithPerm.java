package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * A terminal-services profile path field whose folder is created with the user's permissions on it (its value and layout rows as FcSingleLine's).
 */
public class FcTsProfilePathWithPerm extends FcSingleLine {
}
