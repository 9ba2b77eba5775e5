package org.springframework.ai.mcp.example;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpSyncResponse;
import io.modelcontextprotocol.modern.server.feature.McpSyncPrompt;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceTemplate;
import io.modelcontextprotocol.modern.server.feature.McpSyncTool;

import java.util.List;
import java.util.Map;

import org.springframework.ai.mcp.modern.SyncResourceRegistration;
import org.springframework.ai.mcp.modern.SyncResourceTemplateRegistration;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;

/**
 * An example stdio MCP server: two tools, a resource, a resource template whose {@code name}
 * completes, and a prompt, all declared as beans.
 */
@SpringBootApplication
public class ExampleMcpServerApplication {

	public static void main(String[] args) {
		// stdout carries only JSON-RPC; the SDK's stdio threads are daemons, so keep the JVM alive.
		new SpringApplicationBuilder(ExampleMcpServerApplication.class)
			.properties("spring.main.banner-mode=off", "logging.threshold.console=off", "spring.main.keep-alive=true",
					"spring.ai.mcp.server.protocol=MODERN", "spring.ai.mcp.server.stdio=true",
					"spring.ai.mcp.server.name=example")
			.run(args);
	}

	@Bean
	List<McpSyncTool> tools() {
		Map<String, Object> schema = Map.of("type", "object", "properties",
				Map.of("a", Map.of("type", "number"), "b", Map.of("type", "number")));
		return List.of(McpSyncTool.of(McpSchema.Tool.builder("add", schema).description("Adds a and b").build(),
				(context, request) -> text(String.valueOf(((Number) request.arguments().get("a")).doubleValue()
						+ ((Number) request.arguments().get("b")).doubleValue()))),
				McpSyncTool.of(McpSchema.Tool.builder("time", Map.of("type", "object")).build(),
						(context, request) -> text(java.time.Instant.now().toString())));
	}

	private static McpSyncResponse<McpSchema.CallToolOutcome> text(String text) {
		return McpSyncResponse.result(McpSchema.CallToolResult.builder()
			.addContent(McpSchema.TextContent.builder(text).build())
			.build());
	}

	@Bean
	List<SyncResourceRegistration> resources() {
		return List.of(new SyncResourceRegistration(McpSchema.Resource.builder("example://motd", "motd").build(),
				McpSyncResource.of((context, request) -> contents(request.uri(), "Hello from the example"))));
	}

	@Bean
	List<SyncResourceTemplateRegistration> resourceTemplates() {
		McpSchema.ResourceTemplate template = McpSchema.ResourceTemplate.builder("example://greetings/{name}",
				"greeting").build();
		return List.of(new SyncResourceTemplateRegistration(
				McpSyncResourceTemplate.of(template)
					.withCompletionHandler((context, request) -> McpSchema.CompleteResult
						.of(new McpSchema.CompleteResult.Completion(List.of("alice", "bob")
							.stream()
							.filter(name -> name.startsWith(request.argument().value()))
							.toList()))),
				McpSyncResource.of((context, request) -> contents(request.uri(),
						"Hello, " + request.uri().substring(request.uri().lastIndexOf('/') + 1)))));
	}

	private static McpSyncResponse<McpSchema.ReadResourceOutcome> contents(String uri, String text) {
		return McpSyncResponse.result(McpSchema.ReadResourceResult
			.builder(List.of(McpSchema.TextResourceContents.builder(uri, text).build()))
			.build());
	}

	@Bean
	List<McpSyncPrompt> prompts() {
		return List.of(McpSyncPrompt.of(
				McpSchema.Prompt.builder("greet")
					.arguments(List.of(McpSchema.PromptArgument.builder("name").build()))
					.build(),
				(context, request) -> McpSyncResponse.result(McpSchema.GetPromptResult
					.builder(List.of(McpSchema.PromptMessage.builder(McpSchema.Role.USER,
							McpSchema.TextContent.builder("Greet " + request.arguments().get("name")).build())
						.build()))
					.build())));
	}

}
