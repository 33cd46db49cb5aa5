/*
 * Writes log entries to standard output as two parts: the level name on one line, then either the
 * message or the exception stack trace.
 */
package iabs;

public class Logger {
    public static final int INFO = 0;
    public static final int WARNING = 1;
    public static final int SEVERE = 2;
    public static final int DEBUG = 3;

    public static String getLevelText( int level) {
        switch( level) {
            case INFO: return "INFO";
            case WARNING: return "WARNING";
            case SEVERE: return "SEVERE";
            case DEBUG: return "DEBUG";
        }
        // Any level outside 0..3 is printed as this text rather than rejected.
        return "UNEXPECTED LEVEL";
    }
    
    public static void log( int level, String message) {
        System.out.println( getLevelText( level));
        System.out.println( message);
    }
    
    public static void log( int level, Throwable ex) {
        System.out.println( getLevelText( level));
        ex.printStackTrace( System.out);
    }
}
