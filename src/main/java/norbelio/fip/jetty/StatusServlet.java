/*
 * Reports on a destination directory as plain text: the FIP version, the destination UUID and one
 * line per transaction folder. Transactions are found by listing the directory named by "root".
 * Each subfolder whose name starts with a TransactionStatus prefix is collected with that status.
 * The lines are sorted by transaction id before they are written. GET and POST behave the same
 * way.
 */
package norbelio.fip.jetty;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

import norbelio.fip.DestinationProperties;
import norbelio.fip.Fip;
import norbelio.fip.TransactionStatus;

/**
 * This servlet returns status information about a destination.
 *
 */
public class StatusServlet extends HttpServlet {
	private static final long serialVersionUID = -6582861225945098198L;
	/**
	 * Enables tracing to standard output; only the constructor assigns it.
	 */
	private boolean verbose = false;

	public StatusServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly as GET.
		doGet(request, response);
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}

		// Get the required parameters
		String destinationRoot = request.getParameter("root");
		// Null, empty or blank values get 400, while a root that exists but is not a directory
		// gets 404.
		if (destinationRoot == null || destinationRoot.trim().equals("")) {
			System.err.println("Missing 'root' parameter");
			response.setStatus(400);
			return;
		}
		File file = new File(destinationRoot);
		if (!file.isDirectory()) {
			System.err.println("Invalid 'root' parameter - not a directory");
			response.setStatus(404);
			return;
		}
		if (verbose) System.out.println("  - have required parameters");
		
		// Get the transaction information, and return it.
		Vector<TransactionReportLine> list = new Vector<>();
		try {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.println("FIP version " + Fip.MAJOR_VERSION_NUMBER + "." + Fip.MINOR_VERSION_NUMBER);
			String ipaddr = request.getRemoteAddr();
			// The UUID is read through DestinationProperties using the root and the caller's IP
			// address.
			DestinationProperties destinationProperties = new DestinationProperties(destinationRoot, ipaddr);
			String destinationUuid = destinationProperties.getDestinationUuid();
			writer.println("Destination UUID: " + destinationUuid);
			
			// Loop through the entries in the destination folder, adding
			// each transaction folder to the report.
			File dir = new File(destinationRoot);
			// Plain files are skipped, and only direct subfolders of the root are examined.
			for (File f : dir.listFiles()) {
				if (f.isDirectory()) {
					String name = f.getName();
					// Every status prefix is tested, so a folder whose name starts with two
					// different prefixes adds two report lines.
					for (TransactionStatus s : TransactionStatus.values()) {
						String prefix = s.getPrefix();
						if (name.startsWith(prefix)) {
							// The id is whatever follows the prefix; a folder named exactly as a
							// prefix yields an empty txId.
							String txId = name.substring(prefix.length());
							TransactionReportLine record = new TransactionReportLine(txId, s);
							list.add(record);
						}
					}
				}
			}
			
			// Sort the report
			Collections.sort(list);
			
			// Output the report.
			writer.println("");
			writer.println("Transactions: ");
			for (TransactionReportLine record: list) {
				writer.println("   " + record.getTxId() + "  " + record.getStatus().getDescription());
			}
			
			response.setStatus(200);
			if (verbose) System.out.println("  - reply sent");
		} catch(Exception e) {
			// Output already written to the writer may precede the error page.
			System.out.println("Error: " + e.toString());
			e.printStackTrace();
			response.setContentType("text/html");
			response.setStatus(500);
			PrintWriter writer = response.getWriter();
			writer.println("<h1>StatusServlet : Error</h1>");
			writer.println("<code>Exception:<br>"+StringUtil.sanitizeXmlString(e.toString())+"</code><br>");
		}
	}
    
	/**
	 * One line in the transactions report
	 */
    private class TransactionReportLine implements Comparable<TransactionReportLine> {
    	private String txId;
    	private TransactionStatus status;
		public TransactionReportLine(String txId, TransactionStatus status) {
			this.txId = txId;
			this.status = status;
		}
		public String getTxId() {
			return txId;
		}
		public TransactionStatus getStatus() {
			return status;
		}
		@Override
		public int compareTo(TransactionReportLine o) {
			// String comparison, so ids sort by character codes rather than numerically.
			return txId.compareTo(o.txId);
		}
    }

}
