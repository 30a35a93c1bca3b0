import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The start: logo, boot loading, music prompt, intro and the title menu, one after the other. */
public class StartTest {

	@Test
	public void startReachesTheTitleMenu() throws Exception {
		Host.toTitle();
		assertNotNull("boot loaded the help texts", Host.game.helpEntries);
		assertEquals("the cursor starts on new game without a save", 0, Host.canvas.menuCursor);
		assertEquals(-1, Host.game.loaderState);
	}
}
