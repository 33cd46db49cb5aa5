/*
 * Declares the compressing JSP writer that GZIPOutSupport loads by reflection, wraps around the
 * page writer and configures with a mode.
 */
package iabs;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public interface IABSJspWriter {
    public JspWriter initWriter( HttpServletRequest req, HttpServletResponse resp,
        JspWriter oldOut) throws IOException;

    public JspWriter initWriter( HttpServletRequest req, HttpServletResponse resp,
        JspWriter oldOut, int bufSize) throws IOException;

    public JspWriter closeWriter() throws IOException;
    
    public JspWriter getOldWriter();
    
    public int getMode();
    
    public void setMode(int mode) throws IOException;
}
