/*
 * Handles the destination-side step that receives a batch of updates and installs it. The request
 * must be multipart, carrying "path" and "txId" fields and a "data.zipped" file part. The part's
 * "data" entry is unzipped, wrapped in FipBatchOfUpdates and handed to FipServer for installation
 * under the path and transaction. If installation fails, the transaction is aborted and the reply
 * is 500. A malformed request gives 400, and success gives 200 with a short HTML body.
 */
package norbelio.fip.jetty;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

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
import norbelio.fip.FipServer;

public class InstallBatchServlet extends HttpServlet {
	private static final long serialVersionUID = -6486074204919399022L;
	/**
	 * Enables progress tracing to standard output; only the constructor assigns it.
	 */
	private boolean verbose = false;

	public InstallBatchServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ServletFileUpload upload = new ServletFileUpload();
		String path = null;
		String txId = null;
		byte[] compressed = null;

		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}
		String ipaddr = request.getRemoteAddr();

		// Check it's a multipart request
		boolean isMultipart = ServletFileUpload.isMultipartContent(request);
		if (!isMultipart) {
			System.err.println("Potential hacking attempt - Not a multi-part request (ipaddr:" + ipaddr + ")");
			response.setStatus(400);
			return;
		}

		// Pick up the parts of the POST
		try {
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				InputStream stream = item.openStream();
				// The field here is "path", not the "sourcePath" used by AskForBatchServlet; other
				// names are skipped.
				if (item.isFormField()) {
					if (name.equals("path")) {
						path = Streams.asString(stream);
					} else if (name.equals("txId")) {
						txId = Streams.asString(stream);
					}
				} else if (name.equals("data.zipped")) {
					byte[] arr = new byte[100 * 1024];   // Read up to 100k at a time
					int total = 0;
					InputStream inputStream = item.openStream();
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
					// Reads chunks of up to 102400 bytes until -1, keeping a running total. For
					// example, chunks of 102400 and 30000 show total=102400 and then total=132400.
					// The "\r" rewrites the same console line for each chunk.
					while (true) {
						int len = inputStream.read(arr);
						if (len < 0) {
							break;
						}
						total += len;
						if (verbose) System.out.print("\r  - read part of data.zipped: " + len + " bytes (total=" + total+")           ");
						byteArrayOutputStream.write(arr, 0, len);
					}
					compressed = byteArrayOutputStream.toByteArray();
					if (verbose) System.out.println("\n  - finished reading data.zipped");
				}
			}
		} catch(Exception e) {
			// Ignore - missing parts are reported below
		}
		// The first missing item decides the logged message, and a parse failure surfaces here as
		// a 400 for whichever values were not reached.
		if (compressed == null) {
			System.err.println("Missing data.zip in request POST");
			response.setStatus(400);
			return;
		}
		if (path == null) {
			System.err.println("Missing path parameter in request POST");
			response.setStatus(400);
			return;
		}
		if (txId == null) {
			System.err.println("Missing txId parameter in request POST");
			response.setStatus(400);
			return;
		}
		if (verbose) System.out.println("  - have required parameters");

		// Have the required parameters, so install the batch
		FipServer fipServer = new FipServer();
		try {
			// unzip the data.
			if (verbose) System.out.println("  - zipped buffer is " + compressed.length + " bytes");
			byte[] unzippedData = Fip.unzipIt(new ByteArrayInputStream(compressed), "data");
			if (verbose) System.out.println("  - unzipped buffer is " + unzippedData.length + " bytes");

			// Install the batch of files.
			FipBatchOfUpdates updateBuffer = new FipBatchOfUpdates(unzippedData);
			if (verbose) System.out.println("  - processing updates");
			fipServer.destination_installBatchOfFiles(path, txId, updateBuffer, ipaddr);
			if (verbose) System.out.println("  - complete");
			
		} catch (Exception e) {
			System.err.println("Error installing batch: " + e.toString());

			// Aborting uses the same path and txId; if the abort itself fails, that is only logged
			// and the reply is still 500.
			try {
				fipServer.abortTransaction(path, txId);
			} catch (Exception e2) {
				System.err.println("Cannot abort transaction: " + e2);
			}
			response.setStatus(500);
			return;
		}
		
		// Reached only after the batch installed without an exception.
		response.setContentType("text/html");
        response.setStatus(HttpServletResponse.SC_OK);
        response.getWriter().println("<h1>InstallBatchServlet</h1>");
        
		if (verbose) System.out.println("  - reply sent.");
	}


	
}
