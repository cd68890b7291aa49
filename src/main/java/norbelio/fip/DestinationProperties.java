package norbelio.fip;

import java.io.IOException;

/**
 * The properties kept in the root folder of a destination.
 */
public class DestinationProperties {
	static final String FILE_NAME = ".fip-destination.properties";
	private final String destinationUuid;

	/**
	 * Reads the destination UUID from FILE_NAME in root, creating that file on first use.
	 */
	public DestinationProperties(String root, String ipaddr) throws IOException {
		destinationUuid = Fip.loadOrCreateUuid(root, ipaddr, FILE_NAME, "destinationUuid");
	}

	public String getDestinationUuid() {
		return destinationUuid;
	}
}
