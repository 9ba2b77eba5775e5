/*
 * Spring Boot auto-configuration that, once the modern protocol is switched on, assembles a single
 * McpServer from a shared change feed and tool, resource and prompt repositories. Default
 * in-memory repositories are built from the application's List beans, in the sync or async flavour
 * picked by spring.ai.mcp.server.type. mcpModernServer turns whichever repository each primitive
 * has into a feature, rejects a primitive with both flavours, and fails or warns when List beans
 * of the unserved flavour would go unread. It falls back to an HMAC request-state codec built from
 * properties. With stdio enabled, a transport wraps the server and a SmartLifecycle starts and
 * stops it with the context.
 */
package org.springframework.ai.mcp.server.common.autoconfigure;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.HmacRequestStateCodec;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.RequestStateCodec;
import io.modelcontextprotocol.modern.server.feature.McpAsyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpAsyncPromptRepository;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;
import io.modelcontextprotocol.modern.server.feature.McpAsyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.McpChangeFeed;
import io.modelcontextprotocol.modern.server.feature.McpSyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpSyncPromptRepository;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceRepository;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.McpSyncToolRepository;
import io.modelcontextprotocol.modern.server.feature.PromptsFeature;
import io.modelcontextprotocol.modern.server.feature.ResourcesFeature;
import io.modelcontextprotocol.modern.server.feature.ToolsFeature;
import io.modelcontextprotocol.modern.server.transport.StdioMcpTransport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.springframework.ai.mcp.customizer.McpServerCustomizer;
import org.springframework.ai.mcp.modern.AsyncResourceRegistration;
import org.springframework.ai.mcp.modern.AsyncResourceTemplateRegistration;
import org.springframework.ai.mcp.modern.InMemoryAsyncPromptRepository;
import org.springframework.ai.mcp.modern.InMemoryAsyncResourceRepository;
import org.springframework.ai.mcp.modern.InMemoryAsyncToolRepository;
import org.springframework.ai.mcp.modern.InMemorySyncPromptRepository;
import org.springframework.ai.mcp.modern.InMemorySyncResourceRepository;
import org.springframework.ai.mcp.modern.InMemorySyncToolRepository;
import org.springframework.ai.mcp.modern.SyncResourceRegistration;
import org.springframework.ai.mcp.modern.SyncResourceTemplateRegistration;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerModernProperties;
import org.springframework.ai.mcp.server.common.autoconfigure.properties.McpServerProperties;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.ResolvableType;
import org.springframework.core.log.LogAccessor;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

import tools.jackson.databind.json.JsonMapper;

/**
 * Auto-configures a modern MCP server on top of the in-memory modern repositories
 * ({@link InMemorySyncToolRepository} and friends), the {@link McpChangeFeed}, and the
 * {@link McpServer}. Opt-in via {@code spring.ai.mcp.server.protocol=MODERN}.
 *
 * <p>
 * The default in-memory repositories are {@link ConditionalOnMissingBean @ConditionalOnMissingBean}
 * and honour the {@code spring.ai.mcp.server.type} (SYNC/ASYNC) and
 * {@code spring.ai.mcp.server.capabilities.<primitive>} toggles, so {@code @Bean}-registered
 * sync/async primitives are picked up automatically; supply your own repository bean to replace
 * them.
 *
 * @see McpServerModernProperties
 */
@AutoConfiguration(after = McpServerJsonMapperAutoConfiguration.class)
@ConditionalOnClass(McpServer.class)
@EnableConfigurationProperties({ McpServerProperties.class, McpServerModernProperties.class })
@Conditional(McpServerModernAutoConfiguration.EnabledModernServerCondition.class)
public class McpServerModernAutoConfiguration {

	// Logs the primitive counts each default repository registers and the warnings raised for List
	// beans that no repository reads.
	private static final LogAccessor logger = new LogAccessor(McpServerModernAutoConfiguration.class);

	/**
	 * Minimum {@code request-state-secret} length in bytes.
	 */
	static final int MIN_REQUEST_STATE_SECRET_BYTES = 32;

	// One feed is shared by every default repository as its change broadcaster and by the server
	// when subscriptions are on. Replacing this bean therefore changes where all change
	// notifications go.
	@Bean
	@ConditionalOnMissingBean
	public McpChangeFeed mcpChangeFeed() {
		return new McpChangeFeed();
	}

	// Built only when no tool repository of either flavour exists, the type is SYNC or unset, and
	// the tool capability is not false. If either property condition fails and the application
	// defines no repository, the server gets no tools feature.
	@Bean
	@ConditionalOnMissingBean({ McpSyncToolRepository.class, McpAsyncToolRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type",
					havingValue = "SYNC", matchIfMissing = true),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.tool",
					havingValue = "true", matchIfMissing = true) })
	public InMemorySyncToolRepository mcpModernToolRepository(ObjectProvider<List<McpSyncTool>> tools,
			McpChangeFeed changeFeed, McpServerModernProperties modernProperties) {
		// Streams every List<McpSyncTool> bean and concatenates them, so beans holding 2 and 3
		// tools give 5. With no such beans the list is empty and the repository is still built.
		List<McpSyncTool> all = tools.stream().flatMap(List::stream).toList();
		logger.info("Registered modern tools: " + all.size());
		return InMemorySyncToolRepository.builder()
			.tools(all)
			.changeBroadcaster(changeFeed)
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// Same gating as the sync tool default, keyed on the resource capability. Subscription support
	// comes from the modern properties, while completion support follows the general server
	// capabilities.
	@Bean
	@ConditionalOnMissingBean({ McpSyncResourceRepository.class, McpAsyncResourceRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type",
					havingValue = "SYNC", matchIfMissing = true),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.resource",
					havingValue = "true", matchIfMissing = true) })
	public InMemorySyncResourceRepository mcpModernResourceRepository(
			ObjectProvider<List<SyncResourceRegistration>> resources,
			ObjectProvider<List<SyncResourceTemplateRegistration>> resourceTemplates, McpChangeFeed changeFeed,
			McpServerProperties serverProperties, McpServerModernProperties modernProperties) {
		// Plain resources and resource templates come from separate List bean types and are
		// flattened independently.
		List<SyncResourceRegistration> allResources = resources.stream().flatMap(List::stream).toList();
		List<SyncResourceTemplateRegistration> allTemplates = resourceTemplates.stream()
			.flatMap(List::stream)
			.toList();
		logger.info("Registered modern resources: " + allResources.size() + ", resource templates: "
				+ allTemplates.size());
		return InMemorySyncResourceRepository.builder()
			.resources(allResources)
			.resourceTemplates(allTemplates)
			.changeBroadcaster(changeFeed)
			.subscribeSupported(modernProperties.isResourceSubscribe())
			.completionSupported(serverProperties.getCapabilities().isCompletion())
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// Same gating as the other sync defaults, keyed on the prompt capability. Completion support
	// follows the server capability flag.
	@Bean
	@ConditionalOnMissingBean({ McpSyncPromptRepository.class, McpAsyncPromptRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type",
					havingValue = "SYNC", matchIfMissing = true),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.prompt",
					havingValue = "true", matchIfMissing = true) })
	public InMemorySyncPromptRepository mcpModernPromptRepository(ObjectProvider<List<McpSyncPrompt>> prompts,
			McpChangeFeed changeFeed, McpServerProperties serverProperties,
			McpServerModernProperties modernProperties) {
		List<McpSyncPrompt> all = prompts.stream().flatMap(List::stream).toList();
		logger.info("Registered modern prompts: " + all.size());
		return InMemorySyncPromptRepository.builder()
			.prompts(all)
			.changeBroadcaster(changeFeed)
			.completionSupported(serverProperties.getCapabilities().isCompletion())
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// The async defaults require type=ASYNC explicitly, with no matchIfMissing, so an unset type
	// always yields the sync defaults. Because the sync and async defaults share the same
	// missing-bean types and one property value, at most one of them exists per primitive.
	@Bean
	@ConditionalOnMissingBean({ McpSyncToolRepository.class, McpAsyncToolRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type", havingValue = "ASYNC"),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.tool",
					havingValue = "true", matchIfMissing = true) })
	public InMemoryAsyncToolRepository mcpModernAsyncToolRepository(ObjectProvider<List<McpAsyncTool>> tools,
			McpChangeFeed changeFeed, McpServerModernProperties modernProperties) {
		List<McpAsyncTool> all = tools.stream().flatMap(List::stream).toList();
		logger.info("Registered modern async tools: " + all.size());
		return InMemoryAsyncToolRepository.builder()
			.tools(all)
			.changeBroadcaster(changeFeed)
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// Async counterpart of the resource default, with the same subscribe, completion and page-size
	// settings.
	@Bean
	@ConditionalOnMissingBean({ McpSyncResourceRepository.class, McpAsyncResourceRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type", havingValue = "ASYNC"),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.resource",
					havingValue = "true", matchIfMissing = true) })
	public InMemoryAsyncResourceRepository mcpModernAsyncResourceRepository(
			ObjectProvider<List<AsyncResourceRegistration>> resources,
			ObjectProvider<List<AsyncResourceTemplateRegistration>> resourceTemplates, McpChangeFeed changeFeed,
			McpServerProperties serverProperties, McpServerModernProperties modernProperties) {
		List<AsyncResourceRegistration> allResources = resources.stream().flatMap(List::stream).toList();
		List<AsyncResourceTemplateRegistration> allTemplates = resourceTemplates.stream()
			.flatMap(List::stream)
			.toList();
		logger.info("Registered modern async resources: " + allResources.size() + ", resource templates: "
				+ allTemplates.size());
		return InMemoryAsyncResourceRepository.builder()
			.resources(allResources)
			.resourceTemplates(allTemplates)
			.changeBroadcaster(changeFeed)
			.subscribeSupported(modernProperties.isResourceSubscribe())
			.completionSupported(serverProperties.getCapabilities().isCompletion())
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// Async counterpart of the prompt default, with the same completion and page-size settings.
	@Bean
	@ConditionalOnMissingBean({ McpSyncPromptRepository.class, McpAsyncPromptRepository.class })
	@ConditionalOnProperties({
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "type", havingValue = "ASYNC"),
			@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "capabilities.prompt",
					havingValue = "true", matchIfMissing = true) })
	public InMemoryAsyncPromptRepository mcpModernAsyncPromptRepository(ObjectProvider<List<McpAsyncPrompt>> prompts,
			McpChangeFeed changeFeed, McpServerProperties serverProperties,
			McpServerModernProperties modernProperties) {
		List<McpAsyncPrompt> all = prompts.stream().flatMap(List::stream).toList();
		logger.info("Registered modern async prompts: " + all.size());
		return InMemoryAsyncPromptRepository.builder()
			.prompts(all)
			.changeBroadcaster(changeFeed)
			.completionSupported(serverProperties.getCapabilities().isCompletion())
			.pageSize(modernProperties.getPageSize())
			.build();
	}

	// Any repository that is present becomes a feature, and a missing one simply leaves that
	// primitive out. Repositories are taken through ObjectProviders so that none of them is
	// required.
	@Bean
	@ConditionalOnMissingBean
	public McpServer mcpModernServer(@Qualifier("mcpServerJsonMapper") JsonMapper jsonMapper,
			McpServerProperties serverProperties, McpServerModernProperties modernProperties,
			ObjectProvider<McpSyncToolRepository> toolRepository,
			ObjectProvider<McpAsyncToolRepository> asyncToolRepository,
			ObjectProvider<McpSyncResourceRepository> resourceRepository,
			ObjectProvider<McpAsyncResourceRepository> asyncResourceRepository,
			ObjectProvider<McpSyncPromptRepository> promptRepository,
			ObjectProvider<McpAsyncPromptRepository> asyncPromptRepository, McpChangeFeed changeFeed,
			ObjectProvider<RequestStateCodec> requestStateCodec,
			ObjectProvider<McpServerCustomizer<McpServer.Builder>> customizers, ListableBeanFactory beanFactory) {
		// The Jackson mapper is wrapped once, and the same instance serves every feature and the
		// default request-state codec.
		McpJsonMapper mcpJsonMapper = new JacksonMcpJsonMapper(jsonMapper);
		// List TTL and cache scope are read once and applied to all three list features alike.
		long listTtlMs = modernProperties.getListTtl().toMillis();
		McpSchema.CacheScope listCacheScope = modernProperties.getListCacheScope();
		McpServer.Builder builder = McpServer.builder()
			.serverInfo(McpSchema.Implementation.builder(serverProperties.getName(), serverProperties.getVersion())
				.build())
			.instructions(serverProperties.getInstructions())
			.supportedVersions(modernProperties.getSupportedVersions())
			.jsonMapper(mcpJsonMapper)
			.discoverCache(modernProperties.getDiscoverTtl().toMillis(), modernProperties.getDiscoverCacheScope());
		// one() throws if both flavours are defined. It returns null when only the async
		// repository or neither exists, so the sync branch and the async branch below never both
		// register a feature for the same primitive.
		McpSyncToolRepository tools = one(toolRepository, asyncToolRepository, McpSyncToolRepository.class,
				McpAsyncToolRepository.class);
		if (tools != null) {
			builder.feature(ToolsFeature.ofSync(tools, mcpJsonMapper, McpJsonDefaults.getSchemaValidator(),
					listTtlMs, listCacheScope));
		}
		// Adds the async feature whenever an async repository exists; the call to one() above has
		// already ruled out a sync repository alongside it.
		asyncToolRepository.ifAvailable(repository -> builder.feature(
				ToolsFeature.ofAsync(repository, mcpJsonMapper, McpJsonDefaults.getSchemaValidator(), listTtlMs,
						listCacheScope)));
		McpSyncResourceRepository resources = one(resourceRepository, asyncResourceRepository,
				McpSyncResourceRepository.class, McpAsyncResourceRepository.class);
		if (resources != null) {
			builder.feature(ResourcesFeature.ofSync(resources, mcpJsonMapper, listTtlMs, listCacheScope));
		}
		asyncResourceRepository.ifAvailable(
				repository -> builder.feature(ResourcesFeature.ofAsync(repository, mcpJsonMapper, listTtlMs,
						listCacheScope)));
		McpSyncPromptRepository prompts = one(promptRepository, asyncPromptRepository, McpSyncPromptRepository.class,
				McpAsyncPromptRepository.class);
		if (prompts != null) {
			builder.feature(PromptsFeature.ofSync(prompts, mcpJsonMapper, listTtlMs, listCacheScope));
		}
		asyncPromptRepository.ifAvailable(repository -> builder.feature(
				PromptsFeature.ofAsync(repository, mcpJsonMapper, listTtlMs, listCacheScope)));
		// Runs after both flavours have been resolved. The type name is passed only to be quoted
		// in error and warning messages.
		checkUnreadLists(beanFactory, serverProperties.getType().name(), "tool", tools,
				asyncToolRepository.getIfAvailable(), List.of(McpSyncTool.class), List.of(McpAsyncTool.class));
		checkUnreadLists(beanFactory, serverProperties.getType().name(), "resource", resources,
				asyncResourceRepository.getIfAvailable(),
				List.of(SyncResourceRegistration.class, SyncResourceTemplateRegistration.class),
				List.of(AsyncResourceRegistration.class, AsyncResourceTemplateRegistration.class));
		checkUnreadLists(beanFactory, serverProperties.getType().name(), "prompt", prompts,
				asyncPromptRepository.getIfAvailable(), List.of(McpSyncPrompt.class), List.of(McpAsyncPrompt.class));
		// Without this call the change feed still receives repository changes, but the server does
		// not expose subscriptions.
		if (modernProperties.isSubscriptions()) {
			builder.subscriptions(changeFeed);
		}
		// An application RequestStateCodec bean takes precedence, and the property-based HMAC
		// codec is built only when none exists.
		RequestStateCodec codec = requestStateCodec.getIfAvailable();
		builder.requestStateCodec(codec != null ? codec : requestStateCodec(modernProperties, mcpJsonMapper));
		// Customizers run in order after every feature and the codec are set, so they can override
		// any earlier builder setting before build.
		customizers.orderedStream().forEach(customizer -> customizer.customize(builder));
		return builder.build();
	}

	/**
	 * Reports primitive list beans of the flavour the serving repository does not read: fails
	 * when that repository is the in-memory default, warns when it is application-defined.
	 */
	private static void checkUnreadLists(ListableBeanFactory beanFactory, String type, String primitive,
			@Nullable Object syncRepository, @Nullable Object asyncRepository, List<Class<?>> syncLists,
			List<Class<?>> asyncLists) {
		// Acts only when exactly one flavour serves the primitive, and then inspects the List
		// beans of the other flavour. When neither flavour is present nothing is checked. Both
		// being present never reaches here because one() has already thrown.
		if (syncRepository == null && asyncRepository != null) {
			checkUnreadLists(beanFactory, type, primitive, asyncRepository, syncLists, "Async", "Sync");
		}
		if (asyncRepository == null && syncRepository != null) {
			checkUnreadLists(beanFactory, type, primitive, syncRepository, asyncLists, "Sync", "Async");
		}
	}

	// Derives names from the primitive and flavour. For example, "tool" with "Async" gives
	// McpAsyncToolRepository and bean name mcpModernAsyncToolRepository, while "Sync" gives
	// mcpModernToolRepository, matching the default bean methods above.
	private static void checkUnreadLists(ListableBeanFactory beanFactory, String type, String primitive,
			Object repository, List<Class<?>> unreadElementTypes, String flavour, String otherFlavour) {
		String name = StringUtils.capitalize(primitive) + "Repository";
		String repositoryType = "Mcp" + flavour + name;
		String inMemoryBean = "mcpModern" + (flavour.equals("Async") ? "Async" : "") + name;
		// Counts as in-memory only if a bean with the default name exists and is the very instance
		// serving the primitive. A repository under any other name takes the warning path.
		boolean inMemory = beanFactory.containsBean(inMemoryBean) && beanFactory.getBean(inMemoryBean) == repository;
		for (Class<?> elementType : unreadElementTypes) {
			// Adds up the sizes of all List beans of this element type, so lists of 1 and 2
			// entries give 3.
			int count = beanFactory
				.getBeanProvider(ResolvableType.forClassWithGenerics(List.class, elementType))
				.stream()
				.mapToInt(list -> ((List<?>) list).size())
				.sum();
			// Empty or absent lists are not reported, and the loop moves on to the next element
			// type.
			if (count == 0) {
				continue;
			}
			String lists = "List<" + elementType.getSimpleName() + "> beans are defined (" + count
					+ (count == 1 ? " entry" : " entries") + ")";
			// With the default repository, the mismatch is a configuration error, so the exception
			// aborts context startup.
			if (inMemory) {
				throw new IllegalStateException(lists + ", but with spring.ai.mcp.server.type=" + type
						+ " the " + primitive + "s are served by the in-memory " + repositoryType
						+ ", which reads only the " + type + " list beans. Set spring.ai.mcp.server.type="
						+ otherFlavour.toUpperCase(Locale.ROOT) + " to serve them from the in-memory Mcp"
						+ otherFlavour + name + ", or define them for the " + repositoryType + ".");
			}
			// With an application repository it only warns and continues with the next element
			// type. The suggested type switch is the flavour of the serving repository.
			logger.warn(lists + ", but the " + primitive + "s are served by an application-defined "
					+ repositoryType + " bean, which does not read them, so they are not served."
					+ " Annotated methods and ToolCallbacks follow spring.ai.mcp.server.type (" + type
					+ "); set it to " + flavour.toUpperCase(Locale.ROOT) + " to publish them for this repository.");
		}
	}

	// Returns the sync repository or null, and throws when both flavours are defined. When only
	// the async repository exists it returns null, and the caller handles the async side
	// separately.
	private static <S, A> @Nullable S one(ObjectProvider<S> sync, ObjectProvider<A> async, Class<S> syncType,
			Class<A> asyncType) {
		S repository = sync.getIfAvailable();
		if (repository != null && async.getIfAvailable() != null) {
			throw new IllegalStateException("Both a " + syncType.getSimpleName() + " and a " + asyncType.getSimpleName()
					+ " bean are defined; a modern server serves each primitive from one repository, sync or async");
		}
		return repository;
	}

	// Created only when spring.ai.mcp.server.stdio=true. It wraps the same qualified Jackson
	// mapper in its own JacksonMcpJsonMapper.
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "stdio", havingValue = "true")
	public StdioMcpTransport mcpModernStdioTransport(McpServer mcpServer,
			@Qualifier("mcpServerJsonMapper") JsonMapper jsonMapper) {
		return new StdioMcpTransport(mcpServer, new JacksonMcpJsonMapper(jsonMapper));
	}

	// Has no missing-bean condition, so it is created whenever stdio is enabled, whether the
	// transport is the default or an application bean.
	@Bean
	@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "stdio", havingValue = "true")
	public StdioMcpTransportLifecycle mcpModernStdioTransportLifecycle(StdioMcpTransport stdioTransport) {
		return new StdioMcpTransportLifecycle(stdioTransport);
	}

	/**
	 * Builds the {@link RequestStateCodec} from
	 * {@code spring.ai.mcp.server.modern.request-state-secret} and {@code request-state-ttl};
	 * an unset property keeps the codec builder's default.
	 */
	static RequestStateCodec requestStateCodec(McpServerModernProperties properties, McpJsonMapper jsonMapper) {
		// Starts from the builder's defaults, and each property below replaces a default only when
		// it is set.
		HmacRequestStateCodec.Builder codec = HmacRequestStateCodec.builder().jsonMapper(jsonMapper);
		String secret = properties.getRequestStateSecret();
		// A null or blank secret leaves the key unset, so the builder's default key applies.
		if (secret != null && !secret.isBlank()) {
			// The minimum is checked on UTF-8 bytes, not characters. Sixteen two-byte characters
			// give 32 bytes and pass, while 31 ASCII characters give 31 and fail with the length
			// in the message.
			byte[] key = secret.getBytes(StandardCharsets.UTF_8);
			Assert.isTrue(key.length >= MIN_REQUEST_STATE_SECRET_BYTES,
					() -> "spring.ai.mcp.server.modern.request-state-secret must be at least "
							+ MIN_REQUEST_STATE_SECRET_BYTES + " bytes; it is " + key.length);
			codec.key(key);
		}
		// A null TTL keeps the builder's default expiry.
		if (properties.getRequestStateTtl() != null) {
			codec.ttl(properties.getRequestStateTtl());
		}
		return codec.build();
	}

	// Ties the stdio transport to the application context lifecycle. The running flag makes
	// repeated start or stop calls no-ops.
	public static final class StdioMcpTransportLifecycle implements SmartLifecycle {

		private final StdioMcpTransport transport;

		/**
		 * Volatile so that a start or stop on one thread is visible to isRunning on another.
		 */
		private volatile boolean running;

		StdioMcpTransportLifecycle(StdioMcpTransport transport) {
			this.transport = transport;
		}

		@Override
		public void start() {
			if (!this.running) {
				this.running = true;
				// Subscribes to the start publisher without blocking on it, so context startup is
				// not held up by the transport.
				this.transport.start().subscribe();
			}
		}

		@Override
		public void stop() {
			if (this.running) {
				this.running = false;
				// Blocks until the graceful close completes, so context shutdown waits for the
				// transport to finish.
				this.transport.closeGracefully().block();
			}
		}

		@Override
		public boolean isRunning() {
			return this.running;
		}
	}

	/**
	 * True when {@code spring.ai.mcp.server.enabled=true} (default) and
	 * {@code spring.ai.mcp.server.protocol=MODERN}.
	 */
	public static class EnabledModernServerCondition extends AllNestedConditions {

		/**
		 * Evaluated in the parse phase, so when it fails none of this class's bean definitions are
		 * registered.
		 */
		public EnabledModernServerCondition() {
			super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
		}

		/**
		 * Defaults to enabled, and only an explicit value other than true turns the server off.
		 */
		@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "enabled", havingValue = "true",
				matchIfMissing = true)
		static class McpServerEnabledCondition {

		}

		/**
		 * Has no default, so the protocol property must be set to MODERN explicitly for this
		 * configuration to apply.
		 */
		@ConditionalOnProperty(prefix = "spring.ai.mcp.server", name = "protocol", havingValue = "MODERN",
				matchIfMissing = false)
		static class ModernEnabledCondition {

		}
	}

}
