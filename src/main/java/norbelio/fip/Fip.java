package norbelio.fip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Version and helpers shared by the FIP server.
 */
public class Fip {
	public static final int MAJOR_VERSION_NUMBER = 1;
	public static final int MINOR_VERSION_NUMBER = 0;

	/**
	 * Zip the first length bytes of buffer, as the single entry "data".
	 */
	public static byte[] zipIt(byte[] buffer, int length) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The zip must be closed before toByteArray, since closing writes the end of the zip;
		// without it the bytes would not unzip.
		try (ZipOutputStream zip = new ZipOutputStream(os)) {
			zip.putNextEntry(new ZipEntry("data"));
			// Only the first length bytes are written, so a buffer larger than the data can be
			// passed as is.
			zip.write(buffer, 0, length);
			zip.closeEntry();
		}
		return os.toByteArray();
	}

	/**
	 * Return the contents of one entry of a zip.
	 */
	public static byte[] unzipIt(InputStream in, String entryName) throws IOException {
		ZipInputStream zip = new ZipInputStream(in);
		// Entries before the wanted one are skipped, and the first entry with a matching name
		// wins.
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
			if (entry.getName().equals(entryName)) {
				// readAllBytes stops at the end of the current entry, not the end of the stream.
				return zip.readAllBytes();
			}
		}
		// Also reached for a zip with no entries at all.
		throw new IOException("Zip has no entry '" + entryName + "'");
	}

	static Properties loadProperties(File file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file)) {
			properties.load(reader);
		}
		return properties;
	}

	static void storeProperties(File file, Properties properties) throws IOException {
		try (Writer writer = new FileWriter(file)) {
			properties.store(writer, null);
		}
	}

	/**
	 * Read a UUID from a properties file in the root folder, creating the file
	 * with a new random UUID the first time.
	 */
	static String loadOrCreateUuid(String root, String ipaddr, String fileName, String key) throws IOException {
		// The ipaddr is only used in the error message.
		if (!new File(root).isDirectory()) {
			throw new IOException("Not a directory: " + root + " (ipaddr:" + ipaddr + ")");
		}
		File file = new File(root, fileName);
		// A missing file counts as empty, and it is written only if the key is then absent.
		Properties properties = file.exists() ? loadProperties(file) : new Properties();
		String uuid = properties.getProperty(key);
		// A file that lacks this key is rewritten with the key added, keeping its other
		// properties.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			properties.setProperty(key, uuid);
			storeProperties(file, properties);
		}
		return uuid;
	}
}
