/*
 * Stand-in for a browser's applet host (no such host runs here): creates the named applet, puts
 * it in a Frame of a fixed size, calls init() and start(), shows it, and closes with the window.
 *
 * Usage: java applethost.AppletViewer calbera.Mweight
 */
package applethost;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class AppletViewer {

	public static Frame show(String appletClass) throws Exception {
		Applet applet = (Applet) Class.forName(appletClass).getDeclaredConstructor().newInstance();
		Frame frame = new Frame(appletClass);
		frame.setSize(520, 220);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
			}
		});
		applet.init();
		applet.start();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws Exception {
		show(args[0]);
	}
}
