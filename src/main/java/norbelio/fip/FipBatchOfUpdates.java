package norbelio.fip;

/**
 * A batch of updates from a source to a destination: a header (destinationUuid, txId, salt),
 * then for each requested path either a file record (true, path, last-modified, length, bytes)
 * or a delete record (false, path), written with DataOutputStream.
 */
public class FipBatchOfUpdates {
	/**
	 * Holds the given array as is, and getLength is always the whole array.
	 */
	private final byte[] buffer;

	public FipBatchOfUpdates(byte[] data) {
		this.buffer = data;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public int getLength() {
		return buffer.length;
	}
}
