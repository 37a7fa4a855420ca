/*
 * Holds the per-user state of one web terminal: a virtual session manager, a map of string
 * attributes, the current title and a disconnected flag. start() creates the terminal through an
 * overridable factory, then registers listeners that set the disconnected flag and track the
 * selected session's title. It connects at once unless autoConnect was turned off. Subclasses
 * supply connect(), and the controller reads the attributes into the page and polls
 * isDisconnected().
 */
package com.sshtools.terminal.web;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.virtualsession.VirtualSession;
import com.sshtools.virtualsession.VirtualSessionAdapter;
import com.sshtools.virtualsession.VirtualSessionManagerAdapter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractWebTerminalSession {

    
    private String title;
    private WebVirtualSessionManager virtualSessionManager;
    private Map attributes = new HashMap();
    private boolean disconnected;
    private WebVirtualTerminal virtualTerminal;
    /**
     * True by default; only the protected constructor can clear it, and it is read only in
     * start().
     */
    private boolean autoConnect = true;

    public AbstractWebTerminalSession() throws IOException, ProfileException, AuthenticationException{
        virtualSessionManager  = new WebVirtualSessionManager(this);
    }

    /**
     * Runs the public constructor first, then records autoConnect before start() can read it.
     */
    protected AbstractWebTerminalSession(boolean autoConnect) throws IOException, ProfileException, AuthenticationException {
        this();
        this.autoConnect = autoConnect;
        virtualSessionManager  = new WebVirtualSessionManager(this);
    }

    public void start() throws IOException, ProfileException, AuthenticationException {
        addVirtualSession();
    }

    public void cleanUp() {
    }

    public WebVirtualTerminal getVirtualTerminal() {
        return virtualTerminal;
    }
    
    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }
    public String getAttribute(String key) {
        return (String) attributes.get(key);
    }
    
    /**
     * Returns the map's live key set, so later setAttribute calls show through it.
     */
    public Set getAttributeKeys() {
        return attributes.keySet();
    }

    /**
     * The terminal is disconnected only if it exists and is still connected; the context listener
     * is told in every case.
     */
    public void close() {
        if(virtualTerminal != null && virtualTerminal.isConnected()) {
            virtualTerminal.disconnect(true, null);
        }
        WebContextListener.getInstance().close(this);
    }

    /**
     * A one-way flag; nothing shown here clears it.
     */
    public void doDisconnected() {
        disconnected = true;      
    }
    
    /**
     * Subclasses override this to supply their own terminal type.
     */
    protected WebVirtualTerminal createVirtualTerminal(WebVirtualSessionManager virtualSessionManager)
        throws IOException {
        return new WebVirtualTerminal();
    }

    private void addVirtualSession() 
                    throws IOException, ProfileException,
                    AuthenticationException {
            
            // Each call replaces the stored terminal, so start() is meant to run once per session.
            virtualTerminal = createVirtualTerminal(virtualSessionManager);
            virtualTerminal.addVirtualSessionListener(
                            new VirtualSessionAdapter() {
    
                                    // Sets the flag the controller polls to send the disconnected
                                    // status header.
                                    public void disconnected(VirtualSession<?> session, Throwable exception) {
                                         doDisconnected();
                                    }
    
                                    public void titleChanged(
                                                    VirtualSession<?> session, String title) {
                                            super.titleChanged(session, title);
                                    }                
                            });
            virtualSessionManager.addVirtualSessionManagerListener(
                            new VirtualSessionManagerAdapter() {
                                    // The title follows the selected session, and changes to other
                                    // sessions are ignored.
                                    public void virtualSessionSelected(VirtualSession vs) {
                                            AbstractWebTerminalSession.this.title = vs.getSessionTitle();
                                    }
                                    public void virtualSessionChanged(VirtualSession vs) {
                                            if(vs == virtualSessionManager.getSelectedVirtualSession()) {
                                                    AbstractWebTerminalSession.this.title = vs.getSessionTitle();
                                            }
                                    }
                            });
            // Without autoConnect the terminal stays idle until the controller handles an o
            // request.
            if(autoConnect) {
                connect(virtualTerminal);
            }
    }

    protected abstract void connect(WebVirtualTerminal terminal)
        throws IOException, ProfileException, AuthenticationException;

    public WebVirtualSessionManager getManager()  {
        return virtualSessionManager;
    }

    public boolean isDisconnected() {
        return disconnected;
    }
}
