/*
 * Keeps sync resources by exact URI in the inherited store, and templates by their URI-template
 * string in a second store built from the same builder. Both stores therefore share one
 * broadcaster and one page size. Reading a URI tries the exact resource first, then the first
 * registered template that matches, else returns null. Resources and templates are listed from
 * their own stores with separate cursors, and a change to either broadcasts ResourcesListChanged.
 */
package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.McpRequestContext;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.ResourceTemplatesPage;
import io.modelcontextprotocol.modern.server.feature.ResourcesPage;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import org.jspecify.annotations.Nullable;

/**
 * Serves sync resources and resource templates from memory. A URI is read by the resource of
 * that URI, else by the first template that matches it. Resources added or removed while the server
 * runs, and templates likewise, broadcast {@link ServerChange.ResourcesListChanged}.
 */
public final class InMemorySyncResourceRepository extends InMemoryPrimitives<SyncResourceRegistration>
		implements McpSyncResourceRepository {

	/**
	 * Held beside the inherited resource store; addResourceTemplate and removeResourceTemplate
	 * change only this one.
	 */
	private final InMemoryPrimitives<SyncResourceTemplateRegistration> templates;

	private final boolean subscribeSupported;

	private final boolean completionSupported;

	private InMemorySyncResourceRepository(Builder builder) {
		// The listing's URI is the key, so the URI a read receives must equal it exactly to hit
		// this store.
		super(builder.resources, resource -> resource.listing().uri(), builder,
				new ServerChange.ResourcesListChanged());
		// match walks templates in insertion order, so registration order decides which of two
		// overlapping templates serves a URI.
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
		return page(cursor, SyncResourceRegistration::listing,
				(resources, next) -> new ResourcesPage(resources, next, null, null));
	}

	@Override
	public ResourceTemplatesPage listTemplates(McpRequestContext context, @Nullable String cursor) {
		// Its cursors are offsets into the template store only; page throws on one it cannot
		// decode.
		return this.templates.page(cursor, template -> template.template().definition(),
				(templates, next) -> new ResourceTemplatesPage(templates, next, null, null));
	}

	@Override
	public @Nullable McpSyncResource find(McpRequestContext context, String uri) {
		// The exact lookup comes first, so a resource registered at a URI shadows any template
		// that would also match it.
		SyncResourceRegistration resource = find(uri);
		if (resource != null) {
			return resource.resource();
		}
		// Each template is tested in turn with a fresh URI template manager, so the cost rises
		// with the number of templates.
		SyncResourceTemplateRegistration template = this.templates.match(uri);
		return (template != null) ? template.resource() : null;
	}

	@Override
	public @Nullable McpSyncResourceTemplate findTemplate(McpRequestContext context, String uriTemplate) {
		// Exact string lookup of the template as registered, not a match against a URI.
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

	public void addResourceTemplate(SyncResourceTemplateRegistration template) {
		this.templates.add(template);
	}

	public boolean removeResourceTemplate(String uriTemplate) {
		// Returns false without broadcasting when nothing was registered under that template
		// string.
		return this.templates.remove(uriTemplate);
	}

	/**
	 * Builds an {@link InMemorySyncResourceRepository}.
	 */
	public static final class Builder extends
			InMemoryPrimitives.ResourcesBuilder<Builder, SyncResourceRegistration, SyncResourceTemplateRegistration> {

		public InMemorySyncResourceRepository build() {
			return new InMemorySyncResourceRepository(this);
		}

	}

}
