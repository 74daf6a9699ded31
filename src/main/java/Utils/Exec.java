package Utils;

import java.io.IOException;

/**
 * Runs an outside program.
 */
public class Exec {

	/**
	 * Runs the command (its words split on white space) with its output on the console and waits.
	 * @return true when it exits with 0
	 * @throws IOException when the program cannot be started
	 */
	public boolean execWait(String command) throws IOException, InterruptedException {
		Process p=new ProcessBuilder(command.trim().split("\\s+")).inheritIO().start();
		return p.waitFor()==0;
	}
}
