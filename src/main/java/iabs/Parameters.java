/*
 * Stores string settings in a properties file, each value scrambled by XOR with a fixed key on put
 * and restored on get; loadFromFile and saveToFile move the scrambled values to and from disk.
 */
package iabs;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Parameters {
    /**
     * Written by saveToFile as the comment line at the top of the file.
     */
    private String header = "Parameter List";
    private String encoding = "Cp1251";
    private Properties params = new Properties();

    private long longKey = 9178072084521287439L;
    private String strKey = Long.toHexString( longKey);

    
    public Parameters() {
        
    }
    
    public Parameters(String fileName) throws Exception {
        this();
        loadFromFile( fileName);
    }

    private String encrypt(String value) throws Exception {
        if( value == null) return null;
        byte[] arr = value.getBytes(encoding);
        byte[] key = strKey.getBytes();
        int j = 0;
        // Loops over characters but indexes bytes, which assumes one byte per character, as with
        // Cp1251; the key index wraps once every key byte has been used.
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
    
    public String get(String key) throws Exception {
        return get(key, null);
    }

    public String get(String key, String defaultValue) throws Exception {
        String value = params.getProperty(key);
        // A missing key returns defaultValue as given, without passing it through decrypt.
        return value == null ? defaultValue : decrypt(value);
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
}
