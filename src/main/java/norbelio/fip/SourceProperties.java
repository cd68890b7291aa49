package norbelio.fip;

import java.io.IOException;

/**
 * The properties kept in the root folder of a source.
 */
public class SourceProperties {
	static final String FILE_NAME = ".fip-source.properties";
	private final String sourceUuid;

	/**
	 * Reads the source UUID from FILE_NAME in root, creating that file on first use.
	 */
	public SourceProperties(String root, String ipaddr) throws IOException {
		sourceUuid = Fip.loadOrCreateUuid(root, ipaddr, FILE_NAME, "sourceUuid");
	}

	public String getSourceUuid() {
		return sourceUuid;
	}
}
