/*
 * Swaps a JSP page's output writer for a compressing one when running under an Oracle JSP writer
 * or an Apache class path. The compressing writer is loaded by reflection as iabs.JspGZIPWriter
 * and set up through the IABSJspWriter interface; getOut gives the writer to use and restoreOut
 * closes it and returns the original.
 */
package iabs;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class GZIPOutSupport {
    private boolean isApache = false;
    private JspWriter oldOut = null;
    private JspWriter out = null;
    /**
     * Static, so a mode set once applies to every later instance; -1 means the writer's own mode
     * is left unchanged.
     */
    private static int compressMode = -1;
    
    public GZIPOutSupport(HttpServletRequest req, HttpServletResponse resp, 
        JspWriter oldOut) throws Exception {
        this(req, resp, oldOut, -1);            
    }
    
    public GZIPOutSupport(HttpServletRequest req, HttpServletResponse resp, 
        JspWriter oldOut, int bufSize) throws Exception {
        this.out = this.oldOut = oldOut;
        isApache = isOracleApache( oldOut);
        if( isApache) {
            Class cls = Class.forName( "iabs.JspGZIPWriter");
            IABSJspWriter writer = (IABSJspWriter) cls.newInstance();
            if( compressMode >= 0) writer.setMode( compressMode);
            // A bufSize of -1 picks the initWriter overload without a buffer size.
            if( bufSize == -1) out = writer.initWriter( req, resp, oldOut);
            else out = writer.initWriter( req, resp, oldOut, bufSize);
        }
    }    

    public JspWriter getOut() {
        return out;
    }

    public JspWriter getOldOut() {
        return oldOut;
    }

    public static int getMode() {
        return compressMode;
    }

    public static void setMode( int mode) throws Exception {
        // Values outside 0..2 are ignored and leave the current mode in place.
        if( mode >= 0 && mode <= 2) compressMode = mode;
    }

    public void handleException( Exception e) throws Exception {
    	out.println("<pre>");
    	out.println();
    	out.println("Ошибка выполнения:");
    	// Ampersands are escaped first so that the &lt; and &gt; inserted next are not escaped a
    	// second time.
    	out.println( e.toString().replace( "&", "&amp;").replace( "<", "&lt;").replace( ">", "&gt;"));
    	out.println("</pre>");
        // Rethrows after writing, so the caller still sees the failure.
        throw e;
    }

    private boolean isOracleApache( JspWriter writer) {
        // Without a writer, the class path is checked for an Apache directory in either slash
        // style.
        if( writer == null) {
            String s = System.getProperty( "java.class.path");
            if( s == null) return false;
            if( s.indexOf( "/Apache/") < 0 && s.indexOf( "\\Apache\\") < 0) return false;
            
            return true;
        }
        return writer.getClass().getName().endsWith( ".OracleJspWriter");
    }

    public boolean isOracleApache() {
        return isApache;
    }

    public JspWriter restoreOut() {
        // Closes only a writer that was actually swapped in, so the original output is never
        // closed here.
        if( isApache && out != null && (out instanceof IABSJspWriter)) {
            try { out.close();} catch( Exception ex) {}
            out = oldOut;
        }
        return oldOut;
    }
    
}
