/*
 * Connects a remote terminal transport to an ANSI terminal emulation drawn by a WebDisplay, and
 * reports session events to registered listeners. connect wires three stream pumps: transport
 * input into the emulation, the emulation's outgoing bytes to the transport, and an optional error
 * stream into the emulation. Closing a receiving pump ends the session through disconnect. Every
 * listener event is fired from the newest listener to the oldest. The class also serves as the
 * display's scroll bar, storing the values the display sets and broadcasting each change to scroll
 * listeners.
 */
package com.sshtools.terminal.web;

import com.sshtools.profile.ProfileTransport;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.IOStreamConnector;
import com.sshtools.terminal.emulation.ScrollEvent;
import com.sshtools.terminal.emulation.ScrollListener;
import com.sshtools.terminal.emulation.Terminal;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.TerminalEmulationListener;
import com.sshtools.terminal.emulation.TerminalOutputStream;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.emulation.VDUDisplay;
import com.sshtools.terminal.emulation.VDUScrollBar;
import com.sshtools.terminal.vt.TerminalProtocolTranport;
import com.sshtools.terminal.vt.TerminalUtil;
import com.sshtools.terminal.vt.VirtualTerminal;
import com.sshtools.terminal.vt.VirtualTerminalListener;
import com.sshtools.virtualsession.VirtualSessionListener;
import com.sshtools.virtualsession.VirtualSessionManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class WebVirtualTerminal implements VirtualTerminal<Terminal>, VDUScrollBar {

	private TerminalEmulation emulation;
	private WebDisplay display;
	private InputStream in;
	private InputStream ein;
	private OutputStream out;
	/**
	 * rx and tx are created on every connect; ex exists only when the transport offers an error
	 * stream.
	 */
	private IOStreamConnector tx;
	private IOStreamConnector rx;
	private IOStreamConnector ex;
	/**
	 * The same listener instances are kept so disconnect can remove exactly what connect added.
	 * receiveListener is shared by rx and ex, so closing either one ends the session.
	 */
	private SendIOStreamListener sendListener = new SendIOStreamListener();
	private ReceiveIOStreamListener receiveListener = new ReceiveIOStreamListener();
	private List<VirtualSessionListener> listenerList = new LinkedList<>();
	private ResourceProfile profile;
	private TerminalProtocolTranport transport;
	private List<ScrollListener> scrollListeners = new LinkedList<>();
	/**
	 * Set by the display through the VDUScrollBar methods and read back through the getters.
	 */
	private int scrollMax;
	private int scrollIncr;
	private int scrollVal;
	private int scrollThumb;

	/**
	 * The emulation is built before the display because display.init needs it. Registering this
	 * object as the scroll bar routes the display's scroll state into the scroll fields.
	 */
	public WebVirtualTerminal() throws IOException {
		emulation = new TerminalEmulation("ansi");
		emulation.setAnswerBack("WebTerm");
		// Forwards emulation resizes and window-title changes to the session listeners.
		emulation.addTerminalEmulationListener(new TerminalEmulationListener() {
			public void screenResize(int w, int h, boolean remote) {
				WebVirtualTerminal.this.screenResized(w, h, remote);
			}

			public void windowTitleChanged(String newWindowTitle) {
				fireTitleChanged(newWindowTitle);
			}
		});
		emulation.setBufferSize(300);
		display = new WebDisplay();
		display.init(emulation);
		display.setScrollBar(this);
		display.setCursorBlink(false);
		display.setCursorStyle(0);
		display.setMouseWheelIncrement(1);
		display.setDefaultBackground(VDUColor.BLACK);
		display.setDefaultForeground(VDUColor.GREEN);
		display.setCursorColors(VDUColor.BLACK, VDUColor.YELLOW);
		display.setResizeStrategy(1);
	}

	@Override
	public void init(VirtualSessionManager vsManager) {

	}

	@Override
	public TerminalEmulation getEmulation() {
		return emulation;
	}

	public VDUDisplay getDisplay() {
		return display;
	}

	public void reset() {
		emulation.reset();
		display.redisplay();
	}

	/**
	 * Throws IllegalArgumentException for any transport that is not a TerminalProtocolTranport.
	 */
	public void connect(ProfileTransport<Terminal> transport) {
		if (!(transport instanceof TerminalProtocolTranport))
			throw new IllegalArgumentException(getClass().getName() + " only supports "
					+ TerminalProtocolTranport.class.getName() + " to connect to a resource.");

		// A connection still open is ended first, so its streams neither feed nor end the new one.
		// Its listeners are not told, as the session goes on with the new connection.
		if (this.transport != null) {
			tx.close();
			rx.close();
			if (ex != null)
				ex.close();
			try {
				this.transport.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.transport = (TerminalProtocolTranport) transport;
		// Resetting before the new streams are wired means the new connection's output starts on a
		// cleared screen.
		reset();
		in = this.transport.getInputStream();
		out = this.transport.getOutputStream();
		rx = new IOStreamConnector();
		rx.addListener(receiveListener);
		rx.connect(in, emulation.getTerminalOutputStream());
		tx = new IOStreamConnector();
		tx.addListener(sendListener);
		tx.connect(emulation.getTerminalInputStream(), out);
		if (this.transport.getErrorInputStream() != null) {
			// The error stream is buffered in 32768 bytes and written into the emulation through
			// its own TerminalOutputStream rather than the main one.
			ein = new BufferedInputStream(this.transport.getErrorInputStream(), 32768);
			ex = new IOStreamConnector();
			ex.addListener(receiveListener);
			ex.connect(ein, new TerminalOutputStream(emulation, 1));
		}
		// Listeners hear of the connection only after every pump is running.
		fireConnected();
		fireTitleChanged(getSessionTitle());
	}

	public ProfileTransport<Terminal> getTransport() {
		return transport;
	}

	/**
	 * With doDisconnect true, the pumps are closed and unhooked and the transport is disconnected.
	 * With false, the transport is only forgotten. Either way, listeners get the disconnect and a
	 * new title. Closing rx or ex calls this with true and a null cause.
	 */
	public void disconnect(boolean doDisconnect, Throwable cause) {
		if (doDisconnect && transport != null) {
			if (tx != null) {
				tx.close();
				tx.removeListener(sendListener);
			}
			if (rx != null) {
				rx.close();
				rx.removeListener(receiveListener);
			}
			if (ex != null) {
				ex.close();
				ex.removeListener(receiveListener);
			}
			try {
				if (transport != null)
					transport.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		transport = null;
		fireDisconnected(cause);
		fireTitleChanged(getSessionTitle());
	}

	@Override
	public void addVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.add(listener);
	}

	@Override
	public void removeVirtualSessionListener(VirtualSessionListener listener) {
		listenerList.remove(listener);
	}

	/**
	 * Redraws the display first, then notifies only those listeners that are
	 * VirtualTerminalListeners.
	 */
	public void screenResized(int w, int h, boolean remote) {
		if (display != null) {
			display.redisplay();
		}
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			VirtualSessionListener l = listenerList.get(i);
			if (l instanceof VirtualTerminalListener)
				((VirtualTerminalListener) l).screenResized(this, w, h, remote);
		}
	}

	@Override
	public String getSessionTitle() {
		// The emulation's window title wins when set. Otherwise, a connected session with profile
		// name "Shell" shows "Shell", a connected session with no profile or name shows
		// "<Unamed>", and an unconnected one shows "Disconnected".
		return emulation.getWindowTitle() == null ? isConnected() ? profile != null && profile.getName() != null ? profile.getName() : "<Unamed>"
				: "Disconnected" : emulation.getWindowTitle();
	}

	public boolean isConnected() {
		// Needs both a transport and that transport reporting itself connected.
		return getTransport() != null && getTransport().isConnected();
	}

	public void setProfile(ResourceProfile profile) {
		this.profile = profile;
		display.redisplay();
		fireTitleChanged(getSessionTitle());
	}

	public ResourceProfile getProfile() {
		return profile;
	}

	private void fireTitleChanged(String newTitle) {
		// Walking the list backwards means a listener that removes itself during the callback does
		// not cause another listener to be skipped.
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			listenerList.get(i).titleChanged(this, newTitle);
		}
	}

	private void fireConnected() {
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			listenerList.get(i).connected(this);
		}
	}

	private void fireDisconnected(Throwable cause) {
		for (int i = listenerList.size() - 1; i >= 0; i--) {
			listenerList.get(i).disconnected(this, cause);
		}
	}

	/**
	 * Reports each block of bytes that tx sends to the transport as dataSent.
	 */
	class SendIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

		public void connectorClosed(IOStreamConnector connector) {
		}

		public void dataTransfered(byte[] data, int len) {
			for (int i = listenerList.size() - 1; i >= 0; i--) {
				listenerList.get(i).dataSent(WebVirtualTerminal.this, data, len);
			}
		}

	}

	class ReceiveIOStreamListener implements IOStreamConnector.IOStreamConnectorListener {

		/**
		 * The end of incoming data, from either rx or ex, closes the whole session with no cause.
		 */
		public void connectorClosed(IOStreamConnector connector) {
			disconnect(true, null);
		}

		public void dataTransfered(byte[] data, int len) {
			for (int i = listenerList.size() - 1; i >= 0; i--) {
				listenerList.get(i).dataReceived(WebVirtualTerminal.this, data, len);
			}
		}

	}

	/**
	 * init keeps nothing from the manager, so no manager is ever returned.
	 */
	public VirtualSessionManager getVirtualSessionManager() {
		return null;
	}

	public void setVirtualSessionProperties(ResourceProfile profile) {
		TerminalUtil.setVirtualTerminalProperties(profile, this);
	}

	public void addScrollListener(ScrollListener listener) {
		scrollListeners.add(listener);
	}

	@Override
	public int getMaximum() {
		return scrollMax;
	}

	public int getUnitIncrement() {
		return scrollIncr;
	}

	@Override
	public int getValue() {
		return scrollVal;
	}

	public void removeScrollListener(ScrollListener listener) {
		scrollListeners.remove(listener);
	}

	public void setValue(int value) {
		// An event fires only when the value actually changes; setValue(5) twice fires once.
		if (scrollVal != value) {
			scrollVal = value;
			fireValueChange();
		}
	}

	@Override
	public synchronized void setValues(int value, int extent, int min, int max) {
		// The unit increment is always 1 and min is not kept. Unlike setValue, an event fires even
		// when nothing changed.
		scrollIncr = 1;
		scrollThumb = extent;
		scrollMax = max;
		scrollVal = value;
		fireValueChange();
	}

	private void fireValueChange() {
		// Listeners are called on a copy of the list, so one may add or remove scroll listeners
		// while handling the event.
		for (Iterator<ScrollListener> i = new ArrayList<ScrollListener>(scrollListeners).iterator(); i.hasNext();) {
			i.next().scrollEvent(new ScrollEvent(this, 0, scrollVal));
		}
	}

	@Override
	public int getExtent() {
		return scrollThumb;
	}
}
