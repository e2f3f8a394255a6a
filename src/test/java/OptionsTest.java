/*
 * Drives the options and more-games screens through Host and checks the shared static state after
 * each step. The tests run in name order because they share that state. The first test leaves the
 * language set to German, and the second test expects its link to end with that language code.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest
{
	@Test
	public void a_eachOptionChangesWhatItNames() throws Exception
	{
		Host.toMenu();
		Host.choose(DCCarnival.SCREEN_OPTIONS);
		assertEquals("Options|Sound effects: On|Music: On|Language: English|Difficulty: Easy", Host.text());
		// Choosing by index toggles entries in place. Entry 0 is sound effects, 1 is music and 3
		// is difficulty, which goes from Easy (0) to Normal (1). Entry 2 opens the language
		// screen.
		Host.choose(0);
		assertEquals(0, Host.field(MainCanvas.class, "sfxEnabled"));
		Host.choose(1);
		assertEquals(0, MainCanvas.getMusicEnabled());
		Host.choose(3);
		assertEquals(1, DCCarnival.difficulty);
		assertEquals("Options|Sound effects: Off|Music: Off|Language: English|Difficulty: Normal", Host.text());
		// After the labels are rebuilt, the selection still rests on the entry just chosen.
		assertEquals(3, DCCarnival.page.itemIds[DCCarnival.page.selected]);
		Host.choose(2);
		assertEquals(DCCarnival.SCREEN_LANGUAGE, DCCarnival.screen);
		Host.choose(1);
		assertEquals("Optionen|Soundeffekte: Aus|Musik: Aus|Sprache: Deutsch|Schwierigkeit: Normal", Host.text());
		assertEquals("Zurück", Host.field(MainCanvas.class, "rightLabel"));
		// The right soft key leaves options, and the menu it returns to is German as well.
		Host.key(-7);
		assertTrue(Host.text(), Host.text().startsWith("Jahrmarkt|Schwungmesser"));
	}

	@Test
	public void b_moreGamesOpensTheLinkBuiltFromTheProperties() throws Exception
	{
		Host.toMenu();
		Host.choose(DCCarnival.SCREEN_MORE);
		Host.frames(1);
		Host.key(-7);
		assertEquals(DCCarnival.SCREEN_MENU, DCCarnival.screen);
		Host.choose(DCCarnival.SCREEN_MORE);
		Host.frames(1);
		Host.key(-6);
		// The expected link is property 5, fixed query parameters, property 2 after car=, and the
		// language left by the previous test.
		String link = MainCanvas.getString(5) + "&aid=APP_ID&clk=0&car=" + MainCanvas.getString(2) + "&lng=de";
		assertTrue(Host.message(), Host.message().endsWith(link));
		assertTrue(Host.ended());
	}
}
