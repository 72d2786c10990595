/*
 * Stand-in for the vendor's incident workflow engine: the base of a block handler. The engine
 * (IMExecuteTemplateAction) creates the handler class a block names and calls execute with the
 * block's inputs; the handler leaves its result in the status properties (see ADMPIMBlockAction).
 */
package com.manageengine.ads.fw.incident.imworkflow;

import java.util.HashMap;
import java.util.Properties;

public abstract class IMBlockAction {

	protected abstract void execute(HashMap input, Properties status);
}
