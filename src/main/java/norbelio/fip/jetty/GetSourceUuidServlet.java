/*
 * Answers a GET with the UUID of a source directory. The directory comes from the "sourcePath"
 * parameter and the value from SourceProperties. The reply is one plain-text line of the form
 * "uuid=<value>". A blank parameter gives 400, and a failure gives 500 with an HTML error page.
 */
package norbelio.fip.jetty;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.util.StringUtil;

import norbelio.fip.SourceProperties;

public class GetSourceUuidServlet extends HttpServlet {
	private static final long serialVersionUID = 7740516438227840427L;
	/**
	 * Enables tracing of each step to standard output; only the constructor assigns it.
	 */
	private boolean verbose = false;

	public GetSourceUuidServlet(boolean verbose) {
		this.verbose = verbose;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (verbose) {
			System.out.println(getClass().getName()+".doPost()");
			System.out.println(" query: " + request.getQueryString());
		}
		
		// Get the path root
		String root = request.getParameter("sourcePath");
		// Null, empty or all-whitespace values are rejected before any file access and logged with
		// the caller's IP address.
		if (root == null || root.trim().equals("")) {
			String ipaddr = request.getRemoteAddr();
			System.err.println("Missing 'sourcePath' parameter (ipaddr:"+ipaddr+")");
			response.setStatus(400);
			return;
		}
		
		// Generate the source UUID
		try {
			String ipaddr = request.getRemoteAddr();
			// The caller's IP address is passed in along with the root.
			SourceProperties sourceProperties = new SourceProperties(root, ipaddr);
			String uuid = sourceProperties.getSourceUuid();
			if (verbose) System.out.println("  - have source properties");
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.println("uuid="+uuid);
			response.setStatus(200);
			if (verbose) System.out.println("  - reply sent.");
			
		} catch(Exception e) {
			// The stack trace goes to the server log, and the client receives only the escaped
			// exception text.
			System.out.println("Error: " + e.toString());
			e.printStackTrace();
			response.setContentType("text/html");
			response.setStatus(500);
			PrintWriter writer = response.getWriter();
			writer.println("<h1>getSourceUuid: Error</h1>");
			writer.println("<code>Exception:<br>"+StringUtil.sanitizeXmlString(e.toString())+"</code><br>");
		}
		
	}

}
