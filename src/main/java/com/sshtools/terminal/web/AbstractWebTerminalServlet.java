/*
 * Abstract servlet base typed by a VDUDisplay subclass: subclasses turn a request into its display
 * through getWebSession and put their setup in doInit, which the container-invoked init simply
 * calls.
 */
package com.sshtools.terminal.web;

import com.sshtools.terminal.emulation.VDUDisplay;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractWebTerminalServlet<D extends VDUDisplay<?>> extends
		HttpServlet {
	private static final long serialVersionUID = 1L;

	final Log log = LogFactory.getLog(AbstractWebTerminalServlet.class);

	protected abstract D getWebSession(HttpServletRequest req) throws IOException;

	public void init() throws ServletException {
		doInit();
	}

	protected abstract void doInit() throws ServletException;
}
