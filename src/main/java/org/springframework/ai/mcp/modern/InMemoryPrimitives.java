package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.server.feature.McpChangeBroadcaster;
import io.modelcontextprotocol.modern.server.feature.ServerChange;
import io.modelcontextprotocol.util.DefaultMcpUriTemplateManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/**
 * What the in-memory repositories share: one kind of primitive kept in registration order under
 * its key, listed in pages behind opaque cursors, and added or removed while the server runs, each
 * change broadcast so that subscribed clients hear of it.
 *
 * @param <T> the primitive, or its registration
 */
final class InMemoryPrimitives<T> {

	// Guarded by this: requests read it while the application changes it.
	private final Map<String, T> primitives = new LinkedHashMap<>();

	private final Function<T, String> key;

	private final @Nullable McpChangeBroadcaster changeBroadcaster;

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

	synchronized @Nullable T first(Predicate<T> predicate) {
		return this.primitives.values().stream().filter(predicate).findFirst().orElse(null);
	}

	// Adds the primitive, or replaces the one under the same key in its place.
	void add(T primitive) {
		synchronized (this) {
			this.primitives.put(this.key.apply(primitive), primitive);
		}
		broadcast();
	}

	boolean remove(String key) {
		boolean removed;
		synchronized (this) {
			removed = this.primitives.remove(key) != null;
		}
		if (removed) {
			broadcast();
		}
		return removed;
	}

	private void broadcast() {
		if (this.changeBroadcaster != null) {
			this.changeBroadcaster.broadcast(this.change);
		}
	}

	// The page that starts at the cursor, made from its listings and the next page's cursor, which
	// is null on the last page.
	synchronized <L, P> P page(@Nullable String cursor, Function<T, L> listing,
			BiFunction<List<L>, @Nullable String, P> page) {
		int from = (cursor != null) ? offset(cursor) : 0;
		List<L> listings = this.primitives.values().stream().skip(from).limit(this.pageSize).map(listing).toList();
		int next = from + listings.size();
		return page.apply(listings, (next < this.primitives.size())
				? Base64.getUrlEncoder().withoutPadding().encodeToString(Integer.toString(next).getBytes(StandardCharsets.UTF_8))
				: null);
	}

	// Only the second and later pages have cursors, so a handed-out offset is always positive.
	private static int offset(String cursor) {
		try {
			int offset = Integer.parseInt(new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8));
			if (offset > 0) {
				return offset;
			}
		}
		catch (IllegalArgumentException ex) {
			// Not a cursor of ours: reported below.
		}
		throw McpException.invalidParams("Invalid cursor: " + cursor);
	}

	static boolean matches(String uriTemplate, String uri) {
		return new DefaultMcpUriTemplateManager(uriTemplate).matches(uri);
	}

	/**
	 * What every repository builder sets.
	 *
	 * @param <B> the builder
	 */
	abstract static class Builder<B extends Builder<B>> {

		@Nullable McpChangeBroadcaster changeBroadcaster;

		int pageSize = 100;

		/**
		 * Where each change of the repository's primitives is broadcast.
		 */
		public B changeBroadcaster(McpChangeBroadcaster changeBroadcaster) {
			this.changeBroadcaster = changeBroadcaster;
			return self();
		}

		public B pageSize(int pageSize) {
			this.pageSize = pageSize;
			return self();
		}

		@SuppressWarnings("unchecked")
		private B self() {
			return (B) this;
		}

	}

}
