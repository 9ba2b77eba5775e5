package org.springframework.ai.mcp.customizer;

/**
 * Changes an MCP server's builder before the server is built. Customizer beans run in order,
 * after everything the auto-configuration sets.
 *
 * @param <T> the builder type
 */
@FunctionalInterface
public interface McpServerCustomizer<T> {

	void customize(T builder);

}
