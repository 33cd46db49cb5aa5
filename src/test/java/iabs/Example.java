/*
 * Runs the library once from start to end: writes and reloads a DBParameters file, fills the
 * server over a JDBC connection, starts ChatClient and ChatService polling it, prints what each
 * reports, saves a query result to a file with oraReports and then stops both threads.
 */
package iabs;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.jdbc.driver.OracleDriver;

/**
 * One short use of the library on the stand-in Oracle server of stubs/:
 * mvn -q test-compile exec:java
 */
public class Example {
    public static void main( String[] args) throws Exception {
        // A fresh temporary folder holds the parameters file and the report of this run.
        File dir = Files.createTempDirectory( "iabs").toFile();
        String url = "jdbc:oracle:thin:@localhost:1521:EXAMPLE";
        String fileName = new File( dir, "iabs.parameters").getPath();
        DBParameters db = new DBParameters();
        db.put( "userName", "iabs");
        db.put( "userPassword", "secret");
        db.put( "url", url);
        db.saveToFile( fileName);
        // Reloaded from disk so the rest of the run uses the settings as read from the file.
        db = new DBParameters( fileName);
        System.out.println( "parameters: " + fileName);

        DriverManager.registerDriver( new OracleDriver());
        Connection conn = DriverManager.getConnection( url, "iabs", "secret");
        Statement st = conn.createStatement();
        st.execute( "insert into chat_messages values( 1, '101', 'Отчёт готов')");
        st.execute( "insert into day_states values( '00450', 'Y'), ( '00873', 'N')");

        ChatClient client = new ChatClient();
        db.initConnection( client);
        ChatClient.setCheckInterval( 1);
        ChatClient.getDayState( "00873");
        client.start();
        ChatService.setCheckInterval( 1);
        ChatService.setDBParameters( db);
        ChatService.registerUser( "101");
        ChatService.start();
        Thread.sleep( 2000); // both poll at once, then every second

        System.out.println( "user 101 has a message: " + ChatClient.hasMessage( "101"));
        System.out.println( "day of filial 00873: " + ChatClient.getDayStateName( "00873"));
        // An empty last id asks for the newest message of user 101 together with filial 00873's
        // day state.
        System.out.println( "new message for 101: " + ChatService.getNewMessage( "00873", "101", ""));

        oraReports reports = new oraReports();
        reports.setFileURL( dir.getPath() + File.separator);
        // Writes the query's first column to messages.txt in the folder set above; result[1] is
        // the number of lines written, as OraReportsTest checks.
        Object[] result = reports.saveReport(
            "select id || ' ' || user_code || ' ' || message from chat_messages order by id", "messages.txt", conn);
        System.out.println( "report: " + new File( dir, "messages.txt") + ", " + result[ 1] + " line(s)");
        // Closed only after the report, since saveReport uses this connection.
        conn.close();

        // stop only asks the threads to end; the loop below waits until neither is running, so
        // main returns after both finish.
        client.stop();
        ChatService.stop();
        while( client.isExecuting() || ChatService.running()) Thread.sleep( 100);
    }
}
