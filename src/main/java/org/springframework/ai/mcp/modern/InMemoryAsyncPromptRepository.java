/*
 * Keeps async prompts in memory, keyed by each definition's name, in the shared InMemoryPrimitives
 * store, and answers the reactive repository calls from it. The builder gathers the prompts,
 * change broadcaster, page size and completion flag. The constructor hands all but the flag to the
 * shared store, which uses them to list, look up and broadcast. Listing is deferred with
 * Mono.fromSupplier, so the page is cut under the store's lock when a subscriber asks, not when
 * list is called.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpAsyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpAsyncPromptRepository;
import io.modelcontextprotocol.modern.server.feature.PromptsPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Serves async prompts from memory, by name and in registration order. Prompts added or removed
 * while the server runs broadcast {@link ServerChange.PromptsListChanged}.
 */
public final class InMemoryAsyncPromptRepository extends InMemoryPrimitives<McpAsyncPrompt>
		implements McpAsyncPromptRepository {

	private final boolean completionSupported;

	private InMemoryAsyncPromptRepository(Builder builder) {
		// Two prompts of the same name collapse to the later one, which keeps the earlier one's
		// position, as LinkedHashMap.put does on an existing key.
		super(builder.prompts, prompt -> prompt.definition().name(), builder, new ServerChange.PromptsListChanged());
		this.completionSupported = builder.completionSupported;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public Mono<PromptsPage> list(McpRequestContext context, @Nullable String cursor) {
		// A cursor the store did not issue makes page throw McpException, so the Mono signals that
		// error instead of emitting a page.
		return Mono.fromSupplier(() -> page(cursor, McpAsyncPrompt::definition,
				(prompts, next) -> new PromptsPage(prompts, next, null, null)));
	}

	@Override
	public Mono<McpAsyncPrompt> find(McpRequestContext context, String name) {
		// Calls the inherited one-argument find; an unknown name gives an empty Mono rather than
		// an error.
		return Mono.justOrEmpty(find(name));
	}

	@Override
	public boolean supportsCompletion() {
		return this.completionSupported;
	}

	/**
	 * Builds an {@link InMemoryAsyncPromptRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.PromptsBuilder<Builder, McpAsyncPrompt> {

		public InMemoryAsyncPromptRepository build() {
			return new InMemoryAsyncPromptRepository(this);
		}

	}

}
