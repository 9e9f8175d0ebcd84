/*
 * Drives a race from the main menu and checks the race logic by reaching into the riders' fields.
 * Most tests get there through toGrid or toRaceMenu by key presses. The physics tests then set
 * Position and Racer fields by reflection and call updateRace or updateOpponent once, with 0 or 50
 * ms elapsed, so each result traces to a single update. They open the in-race menu first so the
 * game loop does not move the riders between those calls. The records test finishes the race with
 * the gas held, then exits and restarts on the same ADF to read the saved bests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A race from the main menu through to its results, and the in-race menu. */
public class RaceTest extends StartedGame {
	/**
	 * The game screen's current menu object, whose cursor the tests read and whose frameCount
	 * Phone.press waits on.
	 */
	Object menu() throws Exception {
		return phone.get("GameScreen", "menu");
	}

	/**
	 * Rider 0 is the player; the loops treat riders 1 to 7 as the opponents.
	 */
	Object player() throws Exception {
		return ((Object[]) phone.get("GameScreen", "riders"))[0];
	}

	/**
	 * Reads any numeric field, declared on the object or a superclass, as an int; longs such as
	 * lapElapsed are read through Phone.of instead so they are not narrowed.
	 */
	int of(Object object, String field) throws Exception {
		return ((Number) Phone.of(object, field)).intValue();
	}

	/** From the main menu through class, rider, course and track info to the start of the race. */
	void toGrid() throws Exception {
		// Command 9 opens the class screen, 33; each SELECT takes the default and moves on to
		// rider 44, course 7, track info 8 and the race, 0.
		phone.command(9);
		phone.waitState(33);
		phone.pressTo(Phone.SELECT, 44);
		phone.pressTo(Phone.SELECT, 7);
		phone.pressTo(Phone.SELECT, 8);
		phone.pressTo(Phone.SELECT, 0);
	}

	@Test
	public void classRiderCourseTrackInfoAndSetupLeadToTheGrid() throws Exception {
		phone.command(9);
		phone.waitState(33);
		// The class screen opens on cursor 1; LEFT moves to the other entry, whose SELECT raises
		// the dialog, -99, and SELECT closes it back to 33.
		assertEquals(1, of(menu(), "cursor"));
		phone.press(Phone.LEFT);
		phone.pressTo(Phone.SELECT, -99);
		phone.pressTo(Phone.SELECT, 33);
		phone.pressTo(Phone.SELECT, 44);
		assertEquals(2, phone.getInt("Moto", "rank"));
		// On the rider screen RIGHT moves the cursor to 1, where SELECT leaves the state at 44.
		phone.press(Phone.RIGHT);
		assertEquals(1, of(menu(), "cursor"));
		phone.press(Phone.SELECT);
		assertEquals(44, phone.state());
		// LEFT and SELECT move on to the course screen; there RIGHT and SELECT raise the dialog
		// again, which closes back to 7.
		phone.press(Phone.LEFT);
		phone.pressTo(Phone.SELECT, 7);
		phone.press(Phone.RIGHT);
		phone.pressTo(Phone.SELECT, -99);
		phone.pressTo(Phone.SELECT, 7);
		phone.pressTo(Phone.SELECT, 8);
		Object race = phone.get("GameScreen", "race");
		assertEquals("Valle Verde", Phone.of(race, "trackName"));
		// SOFT1 opens setup, state 12, and a second SOFT1 changes the player's setup to 1 before
		// SELECT returns to track info.
		phone.pressTo(Phone.SOFT1, 12);
		phone.press(Phone.SOFT1);
		assertEquals(1, of(player(), "setup"));
		phone.pressTo(Phone.SELECT, 8);
		phone.pressTo(Phone.SELECT, 0);
		// With setup 1 the player starts at maxSpeed 230, accel 5 and steerRate 12.
		assertEquals(240 - 10, of(player(), "maxSpeed"));
		assertEquals(5, of(player(), "accel"));
		assertEquals(12, of(player(), "steerRate"));
	}

	@Test
	public void theRiderAcceleratesBrakesAndSteersAgainstSevenOpponents() throws Exception {
		toGrid();
		// Phase 1 with the countdown at 0 means the race has started before any key goes down.
		phone.waitFor("the start", () -> phone.getInt("GameScreen", "phase") == 1);
		assertEquals(0, phone.getInt("GameScreen", "countdown"));
		// Key 2 is the gas, held until speed passes 100.
		phone.holdUntil(2, "speed", () -> of(player(), "speed") > 100);
		// Steering under gas, as an opponent coming round can slow the bike to a stop, where it
		// can't steer; 3 takes over from 1 at once, as a steer left open runs the bike off the road.
		phone.key(0, 1);
		phone.waitFor("steering", () -> of(player(), "steer") > 30);
		phone.holdUntil(3, "steering back", () -> of(player(), "steer") < 0);
		// Key 8 brakes until the bike stands still.
		phone.holdUntil(8, "braking", () -> of(player(), "speed") == 0);
		Object[] riders = (Object[]) phone.get("GameScreen", "riders");
		boolean steered = false;
		for (int i = 1; i < 8; i++) {
			// Each opponent i must have covered more than i*1200 + 240; for rider 7 that is 8640.
			// Every opponent has a place of at least 1, and at least one of them has steered.
			assertTrue(of(riders[i], "distanceTravelled") > i * 1200 + 2 * 120);
			assertTrue(of(riders[i], "place") >= 1);
			steered |= of(riders[i], "steer") != 0;
		}
		assertTrue(steered);
	}

	int phase() throws Exception {
		return phone.getInt("GameScreen", "phase");
	}

	@Test
	public void theWeatherSettingTurnsEachTracksWeatherOnAndOff() throws Exception {
		// loadTrack is called directly: track 2 has weather 2 and crosswind 2 while the setting is
		// on, and both read 0 once it is off. Each start has its own class loader, so setting the
		// static here does not carry into the next test.
		Object race = phone.get("GameScreen", "race");
		phone.call(race, "loadTrack", 2);
		assertEquals(2, of(race, "weather"));
		assertEquals(2, of(race, "crosswind"));
		phone.set("Moto", "weatherEnabled", false);
		phone.call(race, "loadTrack", 2);
		assertEquals(0, of(race, "weather"));
		assertEquals(0, of(race, "crosswind"));
	}

	/** Opens the in-race menu, which holds the race, once it has started. */
	void toRaceMenu() throws Exception {
		// SOFT2 is held until state 4, so the key is let go only once the menu is open.
		toGrid();
		phone.waitFor("the start", () -> phase() == 1);
		phone.holdUntil(Phone.SOFT2, "the menu", () -> phone.state() == 4);
	}

	/** The x of the road's left (0) or right (1) edge where the player rides. */
	int edge(int side) throws Exception {
		// Reads x of camera.points[side]; the grid test shows the left edge negative and the right
		// positive, with the player at 0.
		return of(((Object[]) Phone.of(phone.get("GameScreen", "camera"), "points"))[side], "x");
	}

	/** Puts the player at x at speed 200 with no drift, runs one updateRace and returns its place. */
	Object rideAt(int x) throws Exception {
		// The fields are set through Position and Racer loaded by the game's own class loader,
		// since the objects come from it.
		Object player = player();
		Object position = ((Object[]) Phone.of(player, "positions"))[0];
		phone.type("Position").getField("x").set(position, x);
		phone.type("Racer").getField("speed").set(player, 200);
		phone.type("Racer").getField("drift").set(player, 0);
		phone.call(player, "updateRace", phone.get("GameScreen", "race"), 0L);
		return position;
	}

	@Test
	public void onTheGridTheRiderIsBetweenTheEdgesAndKeepsItsSpeed() throws Exception {
		toRaceMenu();
		Object player = player();
		// At x 0 one update leaves speed 200, no collision and no crash timer.
		assertTrue(edge(0) < 0 && edge(1) > 0);
		assertEquals(0, of(((Object[]) Phone.of(player, "positions"))[0], "x"));
		rideAt(0);
		assertFalse((Boolean) Phone.of(player, "collided"));
		assertEquals(200, of(player, "speed"));
		assertEquals(0, phone.getInt("GameScreen", "crashTimer"));
	}

	@Test
	public void hittingTheEdgeFastCrashesVibratesAndPutsTheRiderBackOnTheRoad() throws Exception {
		toRaceMenu();
		Object race = phone.get("GameScreen", "race");
		Object player = player();
		// Forty past the right edge at speed 200 crashes: crashTimer starts at 1 and drift turns
		// negative, back toward the road.
		Object position = rideAt(edge(1) + 40);
		assertEquals(1, phone.getInt("GameScreen", "crashTimer"));
		assertTrue(of(player, "drift") < 0);
		// updateGame is stepped by hand until the crash timer runs out.
		while (phone.getInt("GameScreen", "crashTimer") > 0)
			phone.call(phone.game(), "updateGame");
		// A vibration was started; drift is cleared and x is reset to two thirds of the current
		// segment's level, e.g. a level of 45 gives 30 by integer division.
		assertTrue(((Number) Phone.of(phone.game(), "vibrateStartMs")).longValue() > 0);
		assertEquals(0, of(player, "drift"));
		Object[] segments = (Object[]) Phone.of(race, "segments");
		assertEquals(of(segments[of(race, "segmentIndex")], "level") * 2 / 3, of(position, "x"));
	}

	@Test
	public void offTheRoadTheBikeSlowsAndTouchingAnOpponentCostsSpeed() throws Exception {
		toRaceMenu();
		Object race = phone.get("GameScreen", "race");
		Object player = player();
		// Ten past the edge only marks a collision and costs one unit of speed, 200 to 199,
		// without the crash the forty case brings.
		Object position = rideAt(edge(1) + 10);
		assertTrue((Boolean) Phone.of(player, "collided"));
		assertEquals(199, of(player, "speed"));

		// The opponent is stopped at the player's distance and in the player's lane, so its update
		// finds the touch and takes 15 from the player, 199 to 184.
		Object opponent = ((Object[]) phone.get("GameScreen", "riders"))[1];
		phone.type("Racer").getField("speed").set(opponent, 0);
		Object at = ((Object[]) Phone.of(opponent, "positions"))[0];
		phone.type("Position").getField("distance").set(at, of(position, "distance"));
		((int[]) Phone.of(opponent, "laneTarget"))[0] = ((int[]) Phone.of(player, "laneTarget"))[0];
		phone.call(opponent, "updateOpponent", race, 0L);
		assertEquals(199 - 15, of(player, "speed"));
	}

	@Test
	public void anOpponentsLapTimeIsKeptAtTheEndOfItsLap() throws Exception {
		toRaceMenu();
		Object race = phone.get("GameScreen", "race");
		Object opponent = ((Object[]) phone.get("GameScreen", "riders"))[1];
		Object at = ((Object[]) Phone.of(opponent, "positions"))[0];
		// segmentCount * 250 - 5 puts the opponent five short of its lap's end, so at speed 10 one
		// update crosses it: lap goes 1 to 2 and lapTimes[0] becomes lapElapsed plus the 50 ms
		// passed.
		phone.type("Position").getField("distance").set(at, of(race, "segmentCount") * 250 - 5);
		phone.type("Racer").getField("speed").set(opponent, 10);
		phone.type("Racer").getField("lap").set(opponent, (short) 1);
		long elapsed = ((Number) Phone.of(opponent, "lapElapsed")).longValue();
		phone.call(opponent, "updateOpponent", race, 50L);
		assertEquals(2, of(opponent, "lap"));
		assertEquals(elapsed + 50, ((long[]) Phone.of(opponent, "lapTimes"))[0]);
	}

	@Test
	public void afterTheLastLapTheResultsAndStandingsShowAndTheNewRecordsAreKept() throws Exception {
		toGrid();
		// Key 2 is pressed and never let go; the race runs to its results, state 18, with the gas
		// alone.
		phone.key(0, 2);
		phone.waitState(18);
		long time = ((Number) phone.get("GameScreen", "elapsedMs")).longValue();
		// The record appears after the results, so it is awaited; the best name is the default PL1
		// and the best lap must be shorter than the whole race.
		phone.waitFor("the record", () -> ((long[]) phone.get("Moto", "bestTimes"))[0] == time);
		assertEquals("PL1", ((String[]) phone.get("Moto", "bestNames"))[0]);
		long lap = ((long[]) phone.get("Moto", "bestLapTimes"))[0];
		assertTrue(lap < time);
		// SELECT moves from results 18 to standings 19 and on to the menu; exit then saves, and a
		// new start on the same ADF must load the same time and lap.
		phone.pressTo(Phone.SELECT, 19);
		phone.pressTo(Phone.SELECT, 4);
		phone.command(3);
		phone.press(Phone.SELECT);
		phone.waitFor("the end", () -> phone.terminated());

		next = Phone.toMenu(jam);
		assertEquals(time, ((long[]) next.get("Moto", "bestTimes"))[0]);
		assertEquals(lap, ((long[]) next.get("Moto", "bestLapTimes"))[0]);
	}

	@Test
	public void theInRaceMenuContinuesTogglesSoundAndVibrationAndLeavesTheRace() throws Exception {
		toGrid();
		phone.waitFor("the start", () -> phase() == 1);
		phone.holdUntil(2, "speed", () -> of(player(), "speed") > 40);
		phone.holdUntil(Phone.SOFT2, "the menu", () -> phone.state() == 4);
		// nextState picks the row of MenuScreen.menuOptions: 0 in the race and 1 after leaving, as
		// on the main menu. SELECT continues the race with the player no further back.
		assertEquals(0, phone.getInt("GameScreen", "nextState"));
		Object position = ((Object[]) Phone.of(player(), "positions"))[0];
		int distance = of(position, "distance");
		phone.pressTo(Phone.SELECT, 0);
		assertTrue(of(((Object[]) Phone.of(player(), "positions"))[0], "distance") >= distance);
		// SOFT1 opens the menu too; each RIGHT and SELECT then acts on the next item: sound off,
		// vibration off, and leaving, which sets nextState to 1 while the state stays 4.
		phone.holdUntil(Phone.SOFT1, "the menu", () -> phone.state() == 4);
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		assertFalse((Boolean) phone.get("Moto", "soundEnabled"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		assertFalse((Boolean) phone.get("Moto", "vibrateEnabled"));
		phone.press(Phone.RIGHT);
		phone.press(Phone.SELECT);
		phone.waitFor("the main menu", () -> phone.getInt("GameScreen", "nextState") == 1);
		assertEquals(4, phone.state());
	}
}
