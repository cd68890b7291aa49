/*
 * Starts the embedded Jetty HTTP server. It refuses to run as root, reads an optional "-v" flag
 * and a port from the command line, and maps the transfer servlets onto fixed paths under "/". The
 * main thread then blocks until the server stops.
 */
package norbelio.fip.jetty;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import norbelio.fip.Fip;

public class FipJettyServer
{
    public static void main(String[] args) throws Exception
    {
    	// Not allowed to run as root.
    	String currentUser = System.getProperty("user.name");
    	// The check uses the "user.name" system property, trimmed, so "root " also counts as root.
    	if (currentUser != null && currentUser.trim().equals("root")) {
    		System.err.println("Fatal Error: Fip commands may not be run as root.");
    		System.err.println("Exiting now.");
    		System.exit(1);
    	}
    	
		// Settings
    	int argPos = 0;
		boolean verbose = false;
		// "-v" is taken as a flag only when another argument follows it, so a lone "-v" falls
		// through to the usage message.
		if (args.length > 1 && args[0].equals("-v")) {
			verbose = true;
			argPos++;
		}

		// Need the port number
		if (args.length - argPos != 1){
			System.err.println("usage: fipserver [-v] port");
			System.exit(1);
		}
		int port = 0;
		try {
			port = Integer.parseInt(args[argPos]);
		} catch (java.lang.NumberFormatException e) {
			// port will be zero.
		}
		// A non-numeric port stays 0 and fails here, like 999 or 65501; 1000 and 65500 are both
		// accepted.
		if (port < 1000 || port > 65500) {
			System.err.println("Invalid port (" + args[argPos] + ")");
			System.exit(1);
		}
		
		// Show the version
		System.out.println("Version: " + Fip.MAJOR_VERSION_NUMBER + "." + Fip.MINOR_VERSION_NUMBER);
		System.out.println("All is good ZZZZ");
		if (verbose) System.out.println("Running in verbose mode");

        Server server = new Server(port);
        addServlets(server, verbose);
        server.start();
        // join() keeps main alive until the server thread ends.
        server.join();
    }

    /**
     * Serve the servlets at their paths.
     */
    static void addServlets(Server server, boolean verbose)
    {
        // None of the servlets use HTTP sessions, so the context is created without session
        // support.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        server.setHandler(context);
        
        // Each servlet gets the same verbose flag. StatusServlet answers both GET and POST, while
        // the others each handle a single method.
        context.addServlet(new ServletHolder(new StatusServlet(verbose)),"/status");

        context.addServlet(new ServletHolder(new GetSourceUuidServlet(verbose)),"/getSourceUuid");
        context.addServlet(new ServletHolder(new StartTransactionServlet(verbose)),"/startTransaction");
        context.addServlet(new ServletHolder(new GetFileListServlet(verbose)),"/getFileList");
        context.addServlet(new ServletHolder(new AskForBatchServlet(verbose)),"/askForBatch");
        context.addServlet(new ServletHolder(new InstallBatchServlet(verbose)),"/installBatch");
    }
}
