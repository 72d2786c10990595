package com.adventnet.sym.adsm.common.server.layout.component;

/**
 * The member-of field of configuration forms (automation, workflow): the groups are the options
 * the data provider or the saved configuration give, shown as FcMemberOf shows them.
 */
public class FcConfigMemberOf extends FcMemberOf {
}
