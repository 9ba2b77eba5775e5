/*
 * Boots a Spring application whose beans are plain lists of sync primitives: two tools, one
 * resource, one resource template and one prompt. The auto-configuration tests load this class as
 * user configuration and serve these lists. The async test wraps the same beans. main runs the
 * application over standard input and output. NAMES is shared by the prompt argument and the
 * template variable, so both complete the same way.
 */
package org.springframework.ai.mcp.example;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.modern.server.feature.McpSyncCompletionHandler;
import io.modelcontextprotocol.modern.server.feature.McpSyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.springframework.ai.mcp.modern.SyncResourceRegistration;
import org.springframework.ai.mcp.modern.SyncResourceTemplateRegistration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * An example stdio MCP server: two tools, a resource, a resource template and a prompt, whose
 * {@code name} completes.
 */
@SpringBootApplication
public class ExampleMcpServerApplication {

	/**
	 * Returns the fixed names that start with the typed value: "a" yields one name, and an empty
	 * value yields both. The match is case-sensitive, as String.startsWith is.
	 */
	static final McpSyncCompletionHandler NAMES = (context, request) -> McpSchema.CompleteResult.of(
			new McpSchema.CompleteResult.Completion(Stream.of("alice", "bob")
				.filter(name -> name.startsWith(request.argument().value()))
				.toList()));

	/**
	 * These are default properties, so command-line arguments and application properties can still
	 * override them.
	 */
	public static void main(String[] args) {
		// stdout carries only JSON-RPC; the SDK's stdio threads are daemons, so keep the JVM alive.
		new SpringApplicationBuilder(ExampleMcpServerApplication.class)
			.properties("spring.main.banner-mode=off", "logging.threshold.console=off", "spring.main.keep-alive=true",
					"spring.ai.mcp.server.protocol=MODERN", "spring.ai.mcp.server.stdio=true")
			.run(args);
	}

	@Bean
	public List<McpSyncTool> tools() {
		// add casts a and b to Number and sums them as doubles, so 2 and 3 give "5.0". A missing
		// argument throws NullPointerException and a non-number throws ClassCastException inside
		// the handler. echo returns the arguments map's toString.
		return List.of(McpSyncTool.of(McpSchema.Tool.builder("add", Map.of("type", "object")).build(),
				(context, request) -> text(String.valueOf(((Number) request.arguments().get("a")).doubleValue()
						+ ((Number) request.arguments().get("b")).doubleValue()))),
				McpSyncTool.of(McpSchema.Tool.builder("echo", Map.of("type", "object")).build(),
						(context, request) -> text(String.valueOf(request.arguments()))));
	}

	/**
	 * One text content in a successful call result; the test's ask tool reuses it.
	 */
	public static McpSyncResponse<McpSchema.CallToolOutcome> text(String text) {
		return McpSyncResponse.result(
				McpSchema.CallToolResult.builder().addContent(McpSchema.TextContent.builder(text).build()).build());
	}

	@Bean
	public List<SyncResourceRegistration> resources() {
		// The listing's URI is the repository key, so only a request for exactly this URI reads
		// it.
		return List.of(new SyncResourceRegistration(McpSchema.Resource.builder("example://motd", "motd").build(),
				McpSyncResource.of((context, request) -> contents(request.uri(), "Hello"))));
	}

	@Bean
	public List<SyncResourceTemplateRegistration> resourceTemplates() {
		// The template's completion handler is NAMES, which lets completion/complete offer values
		// for the name variable.
		McpSyncResourceTemplate hello = McpSyncResourceTemplate
			.of(McpSchema.ResourceTemplate.builder("example://hello/{name}", "hello").build())
			.withCompletionHandler(NAMES);
		return List.of(new SyncResourceTemplateRegistration(hello,
				McpSyncResource.of((context, request) -> contents(request.uri(),
						"Hello, " + request.uri().substring("example://hello/".length())))));
	}

	/**
	 * Echoes the requested URI back as the content's URI, with the given text.
	 */
	static McpSyncResponse<McpSchema.ReadResourceOutcome> contents(String uri, String text) {
		return McpSyncResponse.result(McpSchema.ReadResourceResult
			.builder(List.of(McpSchema.TextResourceContents.builder(uri, text).build()))
			.build());
	}

	@Bean
	public List<McpSyncPrompt> prompts() {
		McpSchema.PromptArgument name = McpSchema.PromptArgument.builder("name").build();
		// The greeting concatenates the name argument as given; NAMES completes that argument.
		return List.of(McpSyncPrompt.of(McpSchema.Prompt.builder("greet").arguments(List.of(name)).build(),
				(context, request) -> McpSyncResponse.result(McpSchema.GetPromptResult
					.builder(List.of(McpSchema.PromptMessage.builder(McpSchema.Role.USER,
							McpSchema.TextContent.builder("Greet " + request.arguments().get("name")).build())
						.build()))
					.build()))
			.withCompletionHandler(NAMES));
	}

}
