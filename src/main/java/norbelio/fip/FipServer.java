/*
 * Does the file work of FIP for a folder used as a source or as a destination. A destination first
 * calls destination_startNewTransaction, which makes a ".fip-inprogress-" folder holding a fresh
 * salt. A source then builds a batch with source_getRequestedUpdates, echoing destinationUuid,
 * txId and salt in its header. destination_installBatchOfFiles checks that header against the
 * destination's own UUID and stored salt, stages the files in the transaction folder, moves them
 * into place and renames the folder complete; abortTransaction renames it aborted instead. All
 * transaction state lives in folder names and transaction.properties, so the object holds no
 * fields.
 */
package norbelio.fip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The work behind the servlets, for a folder used as a source or as a destination.
 */
public class FipServer {
	/**
	 * Name of the file inside each transaction folder that holds sourceUuid, salt and ipaddr.
	 */
	private static final String TRANSACTION_PROPERTIES = "transaction.properties";
	/**
	 * Example: epoch millis 1577934245000 gives "20200102-030405-000". The text is fixed width and
	 * in UTC, so comparing txIds as strings orders them by time.
	 */
	private static final DateTimeFormatter TXID_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS").withZone(ZoneOffset.UTC);

	/**
	 * List the files under path, leaving out FIP's own files.
	 */
	public FipList getFileList(String path, boolean isDestination, String ipaddr) throws IOException {
		File root = new File(path);
		if (!root.isDirectory()) {
			throw new IOException("Not a directory: " + path + " (ipaddr:" + ipaddr + ")");
		}
		FipList list = new FipList(path);
		// Starts with an empty prefix, so paths come out as "sub/b.txt", joined with '/' whatever
		// the platform separator.
		addFiles(list, root, "", isDestination);
		return list;
	}

	private void addFiles(FipList list, File dir, String relativeDir, boolean isDestination) {
		File[] files = dir.listFiles();
		// Sorting by path name makes the listing order repeatable.
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName();
			// Exclusions apply only at the root, where relativeDir is empty. Both properties files
			// are always skipped, but transaction folders are skipped only on a destination, so on
			// a source they are listed.
			if (relativeDir.isEmpty() && (name.equals(SourceProperties.FILE_NAME) || name.equals(DestinationProperties.FILE_NAME)
					|| (isDestination && file.isDirectory() && Arrays.stream(TransactionStatus.values()).anyMatch(s -> name.startsWith(s.getPrefix()))))) {
				continue;
			}
			if (file.isDirectory()) {
				addFiles(list, file, relativeDir + name + "/", isDestination);
			} else {
				list.add(relativeDir + name, file.length(), file.lastModified());
			}
		}
	}

	/**
	 * Start a transaction on a destination: its folder holds the transaction's properties
	 * and, while a batch is installed, the files of the batch.
	 */
	public NewTransactionReply destination_startNewTransaction(String sourceUuid, String destinationRoot, String ipaddr) throws IOException {
		String destinationUuid = new DestinationProperties(destinationRoot, ipaddr).getDestinationUuid();
		// Random salt that the source must echo back in the batch header for the install to be
		// accepted.
		String salt = UUID.randomUUID().toString();

		// The txId is the start time, moved on until no transaction has it.
		String txId;
		File folder;
		// Example: if two starts fall in the same millisecond, the second finds the first's folder
		// and tries the next millisecond.
		for (long time = System.currentTimeMillis(); ; time++) {
			txId = TXID_FORMAT.format(Instant.ofEpochMilli(time));
			folder = transactionFolder(destinationRoot, TransactionStatus.IN_PROGRESS, txId);
			// All three statuses are checked, so a txId that already completed or was aborted is
			// never given out again.
			if (isUsed(destinationRoot, txId)) {
				continue;
			}
			// mkdir returning false while the folder exists means another caller took this txId
			// between the check and mkdir, so the loop moves on; false with no folder is a real
			// failure.
			if (folder.mkdir()) {
				break;
			}
			if (!folder.exists()) {
				throw new IOException("Cannot create transaction folder in " + destinationRoot + " (ipaddr:" + ipaddr + ")");
			}
		}
		Properties properties = new Properties();
		properties.setProperty("sourceUuid", sourceUuid);
		properties.setProperty("salt", salt);
		properties.setProperty("ipaddr", ipaddr);
		// Written after the folder exists; destination_installBatchOfFiles reads the salt back
		// from this file.
		Fip.storeProperties(new File(folder, TRANSACTION_PROPERTIES), properties);
		return new NewTransactionReply(txId, destinationUuid, salt);
	}

	private static boolean isUsed(String destinationRoot, String txId) {
		for (TransactionStatus status : TransactionStatus.values()) {
			if (transactionFolder(destinationRoot, status, txId).exists()) {
				return true;
			}
		}
		return false;
	}

	private static File transactionFolder(String destinationRoot, TransactionStatus status, String txId) {
		return new File(destinationRoot, status.getPrefix() + txId);
	}

	/**
	 * Build the batch of updates that a destination requested from this source.
	 */
	public FipBatchOfUpdates source_getRequestedUpdates(String path, FipRequestList list, String destinationUuid, String txId, String salt, String ipaddr) throws IOException {
		// Built only for its checks: it throws if path is not a directory and creates the source
		// UUID file on first use. The value itself is discarded.
		new SourceProperties(path, ipaddr);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Header order must match the three reads in destination_installBatchOfFiles.
		out.writeUTF(destinationUuid);
		out.writeUTF(txId);
		out.writeUTF(salt);
		for (String relativePath : list.getPaths()) {
			File file = new File(path, relativePath);
			// A missing path or a directory gives false, which becomes a delete record on the
			// destination.
			boolean isFile = file.isFile();
			out.writeBoolean(isFile);
			out.writeUTF(relativePath);
			if (isFile) {
				out.writeLong(file.lastModified());
				byte[] content = Files.readAllBytes(file.toPath());
				// Each file is read whole into memory. writeUTF throws if an encoded path exceeds
				// 65535 bytes.
				out.writeInt(content.length);
				out.write(content);
			}
		}
		out.flush();
		return new FipBatchOfUpdates(bytes.toByteArray());
	}

	/**
	 * Install a batch of updates on this destination. The files are first written into
	 * the transaction folder, and only moved into place once the whole batch has been read.
	 */
	public void destination_installBatchOfFiles(String path, String txId, FipBatchOfUpdates batch, String ipaddr) throws IOException {
		// Only an in-progress folder is accepted; a completed or aborted txId fails here.
		File folder = transactionFolder(path, TransactionStatus.IN_PROGRESS, txId);
		if (!folder.isDirectory()) {
			throw new IOException("No transaction " + txId + " in progress in " + path + " (ipaddr:" + ipaddr + ")");
		}
		Properties properties = Fip.loadProperties(new File(folder, TRANSACTION_PROPERTIES));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(batch.getBuffer(), 0, batch.getLength()));
		// The reads short-circuit, and a mismatch throws before any file is written or moved.
		if (!in.readUTF().equals(new DestinationProperties(path, ipaddr).getDestinationUuid())
				|| !in.readUTF().equals(txId) || !in.readUTF().equals(properties.getProperty("salt"))) {
			throw new IOException("Batch does not match transaction " + txId + " in " + path + " (ipaddr:" + ipaddr + ")");
		}

		// Read the whole batch, keeping each file in the transaction folder (null for a delete).
		Map<String, File> updates = new LinkedHashMap<>();
		// available() on a byte array stream is the count of unread bytes, so the loop ends at the
		// buffer's end; a truncated record throws EOFException instead.
		while (in.available() > 0) {
			boolean isFile = in.readBoolean();
			String relativePath = in.readUTF();
			File staged = null;
			if (isFile) {
				long lastModified = in.readLong();
				byte[] content = new byte[in.readInt()];
				in.readFully(content);
				// Named by record index, so staged names never clash, whatever the relative paths.
				staged = new File(folder, "file-" + updates.size());
				Files.write(staged.toPath(), content);
				// The staged copy is given the source's time before it is moved.
				staged.setLastModified(lastModified);
			}
			// LinkedHashMap keeps request order. A path repeated in the batch keeps its first
			// position but takes the last record.
			updates.put(relativePath, staged);
		}

		// Move the files into place, and do the deletes.
		for (Map.Entry<String, File> update : updates.entrySet()) {
			File target = new File(path, update.getKey());
			if (update.getValue() == null) {
				target.delete();
			} else {
				// Creates missing folders such as "sub" on the destination.
				target.getParentFile().mkdirs();
				Files.move(update.getValue().toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Renamed only after every move and delete; if one throws, the folder stays in progress.
		renameTransaction(path, txId, TransactionStatus.COMPLETE);
	}

	public void abortTransaction(String path, String txId) throws IOException {
		renameTransaction(path, txId, TransactionStatus.ABORTED);
	}

	private static void renameTransaction(String path, String txId, TransactionStatus status) throws IOException {
		// renameTo returns false when no in-progress folder exists, so this also checks that the
		// transaction is still open.
		if (!transactionFolder(path, TransactionStatus.IN_PROGRESS, txId).renameTo(transactionFolder(path, status, txId))) {
			throw new IOException("No transaction " + txId + " in progress in " + path + " to mark " + status.getDescription());
		}
	}
}
