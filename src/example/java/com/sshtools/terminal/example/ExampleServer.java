package com.sshtools.terminal.example;

import com.sshtools.terminal.web.AbstractWebTerminalController;
import com.sshtools.terminal.web.WebContextListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.websocket.server.ServerContainer;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer;

/**
 * Runs every terminal of the library in Jetty on 127.0.0.1 against a local command.
 * Arguments: the port (8080) and the command (/bin/sh).
 */
public class ExampleServer {

	/**
	 * The command for every terminal; start replaces it, so servers started in one JVM all use the
	 * last one given.
	 */
	private static String command = "/bin/sh";

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "/bin/sh").join();
	}

	public static String getCommand() {
		return command;
	}

	/**
	 * Starts the server; port 0 takes a free one.
	 */
	public static Server start(int port, String command) throws Exception {
		ExampleServer.command = command;
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		// SESSIONS turns on HTTP sessions, which ExampleSession needs to keep one terminal per
		// browser session.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		setFromProperty(context.getInitParams(), "maxPollAge");
		context.addEventListener(new WebContextListener());
		ServletHolder term = context.addServlet(ExampleController.class, "/term/*");
		setFromProperty(term.getInitParameters(), "refreshInterval");
		setFromProperty(term.getInitParameters(), "slowRefreshInterval");
		setFromProperty(term.getInitParameters(), "keyDelay");
		context.addServlet(StyleServlet.class, "/term/t.css");
		context.addServlet(ExampleBasicServlet.class, "/basic/*");
		ServerContainer container = WebSocketServerContainerInitializer.configureContext(context);
		container.addEndpoint(ExampleServerSideEndpoint.class);
		container.addEndpoint(ExampleClientSideEndpoint.class);
		server.setHandler(context);
		server.start();
		return server;
	}

	private static void setFromProperty(Map<String, String> params, String name) {
		if (System.getProperty(name) != null) {
			params.put(name, System.getProperty(name));
		}
	}

	/**
	 * Serves the style sheet that lies beside the library's scripts.
	 */
	public static class StyleServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.setContentType("text/css");
			InputStream in = AbstractWebTerminalController.class.getResourceAsStream("t.css");
			try {
				IOUtils.copy(in, resp.getOutputStream());
			} finally {
				in.close();
			}
		}
	}
}
