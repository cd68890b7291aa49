/*
 * Serves one step of a file transfer from the source side. The step receives a compressed list of
 * requested files and returns a compressed batch of updates. A multipart POST supplies four text
 * fields (sourcePath, destinationUuid, txId, salt) and a "data.zipped" file part. The servlet
 * unzips the part's "data" entry and parses it into a FipRequestList. FipServer builds the batch
 * of updates from the list, and the servlet zips that batch and sends it as the response body. A
 * missing part or any failure ends with status 400.
 */
package norbelio.fip.jetty;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

import norbelio.fip.Fip;
import norbelio.fip.FipBatchOfUpdates;
import norbelio.fip.FipRequestList;
import norbelio.fip.FipServer;

public class AskForBatchServlet extends HttpServlet {
	private static final long serialVersionUID = 1835124012475031913L;
	/**
	 * When true, each step of the request is traced to standard output; only the constructor
	 * assigns it.
	 */
	private boolean verbose = false;

	public AskForBatchServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The streaming upload API hands out parts in arrival order, so each part's value is read
		// while the iterator is on it.
		ServletFileUpload upload = new ServletFileUpload();
		String path = null;
		String destinationUuid = null;
		String txId = null;
		String salt = null;
		byte[] compressed = null;

		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}
		String ipaddr = request.getRemoteAddr();

		// Pick up the parts of the POST
		try {
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				InputStream stream = item.openStream();
				// Form fields with other names, and file parts not named "data.zipped", are passed
				// over without being read.
				if (item.isFormField()) {
					if (name.equals("sourcePath")) {
						path = Streams.asString(stream);
					} else if (name.equals("destinationUuid")) {
						destinationUuid = Streams.asString(stream);
					} else if (name.equals("txId")) {
						txId = Streams.asString(stream);
					} else if (name.equals("salt")) {
						salt = Streams.asString(stream);
					}
				} else if (name.equals("data.zipped")) {
					
					byte[] arr = new byte[100 * 1024];   // Read up to 100k at a time
					InputStream inputStream = item.openStream();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Copies the part in chunks of at most 102400 bytes until read returns -1; a
					// 250000-byte upload arrives as 102400 + 102400 + 45200 or in smaller pieces.
					while (true) {
						int len = inputStream.read(arr);
						if (len < 0) {
							break;
						}
						if (verbose) System.out.println("  - part read of data.zipped: " + len + " bytes");
						byteArrayOutputStream.write(arr, 0, len);
					}
					compressed = byteArrayOutputStream.toByteArray();
				}
			}
			
		} catch(Exception e) {
			// Ignore - missing parts are reported below
		}
		// The checks run in this order, so only the first missing item is logged. A parse error
		// part-way through leaves the later fields null and lands here as a 400.
		if (compressed == null) {
			System.err.println("Missing data.zip in request POST (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (path == null) {
			System.err.println("Missing path parameter in request POST (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (destinationUuid == null) {
			System.err.println("Missing destinationUuid parameter in request POST (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (txId == null) {
			System.err.println("Missing txId parameter in request POST (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (salt == null) {
			System.err.println("Missing salt parameter in request POST (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (verbose) System.out.println("  - have required parameters");

		
		// Have the required parameters, so generate the requested transaction
		try {
			if (verbose) System.out.println("  - have required parameters");
			// unzip the data.
			byte[] byteArr = Fip.unzipIt(new ByteArrayInputStream(compressed), "data");
			if (verbose) System.out.println("  - unzipped data is " + byteArr.length + " bytes");
			
			// Read the file list
			String reply = new String(byteArr);
			BufferedReader in = new BufferedReader(new StringReader(reply));
			FipRequestList requestList = FipRequestList.deserialize(in);
			if (verbose) System.out.println("  - have file list: " + requestList.size() + " records");
			
			// Generate the batch of required updates
			FipServer fipServer = new FipServer();
			// The caller's IP address is passed on with the parameters.
			FipBatchOfUpdates updates = fipServer.source_getRequestedUpdates(path, requestList, destinationUuid, txId, salt, ipaddr);
			if (verbose) System.out.println("  - have required updates");
			
			// Send the reply back.
			byte[] compressedReply = Fip.zipIt(updates.getBuffer(), updates.getLength());
			if (verbose) System.out.println("  - zipped reply is " + compressedReply.length + " bytes");
			response.setContentType("application/zip");
			response.setStatus(200);
			response.getOutputStream().write(compressedReply);

			if (verbose) System.out.println("  - sent reply.");
			return;
		} catch (Exception e) {
			System.err.println(e.toString());
			response.setStatus(400);
		}
	}

}
