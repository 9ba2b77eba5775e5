package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.feature.McpSyncResource;
import io.modelcontextprotocol.modern.server.feature.McpSyncResourceTemplate;

/**
 * A resource template, with the {@link McpSyncResource} that reads any URI the template matches.
 */
public record SyncResourceTemplateRegistration(McpSyncResourceTemplate template, McpSyncResource resource) {
}
