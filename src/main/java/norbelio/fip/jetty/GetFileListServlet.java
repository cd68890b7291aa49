/*
 * Answers a GET with the file list for a directory. It reads "path" and an optional
 * "isDestination" flag and asks FipServer for the list. The list is serialised to text, wrapped as
 * a single zip entry named "data" and sent as application/zip. A blank path gives 400, and any
 * failure afterwards gives 500 with an HTML error page.
 */
package norbelio.fip.jetty;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

import norbelio.fip.FipList;
import norbelio.fip.FipServer;

public class GetFileListServlet extends HttpServlet {
	private static final long serialVersionUID = 702411566778031297L;
	/**
	 * Turns on step-by-step tracing to standard output; only the constructor assigns it.
	 */
	private boolean verbose = false;

	public GetFileListServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}
		
		// Get the parameters
		String path = request.getParameter("path");
		// A path of only whitespace is treated as missing.
		if (path == null || path.trim().equals("")) {
			response.setStatus(400);
			return;
		}
		String isDestinationValue = request.getParameter("isDestination");
		// Any value starting with "y" or "Y" counts as yes ("yes", "Y", "yEs"); anything else, or
		// no parameter, means no.
		boolean isDestination = (isDestinationValue != null && isDestinationValue.toUpperCase().startsWith("Y"));
		if (verbose) System.out.println("  - path=" + path);
		if (verbose) System.out.println("  - isDestination=" + (isDestination ? "Y" : "N"));
		
		try {
			FipServer fipServer = new FipServer();
			String ipaddr = request.getRemoteAddr();
			
			// Generate the file list
			FipList filesOnClient = fipServer.getFileList(path, isDestination, ipaddr);
			
			// Return the file list, after serialising and compressing.
			if (verbose) System.out.println("  - have file list");
			response.setContentType("application/zip");
			String sendData = filesOnClient.serialize(false);
			// Encoded with the platform default charset, and the byte count logged below is of
			// this encoded form.
			byte[] byteArray = sendData.getBytes();
			if (verbose) System.out.println("  - serialized file list (" + byteArray.length + " bytes)");
			
			// The zip is built fully in memory so the whole compressed reply can be written in one
			// call.
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			ZipOutputStream zipoutputstream = new ZipOutputStream(os);
	        zipoutputstream.setMethod(ZipOutputStream.DEFLATED);
	        // The entry name "data" is the same name the batch servlets pass to Fip.unzipIt when
	        // reading uploads.
	        addToZip(zipoutputstream, "data", byteArray, byteArray.length);
	        zipoutputstream.close();
	        os.close();
	        
	        byteArray = os.toByteArray();
			if (verbose) System.out.println("  - zipped reply (" + byteArray.length + " bytes)");
	        ServletOutputStream output = response.getOutputStream();
	        output.write(byteArray);
			response.setStatus(200);
			if (verbose) System.out.println("  - reply sent.");

			
		} catch(Exception e) {
			// The exception text is escaped for XML before it goes into the HTML error page.
			System.out.println("Error: " + e.toString());
			e.printStackTrace();
			response.setContentType("text/html");
			response.setStatus(500);
			PrintWriter writer = response.getWriter();
			writer.println("<h1>GetFileListServlet : Error</h1>");
			writer.println("<code>Exception:<br>"+StringUtil.sanitizeXmlString(e.toString())+"</code><br>");
		}
	}
	
	/**
	 * Add a buffer to the zip.
	 * @throws IOException
	 */
	@Deprecated
	private static void addToZip(ZipOutputStream zipoutputstream, String pseudoPath, byte[] data, int len) throws IOException {
        // The size and CRC are set on the entry before it is opened; for a DEFLATED entry
        // ZipOutputStream checks them on closeEntry and throws ZipException if they don't match
        // the len bytes written.
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, len);

        ZipEntry zipentry = new ZipEntry(pseudoPath);
        zipentry.setSize(len);
        // The entry is stamped with the current time.
        zipentry.setTime(System.currentTimeMillis());
        zipentry.setCrc(crc32.getValue());

        zipoutputstream.putNextEntry(zipentry);
        zipoutputstream.write(data, 0, len);
        zipoutputstream.closeEntry();

	}
}
