/*
 * Immutable reply a destination gives when a transaction starts: the txId, destinationUuid and
 * salt that the source must echo in its batch header.
 */
package norbelio.fip;

/**
 * What a destination replies when a transaction starts.
 */
public class NewTransactionReply {
	private final String txId;
	private final String destinationUuid;
	private final String salt;

	NewTransactionReply(String txId, String destinationUuid, String salt) {
		this.txId = txId;
		this.destinationUuid = destinationUuid;
		this.salt = salt;
	}

	public String getTxId() {
		return txId;
	}

	public String getDestinationUuid() {
		return destinationUuid;
	}

	public String getSalt() {
		return salt;
	}
}
