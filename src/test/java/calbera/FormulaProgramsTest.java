/*
 * Drives the two molecular weight applets the way a user would, then checks the atom counter. Each
 * applet is opened in a frame by the applet host, its formula field is set, its button event is
 * fired directly and the result field is read back. Frames are disposed in finally, so a failed
 * assertion leaves no window open. The atom counter is checked through the text its main prints,
 * caught by swapping System.out. Its static parser is checked against the reaction mapper's parser
 * on the same hydrate formula.
 */
package calbera;

import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Event;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import applethost.AppletViewer;

/**
 * The molecular formula programs: the two applets as the applet host shows them, and the atom
 * counter.
 */
public class FormulaProgramsTest {

	/**
	 * Builds the old AWT action event that the applet's action method expects, for the button with
	 * that label; an unknown label fails the test.
	 */
	static Event click(Mweight applet, String label) {
		for (Component c : applet.getComponents())
			if (c instanceof Button && ((Button) c).getLabel().equals(label))
				return new Event(c, Event.ACTION_EVENT, label);
		throw new AssertionError(label);
	}

	@Test
	public void mweightComputesClearsAndReportsABadFormula() throws Exception {
		Frame frame = AppletViewer.show("calbera.Mweight");
		try {
			Mweight applet = (Mweight) frame.getComponent(0);
			// With the formula the applet starts with, the first calculation already gives a
			// weight; action returning true means the event was handled.
			assertTrue(applet.action(click(applet, "Calculation"), "Calculation"));
			assertTrue(applet.controla.getText().startsWith("Molecular Weight : 632.55"));
			// An unknown character after a valid formula makes the result field show the error
			// text instead of a weight.
			applet.tfa.setText("H2O#");
			applet.action(click(applet, "Calculation"), "Calculation");
			assertEquals("An error occured...", applet.controla.getText());
			// A group followed by a symbol and a digit counts once; bad brackets and water parts
			// are errors.
			applet.tfa.setText("(NH4)H2PO4");
			applet.action(click(applet, "Calculation"), "Calculation");
			assertTrue(applet.controla.getText(), applet.controla.getText().startsWith("Molecular Weight : 115.02"));
			for (String bad : List.of("(NH4", ")NH4(", "H2O*", "CuSO4*xH2O")) {
				applet.tfa.setText(bad);
				applet.action(click(applet, "Calculation"), "Calculation");
				assertEquals(bad, "An error occured...", applet.controla.getText());
			}
			applet.action(click(applet, "Clear Values"), "Clear Values");
			assertEquals("", applet.tfa.getText());
			assertEquals("", applet.controla.getText());
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void mwaComputesTheTypedFormula() throws Exception {
		Frame frame = AppletViewer.show("calbera.mwa");
		try {
			mwa applet = (mwa) frame.getComponent(0);
			// Components are taken by index, following the applet's layout: 1 is the formula
			// field, 2 the event source and 4 the weight field.
			TextField formula = (TextField) applet.getComponent(1);
			TextField weight = (TextField) applet.getComponent(4);
			ActionEvent click = new ActionEvent(applet.getComponent(2), ActionEvent.ACTION_PERFORMED, "");
			formula.setText("CuSO4.5H2O");
			applet.actionPerformed(click);
			assertEquals(249.69, Double.parseDouble(weight.getText()), 0.01);
			formula.setText("Xx2O");
			applet.actionPerformed(click);
			assertEquals("Formula error!", weight.getText());
			// A valid hydrate followed by an unknown symbol is rejected as a whole, not weighed up
			// to the bad part.
			formula.setText("CuSO4.5H2OXx");
			applet.actionPerformed(click);
			assertEquals("Formula error!", weight.getText());
			// Dipropyl ether, C6H14O, with a group inside a group.
			formula.setText("(CH3(CH2)2)2O");
			applet.actionPerformed(click);
			assertEquals(102.17, Double.parseDouble(weight.getText()), 0.01);
		} finally {
			frame.dispose();
		}
	}

	@Test
	public void atomsFromFormulaPrintsItsAtomCounts() {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on, so every print reaches the buffer before the console stream is put
		// back.
		System.setOut(new PrintStream(printed, true));
		try {
			AtomsFromFormula.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		// C6H12O6(CH3)3O8: C 6+3, H 12+9, O 6+8.
		Set<String> counts = new HashSet<String>(Arrays.asList(printed.toString().trim().split(" ")));
		assertEquals(new HashSet<String>(Arrays.asList("C9", "H21", "O14")), counts);
		// The coefficient of a term after a dot multiplies it, in both counters.
		Map<String, Integer> hydrate = Map.of("Cu", 1, "S", 1, "O", 9, "H", 10);
		assertEquals(hydrate, AtomsFromFormula.getAtomsFromFormula("CuSO4.5H2O"));
		assertEquals(hydrate, EC_Reactions_Mapper.getAtomsFromFormula("CuSO4.5H2O"));
	}
}
