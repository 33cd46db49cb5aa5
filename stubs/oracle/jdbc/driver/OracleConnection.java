/*
 * Stand-in for the connection of Oracle's JDBC driver (ojdbc8) to an Oracle server, for tests and
 * the example. Every plain JDBC call is H2's own; the two calls of the server's package Chat_Mes
 * that the library prepares run against the stand-in's tables, which tests fill with plain SQL:
 *   chat_messages( id, user_code, message)  the users' messages, the highest id is the newest;
 *   day_states( mfo, state)                 each filial's day state, Y (open) or N (closed);
 *   chat_info( info)                        one info text.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.h2.jdbc.JdbcConnection;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;

public class OracleConnection extends JdbcConnection {
    public OracleConnection( String url, java.util.Properties info) throws SQLException {
        super( url, info, null, null, false);
        Statement st = createStatement();
        st.execute( "CREATE TABLE IF NOT EXISTS chat_messages( id INT, user_code VARCHAR(20), message VARCHAR(4000))");
        st.execute( "CREATE TABLE IF NOT EXISTS day_states( mfo VARCHAR(5), state CHAR(1))");
        st.execute( "CREATE TABLE IF NOT EXISTS chat_info( info VARCHAR(4000))");
        st.close();
    }

    /**
     * The two procedures of Chat_Mes give a statement whose execute() runs them; any other call is H2's.
     */
    public CallableStatement prepareCall( String sql) throws SQLException {
        // Only these two procedures are matched, by name anywhere in the SQL; Oracle's driver
        // sends every call to the server.
        final boolean receivers = sql.indexOf( "Chat_Mes.Get_Receivers") >= 0;
        if( !receivers && sql.indexOf( "Chat_Mes.Get_New_Messages") < 0) return super.prepareCall( sql);
        final Map params = new HashMap();
        return (CallableStatement) Proxy.newProxyInstance( getClass().getClassLoader(),
            new Class[] { OracleCallableStatement.class }, new InvocationHandler() {
                public Object invoke( Object proxy, Method method, Object[] args) throws Throwable {
                    String name = method.getName();
                    if( name.equals( "execute")) {
                        if( receivers) getReceivers( params);
                        else getNewMessages( params);
                        return Boolean.FALSE;
                    }
                    // Setters keep their second argument under the index and getters hand it back
                    // unconverted, whatever type they declare; other methods, bar
                    // registerOutParameter and close, throw, where Oracle's driver supports them.
                    if( name.startsWith( "set")) params.put( args[ 0], args[ 1]);
                    else if( name.startsWith( "get")) return params.get( args[ 0]);
                    else if( !name.equals( "registerOutParameter") && !name.equals( "close"))
                        throw new SQLFeatureNotSupportedException( name);
                    return null;
                }
            });
    }

    /**
     * Get_Receivers( in filials "mfo1@mfo2", out receivers "tn1@tn2@", out day states "Y<mfo>@N<mfo>@"
     * for the listed filials known here in the list's order, out the info text).
     */
    private void getReceivers( Map params) throws SQLException {
        StringBuffer receivers = new StringBuffer();
        Statement st = createStatement();
        ResultSet rs = st.executeQuery( "SELECT DISTINCT user_code FROM chat_messages ORDER BY user_code");
        while( rs.next()) receivers.append( rs.getString( 1)).append( '@');
        StringBuffer dayStates = new StringBuffer();
        PreparedStatement ps = prepareStatement( "SELECT state FROM day_states WHERE mfo = ?");
        String[] filials = String.valueOf( params.get( 1)).split( "@");
        for( int i = 0; i < filials.length; i++) {
            ps.setString( 1, filials[ i]);
            rs = ps.executeQuery();
            if( rs.next()) dayStates.append( rs.getString( 1)).append( filials[ i]).append( '@');
        }
        ps.close();
        params.put( 2, receivers.toString());
        params.put( 3, dayStates.toString());
        params.put( 4, getInfo( st));
        st.close();
    }

    /**
     * Get_New_Messages( in user codes[], in last message ids[], out user codes[], out message ids[],
     * out messages[], out extra info[]): the newest message of each given user whose id differs from
     * the given one; extra info is { info text, every day state as its MFO and its letter }.
     */
    private void getNewMessages( Map params) throws SQLException {
        String[] userCodes = (String[]) ((ARRAY) params.get( 1)).getArray();
        String[] lastIds = (String[]) ((ARRAY) params.get( 2)).getArray();
        Vector codes = new Vector(), ids = new Vector(), messages = new Vector();
        PreparedStatement ps = prepareStatement(
            "SELECT id, message FROM chat_messages WHERE user_code = ? ORDER BY id DESC");
        for( int i = 0; i < userCodes.length; i++) {
            ps.setString( 1, userCodes[ i]);
            ResultSet rs = ps.executeQuery();
            if( rs.next() && !rs.getString( 1).equals( lastIds[ i])) {
                codes.addElement( userCodes[ i]);
                ids.addElement( rs.getString( 1));
                messages.addElement( rs.getString( 2));
            }
        }
        ps.close();
        StringBuffer dayStates = new StringBuffer();
        Statement st = createStatement();
        ResultSet rs = st.executeQuery( "SELECT mfo, state FROM day_states ORDER BY mfo");
        while( rs.next()) dayStates.append( rs.getString( 1)).append( rs.getString( 2));
        params.put( 3, new ARRAY( null, this, codes.toArray( new String[ 0])));
        params.put( 4, new ARRAY( null, this, ids.toArray( new String[ 0])));
        params.put( 5, new ARRAY( null, this, messages.toArray( new String[ 0])));
        params.put( 6, new ARRAY( null, this, new String[] { getInfo( st), dayStates.toString()}));
        st.close();
    }

    private String getInfo( Statement st) throws SQLException {
        ResultSet rs = st.executeQuery( "SELECT info FROM chat_info");
        return rs.next() ? rs.getString( 1) : "";
    }
}
