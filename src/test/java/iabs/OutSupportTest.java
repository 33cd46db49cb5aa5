/*
 * Drives GZIPOutSupport and CacheOutSupport the way a page does: wrap the page writer, print
 * through getOut(), then call restoreOut() to get the page writer back. It checks the compressed
 * body and its Content-Encoding header against the request's Accept-Encoding and the static mode,
 * that a MockJspWriter page is left unwrapped, how handleException shows an error, and which text
 * CacheOutSupport stores under the page name. The request and response are new for each test,
 * while GZIPOutSupport's mode is static and is put back after each one.
 */
package iabs;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.jsp.JspWriter;

import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockJspWriter;

import oracle.jsp.runtime.OracleJspWriter;

/** GZIPOutSupport and CacheOutSupport on the stand-in of Oracle's page writer, as a page uses them */
public class OutSupportTest {
    /**
     * Cyrillic text, so the character encoding of the compressed stream matters.
     */
    private static final String TEXT = "Остаток на счёте: 100";
    /**
     * println ends lines with this separator, so the expected texts use it too.
     */
    private static final String NL = System.getProperty( "line.separator");
    private MockHttpServletRequest request = new MockHttpServletRequest();
    private MockHttpServletResponse response = new MockHttpServletResponse();

    public OutSupportTest() {
        // Set before any writer is made, since JspGZIPWriter builds its OutputStreamWriter from
        // the response's character encoding, and read() decodes as UTF-8.
        response.setCharacterEncoding( "UTF-8");
    }

    @After
    public void resetMode() throws Exception {
        // The mode is static and shared by every GZIPOutSupport, so a test that changes it must
        // not leak into the next.
        GZIPOutSupport.setMode( 1);
    }

    private String read( InputStream in) throws Exception {
        Reader reader = new InputStreamReader( in, "UTF-8");
        StringBuffer buf = new StringBuffer();
        for( int c; (c = reader.read()) >= 0; ) buf.append( (char) c);
        return buf.toString();
    }

    /** prints TEXT through a GZIPOutSupport on the page writer and restores it; returns getOut() */
    private JspWriter printPage( JspWriter page) throws Exception {
        GZIPOutSupport gz = new GZIPOutSupport( request, response, page);
        JspWriter out = gz.getOut();
        out.print( TEXT);
        // restoreOut must give back the very page writer, which is then flushed to push plain text
        // into the response.
        assertSame( page, gz.restoreOut());
        page.flush();
        return out;
    }

    @Test
    public void gzipSupportCompressesWhatTheRequestAccepts() throws Exception {
        request.addHeader( "Accept-Encoding", "gzip, deflate");
        JspWriter page = new OracleJspWriter( response);
        // Output is wrapped, and mode 1 picks gzip when the request accepts both gzip and deflate.
        assertNotSame( page, printPage( page));
        assertEquals( "gzip", response.getHeader( "Content-Encoding"));
        assertEquals( TEXT, read( new GZIPInputStream( new ByteArrayInputStream( response.getContentAsByteArray()))));

        // A fresh response, since the first already holds a gzip body.
        response = new MockHttpServletResponse();
        response.setCharacterEncoding( "UTF-8");
        // Mode 2 writes deflate through DeflaterOutputStream, whose zlib stream
        // InflaterInputStream reads back.
        GZIPOutSupport.setMode( 2);
        page = new OracleJspWriter( response);
        printPage( page);
        assertEquals( "deflate", response.getHeader( "Content-Encoding"));
        assertEquals( TEXT, read( new InflaterInputStream( new ByteArrayInputStream( response.getContentAsByteArray()))));
    }

    @Test
    public void gzipSupportLeavesThePageWriterWhenNotCompressing() throws Exception {
        JspWriter page = new OracleJspWriter( response);
        // With no Accept-Encoding header the page writer itself is returned.
        assertSame( "request accepts no gzip", page, printPage( page));

        request.addHeader( "Accept-Encoding", "gzip");
        page = new MockJspWriter( response);
        // Even with gzip accepted, a writer other than OracleJspWriter is not wrapped.
        assertSame( "not Oracle's writer", page, printPage( page));

        GZIPOutSupport.setMode( 0);
        page = new OracleJspWriter( response);
        assertSame( "mode 0", page, printPage( page));
        // Mode 0 never compresses: no header is set and all three prints reach the body as plain
        // text.
        assertNull( response.getHeader( "Content-Encoding"));
        assertEquals( TEXT + TEXT + TEXT, response.getContentAsString());
    }

    @Test
    public void handleExceptionPrintsTheErrorAndRethrows() throws Exception {
        GZIPOutSupport gz = new GZIPOutSupport( request, response, new MockJspWriter( response));
        CacheOutSupport fo = new CacheOutSupport( new MockJspWriter( response), new Hashtable(), "menu.jsp");
        // The message holds < and &, which the shown error escapes to &lt; and &amp;.
        Exception error = new IllegalStateException( "сумма < 0 & нет связи");
        // handleException rethrows the very exception it was given after printing it, so the
        // page's own error handling still runs.
        try {
            gz.handleException( error);
            fail();
        } catch( IllegalStateException e) {
            assertSame( error, e);
        }
        try {
            fo.handleException( error);
            fail();
        } catch( IllegalStateException e) {
            assertSame( error, e);
        }
        // Flushing both writers pushes their error blocks into the shared response.
        gz.getOut().flush();
        fo.getOut().flush();
        // Both supports print the same block: <pre>, two line separators, a heading, the
        // exception's toString, then </pre>.
        String shown = "<pre>" + NL + NL + "Ошибка выполнения:" + NL
            + "java.lang.IllegalStateException: сумма &lt; 0 &amp; нет связи" + NL + "</pre>" + NL;
        assertEquals( shown + shown, response.getContentAsString());
    }

    @Test
    public void cacheSupportStoresTheCacheableText() throws Exception {
        JspWriter page = new OracleJspWriter( response);
        Hashtable cache = new Hashtable();
        CacheOutSupport fo = new CacheOutSupport( page, cache, "menu.jsp");
        JspWriter out = fo.getOut();
        assertTrue( fo.isCacheEnabled());
        // Before any blockOpen, text only goes to the page.
        out.print( "head ");
        fo.blockOpen();
        out.print( "A ");
        // blockOpen(false) starts an insertion: shown, but kept out of the cache until blockClose.
        fo.blockOpen( false);
        out.print( "user ");
        fo.blockClose();
        out.println( "B");
        // blockOpen(true) ends the cacheable block, so clock and tail are only shown; the
        // blockClose after it only ends an insertion, of which none is open.
        fo.blockOpen( true);
        out.print( "clock ");
        fo.blockClose();
        out.print( "tail ");
        // A second blockOpen starts caching again and appends to the same collected text.
        fo.blockOpen();
        out.print( 3);
        assertSame( page, fo.restoreOut());

        assertEquals( "head A user B" + NL + "clock tail 3", response.getContentAsString());
        // The cache joins both cacheable runs: A and B with its separator from the first, 3 from
        // the second.
        assertEquals( "A B" + NL + "3", cache.get( "menu.jsp"));
        // Only one entry, under the page name given to the constructor.
        assertEquals( 1, cache.size());
    }

    @Test
    public void cacheSupportStoresNothingWhenDisabledOrNotOracle() throws Exception {
        Hashtable cache = new Hashtable();
        CacheOutSupport fo = new CacheOutSupport( new OracleJspWriter( response), cache, "menu.jsp");
        fo.blockOpen();
        fo.getOut().print( TEXT);
        // Disabled before restoreOut, so the first page puts nothing in the cache.
        fo.setCacheEnabled( false);
        assertFalse( fo.isCacheEnabled());
        fo.restoreOut();

        JspWriter page = new MockJspWriter( response);
        fo = new CacheOutSupport( page, cache, "menu.jsp");
        assertSame( page, fo.getOut());
        fo.blockOpen();
        fo.getOut().print( TEXT);
        fo.setCacheEnabled( true);
        // With a MockJspWriter page, getOut returns the page itself and setCacheEnabled(true) does
        // not turn caching on.
        assertFalse( fo.isCacheEnabled());
        assertSame( page, fo.restoreOut());
        page.flush();

        // Neither page stored text, while both printed TEXT to the response.
        assertTrue( cache.isEmpty());
        assertEquals( TEXT + TEXT, response.getContentAsString());
    }
}
