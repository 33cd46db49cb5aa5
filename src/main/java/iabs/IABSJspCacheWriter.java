/*
 * Declares a JSP writer that buffers page output by cache key and can be switched between caching
 * and direct output per block.
 */
package iabs;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspWriter;

public interface IABSJspCacheWriter {
    public JspWriter initWriter( JspWriter oldOut, Hashtable userAttributes,
        String cacheKey) throws IOException;

    public void blockOpen() throws IOException;
    
    public void blockOpen( boolean whenCacheEnabled) throws IOException;

    public void blockClose() throws IOException;

    public boolean isCacheEnabled();

    public JspWriter restoreOut() throws IOException;

    public void setCacheEnabled( boolean enabled);

    public void setName( String name) throws IOException;
}
