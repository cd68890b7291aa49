/*
 * Tests the FIP servlets end to end over HTTP. A Jetty server on a loopback port and one HTTP
 * client are shared by all tests, while each test gets fresh source and destination temp folders.
 * Helpers build GETs with URL-encoded paths and multipart POSTs whose binary part is named
 * data.zipped, and they unzip replies whose payload sits in the entry "data". Tests follow the
 * protocol order: start a transaction on the destination, ask the source for a batch echoing the
 * reply's values, then post that batch unchanged to the destination.
 */
package norbelio.fip.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.client.util.MultiPartContentProvider;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import norbelio.fip.Fip;

/**
 * The servlets over HTTP, on a loopback port, as FipJettyServer serves them.
 */
class FipServletsTest {
	private static Server server;
	private static HttpClient client;
	private static String base;

	@TempDir
	Path src;
	@TempDir
	Path dest;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back from the first
		// connector below.
		server = new Server(new InetSocketAddress("127.0.0.1", 0));
		FipJettyServer.addServlets(server, false);
		server.start();
		base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		client = new HttpClient();
		client.start();
	}

	@AfterAll
	static void stop() throws Exception {
		client.stop();
		server.stop();
	}

	private static ContentResponse get(String pathAndQuery) throws Exception {
		return client.GET(base + pathAndQuery);
	}

	private static ContentResponse post(String path, Map<String, String> fields, byte[] zipped) throws Exception {
		MultiPartContentProvider multiPart = new MultiPartContentProvider();
		fields.forEach((name, value) -> multiPart.addFieldPart(name, new StringContentProvider(value), null));
		if (zipped != null) {
			// The file part must be named data.zipped; an install without it gets 400.
			multiPart.addFilePart("data.zipped", "data.zip", new BytesContentProvider(zipped), null);
		}
		// Closing ends the multipart body, which must happen before it is sent.
		multiPart.close();
		return client.newRequest(base + path).method(HttpMethod.POST).content(multiPart).send();
	}

	private static String enc(Object path) {
		// Encoding keeps characters such as '&' intact; without it, "R&D" would split the query
		// into an extra parameter.
		return URLEncoder.encode(path.toString(), StandardCharsets.UTF_8);
	}

	private static String data(ContentResponse response) throws Exception {
		// Status is checked before unzipping, so a failed request shows as a wrong status rather
		// than as a zip error.
		assertEquals(200, response.getStatus());
		return new String(Fip.unzipIt(new ByteArrayInputStream(response.getContent()), "data"), StandardCharsets.UTF_8);
	}

	private static Properties startTransaction(Path destination) throws Exception {
		ContentResponse response = get("/startTransaction?sourceUuid=U1&destinationRoot=" + enc(destination));
		assertEquals(200, response.getStatus());
		Properties reply = new Properties();
		// Parses the reply in properties format, giving the txId, destinationUuid and salt keys
		// that askForBatch reads.
		reply.load(new java.io.StringReader(response.getContentAsString()));
		return reply;
	}

	private static ContentResponse askForBatch(Path source, Properties tx, String requestList) throws Exception {
		byte[] request = requestList.getBytes(StandardCharsets.UTF_8);
		// The request list is zipped whole. Map.of rejects null values, so the transaction reply
		// must hold all three keys.
		return post("/askForBatch", Map.of("sourcePath", source.toString(), "destinationUuid", tx.getProperty("destinationUuid"),
				"txId", tx.getProperty("txId"), "salt", tx.getProperty("salt")), Fip.zipIt(request, request.length));
	}

	private static ContentResponse installBatch(Path destination, String txId, byte[] batch) throws Exception {
		// The batch is the zipped askForBatch reply, passed on without unzipping.
		return post("/installBatch", Map.of("path", destination.toString(), "txId", txId), batch);
	}

	@Test
	void sourceUuidIsKeptInTheSourceFolder() throws Exception {
		String first = get("/getSourceUuid?sourcePath=" + enc(src)).getContentAsString();
		// 36 characters is the canonical text form of a UUID.
		assertTrue(first.matches("uuid=[0-9a-f-]{36}\\s*"), first);
		assertEquals(first, get("/getSourceUuid?sourcePath=" + enc(src)).getContentAsString());
		// The file stores the value under the key sourceUuid, while the reply uses the key uuid.
		assertTrue(Files.readString(src.resolve(".fip-source.properties")).contains(first.trim().replace("uuid=", "sourceUuid=")));

		assertEquals(400, get("/getSourceUuid").getStatus());
		// A missing subfolder gives 500. The body holds the HTML-escaped path followed by the
		// space that starts " (ipaddr:".
		ContentResponse missing = get("/getSourceUuid?sourcePath=" + enc(src.resolve("R&D")));
		assertEquals(500, missing.getStatus());
		assertTrue(missing.getContentAsString().contains("/R&amp;D "), missing.getContentAsString());
	}

	@Test
	void fileListLeavesOutFipFiles() throws Exception {
		Files.createDirectories(dest.resolve("sub"));
		Files.writeString(dest.resolve("sub/b.txt"), "world");
		// A fixed time makes the expected list line exact; its size 5 is the length of "world".
		dest.resolve("sub/b.txt").toFile().setLastModified(1577934245000L);
		// Leaves both properties files and an in-progress transaction folder in dest, so every
		// kind of FIP file is present.
		startTransaction(dest);
		get("/getSourceUuid?sourcePath=" + enc(dest));

		// With isDestination set, only the user's file is left.
		assertEquals("5\t1577934245000\tsub/b.txt\n", data(get("/getFileList?isDestination=Y&path=" + enc(dest))));
		// Without the flag, the transaction folder is listed like any folder, so its
		// transaction.properties shows up.
		assertTrue(data(get("/getFileList?path=" + enc(dest))).contains("/transaction.properties\n"));
		assertEquals(400, get("/getFileList").getStatus());
		assertTrue(get("/getFileList?path=" + enc(dest.resolve("R&D"))).getContentAsString().contains("/R&amp;D "));
	}

	@Test
	void askForBatchHoldsTheRequestedFiles() throws Exception {
		Files.writeString(src.resolve("a.txt"), "hello batch");
		Properties tx = startTransaction(dest);

		// The '#' line is skipped by the request list parser, so only a.txt goes into the batch.
		String batch = data(askForBatch(src, tx, "# not-a-path\na.txt\n"));
		// The header and file record are plain ASCII here, so they can be searched as text.
		assertTrue(batch.contains(tx.getProperty("salt")) && batch.contains("a.txt") && batch.contains("hello batch"), batch);
		assertFalse(batch.contains("not-a-path"), batch);

		// Missing destinationUuid, txId and salt give 400, as does a part that is not a zip.
		assertEquals(400, post("/askForBatch", Map.of("sourcePath", src.toString()), Fip.zipIt(new byte[0], 0)).getStatus());
		assertEquals(400, post("/askForBatch", Map.of("sourcePath", src.toString(), "destinationUuid", "D", "txId", "T", "salt", "S"),
				"not a zip".getBytes()).getStatus());
	}

	@Test
	void copiesAFolderThroughAllSixPaths() throws Exception {
		Files.createDirectories(src.resolve("sub"));
		Files.writeString(src.resolve("sub/new.txt"), "new file");
		src.resolve("sub/new.txt").toFile().setLastModified(1577934245000L);
		Files.writeString(src.resolve("changed.txt"), "after");
		Files.writeString(dest.resolve("changed.txt"), "before");
		Files.writeString(dest.resolve("gone.txt"), "deleted from source");

		assertEquals(200, get("/getSourceUuid?sourcePath=" + enc(src)).getStatus());
		Properties tx = startTransaction(dest);
		// Sorted listing: changed.txt, then sub/new.txt; the root properties file is left out.
		String sourceList = data(get("/getFileList?path=" + enc(src)));
		data(get("/getFileList?isDestination=Y&path=" + enc(dest)));
		// Lines of the source's file list are sent back as they are, after a blank line.
		String requestList = "\n" + sourceList + "gone.txt\n";
		byte[] batch = askForBatch(src, tx, requestList).getContent();
		assertEquals(200, installBatch(dest, tx.getProperty("txId"), batch).getStatus());

		assertEquals("new file", Files.readString(dest.resolve("sub/new.txt")));
		assertEquals(1577934245000L, dest.resolve("sub/new.txt").toFile().lastModified());
		assertEquals("after", Files.readString(dest.resolve("changed.txt")));
		assertFalse(Files.exists(dest.resolve("gone.txt")));
		String status = get("/status?root=" + enc(dest)).getContentAsString();
		// "1.0" comes from the major and minor version numbers.
		assertTrue(status.startsWith("FIP version 1.0\nDestination UUID: " + tx.getProperty("destinationUuid") + "\n"), status);
		assertTrue(status.contains("   " + tx.getProperty("txId") + "  complete\n"), status);
	}

	@Test
	void mismatchedBatchAbortsAndLeavesTheDestinationUntouched() throws Exception {
		Files.writeString(src.resolve("a.txt"), "after");
		Files.writeString(dest.resolve("a.txt"), "before");
		Properties first = startTransaction(dest);
		// A second start in the same millisecond is moved on by one, and the fixed-width UTC txIds
		// compare in time order, so second sorts after first.
		Properties second = startTransaction(dest);
		assertTrue(first.getProperty("txId").compareTo(second.getProperty("txId")) < 0);
		// Both starts reuse the destination UUID stored in dest.
		assertEquals(first.getProperty("destinationUuid"), second.getProperty("destinationUuid"));

		// The source echoes "wrong" as the salt, so the destination's check against its stored
		// salt fails.
		second.setProperty("salt", "wrong");
		assertEquals(500, installBatch(dest, second.getProperty("txId"), askForBatch(src, second, "a.txt\n").getContent()).getStatus());
		// An unknown txId fails before the header is read, because no in-progress folder exists
		// for it.
		assertEquals(500, installBatch(dest, "no-such-tx", askForBatch(src, first, "a.txt\n").getContent()).getStatus());

		// Both failures happen before staging, so no file is moved.
		assertEquals("before", Files.readString(dest.resolve("a.txt")));
		String status = get("/status?root=" + enc(dest)).getContentAsString();
		// After the failed install, second is expected to show as aborted while first stays in
		// progress, listed in txId order.
		assertTrue(status.endsWith("   " + first.getProperty("txId") + "  in progress\n   " + second.getProperty("txId") + "  aborted\n"), status);
	}

	@Test
	void destinationRequestsWithoutTheirPartsAreRefused() throws Exception {
		assertEquals(400, get("/startTransaction?sourceUuid=U1").getStatus());
		assertEquals(400, get("/startTransaction?destinationRoot=" + enc(dest)).getStatus());
		assertTrue(get("/startTransaction?sourceUuid=U1&destinationRoot=" + enc(dest.resolve("R&D"))).getContentAsString().contains("/R&amp;D "));
		// A form-encoded body with no multipart file part gets 400.
		assertEquals(400, client.newRequest(base + "/installBatch").method(HttpMethod.POST)
				.content(new StringContentProvider("path=" + enc(dest)), "application/x-www-form-urlencoded").send().getStatus());
		assertEquals(400, installBatch(dest, "T", null).getStatus());
		assertEquals(400, get("/status").getStatus());
		// An unknown root gives 404 here, where other paths give 500 for a missing folder.
		assertEquals(404, get("/status?root=" + enc(new File(dest.toFile(), "missing"))).getStatus());
	}
}
