package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.ResourceTemplatesPage;
import io.modelcontextprotocol.modern.server.feature.ResourcesPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * Serves sync resources and resource templates from memory, in registration order. A URI is read
 * by the resource of that URI, else by the first template that matches it. Resources and
 * templates added or removed while the server runs broadcast
 * {@link ServerChange.ResourcesListChanged}.
 */
public final class InMemorySyncResourceRepository implements McpSyncResourceRepository {

	private final InMemoryPrimitives<SyncResourceRegistration> resources;

	private final InMemoryPrimitives<SyncResourceTemplateRegistration> templates;

	private final boolean subscribeSupported;

	private final boolean completionSupported;

	private InMemorySyncResourceRepository(Builder builder) {
		this.resources = new InMemoryPrimitives<>(builder.resources, resource -> resource.listing().uri(), builder,
				new ServerChange.ResourcesListChanged());
		this.templates = new InMemoryPrimitives<>(builder.resourceTemplates,
				template -> template.template().definition().uriTemplate(), builder,
				new ServerChange.ResourcesListChanged());
		this.subscribeSupported = builder.subscribeSupported;
		this.completionSupported = builder.completionSupported;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public ResourcesPage list(McpRequestContext context, @Nullable String cursor) {
		return this.resources.page(cursor, SyncResourceRegistration::listing,
				(resources, next) -> new ResourcesPage(resources, next, null, null));
	}

	@Override
	public ResourceTemplatesPage listTemplates(McpRequestContext context, @Nullable String cursor) {
		return this.templates.page(cursor, template -> template.template().definition(),
				(templates, next) -> new ResourceTemplatesPage(templates, next, null, null));
	}

	@Override
	public @Nullable McpSyncResource find(McpRequestContext context, String uri) {
		SyncResourceRegistration resource = this.resources.find(uri);
		if (resource != null) {
			return resource.resource();
		}
		SyncResourceTemplateRegistration template = this.templates
			.first(candidate -> InMemoryPrimitives.matches(candidate.template().definition().uriTemplate(), uri));
		return (template != null) ? template.resource() : null;
	}

	@Override
	public @Nullable McpSyncResourceTemplate findTemplate(McpRequestContext context, String uriTemplate) {
		SyncResourceTemplateRegistration template = this.templates.find(uriTemplate);
		return (template != null) ? template.template() : null;
	}

	@Override
	public boolean supportsSubscribe() {
		return this.subscribeSupported;
	}

	@Override
	public boolean supportsCompletion() {
		return this.completionSupported;
	}

	/**
	 * Adds the resource, or replaces the one of the same URI.
	 */
	public void addResource(SyncResourceRegistration resource) {
		this.resources.add(resource);
	}

	public boolean removeResource(String uri) {
		return this.resources.remove(uri);
	}

	/**
	 * Adds the template, or replaces the one of the same URI template.
	 */
	public void addResourceTemplate(SyncResourceTemplateRegistration template) {
		this.templates.add(template);
	}

	public boolean removeResourceTemplate(String uriTemplate) {
		return this.templates.remove(uriTemplate);
	}

	/**
	 * Builds an {@link InMemorySyncResourceRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.Builder<Builder> {

		private List<SyncResourceRegistration> resources = List.of();

		private List<SyncResourceTemplateRegistration> resourceTemplates = List.of();

		private boolean subscribeSupported;

		private boolean completionSupported;

		public Builder resources(List<SyncResourceRegistration> resources) {
			this.resources = resources;
			return this;
		}

		public Builder resourceTemplates(List<SyncResourceTemplateRegistration> resourceTemplates) {
			this.resourceTemplates = resourceTemplates;
			return this;
		}

		public Builder subscribeSupported(boolean subscribeSupported) {
			this.subscribeSupported = subscribeSupported;
			return this;
		}

		public Builder completionSupported(boolean completionSupported) {
			this.completionSupported = completionSupported;
			return this;
		}

		public InMemorySyncResourceRepository build() {
			return new InMemorySyncResourceRepository(this);
		}

	}

}
