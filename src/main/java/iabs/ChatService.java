/*
 * Runs a singleton background poller that relays chat messages from an Oracle stored procedure to
 * web clients. Clients touch a per-user record through registerUser or getNewMessage; the worker
 * thread started by start() wakes every checkInterval seconds, drops users idle for over ten
 * minutes, and sends the remaining user codes with their last message IDs to the database. The
 * returned parallel arrays are written back into the User records, along with a shared extraInfo
 * array, and getNewMessage reads them out as a JArray string. When no live users remain, the
 * thread interrupts itself and ends, so start() must be called again.
 */
package iabs;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import uz.fido_biznes.cms.JArray;
import uz.fido_biznes.cms.Util;

public class ChatService implements Runnable {
    /**
     * Read by run() on every pass, so a change made through setCheckInterval takes effect from the
     * next sleep.
     */
    private int checkInterval = DEFAULT_CHECK_INTERVAL;
    private Thread thread;
    /**
     * Maps user code to User; guarded by synchronizing on the map itself while fetchNewMessages
     * takes its snapshot.
     */
    private final Hashtable userMap = new Hashtable();
    /**
     * Two-element array from the fourth out parameter, replaced as a whole on each poll and read
     * without locking by getNewMessage.
     */
    private String[] extraInfo;
    /**
     * Inner-class instance, so its results flow back through putNewMessagesToUserMap of this same
     * object.
     */
    private DataSource ds = new DataSource();

    public static final int DEFAULT_CHECK_INTERVAL = 30; // seconds
    public static final int MAX_CHECK_INTERVAL = 24*3600;
    public static final int MIN_CHECK_INTERVAL = 1;
    private static final ChatService instance = new ChatService();
    
    private ChatService() {
    }

    /*
    * @return string that contains some information about chat service
    */
    public static String getChatState() {
        StringBuffer buf = new StringBuffer();

        if( instance == null) buf.append("instance is null");

        buf.append( "checkInterval=").append( instance.checkInterval).
            append( "<br>");

        buf.append( "thread executing=").append(instance.isExecuting()).
            append( "<br>");

        buf.append( "userMap=").append( instance.userMap).
            append( "<br>");

        if( instance.extraInfo == null)
            buf.append( "extraInfo is null");
        else buf.append( "extraInfo=").append(instance.extraInfo[ 0]).
            append( instance.extraInfo[ 1]);

        buf.append( "<br>");

        return buf.toString();
    }
    
    /*
    * @return vector of non expired users
    */
    private Vector getUsers() {
        // Expired codes are collected first and removed after the loop, so the map is not changed
        // while its enumeration is still in use.
        Vector deletedUsers = null;
        Vector users = new Vector();
        long now = System.currentTimeMillis();
        for( Enumeration en = userMap.elements(); en.hasMoreElements(); ) {
            User user = (User) en.nextElement();
            if( user.isExpired( now)) {
                if( deletedUsers == null)
                    deletedUsers = new Vector();

                deletedUsers.addElement( user.getUserCode());
            } else {
                users.addElement( user);
            }
        }

        for( int i = 0; deletedUsers != null && i < deletedUsers.size(); i++) {
            userMap.remove( deletedUsers.elementAt( i));
        }
        return users;
    }
    
    /*
    * stores arrays received from retrieveNewMessages method
    */
    private void putNewMessagesToUserMap( String[] userCodes,
        String[] messageIds, String[] messages, String[] extraInfo) {

        // Expects the four arrays to be parallel and every returned user code to be present in
        // userMap.
        synchronized( this) {
            for( int i = 0; i < userCodes.length; i++) {
                User user = (User) userMap.get( userCodes[ i]);
                user.setMessage( messageIds[ i], messages[ i]);
            }
            this.extraInfo = extraInfo;
        }
    }

    /*
    * retrieves new messages from data source
    */
    private void fetchNewMessages() throws SQLException {
        String[] userCodes = null;
        String[] messageIds = null;
        // Only the snapshot of codes and IDs is taken under the lock; the database round trip runs
        // outside it, so registrations are not blocked by the query.
        synchronized( userMap) {
            Vector users = getUsers();
            if( users.size() > 0) {

                userCodes = new String[ users.size()];
                messageIds = new String[ users.size()];
                for( int i = 0; i < users.size(); i++) {
                    User user = (User) users.elementAt( i);
                    userCodes[ i] = user.getUserCode();
                    messageIds[ i] = user.getMessageId();
                }
            }
        }
        if( userCodes != null) {
                ds.retrieveNewMessages( userCodes, messageIds);
        } else thread.interrupt();
    }
    
    public void delay( long millis) {
        // Sleep clears the interrupt flag when it throws, so it is set again here; otherwise
        // stop() during a sleep would be lost and the loop would keep going.
        try{ Thread.sleep( millis);} catch( InterruptedException ex) {
            thread.interrupt();
        }
    }

    public void run() {
        try {
            while( !thread.isInterrupted()) {
                try {
                    fetchNewMessages();
                } catch( Exception ex) {
                    // On any failure the connection is closed, which nulls it, so the next
                    // retrieveNewMessages call reconnects through init().
                    Logger.log( Logger.SEVERE, ex);
                    ds.close();
                }
                delay( checkInterval * 1000);
            }
            ds.close();
            Logger.log( Logger.DEBUG, "chat service stopped.");
        } catch( Throwable ex) {
            Logger.log( Logger.DEBUG, ex);
        }
    }
    
    public boolean isExecuting() {
        if( thread != null && thread.isAlive()) return true;
        return false;
    }


    public static void setDBParameters( DBParameters dbParameters) throws Exception {
        dbParameters.initConnection( instance.ds);
    }

    public static void setCheckInterval( int seconds) {
        // Clamps to 1..86400 seconds: 0 becomes 1, 100000 becomes 86400, 45 stays 45.
        if( seconds < MIN_CHECK_INTERVAL) instance.checkInterval = MIN_CHECK_INTERVAL;
        else {
            if( seconds > MAX_CHECK_INTERVAL) instance.checkInterval = MAX_CHECK_INTERVAL;
            else instance.checkInterval = seconds;
        }
    }

    private User register( String userCode) {
        User user = new User( userCode);
        userMap.put( userCode, user);
        return user;
    }
    
    /**
     * Creates and registers the user on first lookup, so getNewMessage registers unknown users
     * implicitly.
     */
    private User getUser( String userCode) {
        User user = (User) userMap.get( userCode);
        if( user == null) {
            user = register( userCode);
        }
        return user;
    }

    public static void registerUser( String userCode) {
        if( userCode == null) return;
        User user = instance.getUser( userCode);
        user.setLastAccessTimeToNow();
    }

    public static boolean running() {
        return instance.isExecuting();
    }

    public static void start() {
        synchronized( instance) {
            // Starts a new thread only if none is alive, so repeated calls do not start a second
            // poller.
            if( !instance.isExecuting()) {
                instance.thread = new Thread( instance);
                instance.thread.start();
            }
        }
    }

    public static void stop() {
        synchronized( instance) {
            if( instance.isExecuting()) {
                // Only requests a stop; the loop ends once the current fetch or sleep returns.
                instance.thread.interrupt();
            }
        }
    }

    public static String getNewMessage( String filialCode, String userCode,
        String lastMessageId) {

        User user = instance.getUser( userCode);
        JArray result = new JArray();
        // Locks the same monitor as the synchronized User.setMessage, so the ID and message read
        // below always belong to the same update.
        synchronized( user) {
            user.setLastAccessTimeToNow();
            String[] ei = instance.extraInfo;
            // The first two entries are a single character taken from extraInfo[1] and the text of
            // extraInfo[0], or two empty strings when extraInfo is not fully set.
            if( ei != null && ei.length > 1 && ei[0] != null && ei[1] != null) {
                int i = ei[1].indexOf( filialCode);
                // Takes the one character five places past where filialCode starts: if it is found
                // at index 10, the character at index 15 is pushed.
                result.push( ei[1].substring( i+5, i+6));
                result.push( ei[0]);
            } else {
                result.push( "");
                result.push( "");
            }

            // The stored ID and message are added only when they differ from what the client last
            // saw, so the result holds two, three or four entries.
            if( !lastMessageId.equals( user.getMessageId())) {
                result.push( Util.nvl( user.getMessageId()));
                if( user.getMessageId() != null) {
                    result.push( Util.nvl( user.getMessage()));
                }
            }
        }
        
        return result.toString();
    }
    
    /**
     * Per-user poll state: the last message ID and text delivered by the database, and the time of
     * the last client access.
     */
    static class User {
        private String userCode;
        private String messageId;
        private String message;
        private long lastAccessTime = System.currentTimeMillis();
        /**
         * Ten minutes in milliseconds, 600000.
         */
        private static final int expireTime = 10 * 60 * 1000;
        public User( String userCode) {
            this.userCode = userCode;
        }
        public String getMessage() {
            return message;
        }
        public String getMessageId() {
            return messageId;
        }
        public String getUserCode() {
            return userCode;
        }

        public void setUserCode(String userCode) {
            this.userCode = userCode;
        }

        public synchronized void setMessage( String messageId, String message) {
            this.messageId = messageId;
            this.message = message;
        }
        
        public void setLastAccessTimeToNow() {
            lastAccessTime = System.currentTimeMillis();
        }
        
        public boolean isExpired( long now) {
            // Strictly greater, so a user idle for exactly 600000 ms is still live.
            if( now - lastAccessTime > expireTime) return true;
            return false;
        }

        public String toString() {
            return "userCode=" + userCode + ",messageId=" + messageId + ",message=" + message +
                ",remainsExpired=" + (System.currentTimeMillis() - lastAccessTime);
        }
    }
    
    class DataSource implements AnyConnection {
        private String userName;
        private String userPassword;
        private String url;
        private OracleConnection conn;
        private OracleCallableStatement cs;
        private final String ARRAY_VARCHAR2 = "ARRAY_VARCHAR2";
        private ArrayDescriptor arrayDescriptor;
        
        public void initConnection( String userName, String userPassword, String url)
            throws SQLException {

            // Reconnects only when all three values are non-null and at least one differs from the
            // stored ones, so repeated calls with the same settings keep the open connection.
            if( url != null && userName != null && userPassword != null &&
                !( url.equals( this.url) && userName.equals( this.userName) &&
                userPassword.equals( this.userPassword))) {

                this.userName = userName;
                this.userPassword = userPassword;
                this.url = url;
                init();
            }
        }

        public void init() throws SQLException {
            // Any previous statement and connection are closed first, so init() can be called
            // again to replace them.
            close();
            DriverManager.registerDriver( new OracleDriver());
            conn = (OracleConnection) DriverManager.getConnection( url, userName,
                userPassword);
            arrayDescriptor = ArrayDescriptor.createDescriptor( ARRAY_VARCHAR2,
                conn);
            // Parameters 1 and 2 carry in the user codes and message IDs; 3 to 6 return user
            // codes, message IDs, messages and extraInfo, all as ARRAY_VARCHAR2.
            cs = (OracleCallableStatement) conn.prepareCall(
                "BEGIN Chat_Mes.Get_New_Messages(?,?,?,?,?,?); END;");

            cs.registerOutParameter( 3, OracleTypes.ARRAY, ARRAY_VARCHAR2);
            cs.registerOutParameter( 4, OracleTypes.ARRAY, ARRAY_VARCHAR2);
            cs.registerOutParameter( 5, OracleTypes.ARRAY, ARRAY_VARCHAR2);
            cs.registerOutParameter( 6, OracleTypes.ARRAY, ARRAY_VARCHAR2);
        }
        
        public void retrieveNewMessages( String[] userCodes,
            String[] messageIds) throws SQLException {

            // Reconnects lazily when close() has nulled the fields or the connection has dropped.
            if( conn == null || conn.isClosed() || cs == null) {
                init();
            }

            cs.setARRAY( 1, new ARRAY( arrayDescriptor, conn, userCodes));
            cs.setARRAY( 2, new ARRAY( arrayDescriptor, conn, messageIds));
            cs.execute();
            String[] uc = (String[]) cs.getARRAY( 3).getArray();
            String[] mi = (String[]) cs.getARRAY( 4).getArray();
            String[] ms = (String[]) cs.getARRAY( 5).getArray();
            String[] ei = (String[]) cs.getARRAY( 6).getArray();
            
            putNewMessagesToUserMap( uc, mi, ms, ei);
        }
        
        public void close() {
            try {
                if( cs != null) cs.close();
                // Fields are nulled so the next retrieveNewMessages sees the missing statement and
                // calls init() again.
                cs = null;
                if( conn != null && !conn.isClosed()) conn.close();
                conn = null;
            } catch( Exception ex) {
                Logger.log( Logger.SEVERE, ex);
            }
        }
    }
}
