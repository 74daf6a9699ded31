package calbera;

import java.util.Enumeration;
import java.util.Hashtable;

public class AtomsFromFormula {

	public static void main(String[] args) {
		Hashtable<String, Integer> atoms = getAtomsFromFormula("C6H12O6(CH3)3O8");
		Enumeration<String> keys = atoms.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			System.out.print(key + "" + atoms.get(key) + " ");
		}
		System.out.println();
	}

	/**
	 * Example: "C6H12O6(CH3)3O8" gives C9 H21 O14, because the group adds C1 H3 once as read and
	 * twice more at ")". A leading number multiplies its term, so "2H2O" gives H4 O2. An empty
	 * formula gives an empty table.
	 */
	public static Hashtable<String,Integer> getAtomsFromFormula(String formula) {
		Hashtable<String, Integer> elemscounts = new Hashtable<String,Integer>();
		// The trailing dot flushes the last pending element and moves the last term into the
		// result; without it the final element and term would be lost.
		formula += ".";
		int length = formula.length();
		int count = 0; // -1 when count is not a number.
		int periodCount = 1;
		String element = "";
		boolean inparenthesis = false;
		Hashtable<String, Integer> prenthesiselems = new Hashtable<String, Integer>();
		Hashtable<String, Integer> periodelems = new Hashtable<String, Integer>();

		for (int i = 0; i < length; i++) {
			char c = formula.charAt(i);

			// lower case letters continue the current element name
			if (Character.isLowerCase(c)) {
				element += c;
				continue;
			} 

			// numbers
			if (Character.isDigit(c)) {
				int digit = Integer.valueOf(c + "");
				count = count * 10 + digit;
			}
			// any other character adds the pending element with its count
			// and then sets the count to -1.
			else if (count >= 0) {
				// no number given means a count of 1.
				if (count == 0) {
					count = 1;
				}
				// if we reached the closing parenthesis
				if (element.equals(")")) {
					// the elements in the parenthesis were already added once, add the remaining count - 1 times
					add(prenthesiselems, count - 1, periodelems);
					prenthesiselems=null;
				}
				// otherwise add the pending element
				else if ( !element.isEmpty() ) {
					// element names longer than two characters lose their first character.
					if (element.length() > 2) {
						element = element.substring(1);
					}
					// add the element and count into the periodelement
					add(element, count, periodelems);
					if (inparenthesis) {
						add(element, count, prenthesiselems);
					}
					element = "";
				}
				// a number with no element before it is the coefficient of the current dot-separated term.
				else {
					periodCount = count;
				}
				// reset the count to -1
				count = -1;
			}

			// Setting element to ")" with count 0 lets the next non-digit apply the group's
			// multiplier through the branch above.
			if (c == ')') {
				inparenthesis = false;
				element = ")";
				count = 0;
			}

			else if (c == '(') {
				inparenthesis = true;
				prenthesiselems = new Hashtable<String, Integer>();
				element = "";
				// -1 keeps the next letter from flushing anything, since the pending element was
				// already added before "(".
				count = -1;
			}

			else if (c == '.') {
				add(periodelems, periodCount, elemscounts);
				periodelems = new Hashtable<String, Integer>();
				periodCount = 1;
				element = "";
				// 0, as at the start, so that a coefficient of the next term is read.
				count = 0;
			}

			// an upper case letter starts a new element.
			else if (Character.isUpperCase(c)) {
				element = c + "";
				count = 0;
			}
		}

		// return the elements hashtable
		return elemscounts;
	}

	/**
	 * Adds the toadd elements/counts*coef into destination
	 */
	private static void add(Hashtable<String, Integer> toadd, int coef, Hashtable<String, Integer> destination) {
		Enumeration<String> keys = toadd.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			if (!destination.containsKey(key)) {
				destination.put(key, toadd.get(key) * coef);
			} else {
				destination.put(key, destination.get(key) + toadd.get(key) * coef);
			}
		} 
	}
	private static void add(String key, int nb, Hashtable<String, Integer> destination) {
		if (!destination.containsKey(key)) {
			destination.put(key, nb);
		} else {
			destination.put(key, destination.get(key) + nb);
		}
	}
}
