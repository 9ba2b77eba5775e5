package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResource;

/**
 * A resource as resources/list shows it, with the {@link McpAsyncResource} that reads it.
 */
public record AsyncResourceRegistration(McpSchema.Resource listing, McpAsyncResource resource) {
}
