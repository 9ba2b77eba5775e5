/*
 * Keeps async resources keyed by URI in the inherited store, and resource templates keyed by URI
 * template in a second InMemoryPrimitives. Both stores are built from the same builder, so they
 * share its broadcaster and page size. A read looks up the exact URI first and falls back to
 * template matching only when no resource has that URI. The two lists page separately, each cursor
 * counting offsets into its own store. Either store broadcasts ResourcesListChanged when it
 * changes.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResource;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.ResourceTemplatesPage;
import io.modelcontextprotocol.modern.server.feature.ResourcesPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Serves async resources and resource templates from memory. A URI is read by the resource of
 * that URI, else by the first template that matches it. Resources added or removed while the server
 * runs, and templates likewise, broadcast {@link ServerChange.ResourcesListChanged}.
 */
public final class InMemoryAsyncResourceRepository extends InMemoryPrimitives<AsyncResourceRegistration>
		implements McpAsyncResourceRepository {

	/**
	 * A separate store by composition, because the class already inherits the resource store;
	 * template listing, lookup, matching, add and remove all go through it.
	 */
	private final InMemoryPrimitives<AsyncResourceTemplateRegistration> templates;

	private final boolean subscribeSupported;

	private final boolean completionSupported;

	private InMemoryAsyncResourceRepository(Builder builder) {
		// Keyed by the listing's URI, the same string find receives, so an exact read is one map
		// get.
		super(builder.resources, resource -> resource.listing().uri(), builder,
				new ServerChange.ResourcesListChanged());
		// Keyed by the raw template string. match tries templates in registration order, so when
		// two templates match one URI, the earlier registered one reads it.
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
		// Deferred with fromSupplier, so the lock is taken and the page cut only on subscription.
		return Mono.fromSupplier(() -> page(cursor, AsyncResourceRegistration::listing,
				(resources, next) -> new ResourcesPage(resources, next, null, null)));
	}

	@Override
	public Mono<ResourceTemplatesPage> listTemplates(McpRequestContext context, @Nullable String cursor) {
		return Mono.fromSupplier(() -> this.templates.page(cursor, template -> template.template().definition(),
				(templates, next) -> new ResourceTemplatesPage(templates, next, null, null)));
	}

	@Override
	public Mono<McpAsyncResource> find(McpRequestContext context, String uri) {
		// An exact resource wins over any template, even when a template also matches the URI.
		AsyncResourceRegistration resource = find(uri);
		if (resource != null) {
			return Mono.just(resource.resource());
		}
		// Matching builds a URI template manager for each template on each lookup, so its cost
		// grows with the template count; no match completes empty.
		return Mono.justOrEmpty(this.templates.match(uri)).map(AsyncResourceTemplateRegistration::resource);
	}

	@Override
	public Mono<McpAsyncResourceTemplate> findTemplate(McpRequestContext context, String uriTemplate) {
		// Looks up by the template string exactly as registered; it does not match a URI against
		// templates.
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

	public void addResourceTemplate(AsyncResourceTemplateRegistration template) {
		this.templates.add(template);
	}

	public boolean removeResourceTemplate(String uriTemplate) {
		// False, and no broadcast, when no template has that exact string.
		return this.templates.remove(uriTemplate);
	}

	/**
	 * Builds an {@link InMemoryAsyncResourceRepository}.
	 */
	public static final class Builder extends
			InMemoryPrimitives.ResourcesBuilder<Builder, AsyncResourceRegistration, AsyncResourceTemplateRegistration> {

		public InMemoryAsyncResourceRepository build() {
			return new InMemoryAsyncResourceRepository(this);
		}

	}

}
