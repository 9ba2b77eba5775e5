/*
 * A plain mutable holder that Spring Boot fills through its setters. Every field starts at a
 * default, and nothing here validates the values or checks them against each other. The tests show
 * how several of them reach responses: durations as milliseconds, cache scopes in lower case, and
 * the secret as a precondition for starting.
 */
package org.springframework.ai.mcp.server.common.autoconfigure.properties;

import io.modelcontextprotocol.modern.McpSchema;

import java.time.Duration;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the modern protocol revision, under {@code spring.ai.mcp.server.modern}. The
 * defaults are the SDK's own.
 */
@ConfigurationProperties("spring.ai.mcp.server.modern")
public class McpServerModernProperties {

	/**
	 * The in-memory repository builders also default to 100; the paging test sets 2 and gets two
	 * tools on the first page.
	 */
	private int pageSize = 100;

	/**
	 * Off by default; the subscription test turns it on before listening for updates to a
	 * resource.
	 */
	private boolean resourceSubscribe;

	/**
	 * The paging test sets 5s and finds ttlMs 5000 in the list result, so the duration is sent in
	 * milliseconds.
	 */
	private Duration listTtl = Duration.ZERO;

	/**
	 * Setting PUBLIC shows up in responses as the lower-case string public.
	 */
	private McpSchema.CacheScope listCacheScope = McpSchema.CacheScope.PRIVATE;

	/**
	 * Holds only the SDK's latest version by default; the discovery test shows that a list lacking
	 * the version a request carries makes server/discover answer with an error.
	 */
	private List<String> supportedVersions = List.of(McpSchema.LATEST_PROTOCOL_VERSION);

	/**
	 * Same treatment as listTtl, applied to server/discover: 5s becomes ttlMs 5000.
	 */
	private Duration discoverTtl = Duration.ZERO;

	private McpSchema.CacheScope discoverCacheScope = McpSchema.CacheScope.PRIVATE;

	private boolean subscriptions = true;

	/**
	 * No default. The tests show that a short value fails startup with a message naming this
	 * property, a 32-character value works, and state sealed under one secret is refused under
	 * another.
	 */
	private @Nullable String requestStateSecret;

	/**
	 * Nullable, unlike the other durations, so being unset is told apart from zero.
	 */
	private @Nullable Duration requestStateTtl;

	public int getPageSize() {
		return this.pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isResourceSubscribe() {
		return this.resourceSubscribe;
	}

	public void setResourceSubscribe(boolean resourceSubscribe) {
		this.resourceSubscribe = resourceSubscribe;
	}

	public Duration getListTtl() {
		return this.listTtl;
	}

	public void setListTtl(Duration listTtl) {
		this.listTtl = listTtl;
	}

	public McpSchema.CacheScope getListCacheScope() {
		return this.listCacheScope;
	}

	public void setListCacheScope(McpSchema.CacheScope listCacheScope) {
		this.listCacheScope = listCacheScope;
	}

	public List<String> getSupportedVersions() {
		return this.supportedVersions;
	}

	public void setSupportedVersions(List<String> supportedVersions) {
		this.supportedVersions = supportedVersions;
	}

	public Duration getDiscoverTtl() {
		return this.discoverTtl;
	}

	public void setDiscoverTtl(Duration discoverTtl) {
		this.discoverTtl = discoverTtl;
	}

	public McpSchema.CacheScope getDiscoverCacheScope() {
		return this.discoverCacheScope;
	}

	public void setDiscoverCacheScope(McpSchema.CacheScope discoverCacheScope) {
		this.discoverCacheScope = discoverCacheScope;
	}

	public boolean isSubscriptions() {
		return this.subscriptions;
	}

	public void setSubscriptions(boolean subscriptions) {
		this.subscriptions = subscriptions;
	}

	public @Nullable String getRequestStateSecret() {
		return this.requestStateSecret;
	}

	public void setRequestStateSecret(@Nullable String requestStateSecret) {
		this.requestStateSecret = requestStateSecret;
	}

	public @Nullable Duration getRequestStateTtl() {
		return this.requestStateTtl;
	}

	public void setRequestStateTtl(@Nullable Duration requestStateTtl) {
		this.requestStateTtl = requestStateTtl;
	}

}
