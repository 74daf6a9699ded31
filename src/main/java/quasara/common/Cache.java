package quasara.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Application properties held statically and backed by one file, by default ".quasara_properties" in
 * the user's home directory.
 */
public class Cache {
    /**
     * stores all the application properties
     */
    public static Properties applicationProperties = new Properties();
    static String        propertiesFile = System.getProperty("user.home") + 
                                          File.separatorChar + ".quasara_properties";
    
    public static boolean loadProperties(String propsFile) {
        // A given path replaces the file used by every later save.
        if (propsFile != null) propertiesFile = propsFile;
        try {
            FileInputStream fis = new FileInputStream(propertiesFile);
            applicationProperties.load(fis);
            applicationProperties.remove("LATEST_VERSION");
            applicationProperties.remove("VERSION");
            fis.close();
        } catch (Exception ex) {
			// A new file is created only when the default file does not exist. A failed explicit
			// path or an unreadable existing file returns false.
			if (propsFile == null){
	            // Create a new one from scratch
	            File propFile = new File(propertiesFile);
	            if (!propFile.exists()){
	            	return createPropertiesFile(propertiesFile);
	            } else {
	            	System.out.println("Error reading properties file: "+ex);
	            	return false;
	            }
			} else {
				System.out.println("Error reading properties file: "+ex);
            	return false;
			}
        }
        
        // With USE_PROXY true, PROXY_SERVER and PROXY_PORT must be set, because System.setProperty
        // rejects null values. The proxy applies to the whole JVM.
        if( getDefault("USE_PROXY", false) )  {
			System.out.println("Using proxyServer: "+getDefault("PROXY_SERVER",null)+" proxyPort: "
					  	+getDefault("PROXY_PORT",null));
			System.setProperty("http.proxySet","true");
			System.setProperty("http.proxyHost",getDefault("PROXY_SERVER", null));
			System.setProperty("http.proxyPort",getDefault("PROXY_PORT", null));
		} 
		else
			System.setProperty("http.proxySet","false");
        
        
        String codeVersion = getProperty("VERSION");
        if (codeVersion == null) codeVersion = "Test";
        
        System.out.println("QUASARA Version: "+codeVersion);
        
        // This writes the whole file, so every successful load rewrites it.
        setProperty("VERSION",codeVersion);
        
        return true;
    } // loadProperties()

	/**
     * returns property identified by key
     * @return value of the corresponding property or null if not found
     */
    public static String getProperty(String key) {
        return applicationProperties.getProperty(key);
    }

    /**
     * @return The property stored as a boolean or 'def' if the
     *         property doesn't exist
     */
    public static boolean getDefault(String property, boolean def) {
        String value = getProperty(property);
        // Only "true" in any case gives true; any other text gives false, not def, e.g. "yes"
        // gives false.
        if (value != null) def = Boolean.valueOf(value).booleanValue();

        return def;
    }

    /**
     * @return The property stored or def if the property doesn't exist
     */
    public static String getDefault(String property, String def) {
        String value = getProperty(property);
        if(value != null) {
            return value;
        }
        return def;
    }

    /**
     * Changes property key to value and writes all properties to the properties file
     * @return the property we just set
     */
    public static String setProperty(String key, String value) {
        // If the file cannot be opened, the value is not set in memory either; the argument is
        // returned either way.
        try {
            // Opening truncates the file, so a failing store can leave it empty.
            FileOutputStream out = new FileOutputStream(propertiesFile);
            applicationProperties.setProperty(key,value);
            applicationProperties.store(out,"---QUASARA Properties File---");
            out.close();
        } catch (Exception ex) {
            System.out.println("Error setting property: "+key+" "+value+"\n"+ex);
        }
        
        return value;
    }

    /**
     * saves changes in application properties back to file
     */
    public static void saveProperties() {
        try {
            FileOutputStream out = new FileOutputStream(propertiesFile);
            applicationProperties.store(out,"---QUASARA Properties File---");
            out.close();
        } catch (Exception ex){
    		System.out.println("Error saving properties: "+ex);
    	}
    }

    /**
     * Writes the current properties to the properties file
     * @return boolean indicating success
     */
    public static boolean createPropertiesFile(String filename) {
    	
    	// Writes to propertiesFile and returns false on any I/O failure.
    	try {
            FileOutputStream out = new FileOutputStream(propertiesFile);
            applicationProperties.store(out,"---QUASARA Properties File---");
            out.close();
        } catch (Exception ex) {
        	return false;
        }
        
        return true;
    } // createPropertiesFile()
}
