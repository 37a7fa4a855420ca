/*
 * Records when each terminal session last polled and runs a daemon watchdog thread that logs
 * sessions idle longer than maxPollAge. seen stamps a session, close drops it, and
 * contextDestroyed ends the loop. The constructor publishes itself for getInstance.
 */
package com.sshtools.terminal.web;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class WebContextListener implements ServletContextListener, Runnable {

	/**
	 * Concurrent map so the watchdog can iterate while request threads call seen or close.
	 */
	private Map<AbstractWebTerminalSession, Long> map = new ConcurrentHashMap<AbstractWebTerminalSession, Long>();
	private long maxPollAge;
	private boolean run;
	private Thread watchdogThread;
	private ServletContext context;

	private static WebContextListener instance;

	public WebContextListener() {
		instance = this;
	}

	public void contextInitialized(ServletContextEvent sce) {
		context = sce.getServletContext();
		run = true;
		// Milliseconds from a context init parameter, default 20000; a non-numeric value makes
		// parseLong throw during startup.
		maxPollAge = getLongOrDefault(sce.getServletContext(), "maxPollAge", 20000);
		watchdogThread = new Thread(this, "TerminalSessionWatchdog");
		watchdogThread.setDaemon(true);
		watchdogThread.start();

	}

	public static WebContextListener getInstance() {
		return instance;
	}

	public void seen(AbstractWebTerminalSession session) {
		map.put(session, new Long(System.currentTimeMillis()));
	}

	public void close(AbstractWebTerminalSession session) {
		map.remove(session);
	}

	public void contextDestroyed(ServletContextEvent sce) {
		run = false;
		watchdogThread.interrupt();
	}

	@Override
	public void run() {
		try {
			while (run) {
				long now = System.currentTimeMillis();
				for (Map.Entry<AbstractWebTerminalSession, Long> en : map.entrySet()) {
					AbstractWebTerminalSession t = en.getKey();
					Long lastSeen = en.getValue();
					// With lastSeen 1000 and maxPollAge 20000, now 21001 is logged but 21000 is
					// not; the entry stays, so it is logged again each pass.
					if (now > lastSeen.longValue() + maxPollAge) {
						// Only logged; the terminal itself is not closed here
						context.log("Not seen " + t.toString() + " for a while, closing the terminal");
					}
				}
				// Sleeping a full maxPollAge means idleness may be noticed up to twice that age
				// after the last poll.
				Thread.sleep(maxPollAge);
			}
		} catch (InterruptedException e) {
		}
	}

	private long getLongOrDefault(ServletContext ctx, String name, long defaultValue) {
		String val = ctx.getInitParameter(name);
		if (val == null) {
			return defaultValue;
		}
		return Long.parseLong(val);
	}
}
