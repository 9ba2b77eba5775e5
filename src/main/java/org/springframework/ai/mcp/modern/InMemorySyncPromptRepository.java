package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpSyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpSyncPromptRepository;
import io.modelcontextprotocol.modern.server.feature.PromptsPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Serves sync prompts from memory, by name and in registration order. Prompts added or removed
 * while the server runs broadcast {@link ServerChange.PromptsListChanged}.
 */
public final class InMemorySyncPromptRepository implements McpSyncPromptRepository {

	private final InMemoryPrimitives<McpSyncPrompt> prompts;

	private final boolean completionSupported;

	private InMemorySyncPromptRepository(Builder builder) {
		this.prompts = new InMemoryPrimitives<>(builder.prompts, prompt -> prompt.definition().name(), builder,
				new ServerChange.PromptsListChanged());
		this.completionSupported = builder.completionSupported;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public PromptsPage list(McpRequestContext context, @Nullable String cursor) {
		return this.prompts.page(cursor, McpSyncPrompt::definition,
				(prompts, next) -> new PromptsPage(prompts, next, null, null));
	}

	@Override
	public @Nullable McpSyncPrompt find(McpRequestContext context, String name) {
		return this.prompts.find(name);
	}

	@Override
	public boolean supportsCompletion() {
		return this.completionSupported;
	}

	/**
	 * Adds the prompt, or replaces the one of the same name.
	 */
	public void addPrompt(McpSyncPrompt prompt) {
		this.prompts.add(prompt);
	}

	public boolean removePrompt(String name) {
		return this.prompts.remove(name);
	}

	/**
	 * Builds an {@link InMemorySyncPromptRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.Builder<Builder> {

		private List<McpSyncPrompt> prompts = List.of();

		private boolean completionSupported;

		public Builder prompts(List<McpSyncPrompt> prompts) {
			this.prompts = prompts;
			return this;
		}

		public Builder completionSupported(boolean completionSupported) {
			this.completionSupported = completionSupported;
			return this;
		}

		public InMemorySyncPromptRepository build() {
			return new InMemorySyncPromptRepository(this);
		}

	}

}
