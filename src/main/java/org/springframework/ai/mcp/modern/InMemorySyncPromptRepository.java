/*
 * Keeps sync prompts keyed by definition name in the shared InMemoryPrimitives store and answers
 * the blocking repository calls straight from it. The builder supplies the prompts, broadcaster,
 * page size and completion flag. The flag is kept here because the shared store has no use for it.
 * Each call runs on the caller's thread, under the store's lock.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpSyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpSyncPromptRepository;
import io.modelcontextprotocol.modern.server.feature.PromptsPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import org.jspecify.annotations.Nullable;

/**
 * Serves sync prompts from memory, by name and in registration order. Prompts added or removed
 * while the server runs broadcast {@link ServerChange.PromptsListChanged}.
 */
public final class InMemorySyncPromptRepository extends InMemoryPrimitives<McpSyncPrompt>
		implements McpSyncPromptRepository {

	private final boolean completionSupported;

	private InMemorySyncPromptRepository(Builder builder) {
		// A duplicate name keeps only the later prompt, placed where the first one was.
		super(builder.prompts, prompt -> prompt.definition().name(), builder, new ServerChange.PromptsListChanged());
		this.completionSupported = builder.completionSupported;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public PromptsPage list(McpRequestContext context, @Nullable String cursor) {
		// An unknown cursor makes page throw McpException (invalid params) synchronously to the
		// caller.
		return page(cursor, McpSyncPrompt::definition,
				(prompts, next) -> new PromptsPage(prompts, next, null, null));
	}

	@Override
	public @Nullable McpSyncPrompt find(McpRequestContext context, String name) {
		// The one-argument inherited find, chosen by arity, not a recursive call; it returns null
		// for an unknown name.
		return find(name);
	}

	@Override
	public boolean supportsCompletion() {
		return this.completionSupported;
	}

	/**
	 * Builds an {@link InMemorySyncPromptRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.PromptsBuilder<Builder, McpSyncPrompt> {

		public InMemorySyncPromptRepository build() {
			return new InMemorySyncPromptRepository(this);
		}

	}

}
