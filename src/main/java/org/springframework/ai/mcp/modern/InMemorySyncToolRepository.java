/*
 * Keeps sync tools keyed by definition name in the shared InMemoryPrimitives store and answers
 * list and find directly from it under the store's lock. The builder supplies the initial tools,
 * the broadcaster and the page size; adding or removing goes through the inherited add and remove.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.McpSyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.ServerChange;
import io.modelcontextprotocol.modern.server.feature.ToolsPage;

import org.jspecify.annotations.Nullable;

/**
 * Serves sync tools from memory, by name and in registration order. Tools added or removed while
 * the server runs broadcast {@link ServerChange.ToolsListChanged}.
 */
public final class InMemorySyncToolRepository extends InMemoryPrimitives<McpSyncTool> implements McpSyncToolRepository {

	private InMemorySyncToolRepository(Builder builder) {
		// With two tools of one name, the later one is kept at the earlier one's position.
		super(builder.tools, tool -> tool.definition().name(), builder, new ServerChange.ToolsListChanged());
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public ToolsPage list(McpRequestContext context, @Nullable String cursor) {
		// A cursor the store did not issue throws McpException (invalid params) to the caller.
		return page(cursor, McpSyncTool::definition, (tools, next) -> new ToolsPage(tools, next, null, null));
	}

	@Override
	public @Nullable McpSyncTool find(McpRequestContext context, String name) {
		// Calls the inherited lookup by arity and returns null for an unknown name.
		return find(name);
	}

	/**
	 * Builds an {@link InMemorySyncToolRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.ToolsBuilder<Builder, McpSyncTool> {

		public InMemorySyncToolRepository build() {
			return new InMemorySyncToolRepository(this);
		}

	}

}
