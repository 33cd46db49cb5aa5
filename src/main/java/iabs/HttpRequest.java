/*
 * Wraps a servlet request to read parameters as strings, numbers or re-encoded text. encoding is
 * the target charset, Cp1251 by default, and requestEncoding is the charset the parameter strings
 * are assumed to carry; by default ISO-8859-1 for POST and Cp1251 otherwise. Text is re-encoded by
 * turning it back into bytes in the source charset and decoding those bytes in the target one.
 */
package iabs;

import javax.servlet.http.HttpServletRequest;

public class HttpRequest {
    public final String RUSSIAN_ENCODING = "Cp1251";
    public final String ISO8859_ENCODING = "ISO-8859-1";
    public final String DEFAULT_ENCODING = RUSSIAN_ENCODING;
    private HttpServletRequest request = null;
    private String encoding;
    private String requestEncoding;
    /**
     * Cached so getTextParam knows which of the two charsets to try as the alternative.
     */
    private boolean isRequestEncodingIso;
    
    public HttpRequest( HttpServletRequest request) throws Exception {
        this( request, null, null);
    }
    
    public HttpRequest( HttpServletRequest request, String encoding) throws Exception {
        this( request, encoding, encoding);
    }
    
    public HttpRequest( HttpServletRequest request, String encoding, String requestEncoding)
        throws Exception {

        this.request = request;
        if( encoding != null) setCharacterEncoding( encoding);
        else setCharacterEncoding( DEFAULT_ENCODING);
        
        if( requestEncoding != null) setRequestCharacterEncoding( requestEncoding);
        else { if( "POST".equals( request.getMethod())) setRequestCharacterEncoding(
            ISO8859_ENCODING); else setRequestCharacterEncoding( DEFAULT_ENCODING);
        }
    }
    
    /** Converts string in one encoding to string in another encoding */
    public String convert( String s, String fromEncoding) throws Exception {
        return new String( s.getBytes( fromEncoding), encoding);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** return character encoding */
    public String getCharacterEncoding() {
        return encoding;
    }
    
    /** return character encoding for request parameter values */
    public String getRequestCharacterEncoding() {
        return requestEncoding;
    }
    
    /** set character encoding */
    public void setCharacterEncoding(String enc) throws Exception {
        encoding = enc;
    }

    /** set character encoding for request parameter values */
    public void setRequestCharacterEncoding(String enc) throws Exception {
        requestEncoding = enc;
        isRequestEncodingIso = enc.equals( ISO8859_ENCODING);
    }

    public String getParam( String name) {
        return request.getParameter( name);
    }
    
    public String getParam( String name, String defValue) {
        String s = request.getParameter( name);
        if( s == null) return defValue;
        return s;
    }

    public int getIntParam( String name) throws Exception {
        // Throws NumberFormatException when the parameter is missing or malformed; the overload
        // below maps any such failure to defValue.
        return Integer.parseInt( request.getParameter( name));
    }

    public int getIntParam( String name, int defValue) {
        try {
            return getIntParam( name);
        } catch( Exception e) {
            return defValue;
        }
    }
    
    public double getDoubleParam( String name) throws Exception {
        return Double.parseDouble( request.getParameter( name));
    }

    public double getDoubleParam( String name, double defValue) {
        try {
            return getDoubleParam( name);
        } catch( Exception e) {
            return defValue;
        }
    }
    
    /** returns string in default encoding */
    public String getTextParam( String name) throws Exception {
        return getTextParam( name, null);
    }
    
    /** returns string in default encoding */
    public String getTextParam( String name, String defValue) throws Exception {
        String s = request.getParameter( name);
        if( s == null) return defValue;
        String s1 = convert( s, requestEncoding);
        // Question marks after conversion may mark characters the charset could not map, so the
        // other charset is tried.
        int i = s1.indexOf( '?');
        if( i < 0) return s1;
        String s2;
        // Both charsets use one byte per character, so s1 and s2 have the same length and the
        // indexes of s1 are valid in s2.
        if( isRequestEncodingIso) s2 = convert( s, RUSSIAN_ENCODING);
        else s2 = convert( s, ISO8859_ENCODING);
        while( i >= 0) {
            // If any '?' position in s1 holds a real character in s2, s2 wins: for s1 "a?b" and an
            // s2 with a letter at index 1, s2 is returned; if every position is still '?', s1 is
            // kept.
            if( s2.charAt( i) != '?') return s2;
            i = s1.indexOf( '?', i+1);
        }
        return s1;
    }
    
    /** returns string converted from specified encoding to default encoding */
    public String getTextParamEnc( String name, String fromEncoding)
        throws Exception {
        
        return getTextParamEnc( name, fromEncoding, null);
    }

    /** returns string converted from specified encoding to default encoding */
    public String getTextParamEnc( String name, String fromEncoding,
        String defValue) throws Exception {

        String s = request.getParameter( name);
        if( s == null) return defValue;
        
        // Converting between identical charsets would return the same text, so the raw value is
        // returned.
        if( fromEncoding.equals( encoding)) return s;
        return convert( s, fromEncoding);
    }

    /** returns string converted from ISO-8859 to default encoding */
    public String getTextParamFromIso( String name) throws Exception {
        return getTextParamEnc( name, ISO8859_ENCODING, null);
    }

    /** returns string converted from ISO-8859 to default encoding */
    public String getTextParamFromIso( String name, String defValue) throws Exception {
        return getTextParamEnc( name, ISO8859_ENCODING, defValue);
    }

    public boolean hasParam( String name) {
        String s = request.getParameter( name);
        if( s != null) return true;
        return false;
    }
}
