package uz.fido_biznes.cms;

import java.util.Vector;

/**
 * Collects strings and renders them as a JavaScript array literal for a page's script.
 */
public class JArray {
    private Vector items = new Vector();

    public void push( String value) {
        items.addElement( value);
    }

    /** returns ["a","b",...] with \, " and line breaks escaped in each element */
    public String toString() {
        // For example, pushing "a" and then x"y yields ["a","x\"y"]. With nothing pushed the
        // result is [].
        StringBuffer buf = new StringBuffer( "[");
        for( int i = 0; i < items.size(); i++) {
            if( i > 0) buf.append( ',');
            buf.append( '"');
            String s = (String) items.elementAt( i);
            for( int j = 0; j < s.length(); j++) {
                char c = s.charAt( j);
                switch( c) {
                    // The backslash is doubled first, so escapes added by later cases are not
                    // escaped again.
                    case '\\': buf.append( "\\\\"); break;
                    case '"': buf.append( "\\\""); break;
                    case '\n': buf.append( "\\n"); break;
                    case '\r': buf.append( "\\r"); break;
                    default: buf.append( c);
                }
            }
            buf.append( '"');
        }
        return buf.append( ']').toString();
    }
}
