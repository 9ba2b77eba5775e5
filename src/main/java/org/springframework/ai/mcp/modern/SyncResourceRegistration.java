package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.feature.McpSyncResource;

/**
 * A resource as resources/list shows it, with the {@link McpSyncResource} that reads it.
 */
public record SyncResourceRegistration(McpSchema.Resource listing, McpSyncResource resource) {
}
