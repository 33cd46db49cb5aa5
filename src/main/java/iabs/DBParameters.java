/*
 * Keeps database connection settings in a properties file, scrambling each value by XOR with a
 * fixed key, and passes the decoded userName, userPassword and url, trimmed, to an AnyConnection
 * or AnyConnectionManager. Values go through encrypt on put and decrypt on read; the file is only
 * read or written by loadFromFile and saveToFile.
 */
package iabs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.util.Properties;

public class DBParameters {
    private String header = "iABS Parameter List";
    private String encoding = "Cp1251";
    private Properties params = new Properties();

    private long longKey = 9178072084521287439L;
    /**
     * The key is the hex text of longKey, so every key byte is an ASCII hex digit.
     */
    private String strKey = Long.toHexString( longKey);

    public DBParameters() {
        
    }
    
    public DBParameters(String fileName) throws Exception {
        this();
        loadFromFile( fileName);
    }

    private String encrypt(String value) throws Exception {
        if( value == null) return null;
        byte[] arr = value.getBytes(encoding);
        byte[] key = strKey.getBytes();
        int j = 0;
        // Loops over characters but indexes bytes, which assumes one byte per character, as with
        // Cp1251; the key index wraps, so with an n-character key byte n uses key byte 0 again.
        for( int i = 0; i < value.length(); i++) {
            arr[i] ^= key[j];
            if( ++j >= strKey.length()) j = 0;
        }
        return new String(arr, encoding);
    }
    
    private String decrypt(String value) throws Exception {
        // XOR with the same key twice restores the input, so decrypting is the same operation as
        // encrypting.
        return encrypt(value);
    }
    
    public void put(String key, String value) throws Exception {
        params.setProperty(key, encrypt(value));
    }
    
    private String get(String key) throws Exception {
        return get(key, null);
    }

    private String get(String key, String defaultValue) throws Exception {
        // The default value is also passed through decrypt, unlike Parameters.get, which returns
        // it as given.
        return decrypt(params.getProperty(key, defaultValue));
    }
    
    public void loadFromFile(String fileName) throws Exception {
        FileInputStream inp = new java.io.FileInputStream(fileName);
        try {
            params.load(inp);
        } finally {
            inp.close();
        }
    }
    
    public void saveToFile(String fileName) throws Exception {
        FileOutputStream out = new java.io.FileOutputStream(fileName);
        try {
            params.store(out, header);
        } finally {
            out.close();
        }
    }

    public void setEncoding(String enc) {
        encoding = enc;
    }

    public void initConnection( AnyConnection conn) throws Exception {
        conn.initConnection( get( "userName").trim(),
            get( "userPassword").trim(), get( "url").trim());
    }

    public void initConnection( AnyConnectionManager manager) throws Exception {
        manager.initConnection( get( "userName").trim(),
            get( "userPassword").trim(), get( "url").trim());
    }

    public Connection getConnection(
        AnyConnectionManager manager) throws Exception {

        return manager.getConnection( get( "userName").trim(),
            get( "userPassword").trim(), get( "url").trim());
    }
    
    public static void main( String arg[]) throws Exception {
        DBParameters db = new DBParameters("D:\\iabs.parameters");
        System.out.println( db.get( "userName").trim());
        System.out.println( db.get( "userPassword").trim());
        System.out.println( db.get( "url").trim());
    }
}
