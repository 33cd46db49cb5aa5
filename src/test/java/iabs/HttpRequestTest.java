/*
 * Checks HttpRequest's parameter reading on a mock request: plain strings with defaults, numbers
 * that fall back to a default when missing or unparsable, and Cyrillic text that a container
 * decoded as ISO-8859-1 although the bytes were Cp1251.
 */
package iabs;

import static org.junit.Assert.*;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class HttpRequestTest {
    /**
     * Cyrillic text, so any wrong decoding changes the characters.
     */
    private static final String CYRILLIC = "Привет, мир";

    /** the text as a container decodes Cp1251 bytes with ISO-8859-1 */
    private static String asIso( String text) throws Exception {
        // Each Cp1251 byte becomes one char with the same code, so the result is as long as the
        // text but holds no Cyrillic letters.
        return new String( text.getBytes( "Cp1251"), "ISO-8859-1");
    }

    @Test
    public void numbersAndDefaults() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest( "GET", "/page.jsp");
        req.addParameter( "id", "42");
        req.addParameter( "sum", "12.5");
        req.addParameter( "bad", "x1");
        HttpRequest r = new HttpRequest( req);

        assertEquals( "42", r.getParam( "id"));
        assertEquals( "none", r.getParam( "missing", "none"));
        assertEquals( 42, r.getIntParam( "id", -1));
        // x1 does not parse as a number, so the default -1 comes back, the same as for a missing
        // name.
        assertEquals( -1, r.getIntParam( "bad", -1));
        assertEquals( -1, r.getIntParam( "missing", -1));
        assertEquals( 12.5, r.getDoubleParam( "sum", 0), 0);
        assertEquals( 0.5, r.getDoubleParam( "bad", 0.5), 0);
        // hasParam reports presence only, even when the value does not parse.
        assertTrue( r.hasParam( "bad"));
        assertFalse( r.hasParam( "missing"));
    }

    @Test
    public void postTextDeliveredAsIsoComesBackAsCyrillic() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest( "POST", "/page.jsp");
        req.addParameter( "name", asIso( CYRILLIC));
        HttpRequest r = new HttpRequest( req);

        // The request sets no encoding, and ISO-8859-1 is what HttpRequest is expected to report
        // then.
        assertEquals( "ISO-8859-1", r.getRequestCharacterEncoding());
        assertEquals( CYRILLIC, r.getTextParam( "name"));
        assertEquals( "none", r.getTextParam( "missing", "none"));
        assertEquals( CYRILLIC, r.getTextParamFromIso( "name"));
        assertEquals( CYRILLIC, r.getTextParamEnc( "name", "ISO-8859-1"));
        // Naming Cp1251 as the decoding gives the ISO text back unchanged, so the argument must be
        // the charset the container decoded with.
        assertEquals( asIso( CYRILLIC), r.getTextParamEnc( "name", "Cp1251"));
    }

    @Test
    public void getTextFallsBackToIsoWhenCp1251LosesCharacters() throws Exception {
        MockHttpServletRequest req = new MockHttpServletRequest( "GET", "/page.jsp");
        req.addParameter( "iso", asIso( CYRILLIC));
        // Already Cyrillic text ending in a literal question mark; getTextParam must return it
        // unchanged rather than take the ? for a lost character.
        req.addParameter( "plain", CYRILLIC + "?");
        HttpRequest r = new HttpRequest( req);

        assertEquals( CYRILLIC, r.getTextParam( "iso"));
        assertEquals( CYRILLIC + "?", r.getTextParam( "plain"));
    }
}
