package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.server.feature.McpChangeBroadcaster;
import io.modelcontextprotocol.modern.server.feature.ServerChange;
import io.modelcontextprotocol.util.DefaultMcpUriTemplateManager;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * What the in-memory repositories share: one kind of primitive kept in registration order under
 * its key, listed in pages behind opaque cursors, and changed while the server runs, each change
 * broadcast.
 *
 * @param <T> the primitive, or its registration
 */
class InMemoryPrimitives<T> {

	// Guarded by this.
	private final Map<String, T> primitives = new LinkedHashMap<>();

	private final Function<T, String> key;

	private final McpChangeBroadcaster changeBroadcaster;

	private final ServerChange change;

	private final int pageSize;

	InMemoryPrimitives(List<T> primitives, Function<T, String> key, Builder<?> builder, ServerChange change) {
		this.key = key;
		this.changeBroadcaster = builder.changeBroadcaster;
		this.change = change;
		this.pageSize = builder.pageSize;
		primitives.forEach(primitive -> this.primitives.put(key.apply(primitive), primitive));
	}

	synchronized @Nullable T find(String key) {
		return this.primitives.get(key);
	}

	// The first primitive whose key, a URI template, matches the URI.
	synchronized @Nullable T match(String uri) {
		return this.primitives.entrySet()
			.stream()
			.filter(entry -> new DefaultMcpUriTemplateManager(entry.getKey()).matches(uri))
			.map(Map.Entry::getValue)
			.findFirst()
			.orElse(null);
	}

	/**
	 * Adds the primitive, or replaces the one of the same key in its place, and broadcasts the
	 * change.
	 */
	public synchronized void add(T primitive) {
		this.primitives.put(this.key.apply(primitive), primitive);
		this.changeBroadcaster.broadcast(this.change);
	}

	public synchronized boolean remove(String key) {
		boolean removed = this.primitives.remove(key) != null;
		if (removed) {
			this.changeBroadcaster.broadcast(this.change);
		}
		return removed;
	}

	// The page at the cursor, made from its listings and the next page's cursor (null on the last).
	synchronized <L, P> P page(@Nullable String cursor, Function<T, L> listing,
			BiFunction<List<L>, @Nullable String, P> page) {
		int from = (cursor != null) ? offset(cursor) : 0;
		List<L> listings = this.primitives.values().stream().skip(from).limit(this.pageSize).map(listing).toList();
		int next = from + listings.size();
		String nextCursor = Base64.getEncoder().encodeToString(Integer.toString(next).getBytes());
		return page.apply(listings, (next < this.primitives.size()) ? nextCursor : null);
	}

	// Only the second and later pages have cursors, so a handed-out offset is always positive.
	private static int offset(String cursor) {
		try {
			int offset = Integer.parseInt(new String(Base64.getDecoder().decode(cursor)));
			if (offset > 0) {
				return offset;
			}
		}
		catch (IllegalArgumentException ex) {
			// Not a cursor of ours: reported below.
		}
		throw McpException.invalidParams("Invalid cursor: " + cursor);
	}

	/**
	 * What every repository builder sets.
	 *
	 * @param <B> the builder
	 */
	abstract static class Builder<B extends Builder<B>> {

		McpChangeBroadcaster changeBroadcaster = change -> {
		};

		int pageSize = 100;

		public B changeBroadcaster(McpChangeBroadcaster changeBroadcaster) {
			this.changeBroadcaster = changeBroadcaster;
			return self();
		}

		public B pageSize(int pageSize) {
			this.pageSize = pageSize;
			return self();
		}

		@SuppressWarnings("unchecked")
		B self() {
			return (B) this;
		}

	}

	/**
	 * Builds a tool repository.
	 *
	 * @param <B> the builder
	 * @param <T> the tool
	 */
	abstract static class ToolsBuilder<B extends ToolsBuilder<B, T>, T> extends Builder<B> {

		List<T> tools = List.of();

		public B tools(List<T> tools) {
			this.tools = tools;
			return self();
		}

	}

	/**
	 * What the builders of repositories with completion set besides.
	 *
	 * @param <B> the builder
	 */
	abstract static class CompletionBuilder<B extends CompletionBuilder<B>> extends Builder<B> {

		boolean completionSupported;

		public B completionSupported(boolean completionSupported) {
			this.completionSupported = completionSupported;
			return self();
		}

	}

	/**
	 * Builds a prompt repository.
	 *
	 * @param <B> the builder
	 * @param <T> the prompt
	 */
	abstract static class PromptsBuilder<B extends PromptsBuilder<B, T>, T> extends CompletionBuilder<B> {

		List<T> prompts = List.of();

		public B prompts(List<T> prompts) {
			this.prompts = prompts;
			return self();
		}

	}

	/**
	 * Builds a resource repository.
	 *
	 * @param <B> the builder
	 * @param <R> the resource registration
	 * @param <T> the resource template registration
	 */
	abstract static class ResourcesBuilder<B extends ResourcesBuilder<B, R, T>, R, T> extends CompletionBuilder<B> {

		List<R> resources = List.of();

		List<T> resourceTemplates = List.of();

		boolean subscribeSupported;

		public B resources(List<R> resources) {
			this.resources = resources;
			return self();
		}

		public B resourceTemplates(List<T> resourceTemplates) {
			this.resourceTemplates = resourceTemplates;
			return self();
		}

		public B subscribeSupported(boolean subscribeSupported) {
			this.subscribeSupported = subscribeSupported;
			return self();
		}

	}

}
