/*
 * Stand-in for the vendor's AI agent framework: the form an agent asks the language model to
 * answer in.
 */
package com.manageengine.aiagent.common.executor.constants;

public enum AIResponseType {
	XML
}
