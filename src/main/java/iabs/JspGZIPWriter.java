package iabs;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

/**
 * Сжимающий JspWriter для GZIPOutSupport: страница пишется в ответ через gzip (режим 1, по
 * умолчанию) или deflate (режим 2), если запрос принимает это сжатие; режим 0 - без сжатия.
 */
public class JspGZIPWriter extends JspWriterBase implements IABSJspWriter {
    /**
     * Indexed by mode. Slot 0 is never read, because mode 0 returns before the lookup.
     */
    private static final String[] ENCODINGS = { null, "gzip", "deflate" };
    private static final int DEFAULT_BUFFER = 512; // буфер сжатия по умолчанию, как у DeflaterOutputStream

    private int mode = 1;
    private JspWriter oldOut;
    private DeflaterOutputStream stream;
    private Writer writer;

    public JspWriter initWriter( HttpServletRequest req, HttpServletResponse resp,
        JspWriter oldOut) throws IOException {
        return initWriter( req, resp, oldOut, DEFAULT_BUFFER);
    }

    /**
     * @return this writer, or oldOut when the request does not accept the mode's content coding
     */
    public JspWriter initWriter( HttpServletRequest req, HttpServletResponse resp,
        JspWriter oldOut, int bufSize) throws IOException {
        this.oldOut = oldOut;
        String accepted = req.getHeader( "Accept-Encoding");
        // The mode 0 check must come first, or indexOf(null) would throw. This is a plain
        // substring test, so any header containing "gzip" passes for mode 1.
        if( mode == 0 || accepted == null || accepted.indexOf( ENCODINGS[ mode]) < 0) return oldOut;

        // Set before the first body byte is written, while the response can still take headers.
        resp.setHeader( "Content-Encoding", ENCODINGS[ mode]);
        OutputStream out = resp.getOutputStream();
        if( mode == 1) stream = new GZIPOutputStream( out, bufSize);
        else stream = new DeflaterOutputStream( out, new Deflater(), bufSize);
        // Characters are encoded in the response's charset before compression.
        writer = new OutputStreamWriter( stream, resp.getCharacterEncoding());
        return this;
    }

    public JspWriter closeWriter() throws IOException {
        close();
        return oldOut;
    }

    public JspWriter getOldWriter() {
        return oldOut;
    }

    public int getMode() {
        return mode;
    }

    public void setMode( int mode) throws IOException {
        this.mode = mode;
    }

    public void write( char[] buf, int off, int len) throws IOException {
        writer.write( buf, off, len);
    }

    public void flush() throws IOException {
        writer.flush();
    }

    /**
     * Finishes the compressed stream; the response's stream stays open.
     */
    public void close() throws IOException {
        flush();
        // Uses finish() rather than close(), so the trailer is written and the response's own
        // stream is left to the container.
        stream.finish();
    }

    public void clear() throws IOException {
        // Compressed bytes may already have been sent and cannot be taken back.
        throw new IOException( "compressed output has no buffer to clear");
    }

    public void clearBuffer() throws IOException {
    }

    public int getRemaining() {
        // Nothing is buffered here, so there is nothing left to report.
        return 0;
    }
}
