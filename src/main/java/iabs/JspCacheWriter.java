package iabs;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.jsp.JspWriter;

/**
 * Кэширующий JspWriter для CacheOutSupport: весь текст идет в oldOut, а текст внутри
 * "cacheable"-блоков еще и собирается и при restoreOut()/close() кладется в кэш под именем страницы.
 */
public class JspCacheWriter extends JspWriterBase implements IABSJspCacheWriter {
    /**
     * Receives every character; only a copy of some of it goes to the cache.
     */
    private JspWriter oldOut;
    private Hashtable cache;
    private String name;
    private boolean cacheEnabled;
    /**
     * Set by blockOpen() and cleared only by blockOpen(true); blockClose() leaves it as it is.
     */
    private boolean inBlock = false;     // открыт "cacheable"-блок
    private boolean inInsertion = false; // вставка внутри блока, между blockOpen(false) и blockClose()
    private final StringBuffer text = new StringBuffer();

    /**
     * Turns caching on at every init, so a page that wants nothing stored must call
     * setCacheEnabled(false) before restoreOut().
     */
    public JspWriter initWriter( JspWriter oldOut, Hashtable userAttributes,
        String cacheKey) throws IOException {
        this.oldOut = oldOut;
        this.cache = userAttributes;
        this.name = cacheKey;
        cacheEnabled = true;
        return this;
    }

    public void blockOpen() throws IOException {
        inBlock = true;
    }

    /**
     * @param whenCacheEnabled true - a non-cacheable block on its own, false - a non-cacheable
     * insertion inside a cacheable block
     */
    public void blockOpen( boolean whenCacheEnabled) throws IOException {
        // blockOpen(true) ends the cacheable block and nothing more is collected until the next
        // blockOpen(), whatever blockClose() does.
        if( whenCacheEnabled) inBlock = false;
        else inInsertion = true;
    }

    public void blockClose() throws IOException {
        inInsertion = false;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled( boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setName( String name) throws IOException {
        this.name = name;
    }

    /**
     * Flushes the page writer, leaving it open, and stores the collected text while the cache is
     * enabled.
     */
    public JspWriter restoreOut() throws IOException {
        // Flushes first so the page writer has had all the text before the cache gets it.
        flush();
        // The null checks keep Hashtable.put from throwing. The text is stored even when nothing
        // was collected, and close() stores it a second time under the same name.
        if( cacheEnabled && cache != null && name != null) cache.put( name, text.toString());
        return oldOut;
    }

    public void write( char[] buf, int off, int len) throws IOException {
        oldOut.write( buf, off, len);
        // For example, "head", blockOpen(), "A", an insertion of "user", then "B" collects "AB".
        if( inBlock && !inInsertion) text.append( buf, off, len);
    }

    public void flush() throws IOException {
        oldOut.flush();
    }

    public void close() throws IOException {
        restoreOut();
    }

    public void clear() throws IOException {
        oldOut.clear();
    }

    public void clearBuffer() throws IOException {
        oldOut.clearBuffer();
    }

    public int getRemaining() {
        return oldOut.getRemaining();
    }
}
