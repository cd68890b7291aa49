/*
 * Opens a transaction on a destination directory. A GET supplies "sourceUuid" and
 * "destinationRoot", and FipServer creates the transaction with the caller's IP address. The reply
 * is three text lines, "txId=", "destinationUuid=" and "salt=". These carry the same names as the
 * fields AskForBatchServlet requires. A blank parameter gives 400, and a failure gives 500 with an
 * HTML error page.
 */
package norbelio.fip.jetty;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

import norbelio.fip.FipServer;
import norbelio.fip.NewTransactionReply;

public class StartTransactionServlet extends HttpServlet {
	private static final long serialVersionUID = 7625072579743494561L;
	/**
	 * Enables tracing to standard output; only the constructor assigns it.
	 */
	private boolean verbose = false;

	public StartTransactionServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}
		String ipaddr = request.getRemoteAddr();
		
		// Get the sourceUuid
		String sourceUuid = request.getParameter("sourceUuid");
		// sourceUuid is checked first, so a request missing both parameters is logged only for
		// this one.
		if (sourceUuid == null || sourceUuid.trim().equals("")) {
			System.err.println("Error: Missing sourceUuid parameter (ipaddr="+ipaddr+")");
			response.setStatus(400);
			return;
		}
		
		// Get the root
		String destinationRoot = request.getParameter("destinationRoot");
		// The log message names it "root", but the request parameter read is "destinationRoot".
		if (destinationRoot == null || destinationRoot.trim().equals("")) {
			System.err.println("Error: Missing root parameter (ipaddr="+ipaddr+")");
			response.setStatus(400);
			return;
		}
		if (verbose) System.out.println(" - have required parameters");
		
		// Start a new transaction
		try {
			if (verbose) System.out.println(" - starting new transaction");
			FipServer fipServer = new FipServer();
			// All three reply values come from the NewTransactionReply object returned here.
			NewTransactionReply reply = fipServer.destination_startNewTransaction(sourceUuid, destinationRoot, ipaddr);
			if (verbose) System.out.println(" - new transaction is " + reply.getTxId());

			// Send a reply.
			PrintWriter writer = response.getWriter();
			// Each value is written as a name=value line, in the order txId, destinationUuid,
			// salt.
			writer.println("txId=" + reply.getTxId());
			writer.println("destinationUuid=" + reply.getDestinationUuid());
			writer.println("salt=" + reply.getSalt());
			response.setStatus(200);
			if (verbose) System.out.println(" - reply sent.");
		} catch(Exception e) {
			// Any failure from creating the transaction ends here with status 500.
			System.out.println("Error: " + e.toString());
			e.printStackTrace();
			response.setContentType("text/html");
			response.setStatus(500);
			PrintWriter writer = response.getWriter();
			writer.println("<h1>startTransactionServlet : Error</h1>");
			writer.println("<code>Exception:<br>"+StringUtil.sanitizeXmlString(e.toString())+"</code><br>");
		}
	}

}
