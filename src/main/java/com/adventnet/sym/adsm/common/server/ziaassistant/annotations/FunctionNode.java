package com.adventnet.sym.adsm.common.server.ziaassistant.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a static method of an agent workflow as a node of its flow graph: the method takes the
 * graph's state and returns it, and edges name it by nodeName.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FunctionNode {

	String nodeName();

	String description() default "";
}
