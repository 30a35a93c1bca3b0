import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's purchase check, which no registry serves. It sends nothing and
 * answers every purchase as unpaid.
 */
public final class PaletteCheck {

	private PaletteCheck() {
	}

	public static PaletteCheck forMidlet(MIDlet midlet) {
		return new PaletteCheck();
	}

	/** Whether the purchase of entry in chapter, for the app's palnum, was paid: never. */
	public boolean isValid(int chapter, int entry, String palnum) {
		return false;
	}
}
