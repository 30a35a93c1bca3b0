import javax.microedition.midlet.MIDlet;

/**
 * Test-only stand-in for the SMS billing SDK's check. It comes first on the test classpath and
 * replaces stubs/PaletteCheck there: unpaid, like the product's stand-in, unless a test sets paid
 * (and resets it after the test).
 */
public final class PaletteCheck {

	static boolean paid;

	/** Purchases asked for, as {chapter, entry}. */
	static final java.util.Vector asked = new java.util.Vector();

	private PaletteCheck() {
	}

	public static PaletteCheck forMidlet(MIDlet midlet) {
		return new PaletteCheck();
	}

	public boolean isValid(int chapter, int entry, String palnum) {
		asked.addElement(new int[] { chapter, entry });
		return paid;
	}
}
