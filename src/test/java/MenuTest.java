/*
 * Drives each job of the main menu through the Phone that StartedGame leaves on the menu, pressing
 * keys and then reading the game's fields by reflection to check screens, cursors and settings.
 * Phone.command steps RIGHT until the wanted command is highlighted and presses SELECT, and
 * waitState polls the screen state. Each test therefore moves only by key presses and waits, and
 * most end back on state 4, where Phone.toMenu stops. Two tests end the game through the exit
 * command; the last then starts a second Phone on the same ADF, whose scratchpad file carries
 * over, to check what the first one saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's jobs, each driven with keys from the menu of a started game. */
public class MenuTest extends StartedGame {
	/**
	 * Reads one line of one entry of the game's own texts table, so expected labels and dialog
	 * text are taken from the game instead of being repeated here.
	 */
	String text(int entry, int line) throws Exception {
		return ((String[][]) Phone.of(phone.game(), "texts"))[entry][line];
	}

	/**
	 * The main menu's highlighted item; Phone.command reads the same field to find its item.
	 */
	int selected() throws Exception {
		return phone.getInt("MenuScreen", "selectedIndex");
	}

	/**
	 * One of Moto's static on/off settings, unboxed from the Boolean the reflection returns.
	 */
	boolean setting(String name) throws Exception {
		return (Boolean) phone.get("Moto", name);
	}

	@Test
	public void theTextTableGivesEachScreenItsEntries() throws Exception {
		String[][] texts = (String[][]) Phone.of(phone.game(), "texts");
		// Entries differ in length, so each count is checked on its own and the two strings pin
		// known positions.
		assertEquals(40, texts.length);
		assertEquals(9, texts[2].length);
		assertEquals(3, texts[9].length);
		assertEquals(17, texts[18].length);
		assertEquals("Race", texts[18][9]);
		assertEquals("Back", texts[13][0]);
	}

	@Test
	public void leftAndRightCycleTheNineItemsAndWrap() throws Exception {
		// The menu opens on item 0; LEFT wraps to the last of nine items, 8, and two RIGHTs go 8
		// to 0 to 1.
		assertEquals(0, selected());
		phone.press(Phone.LEFT);
		assertEquals(8, selected());
		phone.press(Phone.RIGHT);
		phone.press(Phone.RIGHT);
		assertEquals(1, selected());
	}

	@Test
	public void textScreensScrollToTheirEndAndSelectReturnsToTheMenu() throws Exception {
		// Commands 1 and 13 open text screens 5 and 3, matched by index.
		int[] commands = {1, 13};
		int[] screens = {5, 3};
		for (int i = 0; i < 2; i++) {
			phone.command(commands[i]);
			phone.waitState(screens[i]);
			int end;
			// Samples listOffset every 200 ms until two reads agree, that is until scrolling
			// stops; a negative resting offset shows the text moved rather than staying put.
			do {
				end = phone.getInt("GameScreen", "listOffset");
				Thread.sleep(200);
			} while (end != phone.getInt("GameScreen", "listOffset"));
			assertTrue(end < 0);
			// SELECT returns to the menu, state 4, before the next command is sent.
			phone.pressTo(Phone.SELECT, 4);
		}
	}

	@Test
	public void recordsShowTheBestTimesThenTheBestLaps() throws Exception {
		// Command 14 shows the best times, state 42; SELECT moves to the best laps, 43, then back
		// to the menu.
		phone.command(14);
		phone.waitState(42);
		phone.pressTo(Phone.SELECT, 43);
		phone.pressTo(Phone.SELECT, 4);
	}

	@Test
	public void creditsRunTheLogoSequenceWithoutSoftLabelsAndComeBack() throws Exception {
		// The sequence starts at 35 with no left soft label and runs by itself to 38 and back to
		// the menu, where both soft labels are again text 31's first line.
		phone.command(16);
		phone.waitState(35);
		assertNull(phone.softLabels()[0]);
		phone.waitState(38);
		phone.waitState(4);
		assertEquals(text(31, 0), phone.softLabels()[0]);
		assertEquals(text(31, 0), phone.softLabels()[1]);
	}

	@Test
	public void championshipAndTimeTrialAreLockedBehindTheDialog() throws Exception {
		// Both commands open the same dialog, state -99, showing text 39's first line; SELECT
		// closes it back to the menu.
		int[] commands = {10, 15};
		for (int i = 0; i < 2; i++) {
			phone.command(commands[i]);
			phone.waitState(-99);
			assertEquals(text(39, 0), Phone.of(phone.get("GameScreen", "menu"), "dialogText"));
			phone.pressTo(Phone.SELECT, 4);
		}
	}

	@Test
	public void settingsMoveOverTheirRowsAndToggleThem() throws Exception {
		// Command 12 opens the settings, state 41, whose five rows wrap: UP from row 0 lands on 4.
		phone.command(12);
		phone.waitState(41);
		Object menu = phone.get("GameScreen", "menu");
		phone.press(Phone.UP);
		assertEquals(4, Phone.of(menu, "cursor"));
		phone.press(Phone.SELECT);
		assertFalse(setting("vibrateEnabled"));
		// With vibration off, vibrateBriefly must leave the game's vibrating flag unset.
		phone.call("GameScreen", "vibrateBriefly");
		assertFalse((Boolean) Phone.of(phone.game(), "vibrating"));
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		assertFalse(setting("soundEnabled"));
		// Turning sound off sets currentSound to -1; turning it on again restarts it at 0.
		assertEquals(-1, Phone.of(phone.game(), "currentSound"));
		phone.press(Phone.SELECT);
		assertTrue(setting("soundEnabled"));
		assertEquals(0, Phone.of(phone.game(), "currentSound"));
		phone.press(Phone.LEFT);
		phone.press(Phone.SELECT);
		assertFalse(setting("weatherEnabled"));
		// The rows toggled show the order: UP 0 to 4 vibrate, UP 4 to 3 sound, LEFT 3 to 2
		// weather; three DOWNs then go 2, 3, 4 and wrap to 0, where SELECT leaves for the menu.
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		phone.press(Phone.DOWN);
		assertEquals(0, Phone.of(menu, "cursor"));
		phone.pressTo(Phone.SELECT, 4);
	}

	@Test
	public void nameEntryTakesTheFirstThreeCharactersAndAnEmptyBoxKeepsTheName() throws Exception {
		phone.command(12);
		phone.waitState(41);
		// Row 1 opens Moto's name panel in place of the game screen, so the test waits on the
		// displayed screen rather than the state.
		phone.press(Phone.DOWN);
		phone.press(Phone.SELECT);
		Object panel = Phone.of(phone.get("Moto", "instance"), "nameScreen");
		phone.waitFor("the name panel", () -> phone.current() == panel);
		Object box = Phone.of(panel, "inputBox");
		assertEquals("PL1", phone.call(box, "getText"));
		// Three backspaces clear PL1, then five letters go in; only the first three, ABC, become
		// the name, and the settings screen is still shown after SOFT1.
		phone.typeText("\b\b\bABCDE");
		phone.press(Phone.SOFT1);
		phone.waitFor("the game screen", () -> phone.current() == phone.game());
		assertEquals("ABC", phone.get("Moto", "playerName"));
		assertEquals(41, phone.state());

		phone.press(Phone.SELECT);
		phone.waitFor("the name panel", () -> phone.current() == panel);
		// Confirming an emptied box leaves the name ABC as it was.
		phone.typeText("\b\b\b");
		phone.press(Phone.SOFT1);
		phone.waitFor("the game screen", () -> phone.current() == phone.game());
		assertEquals("ABC", phone.get("Moto", "playerName"));
	}

	@Test
	public void exitAsksThenSavesTheSettingsAndEndsTheGame() throws Exception {
		// Exit asks with the same dialog text as the locked items; SELECT confirms and the
		// application terminates.
		phone.command(3);
		phone.waitState(-99);
		assertEquals(text(39, 0), Phone.of(phone.get("GameScreen", "menu"), "dialogText"));
		phone.press(Phone.SELECT);
		phone.waitFor("the end", () -> phone.terminated());
		// tableOffsets[10] is the byte offset of sub-table 10, so dividing by 4 gives the entry
		// holding the save record's scratchpad position; the record is served with '0' first, so
		// anything else there shows exit wrote it.
		int[] table = (int[]) Phone.of(phone.game(), "tableOffsets");
		assertTrue(phone.scratchpad(table[table[10] / 4], 1)[0] != '0');
	}

	@Test
	public void theNextStartLoadsWhatExitSaved() throws Exception {
		// Checks the defaults a fresh start loads before they are changed.
		assertTrue(setting("soundEnabled"));
		assertTrue(setting("vibrateEnabled"));
		assertTrue(setting("weatherEnabled"));
		assertEquals(3599999L, ((long[]) phone.get("Moto", "bestTimes"))[0]);
		phone.command(12);
		phone.waitState(41);
		// Three UP and SELECT pairs turn off vibrate, sound and weather on rows 4, 3 and 2; the
		// name is set straight on Moto, and two more UPs reach row 0 to leave.
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.press(Phone.UP);
		phone.press(Phone.SELECT);
		phone.set("Moto", "playerName", "XYZ");
		phone.press(Phone.UP);
		phone.press(Phone.UP);
		phone.pressTo(Phone.SELECT, 4);
		phone.command(3);
		phone.press(Phone.SELECT);
		phone.waitFor("the end", () -> phone.terminated());

		// A second start on the same ADF reads the same .sp scratchpad, so its settings and name
		// come from what exit saved; StartedGame.stop also stops next.
		next = Phone.toMenu(jam);
		assertFalse((Boolean) next.get("Moto", "soundEnabled"));
		assertFalse((Boolean) next.get("Moto", "vibrateEnabled"));
		assertFalse((Boolean) next.get("Moto", "weatherEnabled"));
		assertEquals("XYZ", next.get("Moto", "playerName"));
	}
}
