/*
 * Tests ChatClient's background polling and ChatService's message delivery against a JDBC server
 * that fillServer seeds with messages, day states and one info string. Each test writes a
 * parameters file to a temporary folder, loads it back as DBParameters and hands it to the client
 * or service. Both poll on their own thread, so assertions wait in loops of up to 100 × 100 ms for
 * the expected state, and each test ends by stopping the thread and waiting for it to finish.
 * ChatClient and ChatService are read through static methods, so their state is shared by all
 * tests.
 */
package iabs;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import oracle.jdbc.driver.OracleDriver;

/** ChatClient and ChatService polling the stand-in Oracle server of stubs/ */
public class ChatTest {
    /**
     * One folder for the whole class; the class rule creates it before fillServer runs and removes
     * it after the last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();
    /**
     * Tests that need other rows connect to the NOINFO and CHAT2 names instead.
     */
    private static final String URL = "jdbc:oracle:thin:@localhost:1521:CHAT";

    @BeforeClass
    public static void fillServer() throws Exception {
        DriverManager.registerDriver( new OracleDriver());
        Connection conn = DriverManager.getConnection( URL, "iabs", "secret");
        Statement st = conn.createStatement();
        // User 201 has messages 3 and 7; the service test waits until the newest, 7, is delivered.
        st.execute( "insert into chat_messages values( 3, '201', 'old'), ( 7, '201', 'Отчёт готов')");
        // Filial 00450 has state Y and 00873 has N; the client test expects these to be named
        // Открыт and Закрыт.
        st.execute( "insert into day_states values( '00450', 'Y'), ( '00873', 'N')");
        // A ;-separated string that getAddInfo splits and the service sends as the second element
        // of its array.
        st.execute( "insert into chat_info values( 'Bank;Tashkent;2026')");
        conn.close();
        // A check interval of 1 keeps each polling loop far inside its ten-second limit.
        ChatClient.setCheckInterval( 1);
    }

    /**
     * The settings go through a file so that the DBParameters under test is the one loaded from
     * disk.
     */
    private static DBParameters parameters( String url) throws Exception {
        String fileName = new File( folder.getRoot(), "iabs.parameters").getPath();
        DBParameters out = new DBParameters();
        out.put( "userName", "iabs");
        out.put( "userPassword", "secret");
        out.put( "url", url);
        out.saveToFile( fileName);
        return new DBParameters( fileName);
    }

    /**
     * Gives the polling thread up to ten seconds (100 × 100 ms) to end after stop, then fails if
     * it is still running.
     */
    private static void waitForEnd( ChatClient client) throws Exception {
        for( int i = 0; i < 100 && client.isExecuting(); i++) Thread.sleep( 100);
        assertFalse( client.isExecuting());
    }

    @Test
    public void clientPollsReceiversDayStatesAndInfo() throws Exception {
        ChatClient client = new ChatClient();
        parameters( URL).initConnection( client);
        client.start();
        // Requested before refresh; the loop below treats an empty result as not yet fetched and
        // waits for 00873's state to arrive.
        ChatClient.getDayState( "00450");
        ChatClient.getDayState( "00873");
        ChatClient.refresh();
        for( int i = 0; i < 100 && "".equals( ChatClient.getDayState( "00873")); i++) Thread.sleep( 100);

        // Only users with rows in chat_messages have a message: 201 has two, 202 none.
        assertTrue( ChatClient.hasMessage( "201"));
        assertFalse( ChatClient.hasMessage( "202"));
        assertEquals( "Открыт", ChatClient.getDayStateName( "00450"));
        assertTrue( ChatClient.isDayOpen( "00450"));
        assertEquals( "Закрыт", ChatClient.getDayStateName( "00873"));
        assertFalse( ChatClient.isDayOpen( "00873"));
        // An unknown filial gives an empty name, not null.
        assertEquals( "", ChatClient.getDayStateName( "00999"));
        // getAddInfo(index, separator, max) takes a 0-based field and cuts it to max characters:
        // field 1 is Tashkent, cut to 4 gives Tash; field 2 is shorter than 10 and comes back
        // whole; field 3 does not exist and gives an empty string.
        assertEquals( "Tash", ChatClient.getAddInfo( 1, ';', 4));
        assertEquals( "2026", ChatClient.getAddInfo( 2, ';', 10));
        assertEquals( "", ChatClient.getAddInfo( 3, ';', 10));

        client.stop();
        waitForEnd( client);
    }

    @Test
    public void clientReportsFailedConnectionAndEnds() throws Exception {
        ChatClient client = new ChatClient();
        // No driver accepts this URL, so the first connection fails and the thread ends without
        // stop.
        parameters( "jdbc:none:CHAT").initConnection( client);
        client.start();
        waitForEnd( client);
        // Reading the message clears the flag: hasError is true before getLastError and false
        // after it.
        assertTrue( ChatClient.hasError());
        assertTrue( ChatClient.getLastError().contains( "No suitable driver"));
        assertFalse( ChatClient.hasError());
    }

    @Test
    public void clientGoesOnWhenInfoIsNull() throws Exception {
        String url = "jdbc:oracle:thin:@localhost:1521:NOINFO";
        Connection conn = DriverManager.getConnection( url, "iabs", "secret");
        // A null info value, after which the client must keep polling.
        conn.createStatement().execute( "insert into chat_info values( null)");
        conn.close();
        ChatClient client = new ChatClient();
        parameters( url).initConnection( client);
        client.start();
        // Waits until a poll has read the null row into getAddInfo(); the field lookup on it then
        // gives an empty string.
        for( int i = 0; i < 100 && ChatClient.getAddInfo() != null; i++) Thread.sleep( 100);
        assertEquals( "", ChatClient.getAddInfo( 0, ';', 10));
        // A second poll over the null value must still leave the thread running.
        ChatClient.refresh();
        Thread.sleep( 500);
        assertTrue( client.isExecuting());

        client.stop();
        waitForEnd( client);
    }

    @Test
    public void serviceDeliversNewMessageWithDayState() throws Exception {
        // An interval above a day is capped: 100000 is reported as 86400 in the state text.
        ChatService.setCheckInterval( 100000);
        assertTrue( ChatService.getChatState().startsWith( "checkInterval=86400<br>"));
        ChatService.setCheckInterval( 1);
        ChatService.setDBParameters( parameters( URL));
        // Registered before start, as the assertions below expect 201's message to arrive by
        // polling.
        ChatService.registerUser( "201");
        ChatService.start();
        assertTrue( ChatService.running());

        String message = null;
        // getNewMessage(filial, user, lastId) returns an array of day state and info, followed by
        // the id and text of a newer message when there is one; with an empty lastId the loop
        // waits until message 7, the newest for 201, arrives.
        for( int i = 0; i < 100 && !( message = ChatService.getNewMessage( "00873", "201", "")).contains( "\"7\""); i++)
            Thread.sleep( 100);
        assertEquals( "[\"N\",\"Bank;Tashkent;2026\",\"7\",\"Отчёт готов\"]", message);
        // With lastId 7 nothing is newer, so only the state and info are sent; filial 00450 gives
        // Y.
        assertEquals( "[\"Y\",\"Bank;Tashkent;2026\"]", ChatService.getNewMessage( "00450", "201", "7"));
        assertTrue( ChatService.getChatState().contains( "userCode=201,messageId=7"));

        String url = "jdbc:oracle:thin:@localhost:1521:CHAT2";
        Connection conn = DriverManager.getConnection( url, "iabs", "secret");
        conn.createStatement().execute( "insert into chat_messages values( 9, '201', 'Новый сервер')");
        conn.createStatement().execute( "insert into day_states values( '00450', 'N')");
        conn.close();
        // Switching the parameters to CHAT2, which has no info row, makes the service read there:
        // message 9 arrives, 00450 turns to N and the info becomes empty.
        ChatService.setDBParameters( parameters( url));
        for( int i = 0; i < 100 && !( message = ChatService.getNewMessage( "00450", "201", "7")).contains( "\"9\""); i++)
            Thread.sleep( 100);
        assertEquals( "[\"N\",\"\",\"9\",\"Новый сервер\"]", message);

        // stop only asks the thread to end; the loop waits until running() turns false.
        ChatService.stop();
        for( int i = 0; i < 100 && ChatService.running(); i++) Thread.sleep( 100);
        assertFalse( ChatService.running());
    }
}
