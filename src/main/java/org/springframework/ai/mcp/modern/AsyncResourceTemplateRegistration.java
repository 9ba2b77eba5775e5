package org.springframework.ai.mcp.modern;

import io.modelcontextprotocol.modern.server.feature.McpAsyncResource;
import io.modelcontextprotocol.modern.server.feature.McpAsyncResourceTemplate;

/**
 * A resource template, with the {@link McpAsyncResource} that reads any URI the template matches.
 */
public record AsyncResourceTemplateRegistration(McpAsyncResourceTemplate template, McpAsyncResource resource) {
}
