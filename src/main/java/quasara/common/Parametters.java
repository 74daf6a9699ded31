package quasara.common;

/**
 * The job's parameter file, held statically on one StatesLog.
 */
public class Parametters {

	static StatesLog log=new StatesLog("");

	/**
	 * The file written by the next changes; the values already held are kept.
	 */
	public static void setParamettersFile(String path) {
		log.paramettersFile=path;
	}

	public static void loadParametters(String path) {
		log=new StatesLog(path);
	}

	/**
	 * null when absent
	 */
	public static String getParametter(String key) {
		return log.getParametter(key);
	}

	public static String setParametter(String key, String value) {
		return log.setParametter(key, value);
	}

	public static void saveParametters() {
		log.saveParametters();
	}
}
