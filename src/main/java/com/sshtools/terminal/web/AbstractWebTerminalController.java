/*
 * Serves a browser terminal over HTTP from one servlet entry point, which picks an action by
 * checking which query parameter is present. Each request first gets a session through the
 * subclass hook, marks it seen, and then takes the selected virtual session's display and
 * emulation. Requests for the static scripts and the configuration stream their own bodies and
 * return early. Glyph images, connect requests, polling updates and the default page fall through
 * to a shared sender, which adds no-cache headers and optional gzip. Polling updates apply resize,
 * scroll, key, reset and paste input before rendering the display into the body and reporting
 * state in X-WebTerm headers.
 */
package com.sshtools.terminal.web;

import com.sshtools.profile.AuthenticationException;
import com.sshtools.profile.ProfileException;
import com.sshtools.profile.ResourceProfile;
import com.sshtools.terminal.emulation.TerminalEmulation;
import com.sshtools.terminal.emulation.VDUColor;
import com.sshtools.terminal.vt.TerminalProtocolTranport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Subclasses supply session lookup and start-up through getWebSession and doInit; all request
 * handling below is shared.
 */
public abstract class AbstractWebTerminalController extends HttpServlet {

    private static final long serialVersionUID = 1L;
    final Log log = LogFactory.getLog(AbstractWebTerminalController.class);
        
    /**
     * The parameter checks run in a fixed order, so a request that carries several of g, s, p, c,
     * u and o is handled only by the first match. A request with none of them gets the full HTML
     * page. A null session ends the request without writing anything here. ProfileException and
     * AuthenticationException are rethrown wrapped in ServletException.
     */
    public void service(HttpServletRequest request,
                        HttpServletResponse response)
        throws ServletException, IOException {
        try {
            AbstractWebTerminalSession session = getWebSession(request);
            if(session == null) {
                return;
            }
        
            // Called for every request that resolves a session, including the script and
            // configuration fetches that return early below.
            WebContextListener.getInstance().seen(session);
            
            // The casts require the manager's selected session to be a WebVirtualTerminal with a
            // WebDisplay; anything else throws ClassCastException.
            WebVirtualTerminal vt = (WebVirtualTerminal) session.getManager().getSelectedVirtualSession();            
            WebDisplay display = (WebDisplay) vt.getDisplay(); 
            TerminalEmulation emulation = session.getVirtualTerminal().getEmulation();            
        
            // Starts empty, so branches that build no body, such as a connect, still send a
            // zero-length 200 response.
            byte[] arr = new byte[0];
            int code = HttpServletResponse.SC_OK;
            if(request.getParameter("g") != null) {
                // Writes the image straight to the response; arr stays empty.
                getSoftFontGraphic(request,
                                   response,
                                   session, arr);
            }
            else if(request.getParameter("s") != null) {
                // Resolved relative to this class's package on the classpath.
                URL scriptResource = AbstractWebTerminalController.class.getResource("t.js");
                
                sendResource(response, scriptResource);
                
                return;
            }
            else if(request.getParameter("p") != null) {
                URL scriptResource = AbstractWebTerminalController.class.getResource("p.js");
                
                sendResource(response, scriptResource);
                
                return;
            }
            else if(request.getParameter("c") != null) {
                sendConfiguration(response);
                
                return;
            }
            else if(request.getParameter("u") != null) {
                arr = sendUpdate(request, response, session, vt, display, emulation, arr);
            }
            else if(request.getParameter("o") != null) {
                handleConnect(request, session, vt);                    
            }
            else {
                
                // Encoded as UTF-8 to match the charset declared in the page's meta tag.
                StringBuffer buf = refreshPage(session, request);
                arr = buf.toString().getBytes("UTF-8");
            }
            
           
            sendResponse(request, response, arr, code);
        } catch (ProfileException e) {
            throw new ServletException(e);
        } catch (AuthenticationException e) {
            throw new ServletException(e);
        }
    }

    /**
     * Applies the client's input to the display and emulation, then renders pending screen output
     * into the body. The refresh flag records whether any input arrived. An update that produces
     * no rendered output then reports "refresh" rather than "none". When rendering yields nothing,
     * the arr passed in is returned unchanged.
     */
    private byte[] sendUpdate(HttpServletRequest request, HttpServletResponse response, AbstractWebTerminalSession session, WebVirtualTerminal vt, WebDisplay display, TerminalEmulation emulation, byte[] arr) throws IOException, UnsupportedEncodingException {
        boolean refresh = false;
        // With -1, meaning no rs parameter, the resize block below is skipped.
        int resizeStrategy = -1;
        if(request.getParameter("rs") != null) {
            refresh = true;
            resizeStrategy = Integer.parseInt(request.getParameter("rs"));
        }     

        // Width and height default to the current emulation size, so only the dimensions that are
        // sent change; they are applied only under strategy 1.
        int width = emulation.getWidth();
        if(request.getParameter("w") != null) {
            refresh = true;
            width = Integer.parseInt(request.getParameter("w"));
        }
        int height = emulation.getHeight();
        if(request.getParameter("h") != null) {
            refresh = true;
            height = Integer.parseInt(request.getParameter("h"));
        }    
        int fontSize = display.getTerminalFont().getSize();
        // b holds "width,height" as numbers that may be fractional, each truncated to int; for
        // example, "80.6,24.2" sets 80 by 24. A value with fewer than two tokens throws
        // NoSuchElementException.
        String bounds = request.getParameter("b");
        if(bounds != null) {
            StringTokenizer t = new StringTokenizer(bounds, ",");
            String w = t.nextToken();
            String h = t.nextToken();
            emulation.setScreenSize((int) Float.parseFloat(w), (int) Float.parseFloat(h), false);
            refresh = true;
        }
        // Resize settings are applied only when the strategy changes. Later polls that repeat the
        // same rs with new w, h or fs do not reapply them.
        if(resizeStrategy != -1 && resizeStrategy != display.getResizeStrategy()) {
            display.setResizeStrategy(resizeStrategy);
            // Strategy 2 takes the font size from fs, or keeps the current size, and lets the
            // display work out its size from the font.
            if(resizeStrategy == 2) {
                if(request.getParameter("fs") != null) {
                    fontSize = Integer.parseInt(request.getParameter("fs"));
                }
                display.getTerminalFont().setSize(fontSize);
                display.recalculateFontAndDisplaySize();
            }
            else if(resizeStrategy == 1) {
                display.getTerminalFont().setSize(fontSize);
                emulation.setScreenSize(width, height, false);
                if(vt.getTransport() != null) {
                    ((TerminalProtocolTranport)vt.getTransport()).setScreenSize(width, height);
                }
            }
            else{
                display.getTerminalFont().setSize(fontSize);
                display.recalculateFontAndDisplaySize();
            }
            emulation.redisplay();
        }                 
        // A signed value moves the window base by its negation, so "+3" lowers the base by 3 and
        // "-3" raises it by 3. An unsigned value such as "12.7" sets the base to 12.
        if(request.getParameter("l") != null) {
            refresh = true;
            String l = request.getParameter("l");
            if(l.startsWith("+") || l.startsWith("-")) {
                emulation.setWindowBase(emulation.getWindowBase() - (int) Float.parseFloat(l));
            }
            else {
                emulation.setWindowBase((int) Float.parseFloat(l));
            }
        }
        
        // Keys, reset and paste are forwarded only while the session is connected.
        if(!session.isDisconnected()) {
            if(handleKeyStrokes(request, session)) {
                refresh = true;
            }
            if(handleReset(request, vt)) {
                refresh = true;
            }
            if(handlePaste(request, emulation)) {
                refresh = true;
            }
        }
        StringBuffer buf = new StringBuffer();
        if(session.isDisconnected()) {
            response.setHeader("X-WebTerm-Status","disconnected");
            
        }
        else {   
            // A d request is acted on only while the session is still connected.
            handleDisconnect(request, session, vt);
        }

        // Forces redisplay before rendering after a disconnect, or when the client sends e.
        if(session.isDisconnected() || request.getParameter("e") != null) {
            emulation.redisplay();
        }
        
        response.setHeader("X-WebTerm-Background", display.getDefaultBackground().toHTMLColor());
        // The value is "value,maximum,extent", for example "120,400,24".
        response.setHeader("X-WebTerm-ScrollBar",
                display.getScrollBar().getValue() + "," + display.getScrollBar().getMaximum() + "," + display.getScrollBar().getExtent());
        
        
        // render appends pending output; an empty buffer is how this method tells "no new output"
        // apart from new content.
        display.render(buf);
        
        if(buf.length() != 0) {
            response.setHeader("X-WebTerm-Content", "some");
            // Encoded with the request's character encoding, falling back to utf-8 when none was
            // sent.
            arr = buf.toString().getBytes(request.getCharacterEncoding() == null ? "utf-8" : request.getCharacterEncoding());
        }
        else if(refresh) {
            response.setHeader("X-WebTerm-Content", "refresh");
        }
        else {
            response.setHeader("X-WebTerm-Content", "none");
        }
        return arr;
    }

    /**
     * v is a comma-separated list of decimal byte values; for example, "104,105" writes the bytes
     * for "hi". write(int) keeps only the low 8 bits, so 256 becomes 0. The buffer is sized at
     * four bytes per input character, which is more than the one byte each token needs. The flush
     * pushes the bytes on to the keyboard stream immediately.
     */
    private boolean handlePaste(HttpServletRequest request,
            TerminalEmulation emulation) throws IOException,
            UnsupportedEncodingException {
        if(request.getParameter("v") != null) {
            String content = request.getParameter("v");
            ByteArrayOutputStream baos = new ByteArrayOutputStream(content.length() * 4);
            StringTokenizer t = new StringTokenizer(content, ",");
            while(t.hasMoreTokens()) {
                baos.write(Integer.parseInt(t.nextToken()));
            }
            emulation.getKeyboardOutputStream().write(baos.toByteArray());
            emulation.getKeyboardOutputStream().flush();
            return true;
        }
        return false;
    }


    /**
     * Content-Length is set only when the connection reports a length, because getContentLength
     * returns -1 when it is unknown. Only the resource input stream is closed here; the response
     * stream is left open.
     */
    private void sendResource(HttpServletResponse response,
            URL scriptResource) throws IOException {
        URLConnection conx = scriptResource.openConnection();
        int contentLength = conx.getContentLength();
        if(contentLength > -1) {
            response.setHeader("Content-Length", String.valueOf(contentLength));
        }
        response.setContentType("text/javascript");
        InputStream inputStream = conx.getInputStream();
        try {
            IOUtils.copy(inputStream,
                         response.getOutputStream());
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * A missing init parameter gives the default; a non-numeric one throws NumberFormatException.
     */
    private int getIntOrDefault(String name, int defaultValue) {
        String val = getServletConfig().getInitParameter(name);
        if(val == null) {
            return defaultValue;
        }
        return Integer.parseInt(val);
    }
    
    /**
     * Emits a script that sets three global variables from servlet init parameters. With none
     * configured, the body is "var slowRefreshInterval = 5000;", then refreshInterval 100 and
     * keyDelay 350, each on its own line. The page loads it through ?c before ?p and ?s, so those
     * scripts can read the values.
     */
    private void sendConfiguration(HttpServletResponse response) throws IOException {
        StringBuilder bui = new StringBuilder();
        bui.append("var slowRefreshInterval = ");
        bui.append(getIntOrDefault("slowRefreshInterval", 5000));
        bui.append(";\nvar refreshInterval = ");
        bui.append(getIntOrDefault("refreshInterval", 100));
        bui.append(";\nvar keyDelay = ");
        bui.append(getIntOrDefault("keyDelay", 350));
        bui.append(";\n");
                
        final byte[] bytes = bui.toString().getBytes("UTF-8");
        response.setHeader("Content-Length", String.valueOf(bytes.length));
        response.setContentType("text/javascript");
        InputStream inputStream = new ByteArrayInputStream(bytes);
        try {
            IOUtils.copy(inputStream,
                         response.getOutputStream());
        }
        finally {
            inputStream.close();
        }
    }

    /**
     * Any r parameter, whatever its value, hard-resets the emulation of the terminal passed in.
     */
    private boolean handleReset(HttpServletRequest request, WebVirtualTerminal vt) {
        if(request.getParameter("r") != null) {
            vt.getEmulation().hardReset();
            return true;
        }
        return false;
    }

    /**
     * session.close() disconnects a connected terminal and then hands the session to
     * WebContextListener.close.
     */
    private void handleDisconnect(HttpServletRequest request,
                                  AbstractWebTerminalSession session,
                                  WebVirtualTerminal vt) {
        if(request.getParameter("d") != null) {
            if(log.isInfoEnabled()) {
                log.info("Disconnecting session");
            }
            session.close();
        }
    }

    /**
     * Stores o as the profile's "open" application property, creating an empty ResourceProfile
     * when the terminal has none, then asks the session subclass to connect that terminal.
     */
    private void handleConnect(HttpServletRequest request,
                AbstractWebTerminalSession session, WebVirtualTerminal vt)
        throws IOException, ProfileException, AuthenticationException {
        if(request.getParameter("o") != null) {
            String open = request.getParameter("o");
            if(log.isInfoEnabled()) {
                log.info("Connecting to resource " + open);
            }                    

            if(vt.getProfile() == null) {
                vt.setProfile(new ResourceProfile());
            }

            vt.getProfile().setApplicationProperty("open", open);
            session.connect(vt);
        }
    }

    /**
     * Only 2xx codes get a body; other codes send the status and no-cache headers alone.
     * Compression is used when any Accept-Encoding header contains "gzip" as a substring.
     */
    protected void sendResponse(HttpServletRequest request, HttpServletResponse response, byte[] arr, int code) throws IOException {
        response.setStatus(code);
        
        response.setHeader("Pragma",
                           "no-cache");
        response.setHeader("Cache-Control",
                           "no-cache");

        if(code >= 200 && code <= 299) {
            
            response.setContentType("text/html");
            Enumeration e = request.getHeaders("Accept-Encoding");
            boolean supportCompression = false;
            while(e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if(name.indexOf("gzip") != -1) {
                    supportCompression = true;
                }
            }
            OutputStream out = null;
            if(supportCompression) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gout = new GZIPOutputStream(baos);
                gout.write(arr);
                gout.flush();
                // finish() writes the gzip trailer. Without it the buffered bytes would be an
                // incomplete stream. close() then frees the deflater.
                gout.finish();
                gout.close();
                arr = baos.toByteArray();
                response.setHeader("Content-Encoding",
                                   "gzip");
            }
            // Set after compression, so the length is that of the bytes actually written.
            response.setHeader("Content-Length",
                               Integer.toString(arr.length));
            response.setHeader("Connection",
                               "Keep-Alive");
            
            response.getOutputStream().write(arr);
            response.flushBuffer();
        }
    }

    /**
     * Reads the glyph code from c, the font size from s, and the foreground and background colour
     * strings from f and b, then streams the display's GIF of that glyph. Here c and s carry
     * values, not the script and configuration switches in service; this branch wins because g is
     * tested first.
     */
    protected void getSoftFontGraphic(HttpServletRequest request,
            HttpServletResponse response, AbstractWebTerminalSession session,
            byte[] arr) throws IOException {
        char ch = (char) Integer.parseInt(request.getParameter("c"));
        int fontSize = Integer.parseInt(request.getParameter("s"));
        VDUColor fgCol = new VDUColor(request.getParameter("f"));
        VDUColor bgCol = new VDUColor(request.getParameter("b"));
        
        
        WebVirtualTerminal terminal = (WebVirtualTerminal) session.getManager().getSelectedVirtualSession();
        WebDisplay display = (WebDisplay) terminal.getDisplay();
        
        response.setContentType("image/gif");
        OutputStream out = response.getOutputStream();
        display.writeImage(ch, fontSize, fgCol, bgCol, out);
        // arr is whatever service passed in, which is the empty array there.
        out.write(arr);
        out.close();
    }
    
    /**
     * Each k value is "keyCode,modifiers" with an optional ",keyChar", all in decimal. The
     * tokenizer returns the commas as tokens, which the bare nextToken calls skip. For example,
     * "10,0,13" presses key code 10 with modifiers 0 and char 13, while "16,1" leaves keyChar as
     * 0. Several k values are applied in the order they arrive.
     */
    protected boolean handleKeyStrokes(HttpServletRequest request, AbstractWebTerminalSession session) {
        String[] vals = request.getParameterValues("k");
        boolean refresh = false;
        if(vals != null)
        {
            for(int i = 0; i < vals.length; ++i)
            {
                StringTokenizer t = new StringTokenizer(vals[i], ",", true);
                int kc = Integer.parseInt(t.nextToken());
                t.nextToken();
                int mods = Integer.parseInt(t.nextToken());
                char keyChar = 0;
                if(t.hasMoreTokens())
                {
                    t.nextToken();
                    keyChar = (char) Integer.parseInt(t.nextToken());
                }
                ((WebVirtualTerminal)session.getManager().getSelectedVirtualSession()).getEmulation().keyPressed(kc, keyChar, mods);
                refresh = true;
            }
        }
        return refresh;
    }

    /**
     * Session attributes become entries of a t_params object in an inline script placed before the
     * three script tags, so the values exist when those scripts run. Each value is escaped for a
     * JavaScript string. The script URLs ?c, ?p and ?s are query-only, so they resolve back to
     * this same servlet path.
     */
    protected StringBuffer refreshPage(AbstractWebTerminalSession session, HttpServletRequest request) {
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buf.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD Xhtml 1.1//EN\" ");
        buf.append("\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">\n");
        buf.append("<html id=\"term_doc\" xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\">\n");
        buf.append("<head>");
        buf.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");
        renderCSS(buf, request);
        buf.append("<title>WebTerm</title>\n");
        if(session.getAttributeKeys().size() > 0) {
            buf.append("<script type=\"text/javascript\"> var t_params = new Object(); ");
            Iterator i = session.getAttributeKeys().iterator();
            while(i.hasNext()) {
                String key = (String) i.next();
                String val = session.getAttribute(key);
                buf.append("t_params['");
                buf.append(key);
                buf.append("'] = '");
                buf.append(Util.escapeForJavascriptString(val));
                buf.append("'; ");
            }
            buf.append("</script>\n");
        }
        buf.append("<script type=\"text/javascript\" src=\"?c\"></script>\n");
        buf.append("<script type=\"text/javascript\" src=\"?p\"></script>\n");
        buf.append("<script type=\"text/javascript\" src=\"?s\"></script>\n");
        buf.append("</head>");
        buf.append("<body id=\"term_body\">\n");
        // The terminal markup itself comes from the session's manager.
        buf.append(session.getManager().render());
        buf.append("<div class=\"buttons\">\n");
        renderButtons(buf);
        buf.append("</div>\n");
        buf.append("</body>\n");
        buf.append("</html>\n");
        
        return buf;
    }

    /**
     * Overridable; these buttons call script functions expected from the loaded scripts.
     */
    protected void renderButtons(StringBuffer buf) {
        buf.append("<input onclick=\"t_disconnect();\"" +
        		" class=\"term_button\" id=\"disconnect\" type=\"button\" value=\"Disconnect\"/>");
        buf.append("<input onclick=\"t_paste('Some pasted text');\"" +
        		" class=\"term_button\" id=\"paste\" type=\"button\" value=\"Paste\"/>");
        buf.append("<input onclick=\"t_reset();\"" +
        		" class=\"term_button\" id=\"reset\" type=\"button\" value=\"Reset\"/>");
    }

    /**
     * The relative href resolves against the page's URL; subclasses can override it to add or
     * replace styles.
     */
    protected void renderCSS(StringBuffer buf, HttpServletRequest request) {
        buf.append("<link media=\"all\" type=\"text/css\" rel=\"stylesheet\" href=\"t.css\"/>");
    }

    /**
     * Returning null makes service stop without writing a response.
     */
    protected abstract AbstractWebTerminalSession getWebSession(
                    HttpServletRequest request)
        throws IOException, ProfileException, AuthenticationException;

    /**
     * Delegates to doInit so subclasses can set up without overriding init themselves.
     */
    public void init() throws ServletException {
        doInit();
    }

    protected abstract void doInit() throws ServletException;
    
}
