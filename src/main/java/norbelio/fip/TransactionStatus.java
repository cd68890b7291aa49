package norbelio.fip;

/**
 * The status of a transaction, shown by the name of its folder in the destination root.
 */
public enum TransactionStatus {
	/**
	 * Each prefix starts with ".fip-" and is followed by the txId. getFileList leaves these
	 * folders out on a destination.
	 */
	IN_PROGRESS(".fip-inprogress-", "in progress"),
	COMPLETE(".fip-complete-", "complete"),
	ABORTED(".fip-aborted-", "aborted");

	private final String prefix;
	private final String description;

	TransactionStatus(String prefix, String description) {
		this.prefix = prefix;
		this.description = description;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getDescription() {
		return description;
	}
}
