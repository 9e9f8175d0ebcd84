/*
 * Keeps the game's settings, record tables and player name in static fields and stores them as one
 * byte record through the game screen's table calls. saveSettings writes each field with a
 * DataOutputStream, and loadSettings reads them back in exactly the same order. start creates the
 * GameScreen that both of these use, so it must run before either is called. showNameInput fills
 * the name panel from playerName, and applyName copies up to three characters back and returns to
 * the game screen.
 */
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.IApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Moto extends IApplication {
	public GameScreen gameScreen;
	
	public static Moto instance;
	
	public static boolean soundEnabled = true;
	public static boolean vibrateEnabled = false;
	public static boolean weatherEnabled = true;
	public static boolean championshipWeather = true;
	/**
	 * The four 8-entry record arrays and scores are stored interleaved by index: time, lap time,
	 * name, lap name and score for entry 0, then for entry 1, and so on.
	 */
	public static long[] bestTimes = new long[8];
	public static String[] bestNames = new String[8];
	public static long[] bestLapTimes = new long[8];
	public static String[] bestLapNames = new String[8];
	public static int[] scores = new int[8];
	public boolean[] achievements = new boolean[3];

	public static int selectedIndex;
	public static int rank;
	public static int mode;
	public static String playerName = "PL1";
	public static String defaultName;
	
	public InputPanel nameScreen;

	public static boolean pausedFlag = false;
	
	public void loadSettings() {
		byte[] data = gameScreen.readTableBytes(10, 0);
		// Any exception, such as a record too short for the next read, is swallowed; fields
		// already read keep their new values and the rest keep their old ones.
		try {
			// A record starting with '0' has never been saved: load the defaults
			if (data[0] == '0') {
				// Only these fields are reset; weatherEnabled, championshipWeather, scores,
				// achievements, playerName and pausedFlag keep their current values.
				soundEnabled = vibrateEnabled  = true;
				selectedIndex = 0;
				rank = 2;
				mode = 1;
				for (int i = 0; i < 8; ++i)
					bestLapTimes[i] = (bestTimes[i] = 3599999L);
				for (int i = 0; i < 8; ++i)
					bestLapNames[i] = bestNames[i] = "AAA";

				defaultName = "PL1";
				
				return;
			}
			// The reads below must match the write order in saveSettings field for field, or every
			// later value is misread.
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			soundEnabled = dis.readBoolean();
			vibrateEnabled = dis.readBoolean();
			weatherEnabled = dis.readBoolean();
			championshipWeather = dis.readBoolean();
			selectedIndex = dis.readInt();
			rank = dis.readInt();
			mode = dis.readInt();
			for (int i = 0; i < 8; ++i) {
				bestTimes[i] = dis.readLong();
				bestLapTimes[i] = dis.readLong();
				bestNames[i] = dis.readUTF();
				bestLapNames[i] = dis.readUTF();
				scores[i] = dis.readInt();
			}
			for (int i = 0; i < 3; ++i)
				achievements[i] = dis.readBoolean();
			defaultName = dis.readUTF();
			playerName = dis.readUTF();
			pausedFlag = dis.readBoolean();
			dis.close();
		} catch (Exception e) { 
		}
	}
	
	public void saveSettings() {
		// If any write throws, the catch skips writeTableBytes, so no partial record is ever
		// stored.
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeBoolean(soundEnabled);
			dos.writeBoolean(vibrateEnabled);
			dos.writeBoolean(weatherEnabled);
			dos.writeBoolean(championshipWeather);
			dos.writeInt(selectedIndex);
			dos.writeInt(rank);
			dos.writeInt(mode);
			for (int i = 0; i < 8; ++i) {
				dos.writeLong(bestTimes[i]);
				dos.writeLong(bestLapTimes[i]);
				dos.writeUTF(bestNames[i]);
				dos.writeUTF(bestLapNames[i]);
				dos.writeInt(scores[i]);
			}
			for (int i = 0; i < 3; ++i)
				dos.writeBoolean(achievements[i]);
			dos.writeUTF(defaultName);
			dos.writeUTF(playerName);
			dos.writeBoolean(pausedFlag);
			dos.flush();
			dos.close();
			byte[] data = baos.toByteArray();
			gameScreen.writeTableBytes(10, 0, data);
			baos.close();
		} catch (Exception e) { 
		}

	}
	
	public void saveAndExit(boolean paused) {
		saveSettings();
		// Saving comes first so the record is written before the application ends.
		terminate();
	}

	public void showNameInput() {
		nameScreen.inputBox.setText(playerName);
		Display.setCurrent(nameScreen);
	}
	
	public void applyName() {
		String name = nameScreen.inputBox.getText();
		// An empty box keeps the previous name; otherwise at most three characters are kept, so
		// "ABCDE" becomes "ABC" and "AB" stays "AB".
		if (!"".equals(name))
			playerName = nameScreen.inputBox.getText().substring(0, Math.min(3, name.length()));			
		Display.setCurrent(gameScreen);
	}
	
	public void start() {
		System.gc();
		instance = this;
		gameScreen = new GameScreen();
		Display.setCurrent(gameScreen);
	}
}
