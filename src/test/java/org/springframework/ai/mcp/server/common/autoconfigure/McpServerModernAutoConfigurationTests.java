/*
 * Tests the modern MCP server auto-configuration by starting application contexts with
 * ApplicationContextRunner and sending JSON-RPC requests straight to the McpServer bean, then
 * reading results with JSON paths. runner loads the two auto-configurations and selects the modern
 * protocol. sync adds the example's list beans and a third tool. Requests are written with single
 * quotes and converted by json(). handle appends the fixed _meta block to the params. Async runs
 * reuse the example by wrapping its sync handlers in Monos that are already complete.
 */
package org.springframework.ai.mcp.server.common.autoconfigure;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.modern.JsonRpc;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpAsyncResponse;
import io.modelcontextprotocol.modern.server.McpServer;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.modern.server.McpTransportResponse;
import io.modelcontextprotocol.modern.server.feature.McpAsyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResource;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.McpAsyncTool;
import io.modelcontextprotocol.modern.server.feature.McpChangeFeed;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;
import io.modelcontextprotocol.modern.server.feature.ServerChange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.jayway.jsonpath.JsonPath;
import org.junit.jupiter.api.Test;
import org.springframework.ai.mcp.customizer.McpServerCustomizer;
import org.springframework.ai.mcp.example.ExampleMcpServerApplication;
import org.springframework.ai.mcp.modern.AsyncResourceRegistration;
import org.springframework.ai.mcp.modern.AsyncResourceTemplateRegistration;
import org.springframework.ai.mcp.modern.InMemoryAsyncToolRepository;
import org.springframework.ai.mcp.modern.InMemorySyncResourceRepository;
import org.springframework.ai.mcp.modern.InMemorySyncToolRepository;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;

import reactor.core.publisher.Mono;
import tools.jackson.databind.json.JsonMapper;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

/**
 * The jobs of {@link McpServerModernAutoConfiguration}, served from the example's primitives.
 */
class McpServerModernAutoConfigurationTests {

	/**
	 * Appended to every request's params: a protocol version and empty client capabilities.
	 */
	private static final String META = "'_meta':{'io.modelcontextprotocol/protocolVersion':'2026-07-28',"
			+ "'io.modelcontextprotocol/clientCapabilities':{}}";

	/**
	 * Property key prefix, so the key with = replaced by a space also serves as the expected
	 * failure text.
	 */
	private static final String S = "spring.ai.mcp.server.";

	/**
	 * Groups of four for answers. add with 2 and 3 gives 5.0 because the example sums doubles. An
	 * unknown tool name gives JSON-RPC invalid params, -32602.
	 */
	private static final String[] TOOLS = { "tools/call", "'name':'add','arguments':{'a':2,'b':3},", "$..text",
			"['5.0']", "tools/call", "'name':'z',", "$.error.code", "-32602" };

	/**
	 * motd is read by its exact URI, hello/bob through the template, and 'u' matches neither,
	 * giving invalid params.
	 */
	private static final String[] RESOURCES = { "resources/read", "'uri':'example://motd',", "$..text", "['Hello']",
			"resources/read", "'uri':'example://hello/bob',", "$..text", "['Hello, bob']", "resources/read",
			"'uri':'u',", "$.error.code", "-32602" };

	private static final String[] PROMPTS = { "prompts/list", "", "$.result.prompts[*].name", "['greet']",
			"prompts/get", "'name':'greet','arguments':{'name':'Ann'},", "$..text", "['Greet Ann']" };

	/**
	 * Even without user configuration this builds a server with empty repositories, as the first
	 * test shows.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
		.withConfiguration(AutoConfigurations.of(McpServerJsonMapperAutoConfiguration.class,
				McpServerModernAutoConfiguration.class))
		.withPropertyValues(S + "protocol=MODERN");

	/**
	 * AskTool adds a second List<McpSyncTool> bean. tools/list shows both lists merged in the
	 * order add, echo, ask.
	 */
	private final ApplicationContextRunner sync = this.runner.withUserConfiguration(ExampleMcpServerApplication.class,
			AskTool.class);

	@Test
	void serverOnlyWithModernProtocolAndEnabled() {
		this.runner.run(context -> assertThat(context).hasSingleBean(McpServer.class)
			.hasSingleBean(McpChangeFeed.class)
			.hasSingleBean(InMemorySyncToolRepository.class));
		// enabled=false removes both the server and the change feed.
		this.runner.withPropertyValues(S + "enabled=false")
			.run(context -> assertThat(context).doesNotHaveBean(McpServer.class).doesNotHaveBean(McpChangeFeed.class));
		// Lacks both the protocol property and the mapper auto-configuration, and no server is
		// created.
		new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(McpServerModernAutoConfiguration.class))
			.run(context -> assertThat(context).doesNotHaveBean(McpServer.class));
	}

	@Test
	void stdioTransportAnswersFromStartAndClosesWithContext() throws Exception {
		PipedOutputStream stdin = new PipedOutputStream();
		ByteArrayOutputStream stdout = new ByteArrayOutputStream();
		InputStream in = System.in;
		PrintStream out = System.out;
		// The JVM-wide streams are replaced before run starts the context and restored in finally,
		// so later tests are not left writing into the buffer.
		System.setIn(new PipedInputStream(stdin));
		// Autoflush, so the server's output lands in the buffer while await polls it.
		System.setOut(new PrintStream(stdout, true));
		try {
			this.runner.withPropertyValues(S + "stdio=true").run(context -> {
				// The newline ends the message; the transport reads one JSON message per line.
				String request = "{'jsonrpc':'2.0','id':7,'method':'server/discover','params':{" + META + "}}\n";
				stdin.write(json(request).getBytes());
				// Checks the raw serialized bytes, which have no spaces, since stdout holds
				// exactly what the server wrote.
				await().until(() -> stdout.toString().contains("\"id\":7,\"result\""));
				// Taken before close, since a closed context hands out no beans; getBean by type
				// needs exactly one SmartLifecycle here.
				SmartLifecycle lifecycle = context.getBean(SmartLifecycle.class);
				context.close();
				assertThat(lifecycle.isRunning()).isFalse();
			});
		}
		finally {
			System.setIn(in);
			System.setOut(out);
		}
	}

	@Test
	void discovery() {
		// The 5s discover TTL must appear as ttlMs 5000 and PUBLIC as public, alongside each of
		// the four capability names.
		this.sync
			.withPropertyValues(S + "name=demo", S + "instructions=Be brief", S + "modern.discover-ttl=5s",
					S + "modern.discover-cache-scope=PUBLIC")
			.run(context -> assertThat(get(context, "server/discover", "", "$.result")).contains("demo", "Be brief",
					json("'ttlMs':5000,'cacheScope':'public'"), "completions", "prompts", "resources", "tools"));
		// Supporting only a version that META does not carry makes discovery answer with the error
		// code the test expects.
		this.runner.withPropertyValues(S + "modern.supported-versions=2025-01-01")
			.run(context -> answers(context, "server/discover", "", "$.error.code", "-32022"));
	}

	@Test
	void syncTools() {
		this.sync.run(context -> {
			answers(context, "tools/list", "", "$.result.tools[*].name", "['add','echo','ask']");
			answers(context, TOOLS);
		});
	}

	@Test
	void syncResourcesAndTemplates() {
		this.sync.run(context -> {
			answers(context, "resources/list", "", "$..uri", "['example://motd']", "resources/templates/list", "",
					"$..uriTemplate", "['example://hello/{name}']");
			answers(context, RESOURCES);
		});
	}

	@Test
	void syncPrompts() {
		this.sync.run(context -> answers(context, PROMPTS));
	}

	@Test
	void completionOfPromptArgumentAndTemplateVariable() {
		String argument = "'argument':{'name':'name','value':'a'},";
		// The value "a" narrows NAMES to one name, both for the prompt and for the template, which
		// is referenced by its URI-template string.
		this.sync.run(context -> answers(context, "completion/complete",
				"'ref':{'type':'ref/prompt','name':'greet'}," + argument, "$..values", "[['alice']]",
				"completion/complete", "'ref':{'type':'ref/resource','uri':'example://hello/{name}'}," + argument,
				"$..values", "[['alice']]"));
		// With completion off, discovery lists no completions.
		this.sync.withPropertyValues(S + "capabilities.completion=false")
			.run(context -> answers(context, "server/discover", "", "$..completions", "[]"));
	}

	@Test
	void asyncPrimitives() {
		// With type=ASYNC and async list beans, the same request groups must give the same answers
		// as the sync run.
		this.runner.withUserConfiguration(AsyncPrimitives.class).withPropertyValues(S + "type=ASYNC").run(context -> {
			answers(context, TOOLS);
			answers(context, RESOURCES);
			answers(context, PROMPTS);
		});
	}

	@Test
	void capabilityTogglesRemoveThePrimitive() {
		// With all three toggles off, the capabilities object is empty and each list method is
		// JSON-RPC method not found, -32601.
		this.sync
			.withPropertyValues(S + "capabilities.tool=false", S + "capabilities.resource=false",
					S + "capabilities.prompt=false")
			.run(context -> answers(context, "server/discover", "", "$.result.capabilities", "{}", "tools/list", "",
					"$.error.code", "-32601", "resources/list", "", "$.error.code", "-32601", "prompts/list", "",
					"$.error.code", "-32601"));
	}

	@Test
	void pagingAndListCaching() {
		this.sync
			.withPropertyValues(S + "modern.page-size=2", S + "modern.list-ttl=5s",
					S + "modern.list-cache-scope=PUBLIC")
			.run(context -> {
				// With page size 2 and tools add, echo and ask, the first page holds add and echo.
				// next is 2, which is below 3, so the cursor encodes offset 2.
				String cursor = "'cursor':'" + get(context, "tools/list", "", "$.result.nextCursor") + "',";
				// The second page skips 2 and holds only ask; next becomes 3, no longer below 3,
				// so no nextCursor appears. "made-up" does not decode to a positive offset, so it
				// is invalid params.
				answers(context, "tools/list", "", "$.result['ttlMs','cacheScope']",
						"{'ttlMs':5000,'cacheScope':'public'}", "tools/list", cursor, "$.result['tools','nextCursor']",
						"{'tools':[{'name':'ask','inputSchema':{}}]}", "tools/list", "'cursor':'made-up',",
						"$.error.code", "-32602");
			});
	}

	@Test
	void applicationRepositoriesAndMisconfiguration() {
		// An application repository bean replaces the list beans, so the example's tools are not
		// served.
		this.sync.withBean(InMemorySyncToolRepository.class, () -> InMemorySyncToolRepository.builder().build())
			.run(context -> answers(context, "tools/list", "", "$.result.tools", "[]"));
		// A sync and an async tool repository together fail startup.
		this.runner.withBean(InMemorySyncToolRepository.class, () -> InMemorySyncToolRepository.builder().build())
			.withBean(InMemoryAsyncToolRepository.class, () -> InMemoryAsyncToolRepository.builder().build())
			.run(context -> assertThat(context).getFailure().hasMessageContaining("Both a McpSyncToolRepository"));
		// ASYNC with only sync tool lists fails, and the message counts the 3 entries of both list
		// beans.
		this.sync.withPropertyValues(S + "type=ASYNC")
			.run(context -> assertThat(context).getFailure()
				.hasMessageContaining("List<McpSyncTool> beans are defined (3 entries)"));
		// Under the default SYNC type, an extra async repository beside sync lists does not stop
		// startup.
		this.sync.withBean(InMemoryAsyncToolRepository.class, () -> InMemoryAsyncToolRepository.builder().build())
			.run(context -> assertThat(context).hasNotFailed());
	}

	@Test
	void subscriptionsHearChanges() {
		this.sync.withPropertyValues(S + "modern.resource-subscribe=true").run(context -> {
			// The subscriber may add from another thread while await reads, hence a thread-safe
			// list.
			List<String> heard = new CopyOnWriteArrayList<>();
			((McpTransportResponse.Streaming) handle(context, "subscriptions/listen",
					"'notifications':{'toolsListChanged':true,'resourcesListChanged':true,"
							+ "'resourceSubscriptions':['example://motd']},"))
				.messages()
				.subscribe(message -> heard.add(((JsonRpc.JSONRPCNotification) message).method()));
			// Waits for the acknowledgement, so the changes below are not made before listening is
			// in place.
			await().until(() -> heard.contains("notifications/subscriptions/acknowledged"));
			// Each key exists, so each remove broadcasts its list change; removing a missing key
			// would broadcast nothing.
			context.getBean(InMemorySyncToolRepository.class).remove("add");
			context.getBean(InMemorySyncResourceRepository.class).remove("example://motd");
			// The repositories only broadcast list changes, so a resource update is pushed through
			// the change feed directly.
			context.getBean(McpChangeFeed.class).broadcast(new ServerChange.ResourceUpdated("example://motd"));
			await().until(() -> heard.containsAll(List.of("notifications/tools/list_changed",
					"notifications/resources/list_changed", "notifications/resources/updated")));
		});
	}

	@Test
	void requestStateIsSealedWithTheSecret() {
		String secret = S + "modern.request-state-secret=";
		// A 32-character secret, which startup accepts.
		this.sync.withPropertyValues(secret + "0123456789abcdef0123456789abcdef").run(context -> {
			String state = get(context, "tools/call", "'name':'ask',", "$.result.requestState");
			// The state the client receives is not the tool's raw "asked", so it was sealed.
			assertThat(state).isNotEqualTo("asked");
			String retry = "'name':'ask','requestState':'" + state + "',";
			// Sent back, the sealed state is opened, and the tool sees "asked" again.
			answers(context, "tools/call", retry, "$..text", "['asked']");
			// A context with another secret cannot open the same state.
			this.sync.withPropertyValues(secret + "another secret, 32 bytes or more")
				.run(other -> answers(other, "tools/call", retry, "$.error.message",
						"Invalid or expired requestState"));
		});
		this.runner.withPropertyValues(secret + "too short")
			.run(context -> assertThat(context).getFailure().hasMessageContaining(secret.replace('=', ' ')));
	}

	@Test
	void customizersRunLastInOrder() {
		// Properties set 0, the customizer of order 1 sets 1, then the one of order 2 sets 2. A
		// final 2 shows customizers run after properties and follow @Order rather than declaration
		// order.
		this.runner.withPropertyValues(S + "instructions=0")
			.withUserConfiguration(Customizers.class)
			.run(context -> answers(context, "server/discover", "", "$.result.instructions", "2"));
	}

	// Asserts the answers to requests of four strings each: the method, the params (ending with a
	// comma when given), a JSON path, and the JSON expected there, in single quotes.
	static void answers(ApplicationContext context, String... requests) {
		// Steps by four; a request count not divisible by four runs past the array's end.
		for (int i = 0; i < requests.length; i += 4) {
			assertThat(get(context, requests[i], requests[i + 1], requests[i + 2])).isEqualTo(json(requests[i + 3]));
		}
	}

	static String json(String singleQuoted) {
		// Every single quote becomes a double quote, so test strings cannot carry a literal
		// apostrophe.
		return singleQuoted.replace('\'', '"');
	}

	// Answers one request through the McpServer bean; its params, when given, end with a comma.
	static McpTransportResponse handle(ApplicationContext context, String method, String params) {
		// Parses the params into a Map so the request carries a plain JSON object; META comes
		// last, which is why given params end in a comma.
		Object json = context.getBean(JsonMapper.class).readValue(json("{" + params + META + "}"), Map.class);
		// Always request id 1, and block waits for the answer.
		return context.getBean(McpServer.class)
			.handle(McpTransportContext.EMPTY, new JsonRpc.JSONRPCRequest(method, 1, json))
			.block();
	}

	// The part of the response at the JSON path, as JSON (a string as it is).
	static String get(ApplicationContext context, String method, String params, String path) {
		McpTransportResponse response = handle(context, method, params);
		JsonMapper json = context.getBean(JsonMapper.class);
		// Only Result and Error responses are handled here, since any other response fails the
		// cast to Error; the subscription test calls handle itself for its Streaming response.
		Object value = JsonPath.read(json.writeValueAsString((response instanceof McpTransportResponse.Result result)
				? result.response() : ((McpTransportResponse.Error) response).response()), path);
		// Strings come back bare, so the nextCursor read for the paging test can be spliced into
		// params without quotes.
		return (value instanceof String text) ? text : json.writeValueAsString(value);
	}

	static <T> Mono<McpAsyncResponse<T>> async(McpSyncResponse<T> response) {
		// Casts to Result, which holds because every sync handler here builds its response with
		// result.
		return Mono.just(McpAsyncResponse.result(((McpSyncResponse.Result<T>) response).result()));
	}

	static McpAsyncResource async(McpSyncResource resource) {
		return McpAsyncResource.of((context, request) -> async(resource.handler().read(context, request)));
	}

	// A third tool, in a list bean of its own: input is required, then it answers the state.
	static class AskTool {

		@Bean
		List<McpSyncTool> askTool() {
			// The raw state that the tool later receives back when the client retries.
			McpSchema.InputRequiredResult asked = McpSchema.InputRequiredResult.builder().requestState("asked").build();
			// The empty map is the input schema, which listings show as inputSchema {}.
			return List.of(McpSyncTool.of(McpSchema.Tool.builder("ask", Map.of()).build(),
					(context, request) -> (request.requestState() != null)
							? ExampleMcpServerApplication.text(request.requestState())
							: McpSyncResponse.result(asked)));
		}

	}

	// The example's primitives, async.
	static class AsyncPrimitives {

		/**
		 * A plain instance, not registered in the context, so only the async lists below become
		 * beans.
		 */
		private final ExampleMcpServerApplication example = new ExampleMcpServerApplication();

		@Bean
		List<McpAsyncTool> tools() {
			return this.example.tools()
				.stream()
				.map(t -> McpAsyncTool.of(t.definition(), (c, r) -> async(t.handler().call(c, r))))
				.toList();
		}

		@Bean
		List<AsyncResourceRegistration> resources() {
			return this.example.resources()
				.stream()
				.map(r -> new AsyncResourceRegistration(r.listing(), async(r.resource())))
				.toList();
		}

		@Bean
		List<AsyncResourceTemplateRegistration> resourceTemplates() {
			return this.example.resourceTemplates()
				.stream()
				.map(t -> new AsyncResourceTemplateRegistration(McpAsyncResourceTemplate.of(t.template().definition()),
						async(t.resource())))
				.toList();
		}

		@Bean
		List<McpAsyncPrompt> prompts() {
			return this.example.prompts()
				.stream()
				.map(p -> McpAsyncPrompt.of(p.definition(), (c, r) -> async(p.handler().get(c, r))))
				.toList();
		}

	}

	static class Customizers {

		@Bean
		@Order(2)
		McpServerCustomizer<McpServer.Builder> second() {
			return builder -> builder.instructions("2");
		}

		@Bean
		@Order(1)
		McpServerCustomizer<McpServer.Builder> first() {
			return builder -> builder.instructions("1");
		}

	}

}
