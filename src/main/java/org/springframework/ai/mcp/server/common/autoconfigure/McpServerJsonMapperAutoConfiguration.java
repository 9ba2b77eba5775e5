package org.springframework.ai.mcp.server.common.autoconfigure;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

import tools.jackson.databind.json.JsonMapper;

/**
 * Provides the {@code mcpServerJsonMapper} that the MCP server and its transports read and write
 * JSON with. An application bean of that name replaces it.
 */
@AutoConfiguration
public class McpServerJsonMapperAutoConfiguration {

	// A plain mapper, as the SDK itself uses.
	@Bean
	@ConditionalOnMissingBean(name = "mcpServerJsonMapper")
	public JsonMapper mcpServerJsonMapper() {
		return JsonMapper.builder().build();
	}

}
