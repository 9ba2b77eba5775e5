/*
 * Keeps async tools keyed by definition name in the shared InMemoryPrimitives store and adapts its
 * synchronized lookups to the reactive repository interface. The builder supplies the initial
 * tools, the broadcaster and the page size. list defers paging until subscription, and find turns
 * a missing name into an empty Mono.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;
import io.modelcontextprotocol.modern.server.feature.McpAsyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.ServerChange;
import io.modelcontextprotocol.modern.server.feature.ToolsPage;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Serves async tools from memory, by name and in registration order. Tools added or removed while
 * the server runs broadcast {@link ServerChange.ToolsListChanged}.
 */
public final class InMemoryAsyncToolRepository extends InMemoryPrimitives<McpAsyncTool>
		implements McpAsyncToolRepository {

	private InMemoryAsyncToolRepository(Builder builder) {
		// Tools with duplicate names collapse to the last one given, at the first one's position.
		super(builder.tools, tool -> tool.definition().name(), builder, new ServerChange.ToolsListChanged());
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Mono<ToolsPage> list(McpRequestContext context, @Nullable String cursor) {
		// The page is built inside the supplier, so an invalid cursor surfaces as an error signal
		// on the Mono.
		return Mono.fromSupplier(() -> page(cursor, McpAsyncTool::definition,
				(tools, next) -> new ToolsPage(tools, next, null, null)));
	}

	@Override
	public Mono<McpAsyncTool> find(McpRequestContext context, String name) {
		// Resolves to the inherited one-argument find; an unknown name completes empty instead of
		// erroring.
		return Mono.justOrEmpty(find(name));
	}

	/**
	 * Builds an {@link InMemoryAsyncToolRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.ToolsBuilder<Builder, McpAsyncTool> {

		public InMemoryAsyncToolRepository build() {
			return new InMemoryAsyncToolRepository(this);
		}

	}

}
