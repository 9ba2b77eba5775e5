package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResource;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.ResourceTemplatesPage;
import io.modelcontextprotocol.modern.server.feature.ResourcesPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import java.util.List;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Serves async resources and resource templates from memory, in registration order. A URI is read
 * by the resource of that URI, else by the first template that matches it. Resources and
 * templates added or removed while the server runs broadcast
 * {@link ServerChange.ResourcesListChanged}.
 */
public final class InMemoryAsyncResourceRepository implements McpAsyncResourceRepository {

	private final InMemoryPrimitives<AsyncResourceRegistration> resources;

	private final InMemoryPrimitives<AsyncResourceTemplateRegistration> templates;

	private final boolean subscribeSupported;

	private final boolean completionSupported;

	private InMemoryAsyncResourceRepository(Builder builder) {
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
	public Mono<ResourcesPage> list(McpRequestContext context, @Nullable String cursor) {
		return Mono.fromSupplier(() -> this.resources.page(cursor, AsyncResourceRegistration::listing,
				(resources, next) -> new ResourcesPage(resources, next, null, null)));
	}

	@Override
	public Mono<ResourceTemplatesPage> listTemplates(McpRequestContext context, @Nullable String cursor) {
		return Mono.fromSupplier(() -> this.templates.page(cursor, template -> template.template().definition(),
				(templates, next) -> new ResourceTemplatesPage(templates, next, null, null)));
	}

	@Override
	public Mono<McpAsyncResource> find(McpRequestContext context, String uri) {
		AsyncResourceRegistration resource = this.resources.find(uri);
		if (resource != null) {
			return Mono.just(resource.resource());
		}
		return Mono.justOrEmpty(this.templates
			.first(candidate -> InMemoryPrimitives.matches(candidate.template().definition().uriTemplate(), uri)))
			.map(AsyncResourceTemplateRegistration::resource);
	}

	@Override
	public Mono<McpAsyncResourceTemplate> findTemplate(McpRequestContext context, String uriTemplate) {
		return Mono.justOrEmpty(this.templates.find(uriTemplate)).map(AsyncResourceTemplateRegistration::template);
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
	public void addResource(AsyncResourceRegistration resource) {
		this.resources.add(resource);
	}

	public boolean removeResource(String uri) {
		return this.resources.remove(uri);
	}

	/**
	 * Adds the template, or replaces the one of the same URI template.
	 */
	public void addResourceTemplate(AsyncResourceTemplateRegistration template) {
		this.templates.add(template);
	}

	public boolean removeResourceTemplate(String uriTemplate) {
		return this.templates.remove(uriTemplate);
	}

	/**
	 * Builds an {@link InMemoryAsyncResourceRepository}.
	 */
	public static final class Builder extends InMemoryPrimitives.Builder<Builder> {

		private List<AsyncResourceRegistration> resources = List.of();

		private List<AsyncResourceTemplateRegistration> resourceTemplates = List.of();

		private boolean subscribeSupported;

		private boolean completionSupported;

		public Builder resources(List<AsyncResourceRegistration> resources) {
			this.resources = resources;
			return this;
		}

		public Builder resourceTemplates(List<AsyncResourceTemplateRegistration> resourceTemplates) {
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

		public InMemoryAsyncResourceRepository build() {
			return new InMemoryAsyncResourceRepository(this);
		}

	}

}
