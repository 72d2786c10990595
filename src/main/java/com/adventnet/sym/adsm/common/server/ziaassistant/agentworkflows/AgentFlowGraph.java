package com.adventnet.sym.adsm.common.server.ziaassistant.agentworkflows;

import com.adventnet.sym.adsm.common.server.ziaassistant.annotations.FunctionNode;
import com.manageengine.aiagent.common.state.BaseState;
import com.manageengine.aiagent.common.workflow.graph.CompiledFlowGraph;
import com.manageengine.aiagent.common.workflow.graph.GraphNode;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the flow graph of a workflow class: its nodes are the static methods of the class marked
 * @FunctionNode (taking and returning the state), named by nodeName; each edge leads from a node to
 * the next one (or to __END__). compile checks that every edge names a node and makes the graph
 * the agent framework runs.
 */
public class AgentFlowGraph<S extends BaseState, W> {

	private final Map<String, GraphNode<S>> nodes = new HashMap<String, GraphNode<S>>();
	private final Map<String, String> edges = new HashMap<String, String>();
	private String entryPoint;

	public AgentFlowGraph(Class<S> stateClass, Class<W> workflowClass) {
		for (final Method method : workflowClass.getDeclaredMethods()) {
			FunctionNode node = method.getAnnotation(FunctionNode.class);
			if (node == null || !Modifier.isStatic(method.getModifiers())) {
				continue;
			}
			nodes.put(node.nodeName(), new GraphNode<S>() {
				@Override
				public S execute(S state) throws Exception {
					try {
						return stateClass.cast(method.invoke(null, state));
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof Exception) {
							throw (Exception) e.getCause();
						}
						throw e;
					}
				}
			});
		}
	}

	public AgentFlowGraph<S, W> addEdge(String fromNode, String toNode) {
		edges.put(fromNode, toNode);
		return this;
	}

	public AgentFlowGraph<S, W> setEntryPoint(String nodeName) {
		this.entryPoint = nodeName;
		return this;
	}

	public CompiledFlowGraph<S> compile() {
		if (entryPoint == null || !nodes.containsKey(entryPoint)) {
			throw new IllegalStateException("The entry point " + entryPoint + " is not a node");
		}
		for (Map.Entry<String, String> edge : edges.entrySet()) {
			if (!nodes.containsKey(edge.getKey()) || (!nodes.containsKey(edge.getValue()) && !CompiledFlowGraph.END.equals(edge.getValue()))) {
				throw new IllegalStateException("The edge " + edge.getKey() + " -> " + edge.getValue() + " names no node");
			}
		}
		return new CompiledFlowGraph<S>(entryPoint, nodes, edges);
	}
}
