package org.springframework.ai.mcp.server.common.autoconfigure.properties;

import org.jspecify.annotations.Nullable;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the MCP server, under {@code spring.ai.mcp.server}: who it says it is, which
 * flavour of primitives it serves, and which primitives it serves at all.
 */
@ConfigurationProperties("spring.ai.mcp.server")
public class McpServerProperties {

	private String name = "mcp-server";

	private String version = "1.0.0";

	private @Nullable String instructions;

	private ApiType type = ApiType.SYNC;

	private final Capabilities capabilities = new Capabilities();

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return this.version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public @Nullable String getInstructions() {
		return this.instructions;
	}

	public void setInstructions(@Nullable String instructions) {
		this.instructions = instructions;
	}

	public ApiType getType() {
		return this.type;
	}

	public void setType(ApiType type) {
		this.type = type;
	}

	public Capabilities getCapabilities() {
		return this.capabilities;
	}

	/**
	 * Whether the server serves sync or async primitives.
	 */
	public enum ApiType {

		SYNC, ASYNC

	}

	/**
	 * The primitives the server serves, each on by default.
	 */
	public static class Capabilities {

		private boolean tool = true;

		private boolean resource = true;

		private boolean prompt = true;

		private boolean completion = true;

		public boolean isTool() {
			return this.tool;
		}

		public void setTool(boolean tool) {
			this.tool = tool;
		}

		public boolean isResource() {
			return this.resource;
		}

		public void setResource(boolean resource) {
			this.resource = resource;
		}

		public boolean isPrompt() {
			return this.prompt;
		}

		public void setPrompt(boolean prompt) {
			this.prompt = prompt;
		}

		public boolean isCompletion() {
			return this.completion;
		}

		public void setCompletion(boolean completion) {
			this.completion = completion;
		}

	}

}
