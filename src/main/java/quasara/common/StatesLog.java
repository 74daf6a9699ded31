/*
 * Keeps key/value strings in a Properties map mirrored to one file. Construction loads the file if
 * it exists, and each of setParametter, removeParametter and saveParametters rewrites the whole
 * file under the stored header. Every I/O error is printed and swallowed, so callers see no
 * exception.
 */
package quasara.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

/**
 * Utility class to save and load a list of variables.
 */
public class StatesLog{

	public Properties parametters=new Properties();
	String paramettersFile="";
	String header="";


	public StatesLog(String storefile){
		// Uses a fixed default header for the saved file.
		this.init(storefile, "- QUASARA save states -");
	}
	
	public StatesLog(String storefile, String header){
		this.init(storefile,header);
	}
	
	private void init(String storefile, String header){
		this.paramettersFile=storefile;
		this.header=header;
		File tpfile=new File(storefile);
		// A missing file leaves the properties empty. The file is only written on a later set,
		// remove or save.
		if(tpfile.exists()){
			try{
				FileInputStream fis=new FileInputStream(storefile);
				parametters.load(fis);
				fis.close();
			}catch(Exception ex){
				System.out.println("Error reading file "+storefile+"\n"+ ex);
			}		
		}
	}	
	
	
	/**
	 * return null if nothing found
	 * @param key
	 * @return
	 */
	public String getParametter(String key){
			// Returns null when the key is absent.
			return parametters.getProperty(key);
	}
	
	/**
	 * return all the parametters
	 * @return
	 */
	public Hashtable getParametters(){
		// Returns the live map, so changes made through it reach the file only on the next write.
		return parametters;
	}
	public Set<String> getProperties(){
		return parametters.stringPropertyNames();
	}

	
	public String setParametter(String key, String obj){
		try{
			FileOutputStream out=new FileOutputStream(paramettersFile);
			parametters.setProperty(key, obj);
			// save
			parametters.store(out, header);
			out.close();
		}catch(Exception ex){
			System.out.println("Error setting parametter: "+key+" "+obj+"\n"+ ex);
		}	
		// Returns obj even when saving failed.
		return obj;
	}	
	
	/**
	 * 
	 * @param key
	 * @return true if it was removed
	 */
	public boolean removeParametter(String key){
		try{
			// An absent key returns false without rewriting the file.
			if(parametters.remove(key)==null) return false;
			FileOutputStream out=new FileOutputStream(paramettersFile);
			// save
			parametters.store(out, header);
			out.close();
			return true;
		}catch(Exception ex){
			System.out.println("Error removing parametter: "+key+"\n"+ ex);
			return false;
		}
	}	
	
	public void saveParametters(){
		try{
			FileOutputStream out=new FileOutputStream(paramettersFile);
			// save
			parametters.store(out, header);
			out.close();
		}catch(Exception ex){
			System.out.println("Error saving parametters: "+ ex);
		}	
	}
}
