package uz.fido_biznes.cms;

public class Util {
    /** returns value, or defValue when value is null */
    public static String nvl( String value, String defValue) {
        // For example, nvl(null, "x") gives "x". An empty value is returned as is, not replaced.
        if( value == null) return defValue;
        return value;
    }

    /** returns value, or "" when value is null */
    public static String nvl( String value) {
        return nvl( value, "");
    }
}
