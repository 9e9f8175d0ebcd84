/*
 * Drives a racing game on a com.nttdocomo.ui Canvas. A worker thread started by the constructor
 * loops in run: while screenState is 0 it advances the race through handleKeys and updateGame,
 * then sets needsPaint and requests a repaint. paint switches on screenState to draw the title,
 * race, result and record screens, or hands the frame to MenuScreen. On the first loop screenState
 * is -21, so run calls initGame, which copies checksum-checked data files into the scratchpad and
 * reads the offset table that every image, sound and byte loader indexes through tableOffsets.
 * Most state is static and shared by the worker thread and paint, and changeScreen clears the key
 * state on each screen change.
 */
import com.nttdocomo.io.HttpConnection;
import com.nttdocomo.ui.AudioPresenter;
import com.nttdocomo.ui.Canvas;
import com.nttdocomo.ui.Display;
import com.nttdocomo.ui.Font;
import com.nttdocomo.ui.Graphics;
import com.nttdocomo.ui.IApplication;
import com.nttdocomo.ui.Image;
import com.nttdocomo.ui.MediaImage;
import com.nttdocomo.ui.MediaListener;
import com.nttdocomo.ui.MediaManager;
import com.nttdocomo.ui.MediaPresenter;
import com.nttdocomo.ui.MediaSound;
import com.nttdocomo.ui.PhoneSystem;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.io.Connector;

public class GameScreen extends Canvas implements Runnable, MediaListener {

    /**
     * Set to 1 when a downloaded file is missing or has the wrong length, to 2 when its checksum
     * does not match, and to 0 once copyDataFiles finishes.
     */
    public int loadState;
    /**
     * Once true, drawError paints the wrapped menuLabels text over every later frame.
     */
    public boolean errorShown = false;

    /**
     * Two-level table of big-endian ints read from the scratchpad. tableOffsets[index] / 4 is the
     * slot where a group's entries start, and each entry is a scratchpad position. For example, if
     * tableOffsets[14] is 200, group 14 starts at slot 50, and readTableBytes(14, 2) reads from
     * tableOffsets[52] for tableOffsets[53] - tableOffsets[52] bytes.
     */
    public int[] tableOffsets;

    /**
     * First 48 scratchpad bytes. copyDataFiles uses bytes 0-1 as a marker, 14 as the header
     * checksum, 20-27 as the table offset and size, 32 as the file count, 33 as the number of
     * files already copied, 34-37 as the file length, and 38 onwards as per-file checksums.
     */
    public byte[] header;

    /**
     * Taken from texts[27]; within this class only drawError reads it.
     */
    public String[] menuLabels;

    /**
     * drawProgress fills progressValue * progressWidth / progressMax pixels, so progressMax must
     * be nonzero whenever progressShown is true.
     */
    public int progressX, progressY, progressWidth, progressHeight, progressValue, progressMax;
    public boolean progressShown = false;

    /**
     * Starts at 12, but every drawLines call overwrites it with the font height minus 1, so list
     * rows follow the last font used.
     */
    public static int lineHeight = 12;
    /**
     * Replaced at the start of each paint. The static drawing helpers draw through it, so they are
     * only meant to run inside paint.
     */
    private static Graphics graphics;
    public Thread gameThread;

    public static boolean keyDown = false;
    /**
     * keyCode and keyDown are written by processEvent. changeScreen and handleKeys reset keyHold.
     * frameCounter counts frames within the current screen and is reset by resetRace and at the
     * start signal.
     */
    public static int keyCode, keyHold;
    public static int frameCounter = 0;

    public static Random random = new Random();

    public boolean finished = false;

    public static RoadRenderer camera;
    public static Race race;
    /**
     * Camera target. updateGame moves its x toward rider 0 and holds it within -120..120.
     */
    public static Position bike = new Position();
    public static Image[][] objectImages = new Image[6][];
    public static int[] objectWidths, objectHeights;
    /**
     * Index 0 is the player's racer everywhere in this class; indexes 1-7 are driven by
     * updateOpponent.
     */
    public static Racer[] riders = new Racer[8];
    public static Image[] hudImages;
    public static Image titleImage;
    public static Image[] sprites;

    public static Image[] frontWheels;
    public static Image[] rearWheels;
    public static Image[] dustImages;
    public static Image[] backgrounds;

    /**
     * Selects the screen in paint: -21 runs initGame, -2 starts a race, -1 shows the title, 0 runs
     * the race, 6 ends the loop, and values without a case are passed to menu.updateState.
     */
    public static int screenState = -1;
    public static int nextState = 1;

    public static MenuScreen menu;

    /**
     * 0 during the start countdown, 1 once racing; updateGame and handleKeys only move riders when
     * it is above 0.
     */
    public static int phase = 0;
    /**
     * raceMode 1 awards placePoints after each race, and raceMode 3 counts timeLeft down. When
     * raceIndex is 7, showRaceEnd moves on to the final standings.
     */
    public static int raceMode, raceIndex;
    public static int[] lapCounts = new int[8];
    public boolean paused = false;

    public static String[][] riderNames = {
            {"", "Periggia", "Tanaka", "Sevilla", "Trilla", "Pedroti", "Dangels", "Tegurinni"},
            {"", "Boden", "East", "Proto", "Depuni", "Tonsi", "Tolfo", "Poccinali"},
            {"", "Barroco", "Uhkawampa", "Caperotte", "Chekea", "Sise", "Bianchi", "Rosseta"}
    };
    public static final String[][] leaderNames = {
            {"", "\u00c1ngel Nieto"},
            {"Dani Pedrosa", "Hiroshi Aoyama"},
            {"Sete Gibernau", "Colin Edwards"}
    };

    /**
     * Lowered once every 5 frames during phase 0. Starting from 4 it reaches 0 at frame 20, which
     * starts the race.
     */
    public static int countdown = 4;
    /**
     * Last lap number seen for rider 0; a mismatch in updateGame marks a new lap.
     */
    public static int currentLap = 1;
    /**
     * Whole-race time. updateGame stops updating it and splitMs once finishedCount is nonzero, so
     * the finish time stays fixed.
     */
    public static long elapsedMs = 0L;
    public static long splitMs = 0L;
    public static long lapStartMs = 0L;
    public static long pauseStartMs = 0L;
    /**
     * Both set to the same instant when the countdown reaches 0; elapsedMs and splitMs are
     * measured from them.
     */
    public long startTimeMs; public long splitBaseMs;
    /**
     * Frames left to show the last lap time; set to 40 on each lap change.
     */
    public static int lapFlash;
    /**
     * Time of the previous updateGame call, used to pass each rider the milliseconds since the
     * last frame.
     */
    public long lastFrameMs;

    /**
     * Crash animation steps indexed by crashTimer. All four tables must keep the same 21 entries,
     * because drawRace bounds the index by crashFrontFrames.length.
     */
    public static final byte[] crashFrontFrames = {0, 1, 0, 1, 2, 3, 4, 4, 5, 6, 6, 7, 1, 2, 3, 4, 4, 5, 6, 6, 7};
    public static final byte[] crashFrontYs = {-16, -16, -16, -16, -25, -40, -50, -55, -47, -37, -26, -16, -16, -20, -30, -36, -40, -36, -28, -23, -16};
    public static final byte[] crashRearFrames = {0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 5, 6, 6, 6, 5, 6};
    public static final byte[] crashRearYs = {20, 20, 23, 26, 30, 33, 35, 36, 34, 31, 29, 26, 24, 22, 20, 20, 20, 20, 20, 20, 20};

    /**
     * During a crash, frontX and rearX are the separate wheel positions. speedDelta holds last
     * frame's speed on entry to drawRace and this frame's change in speed after the subtraction
     * there.
     */
    public int frontX, rearX, speedDelta;

    /**
     * Vertical scroll of the result and record lists. changeScreen resets it, and each frame it
     * drops by 2 while the list is taller than the screen.
     */
    public static int listOffset;
    /**
     * Points per finishing place, first to eighth, added to points in showRankings.
     */
    public static final int[] placePoints = {12, 8, 5, 3, 2, 1, 1, 0};
    /**
     * Rider indexes in finishing order, filled by rankRiders; entry 0 is the leader.
     */
    public int[] gridOrder = new int[8];
    /**
     * 0 while not crashing. While nonzero, updateGame adds one per frame, and past 30 the crash
     * ends.
     */
    public static int crashTimer;

    /**
     * Per-frame layout records for drawFrames, read from table groups 11 and 14 in initGame.
     */
    public static byte[] spriteBytes, riderBytes, altBytes, rearBytes, frontBytes, dustBytes;
    public static byte[][] resourceTable = new byte[6][];

    /**
     * Countdown for raceMode 3. startRace sets it to 50, it drops by one every 8 frames, and each
     * new lap adds 38 - Moto.rank * 5.
     */
    public long timeLeft;
    /**
     * Pen state shared by setTextStyle, setTextStyleColor, appendText and drawTextAt; a caller
     * sets it, then draws one or more strings.
     */
    public static int textX, textY, textColor;
    public static int textAlign;
    public boolean redrawHud = true;
    /**
     * Frames since rider 0 passed its last lap. At 4 the checker reveal restarts, above 6
     * drawBackground draws it, and above 20 the race leaves for the results.
     */
    public static int finishedCount = 0;
    /**
     * Handshake flag: the worker thread and waitForRepaint set it, and paint clears it and skips
     * the frame when it is false.
     */
    public boolean needsPaint;

    public static GameScreen instance;

    public String[][] texts;
    /**
     * Size, in 20-pixel cells, of the checker triangle that drawBackground grows by one cell per
     * call.
     */
    public short gridOffset;
    public int resultFrames;
    /**
     * Fill colour behind the title image; showTitle switches it to white at frame 120.
     */
    public int clearColor = 0x1C5BA2;

    public AudioPresenter audioPresenter;
    public MediaSound[] sounds;
    /**
     * Index into sounds of the playing sound, or -1 when none; mediaAction only repeats playback
     * when it is not -1.
     */
    public int currentSound = -1;
    public int soundRepeats;
    public boolean vibrating;
    public long vibrateStartMs;
    public int vibrateMs;
    public boolean loaded = false;
    public int textOffsetX = 0;
    public int textOffsetY = 0;

    /**
     * Taken from the canvas at construction. The text layout helpers use these, while clipping and
     * screen fills use fixed 128 by 131 bounds.
     */
    public int screenWidth = getWidth();
    public int screenHeight = getHeight();
    public static int lineCount;

    /**
     * Sets instance first, because the helpers reached from here and from the worker thread call
     * through it. Parsing the texts comes before the soft labels that read them. The thread starts
     * last, with screenState -21, so initGame runs on the worker thread and not in the
     * constructor.
     */
    public GameScreen() {
        instance = this;
        texts = parseTextTable(readResource("/textos.txt"));
        menuLabels = texts[27];
        Moto.instance.nameScreen = new InputPanel();
        setSoftLabel(SOFT_KEY_1, texts[31][0]);
        setSoftLabel(SOFT_KEY_2, texts[31][0]);
        menu = new MenuScreen();
        screenState = -21;
        gameThread = new Thread(this);
        gameThread.start();
        System.gc();
    }

    /**
     * Fills the cells with i + j <= gridOffset inside a gridOffset-square area, alternating black
     * and white by i + j parity. With gridOffset 3, cells (0,0), (0,1), (1,1), (0,2) and others up
     * to (2,1) are drawn. Each call widens the triangle by one cell.
     */
    public void drawBackground() {
        for (int i = 0; i < gridOffset; i++) {
            for (int j = 0; j < gridOffset; j++) {
                if (i + j <= gridOffset ) {
                    int color = ((i + j) % 2) * 0xFF;
                    graphics.setColor(Graphics.getColorOfRGB(color, color, color));
                    graphics.fillRect(i * 20, j * 20, 20, 20);
                }
            }
        }
        gridOffset++;

        // This text appears only while the player is first.
        if (riders[0].place == 1) {
            drawStyledText(texts[35][0], 0, 4 + listOffset, 0x96B4FF, 2);
            setTextStyle(0, 0, 0);
        }

    }

    /**
     * Most result and record screens call this first, so they draw over a black fill with the
     * title image at the top-left.
     */
    public static void clearScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 131);
        drawImageCheck(0, 0, 128, 131, 0, 0, titleImage);
    }

    // Lights stay lit from the current state onwards.
    public void drawStartLights(int state) {
        int frame;
        frame = 28;
        if (state == 0) frame = 27;
        drawImageCheck(0, 0, 13, 13, 38, 54, hudImages[frame]);
        if (state == 1) frame = 27;
        drawImageCheck(0, 0, 13, 13, 51, 54, hudImages[frame]);
        if (state == 2) frame = 27;
        drawImageCheck(0, 0, 13, 13, 64, 54, hudImages[frame]);
        if (state == 3) frame = 27;
        drawImageCheck(0, 0, 13, 13, 77, 54, hudImages[frame]);
    }

    /**
     * Called by run once per loop while screenState is 0 and not paused. It counts down the start
     * lights, then advances timing, riders, camera, bike tracking, ranking, the finish sequence
     * and the crash animation in that order.
     */
    public void updateGame() {
        long deltaTime;
        int i;
        frameCounter++;
        if (phase == 0) {
            if (frameCounter % 5 == 0) countdown--;

            if (countdown == 0) {
                phase = 1;
                frameCounter = 0;

                // From here elapsedMs, splitMs and the per-frame delta are measured.
                startTimeMs = System.currentTimeMillis();
                splitBaseMs = startTimeMs; lastFrameMs = startTimeMs;
            }
        }
        if (phase > 0) {
            long currentTime = System.currentTimeMillis();
            if (finishedCount == 0) {
                elapsedMs = currentTime - startTimeMs;
                splitMs = currentTime - splitBaseMs;
            }
            // deltaTime is the real time since the last frame, so the racers move by elapsed time
            // rather than by frame count.
            deltaTime = currentTime - lastFrameMs;
            lastFrameMs = currentTime;

            switch (raceMode) {
                case 3:
                    // timeLeft is compared for exactly 0, and reaching it sends the game to screen
                    // 13, showTimeUp.
                    if (frameCounter % 8 == 0) {timeLeft--;}
                    if (timeLeft == 0) changeScreen(13, 1);
                    break;
                default:
                    break;
            }
            for (i = 0 ; i < 8; i++) {
                if (i == 0) {
                    // Only rider 0, the one handleKeys drives, runs updateRace; the others run
                    // updateOpponent.
                    riders[i].updateRace(race, deltaTime);
                } else {
                    riders[i].updateOpponent(race, deltaTime);
                }
            }
        }
        race.updateCamera(camera);

        // On a lap change the last lap time is shown for 40 frames. In raceMode 3 time is added:
        // with Moto.rank 2 that is 38 - 10 = 28.
        if (currentLap != riders[0].lap) { lapFlash = 40;
            currentLap = riders[0].lap;
            if (raceMode == 3) {timeLeft += 38 - Moto.rank * 5;}
        }
        // Moves toward rider 0 by 18 when more than 50 away (the +12 and +6 steps both apply) and
        // by 6 otherwise. When within 6, the +6 and -6 steps cancel: rider x 100 with bike x 97
        // gives 103, then 97 again.
        if (crashTimer == 0) {
            if (riders[0].positions[0].x - 50 > bike.x) bike.x += 12;
            if (riders[0].positions[0].x > bike.x) bike.x += 6;
            if (riders[0].positions[0].x + 50 < bike.x) bike.x -= 12;
            if (riders[0].positions[0].x < bike.x) bike.x -= 6;
        }
        // Also pulls the -300 set by resetRace back to -120 on the first frame.
        if (bike.x > 120) bike.x = 120;
        if (bike.x < -120) bike.x = -120;
        if (finishedCount == 0) {
            race.trackX = riders[0].positions[0].distance - 5;
        }
        bike.y = 0;
        // bike.distance follows the slotCount of the race's current segment.
        bike.distance = race.segments[race.segmentIndex].slotCount;
        // Ranking runs every 12 frames until rider 0 finishes, so the places shown after the
        // finish stay fixed.
        if (finishedCount == 0) {
            race.trackX = riders[0].positions[0].distance - 5;
            if (frameCounter % 12 == 0) {
                rankRiders(0);
            }
        }
        // Counts frames after the finish. Above 20 it goes to screen 18, but for trackId 8 it goes
        // straight to screen 19 and skips the time results.
        if (riders[0].lap > race.laps) {
            finishedCount++;
            if (finishedCount == 4) {
                gridOffset = 0;
            }
            if (finishedCount > 20) {
                changeScreen(18, 1); if (race.trackId == 8) screenState = 19;
            }
        }
        if (lapFlash > 0) lapFlash--;
        // Crash sequence: a vibration at frames 2 and 10, the wheels moving apart by drift / 16
        // per frame, and speed falling by 10 per frame down to 0. After frame 30 rider 0 is placed
        // at two thirds of the segment level, with steering and drift cleared.
        if (crashTimer > 0) {
            crashTimer++;
            if (crashTimer == 10 || crashTimer == 2) { vibrateBriefly();}
            frontX -= riders[0].drift / 16;
            rearX += riders[0].drift / 16;
            riders[0].speed -= 10;
            if (riders[0].speed < 0) riders[0].speed = 0;
            if (crashTimer > 30) {
                riders[0].positions[0].x = race.segments[race.segmentIndex].level * 2 / 3;
                crashTimer = 0; riders[0].steer = 0; riders[0].drift = 0;
            }
        }
    }

    /**
     * Adds each signed byte to the sum, XORs in its index and keeps the low 8 bits. Example: {1,
     * 2} gives (0 + 1) ^ 0 = 1, then (1 + 2) ^ 1 = 2, so the result is 2.
     */
    public byte checksum(byte[] data, int from, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) {
            sum = (sum + data[from + i]) ^ i;
            sum &= 0xFF;
        }
        return (byte) (sum & 0xFF);
    }

    // Copies the data files into the scratchpad; returns true when loading failed.
    public boolean copyDataFiles(String str){
        byte[] data;
        // A valid marker in the scratchpad header means the header was already copied on an
        // earlier run, so only files not yet marked done in byte 33 are fetched.
        header = readScratchpad(0, 48);
        if ((header == null) || (header[0] != 0x4D || header[1] != 0x49)) {
            // Checks the count before each attempt, so five downloads are tried, each with its own
            // five connection attempts, before the error screen is shown and true is returned.
            int retries = 5;
            do {
                if (retries-- == 0) {
                    showLoadError(); return true;
                }
                data = readMfsFile(new StringBuffer(String.valueOf(str)).append(".mfs").toString());
                if ((data == null) || (data.length != 48)) {
                    loadState = 1;
                } else {
                    // The header's checksum was computed with byte 14 set to 0, so the byte is
                    // read out and cleared before comparing.
                    byte checksum = data[14];
                    data[14] = 0;
                    if (checksum != checksum(data, 0, data.length)) {
                        loadState = 2;
                    } else {
                        // The header is written at scratchpad position 0 and then read back, so
                        // the later steps use the stored copy.
                        writeBytes(0, data);
                        header = readScratchpad(0, 48);
                        break;
                    }
                }
            } while (true);
        }
        // The bar's maximum grows by the file count, and files already copied (byte 33) are
        // stepped through at once so a resumed copy shows its earlier progress.
        addProgressMax(header[32]);
        advanceLoading();
        // Every data file must be exactly this many bytes; file n is stored at 48 + n * len.
        int len = (header[34] & 0xFF) << 24 | (header[35] & 0xFF) << 16 | (header[36] & 0xFF) << 8 | header[37] & 0xFF;
        for (int i = 0; i < header[33]; i++) { advanceLoading();}
        int fileIndex = header[33];
        while (fileIndex < header[32]) {
            int retries = 5;
            do {
                if (retries-- == 0) { showLoadError(); return true;
                }
                data = readMfsFile(new StringBuffer(String.valueOf(str)).append(fileIndex).append(".mfs").toString());
                if (data == null || data.length != len) { loadState = 1;
                } else {
                    // continue in a do-while jumps to the loop test, so a checksum mismatch falls
                    // back to the retry count like a failed download.
                    if (header[38 + fileIndex] != checksum(data, 0, data.length)) { loadState = 2;
                        continue;
                    }
                    writeBytes(header.length + fileIndex * len, data);
                    // Records fileIndex + 1 in byte 33 straight after each file, so an interrupted
                    // copy restarts at the next file.
                    writeBytes(33, new byte[]{(byte) (fileIndex + 1)});
                    advanceLoading(); fileIndex++; break;
                }
            } while (true);
        }
        // Location and size of the offset table in the scratchpad; each entry is four big-endian
        // bytes, so size / 4 entries are read.
        int offset = (header[20] & 0xFF) << 24 | (header[21] & 0xFF) << 16 | (header[22] & 0xFF) << 8 | header[23] & 0xFF;
        int size = (header[24] & 0xFF) << 24 | (header[25] & 0xFF) << 16 | (header[26] & 0xFF) << 8 | header[27] & 0xFF;
        tableOffsets = new int[size / 4];
        try {
            InputStream in = Connector.openInputStream(new StringBuffer("scratchpad:///0;pos=").append(offset).toString());
            for (int i = 0; i < tableOffsets.length; i++) {
                tableOffsets[i] = (in.read() & 0xFF) << 24;
                tableOffsets[i] |= (in.read() & 0xFF) << 16;
                tableOffsets[i] |= (in.read() & 0xFF) << 8;
                tableOffsets[i] |= in.read() & 0xFF;
            }
            in.close();
        } catch (IOException e) {
        }
        // An IOException while reading the table stops the loop, and the entries not yet read stay
        // 0.
        loadState = 0;
        return false;
    }

    /**
     * Fetches a data file relative to the application's source URL. It makes up to five attempts,
     * closes the connection after each one, and returns null after the fifth failure. The buffer
     * is sized from the reported content length and read until it is full.
     */
    public byte[] readMfsFile(String str) {
        HttpConnection connection = null; boolean success = false; int retries = 5;
        byte[] result = null;
        do {
            try {
                // The file name is resolved against the application's source URL through
                // "../mfs_file/".
                connection = (HttpConnection) Connector.open(new StringBuffer(String.valueOf(IApplication.getCurrentApp().getSourceURL())).append("../mfs_file/").append(str).toString(), Connector.READ);
                connection.setRequestMethod("GET");
                connection.connect();
                try {
                    DataInputStream in = connection.openDataInputStream();
                    result = new byte[(int) connection.getLength()];
                    in.readFully(result); in.close();
                    success = true;
                } catch (Exception e) {
                }
            } catch (Exception e) {
            }
            try {
                if (connection != null) {
                    connection.close();
                    connection = null;
                }
            } catch (Exception e) {
            }
            // retries only drops on a failed attempt; a success ends the loop with the buffer that
            // was read.
            if (success) {
                break;
            } else if (--retries == 0) {
                return null;
            }
        } while (!success);
        return result;
    }

    /**
     * Blocks the calling thread for 16 seconds and requests a repaint every 2 seconds so drawError
     * keeps the message up. copyDataFiles then returns true, and initGame terminates the
     * application.
     */
    public void showLoadError() {
        errorShown = true;
        long startTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - startTime < 16000L) {
            needsPaint = true; repaint();
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {}
        }
    }

    /**
     * Wraps each menuLabels entry to canvasWidth - 6 pixels by adding single-character widths,
     * breaking at the last space that fits. Each entry starts on a new row at x 3, below the
     * font's ascent.
     */
    public void drawError(Graphics g, int canvasWidth, int canvasHeight) {
        if (errorShown) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setColor(0);
            Font font = Font.getFont(0x73110100);
            g.setFont(font);
            int y = font.getAscent(), rowHeight = font.getHeight();
            String line;
            for (int i = 0; i < menuLabels.length; i++) {
                int lastSpace = 0;
                int nextChar = 0;
                while (nextChar < menuLabels[i].length()) {
                    int idx = lastSpace;
                    int charWidth = 0;
                    while (charWidth < canvasWidth - 6) {
                        if (idx == menuLabels[i].length()) {
                            nextChar = idx;
                            break;
                        }
                        char c = menuLabels[i].charAt(idx++);
                        if (c == ' ') {
                            nextChar = idx - 1;
                        }
                        charWidth += font.stringWidth(new String(new char[]{c}));
                    }
                    // When no space fits, the line runs on to the first character below code 48,
                    // which covers the space and punctuation such as ',' and '.', so one long word
                    // becomes its own line.
                    if (nextChar - lastSpace < 1) {
                        while (idx < menuLabels[i].length() && menuLabels[i].charAt(idx) >= 48) {
                            idx++;
                        }
                        nextChar = idx;
                    }
                    line = menuLabels[i].substring(lastSpace, nextChar);
                    g.drawString(line, 3, y);
                    // The next line starts one character after the break, skipping the space.
                    y += rowHeight; lastSpace = nextChar + 1;
                }
            }
        }
    }

    /**
     * Returns null on an IOException; copyDataFiles treats a null header as data not yet copied.
     */
    public byte[] readScratchpad(int position, int length) {
        byte[] data = new byte[length];
        try {
            InputStream in = Connector.openInputStream(new StringBuffer("scratchpad:///0;pos=").append(position).toString());
            in.read(data, 0, data.length);
            in.close();
            return data;
        } catch (IOException e) {
        }
        return null;
    }

    public byte[] readTableBytes(int index, int offset) {
        int tableIndex = tableOffsets[index] / 4 + offset;
        return readScratchpad(tableOffsets[tableIndex], tableOffsets[tableIndex + 1] - tableOffsets[tableIndex]);
    }

    /**
     * The group spans from tableOffsets[index] to tableOffsets[index + 1] bytes of the table
     * itself. For example, with values 80 and 120 it loads the 10 images whose positions are in
     * slots 20 to 29.
     */
    public Image[] loadImages(int index) {
        int base = tableOffsets[index];
        int count = (tableOffsets[index + 1] - base) / 4;
        int offsetIndex = base / 4;
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            result[i] = loadImage(tableOffsets[offsetIndex++]);
        }
        return result;
    }

    public Image loadImageFromTable(int index, int offset) {
        return loadImage(tableOffsets[tableOffsets[index] / 4 + offset]);
    }

    public void advanceLoading() {
        stepProgress();
    }

    /**
     * Returns the number of bytes written, or 0 when the scratchpad stream fails.
     */
    public int writeBytes(int position, byte[] data) {
        try {
            OutputStream out = Connector.openOutputStream(new StringBuffer("scratchpad:///0;pos=").append(position).toString());
            out.write(data, 0, data.length);
            out.close();
        } catch (Exception e) {
            return 0;
        }
        return data.length;
    }

    /**
     * The write starts at the entry's scratchpad position, and its length comes from data alone.
     */
    public void writeTableBytes(int index, int offset, byte[] data) {
        int tableIndex = tableOffsets[index] / 4 + offset;
        writeBytes(tableOffsets[tableIndex], data);
    }

    /**
     * Screen 21. gridOrder still holds the points order set by showRaceEnd. If rider 0 is in the
     * top three, the achievement for the current rank is set and saved before returning to screen
     * 4.
     */
    public void showFinalStandings() {
        clearScreen();
        drawTextStyle(texts[6][0], 0, 4 + listOffset, 2);
        showRiderList();
        if (isSelectPressed()) {
            if (gridOrder[0] == 0 || gridOrder[1] == 0 || gridOrder[2] == 0) {
                Moto.instance.achievements[Moto.rank - 1] = true;
                Moto.instance.saveSettings();
            }
            changeScreen(4, 1);
        }
    }

    /**
     * Screen 20. It re-ranks by points every frame, so the list shows the totals including this
     * race. After the last race (raceIndex 7) it goes to screen 21, otherwise to screen 11.
     */
    public void showRaceEnd() {
        clearScreen();
        drawTextStyle(texts[5][0], 0, 4 + listOffset, 2);
        rankRiders(1);
        showRiderList();
        if (isSelectPressed()) {
            if (raceIndex == 7) {
                changeScreen(21, 1);
            } else {
                changeScreen(11, 1);
            }
        }
    }

    /**
     * Screen 19. It lists gridOrder from the last distance ranking, with rider 0 in the default
     * colour and the others in white.
     */
    public void showRankings() {
        clearScreen();
        drawTextStyle(texts[4][0], 0, 4 + listOffset, 2);
        for (int i = 0; i < 8; i++) {
            if (gridOrder[i] == 0) {
                setTextStyle(4, 26 + listOffset + i * lineHeight, 1);
            } else {
                setTextStyleColor(0xFFFFFF, 4, 26 + listOffset + i * lineHeight, 1);
            }
            appendText(new StringBuffer(String.valueOf(i + 1)).append(". ").append(riders[gridOrder[i]].name).toString());
            textY += lineHeight;
        }
        // Scrolls up 2 pixels per frame while 26 + listOffset + one row per Moto.bestNames entry
        // is below the 131-pixel screen.
        if (26 + listOffset + Moto.bestNames.length * lineHeight > 131) {
            listOffset = listOffset - 2;
        }
        // changeScreen moves off screen 19 on the same frame, so the points are added once per
        // race.
        if (isSelectPressed()) {
            if (raceMode == 1) {
                changeScreen(20, 1);
                for (int i = 0; i < 8; i++) {
                    // Adds points by finishing place from placePoints: 12 for first down to 0 for
                    // eighth.
                    riders[gridOrder[i]].points += placePoints[i];
                }
            } else {
                changeScreen(4, 1);
            }
        }
    }

    /**
     * Screen 18. The best lap starts at 3599999 ms (59:59.999) and takes the lowest of the first
     * race.laps lap times. A race or lap record replaces the stored time and name for this track.
     */
    public void showResults() {
        resultFrames++;
        long bestTime = 3599999L;
        for (int i = 0; i < race.laps; i++) {
            if (riders[0].lapTimes[i] < bestTime) bestTime = riders[0].lapTimes[i];
        }
        if (elapsedMs < Moto.bestTimes[race.trackId]) {
            Moto.bestTimes[race.trackId] = elapsedMs;
            Moto.bestNames[race.trackId] = Moto.playerName;
        }
        if (bestTime < Moto.bestLapTimes[race.trackId]) {
            Moto.bestLapTimes[race.trackId] = bestTime;
            Moto.bestLapNames[race.trackId] = Moto.playerName;
        }
        clearScreen();
        drawTextStyle(race.trackName, 0, 4, 2);
        drawTextStyle(texts[11][0], 0, 26 + lineHeight, 2);
        drawTime(elapsedMs, 32, 26 + lineHeight + 16);
        drawTextStyle(texts[12][0], 0, 26 + lineHeight * 4, 2);
        drawTime(bestTime, 32, 26 + lineHeight * 4 + 16);
        // raceMode 3 returns to screen 4; other modes continue to the rankings on screen 19.
        if (isSelectPressed()) {
            if (raceMode == 3) {
                changeScreen(4, 1);
            } else {
                changeScreen(19, 1);
            }
        }
    }

    /**
     * Screen 13. It does not clear first, so the message is drawn over the last race frame.
     */
    public void showTimeUp() {
        drawTextStyle(texts[29][0], 0, 65, 2);
        if (isSelectPressed()) {
            changeScreen(4, 1);
        }
    }

    /**
     * Skips drawing when the box lies wholly outside the 128 by 131 screen. Modes 0 and 1 draw the
     * image at (drawX - x, drawY - y) as it is; any other mode draws nothing.
     */
    public static void drawSprite(Image image, int x, int y, int width, int height, int drawX, int drawY, int mode) {
        if (drawX >= 128 || drawX + width < 0 || drawY >= 131 || drawY + height < 0) {
            return;
        }
        switch (mode) {
            case 0:
            case 1:
                graphics.drawImage(image, drawX - x, drawY - y);
                break;
            default:
                break;
        }
    }

    /**
     * Far backgrounds are group 1 entries starting at 1, and near ones entries starting at 11,
     * chosen by the track's index in race.farBackgrounds and race.nearBackgrounds.
     */
    public static void loadTrackImages(int trackIndex) {
        backgrounds[0] = instance.loadImageFromTable(1, 1 + race.farBackgrounds[race.trackId]);
        backgrounds[1] = instance.loadImageFromTable(1, 11 + race.nearBackgrounds[race.trackId]);
    }

    /**
     * Frees the menu images and runs the collector before loading race art. paint later sees
     * titleImage as null outside the race and calls releaseImages to swap back.
     */
    public void loadRaceImages() {
        titleImage = null; sprites = null;
        backgrounds[0] = null; backgrounds[1] = null;
        System.gc();
        backgrounds[0] = loadImageFromTable(1, 1 + race.farBackgrounds[race.trackId]);
        backgrounds[1] = loadImageFromTable(1, 11 + race.nearBackgrounds[race.trackId]);
        Image[] bikeSprites = loadImages(0);
        Image[] riderSprites = loadImages(12);
        rearWheels = loadImageArray(5, 7);
        objectImages[4] = null; objectImages[5] = null;
        // Weather 0 and 2 take object images from group 8; other weather values take them from
        // group 7.
        if (race.weather != 0 && race.weather != 2) { objectImages[5] = loadImageArray(7, 6);
        } else { objectImages[5] = loadImageArray(8, 6); }
        objectImages[0] = objectImages[2]; objectImages[1] = objectImages[2];
        // Gives all eight riders the bike sprites two at a time. Riders 1-7 are then switched to
        // the rider sprites and riderBytes, and rider 5 back to the bike sprites with spriteBytes.
        for (int i = 0; i < 8; ) {
            riders[i++].frames = bikeSprites; riders[i++].frames = bikeSprites;
        }
        for (int i = 1; i < 8; i++) {
            riders[i].frames = riderSprites; riders[i].spriteData = riderBytes;
        }
        riders[5].frames = bikeSprites; riders[5].spriteData = spriteBytes;
        riders[0].frames = bikeSprites; riders[0].frame = 3;
        frontWheels = loadImageArray(4, 8);
        dustImages = loadImageArray(6, 18);
        redrawHud = true;
    }

    /**
     * Reverses loadRaceImages: drops every race image, then reloads the title image and the 15
     * menu sprites. drawRace reloads the race art when it finds riders[0].frames null.
     */
    public static void releaseImages() {
        if (menu == null) { menu = new MenuScreen(); }
        frontWheels = null; rearWheels = null; dustImages = null;
        backgrounds[0] = null; backgrounds[1] = null;
        for (int i = 0; i < 6; i++) { objectImages[i] = null; }
        for (int i = 0; i < 8; i++) { riders[i].frames = null; }
        System.gc();
        titleImage = instance.loadImageFromTable(1, 17);
        sprites = new Image[15];
        for (int i = 0; i < 15; i++) { sprites[i] = instance.loadImageFromTable(2, i); }
    }

    /**
     * Reached from screen -2. Opponent i gets speed 127 + i * (11 + difficulty) plus a random
     * offset from -11 to 11 (Java's % keeps the sign), and a start distance of i * 1200 +
     * difficulty * 120. For example, rider 7 at difficulty 2 starts at 8640.
     */
    public void startRace(int difficulty) {
        timeLeft = 50L;
        changeScreen(0, 0);
        for (int i = 1; i < 8; i++) {
            riders[0].frame = 3;
            riders[i].speed = 127 + i * (11 + difficulty) + random.nextInt() % 12;
            riders[i].positions[0].distance = i * 1200 + difficulty * 120;
            riders[i].distanceTravelled = riders[i].positions[0].distance;
        }
        // Difficulty 1 lowers the player's top speed by 20 and difficulty 2 by 10; difficulty 0
        // leaves it unchanged.
        if (difficulty == 1) { riders[0].maxSpeed -= 20; }
        if (difficulty == 2) { riders[0].maxSpeed -= 10; }
        loadRaceImages();
    }

    /**
     * Runs once on the worker thread. Every table read below depends on copyDataFiles having
     * filled tableOffsets, so the copy must come first. Leaving screenState at -1 hands over to
     * the title sequence.
     */
    public void initGame() {
        // Progress bar is 96 x 16 at (16, 98). Its max starts at 1, and copyDataFiles adds the file
        // count.
        setProgressBounds(96, 16, 16, 98);
        waitForRepaint(0, 1);
        if (copyDataFiles("mri/Data")) {
            Moto.instance.terminate();
        }
        resetLoading();
        Moto.instance.loadSettings();
        setupAudio();
        titleImage = loadImageFromTable(1, 17);
        hudImages = loadImageArray(3, 30);
        screenState = 40;
        race = new Race();
        backgrounds = new Image[2];
        spriteBytes = readTableBytes(14, 0); riderBytes = readTableBytes(11, 4); altBytes = readTableBytes(11, 5);
        rearBytes = readTableBytes(14, 4); frontBytes = readTableBytes(14, 3);
        resourceTable[3] = readTableBytes(14, 2);
        resourceTable[2] = readTableBytes(14, 5);
        resourceTable[5] = readTableBytes(14, 6);
        resourceTable[4] = resourceTable[5]; dustBytes = readTableBytes(14, 1);
        sprites = new Image[15];
        for (int i = 0; i < 15; i++) { sprites[i] = instance.loadImageFromTable(2, i); }
        camera = new RoadRenderer(0, 0, 128, 128);
        objectImages = new Image[6][];
        objectWidths = new int[6]; objectHeights = new int[6];
        objectWidths[2] = 47; objectHeights[2] = 20;
        objectWidths[3] = 32; objectHeights[3] = 18;
        objectWidths[4] = 30; objectHeights[4] = 8;
        objectWidths[5] = 30; objectHeights[5] = 8;
        objectWidths[0] = 23; objectHeights[0] = 23;
        objectWidths[1] = 23; objectHeights[1] = 23;
        // The riders are created only here; startRace, resetRace and rankRiders all expect the
        // eight entries to exist.
        for (int i = 0; i < 8; i++) { riders[i] = new Racer(null, 42, 42, 7, 0, 0, "", spriteBytes); }
        screenState = -1;
    }

    public static boolean isSoftKey1Pressed() {
        if (keyDown && keyCode == Display.KEY_SOFT1) return true;
        return false;
    }

    /**
     * Loads the image found at a scratchpad position. A failing use() call is ignored, and
     * getImage is returned either way.
     */
    public Image loadImage(int position) {
        MediaImage image = MediaManager.getImage(new StringBuffer("scratchpad:///0;pos=").append(position).toString());
        try {
            image.use();
        } catch (Exception e) {}
        return image.getImage();
    }

    public MediaSound loadSound(int position) {
        MediaSound sound = MediaManager.getSound(new StringBuffer("scratchpad:///0;pos=").append(position).toString());
        try {
            sound.use();
        } catch (Exception e) {}
        return sound;
    }

    public MediaSound loadSoundFromTable(int index, int offset) {
        int tableIndex = tableOffsets[index] / 4 + offset;
        return loadSound(tableOffsets[tableIndex]);
    }

    /**
     * Timed by frameCounter. Frame 1 loads group 1 entry 19 and plays sound 3 once, frame 120
     * switches to entry 18 on white, and frame 232 loads entry 17 and opens the menu (screen 40).
     * The image is centred on (64, 65).
     */
    public void showTitle() {
        frameCounter++;
        if (frameCounter == 1) {
            titleImage = loadImageFromTable(1, 19);
            playSound(3, 1, false);
        }
        graphics.setColor(clearColor);
        graphics.fillRect(0, 0, 128, 131);
        graphics.drawImage(titleImage, 64 - titleImage.getWidth() / 2, 65 - titleImage.getHeight() / 2);
        if (frameCounter == 120) {
            titleImage = loadImageFromTable(1, 18);
            clearColor = 0xFFFFFF;
        }
        if (frameCounter == 232) {
            titleImage = loadImageFromTable(1, 17);
            screenState = 40;
        }
    }

    /**
     * Uses the current pen state and does not move textY; callers add lineHeight themselves.
     */
    public static void appendText(String text) {
        drawTextAt(text, textY);
    }

    // Orders the riders by distance (by == 0) or by points and stores each one's position.
    public void rankRiders(int by) {
        int[] taken = new int[8];
        for (int place = 1; place < 9; place++) {
            int best = -1;
            int bestIndex = -1;
            for (int i = 0; i < 8; i++) {
                int value;
                if (by == 0) {
                    value = riders[i].distanceTravelled;
                } else {
                    value = riders[i].points;
                }
                if (value > best && taken[i] == 0) {
                    best = value;
                    bestIndex = i;
                }
            }
            taken[bestIndex] = 1;
            gridOrder[place - 1] = bestIndex;
            // The place is 1-based; the HUD shows it and drawBackground tests it for first.
            riders[bestIndex].place = place;
        }
    }

    /**
     * Draws the road through the camera, then the player's bike or its crash animation, the dust
     * effects, the start lights, the HUD and the lap or time panels. It reloads race images first
     * if releaseImages dropped them.
     */
    public void drawRace() {
        if (riders[0].frames == null) {
            loadRaceImages();
        }
        camera.render(graphics, bike, race, 12);
        // During the countdown in weather 1 or 4, two dust frame-11 plumes drift left 2 pixels per
        // frame, with a random shift of 0 to 30.
        if (phase == 0 && (race.weather == 1 || race.weather == 4)) {
            int jitter = 15 + random.nextInt() % 16;
            drawFrames(dustImages, riders[0].screenX - frameCounter * 2 - 2 + jitter, 130, 11, dustBytes, 1);
            drawFrames(dustImages, riders[0].screenX - frameCounter * 2 + jitter, 130, 11, dustBytes, 1);
        }
        if (crashTimer == 0) {
            // On entry speedDelta holds last frame's speed, so this yields this frame's gain. Dust
            // is thrown when speed is under 54 and rising by more than 3, and the value is stored
            // again below.
            speedDelta = riders[0].speed - speedDelta;
            riders[0].draw(graphics);
            if (riders[0].speed < 54 && speedDelta > 3) {
                drawFrames(dustImages, riders[0].screenX - 15, riders[0].screenY + 34 + (frameCounter + 1) % 2, frameCounter % 6, dustBytes, 1);
                drawFrames(dustImages, riders[0].screenX - 8, riders[0].screenY + 34 + frameCounter % 2, (frameCounter + 3) % 6, dustBytes, 1);
            }
            if (riders[0].speed > 0) {
                int frame = -1;
                switch (race.weather) {
                    case 1:
                    case 4:
                        frame = 6;
                        break;
                    case 3:
                        frame = 12;
                        break;
                    default:
                        break;
                }
                // Weather 1 and 4 use dust frames 9-11 and 6-8; weather 3 uses 15-17 and 12-14,
                // inside the 18 images loaded for dustImages.
                if (frame > 0) {
                    drawFrames(dustImages, riders[0].screenX - 20, riders[0].screenY + 33 + (frameCounter + 1) % 2, 3 + frame + frameCounter % 3, dustBytes, 1);
                    drawFrames(dustImages, riders[0].screenX - 2, riders[0].screenY + 33 + frameCounter % 2, frame + frameCounter % 3, dustBytes, 1);
                }
            }
            if (riders[0].collided && riders[0].speed > 0 || riders[0].speed < 54 && speedDelta > 3) {
                drawFrames(dustImages, riders[0].screenX - 15, riders[0].screenY + 34 + (frameCounter + 1) % 2, frameCounter % 6, dustBytes, 1);
                drawFrames(dustImages, riders[0].screenX - 8, riders[0].screenY + 34 + frameCounter % 2, (frameCounter + 3) % 6, dustBytes, 1);
            }
            speedDelta = riders[0].speed;
            frontX = riders[0].screenX;
            rearX = riders[0].screenX;
        } else if (crashTimer < crashFrontFrames.length) {
            drawFrames(frontWheels, frontX, riders[0].screenY + crashFrontYs[crashTimer], crashFrontFrames[crashTimer], frontBytes, 1);
            drawFrames(rearWheels, rearX, riders[0].screenY - crashRearYs[crashTimer], crashRearFrames[crashTimer], rearBytes, 1);
        }
        // During the countdown the lights show its current value; for the first 50 race frames all
        // four show the lit frame.
        if (phase == 0) {
            if (countdown > 0) {
                drawStartLights(countdown);
            }
        } else if (frameCounter < 50) {
            drawStartLights(0);
        }
        // The static HUD is repainted on the first 8 frames and whenever loadRaceImages sets
        // redrawHud.
        if (frameCounter <= 8 || redrawHud) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 16);
            drawImageCheck(0, 0, 77, 13, 2, 2, hudImages[0]);
            drawImageCheck(0, 0, 18, 13, 110, 0, hudImages[1]);
            drawNumber(String.valueOf(race.laps), 54, 2);
            drawNumber("8", 15, 2);
            redrawHud = false;
        }
        // The speed is zero-padded to three digits, so 7 shows as "007" and 54 as "054". Lap and
        // place are refreshed every 8 frames over black patches.
        if (frameCounter % 4 == 0) {
            String speedText = String.valueOf(riders[0].speed);
            if (riders[0].speed < 100) {
                speedText = new StringBuffer("0").append(speedText).toString();
            }
            if (riders[0].speed < 10) {
                speedText = new StringBuffer("0").append(speedText).toString();
            }
            drawSmallNumber(speedText, 112, 1);
            if (frameCounter % 8 == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 10, 16);
                graphics.fillRect(40, 0, 10, 16);
                drawNumber(String.valueOf(riders[0].lap), 41, 2);
                drawNumber(String.valueOf(riders[0].place), 2, 2);
            }
        }
        // Shows lapTimes[lap - 2] above the running total; at lap 3 that is index 1.
        if (lapFlash > 0) {
            drawTime(riders[0].lapTimes[riders[0].lap - 2], 5, 43);
            drawTime(elapsedMs, 5, 55);
        } else if (raceMode == 3) {
            drawNumber(String.valueOf(timeLeft), 56, 32);
        }
        if (finishedCount > 6) {
            drawBackground();
        }
    }

    /**
     * textAlign -1 puts the text's right edge at textX, 0 centres it, and other values left-align
     * it. Text whose baseline is outside -lineHeight..131 is skipped.
     */
    public static void drawTextAt(String text, int y) {
        Font font = Font.getFont(0x71100000);
        int x = textX;
        int baseY = y + font.getAscent();
        switch (textAlign) {
            case -1:
                x -= font.stringWidth(text);
                break;
            case 0:
                x -= font.stringWidth(text) / 2;
                break;
            default:
                break;
        }
        if (baseY > -lineHeight && baseY < 131) {
            graphics.setColor(textColor);
            graphics.drawString(text, x, baseY);
        }
    }

    /**
     * Same alignment rules as drawTextAt, but it takes position and alignment as arguments and
     * draws without the vertical check.
     */
    public static void drawAlignedText(String text, int x, int y, int align) {
        Font font = Font.getFont(0x71100000);
        int drawX = x;
        int baseY = y + font.getAscent();
        switch (align) {
            case -1:
                drawX -= font.stringWidth(text);
                break;
            case 0:
                drawX -= font.stringWidth(text) / 2;
                break;
            default:
                break;
        }
        graphics.setColor(textColor);
        graphics.drawString(text, drawX, baseY);
    }

    /**
     * Each row draws the place and name left-aligned at x 4 and the points right-aligned at x 114.
     * Rider 0 is in the default colour.
     */
    public void showRiderList() {
        for (int i = 0; i < 8; i++) {
            if (gridOrder[i] == 0) {
                setTextStyle(4, 26 + listOffset + i * lineHeight, 1);
            } else {
                setTextStyleColor(0xFFFFFF, 4, 26 + listOffset + i * lineHeight, 1);
            }
            appendText(new StringBuffer(String.valueOf(i + 1)).append(". ").append(riders[gridOrder[i]].name).toString());
            textX = 114;
            if (gridOrder[i] == 0) {
                setTextStyle(textX, 26 + listOffset + i * lineHeight, -1);
            } else {
                setTextStyleColor(0xFFFFFF, textX, 26 + listOffset + i * lineHeight, -1);
            }
            appendText(String.valueOf(riders[gridOrder[i]].points));
            textY += lineHeight;
        }
    }

    // Draws a string with the large HUD digit images; non-digits take a narrower slot.
    public static void drawNumber(String text, int x, int y) {
        char[] chars = text.toCharArray();
        int offset = 0;
        for (int i = 0; i < text.length(); i++) {
            int width;
            if (chars[i] >= '0' && chars[i] <= '9') {
                width = 8;
            } else {
                width = 3;
            }
            // The glyph is hudImages[12 + (c - '0')]; ':' is one code above '9', so it maps to
            // hudImages[22].
            drawImageCheck(0, 0, 8, 11, x + offset, y, hudImages[12 + (chars[i] - 48)]);
            offset += width;
        }
    }

    /**
     * Glyphs are hudImages[2..11]. The advance is only set on a digit, so a non-digit reuses the
     * last digit's 5 pixels, or 0 if it comes first. For "054" the glyphs land at x, x + 5 and x +
     * 10.
     */
    public void drawSmallNumber(String text, int x, int y) {
        char[] chars = text.toCharArray();
        int offset = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            if (chars[i] >= '0' && chars[i] <= '9') {
                width = 5;
            }
            drawImageCheck(0, 0, 4, 7, x + offset, y, hudImages[2 + (chars[i] - 48)]);
            offset += width;
        }
    }

    // Draws a time as mm:ss:mmm.
    public void drawTime(long millis, int x, int y) {
        // Example: 83456 ms gives 83 s, so 1 minute, 23 seconds and 456, drawn as "01:23:456".
        // 5007 ms gives "00:05:007".
        long totalSeconds = millis / 1000L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;
        long fraction = millis % 1000L;
        String minuteText = String.valueOf(minutes);
        String secondText = String.valueOf(seconds);
        String fractionText = String.valueOf(fraction);
        if (minutes < 10L) {
            minuteText = new StringBuffer("0").append(minuteText).toString();
        }
        if (seconds < 10L) {
            secondText = new StringBuffer("0").append(secondText).toString();
        }
        if (fraction < 100L) {
            fractionText = new StringBuffer("0").append(fractionText).toString();
        }
        if (fraction < 10L) {
            fractionText = new StringBuffer("0").append(fractionText).toString();
        }
        drawNumber(new StringBuffer(String.valueOf(minuteText)).append(":").append(secondText).append(":").append(fractionText).toString(), x, y);
    }

    /**
     * Moves the bar one step and blocks until it has been painted.
     */
    public void stepProgress() {
        setProgressValue(++progressValue);
    }

    /**
     * Paints a full 1/1 bar once, then hides it for later frames.
     */
    public void resetLoading() {
        waitForRepaint(1, 1);
        progressShown = false;
    }

    /**
     * A white frame 3 pixels wider than the bar on each side, with a black outline, surrounds a
     * black fill. For example, 3 of 12 on a 96-pixel bar fills 24 pixels. The texts[30] lines are
     * drawn centred above it.
     */
    public void drawProgress(Graphics g) {
        if (progressShown) {
            g.setColor(0xFFFFFF);
            g.fillRect(progressX - 3, progressY - 3, progressWidth + 6, progressHeight + 6);
            g.setColor(0);
            g.drawRect(progressX - 3, progressY - 3, progressWidth + 5, progressHeight + 5);
            g.fillRect(progressX, progressY, progressValue * progressWidth / progressMax, progressHeight);
            drawLines(texts[30], 0, 4, 0, 10);
        }
    }

    public void setProgressBounds(int width, int height, int x, int y) {
        progressX = x;
        progressY = y;
        progressWidth = width;
        progressHeight = height;
    }

    public void addProgressMax(int amount) {
        progressMax += amount;
    }

    public void setProgressValue(int value) {
        waitForRepaint(value, progressMax);
    }

    // Shows the progress bar and blocks until it has been painted.
    public void waitForRepaint(int value, int max) {
        progressValue = value;
        progressMax = max;
        progressShown = true;
        needsPaint = true;
        repaint();
        while (needsPaint) {
            try {
                Thread.sleep(1L);
            } catch (Exception e) {}
        }
    }

    // Each part in data takes 6 bytes: dx, dy, width, height and two unused bytes; a negative size flips.
    public static void drawFrames(Image[] images, int x, int y, int frame, byte[] data, int parts) {
        int pos = frame * (parts * 6);
        for (int i = 0; i < parts; i++) {
            byte dx = data[pos++];
            byte dy = data[pos++];
            int width = data[pos++];
            if (width == 0) {
                return;
            }
            int height = data[pos++];
            int flip = 0;
            if (width < 0) {
                width *= -1;
                flip |= 1;
            }
            if (height < 0) {
                height *= -1;
                flip |= 2;
            }
            pos += 2;
            drawSprite(images[frame], 0, 0, width, height, x + dx, y + dy, flip);
        }
    }

    /**
     * Soft key 2 and the select key both confirm on the result and record screens.
     */
    public static boolean isSelectPressed() {
        if (keyDown && (keyCode == Display.KEY_SOFT2 || keyCode == Display.KEY_SELECT)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike resetRace, this also clears points and raceIndex.
     */
    public static void resetChampionship() {
        raceIndex = 0;
        for (int i = 0; i < 8; i++) {
            riders[i].points = 0;
        }
        resetRace();
    }

    /**
     * Returns every rider and timer to the pre-start state with the countdown at 4. The bike
     * starts far left and is clamped on the first frame.
     */
    public static void resetRace() {
        crashTimer = 0;
        finishedCount = 0;
        frameCounter = 0;
        for (int i = 0; i < 8; i++) {
            riders[i].reset();
        }
        countdown = 4;
        currentLap = 1;
        elapsedMs = 0L;
        splitMs = 0L;
        lapStartMs = 0L;
        pauseStartMs = 0L;
        lapFlash = 0;
        phase = 0;
        bike.x = -300;
    }

    /**
     * Clears the key state so the press that caused the change is not read again by the next
     * screen. Entering screen 4 plays sound 0.
     */
    public static void changeScreen(int state, int next) {
        keyCode = 0;
        keyDown = false;
        screenState = state;
        nextState = next;
        keyHold = 0;
        listOffset = 0;
        if (state == 4) {
            instance.playSound(0, 1, false);
        }
    }

    /**
     * Same as setTextStyleColor but with the default list colour, used for the player's row.
     */
    public static void setTextStyle(int x, int y, int align) {
        textColor = 0xCDFF45;
        textX = x;
        textY = y;
        textAlign = align;
    }

    public static void setTextStyleColor(int col, int x, int y, int align) {
        textColor = col;
        textX = x;
        textY = y;
        textAlign = align;
    }

    /**
     * Does nothing when sound is off in Moto. A repeat count of 0 becomes 10, and the third
     * argument does not affect playback.
     */
    public void playSound(int sound, int repeats, boolean flag) {
        if (!Moto.soundEnabled) {
            return;
        }
        if (repeats == 0) {
            repeats = 10;
        }
        startSound(sound, repeats);
    }

    /**
     * Loads four sounds from group 11 entries 0-3 and registers this canvas for playback events so
     * mediaAction can repeat them.
     */
    public void initAudio() {
        audioPresenter = AudioPresenter.getAudioPresenter();
        sounds = new MediaSound[4];
        for (int i = 0; i < sounds.length; i++) {
            sounds[i] = loadSoundFromTable(11, i);
        }
        audioPresenter.setMediaListener(this);
    }

    /**
     * currentSound goes back to -1 only if stop() succeeds.
     */
    public void stopSound() {
        if (currentSound != -1) {
            try {
                audioPresenter.stop();
                currentSound = -1;
            } catch (Exception e) {}
        }
    }

    // Switches the vibrator off once its time is up.
    public void updateAudio() {
        // Called on every loop of run. It reverses the setAttribute call made by vibrate once
        // vibrateMs has passed since vibrateStartMs.
        if (vibrating && System.currentTimeMillis() - vibrateStartMs > vibrateMs) {
            vibrating = false;
            try {
                PhoneSystem.setAttribute(1, 0);
            } catch (Exception e) {}
        }
    }

    /**
     * Stores repeats - 1 for mediaAction to count down; any failure to set or play the sound is
     * ignored.
     */
    public void startSound(int sound, int repeats) {
        stopSound();
        try {
            audioPresenter.setSound(sounds[sound]);
            audioPresenter.play();
            currentSound = sound;
            soundRepeats = repeats - 1;
        } catch (Exception e) {}
    }

    /**
     * Reads the held key as an eight-way pad: codes 1-3 and up or select accelerate, 7-9 and down
     * brake, and 1, 4, 7 and 3, 6, 9 also steer. The soft keys leave the race for screen 4.
     */
    private void handleKeys() {
        int gas = 0;
        int turn = 0;

        if (keyDown) {
            switch (keyCode) {
                case 1: gas = -1; turn = -1; break;
                case 2: case Display.KEY_UP: case Display.KEY_SELECT:
                    gas = -1;
                    break;
                case 3: gas = -1; turn = 1; break;
                case 4: case Display.KEY_LEFT:
                    turn = -1;
                    break;
                case 6: case Display.KEY_RIGHT:
                    turn = 1;
                    break;
                case 7: gas = 1; turn = -1; break;
                case 8: gas = 1; break;
                case 9: gas = 1; turn = 1; break;
                case Display.KEY_DOWN: gas = 1; break;
                case Display.KEY_SOFT1: case Display.KEY_SOFT2:
                    screenState = 4;
                    keyCode = 0;
                    break;
                default:
                    break;
            }
        }

        // keyHold -6 also leaves the race for state 4, like the soft keys.
        if (keyHold == -6) {
            screenState = 4;
            keyHold = 0;
        }

        // A negative turn calls steer(1) and a positive one steer(-1), so the sign passed is the
        // reverse of the key direction.
        if (gas < 0) riders[0].accelerate();
        if (gas > 0) riders[0].brake();
        if (turn < 0) riders[0].steer(1);
        if (turn > 0) riders[0].steer(-1);
    }

    public static void vibrateBriefly() {
        if (Moto.vibrateEnabled) {
            // A 100 ms pulse, used twice per crash.
            instance.vibrate(100);
        }
    }

    /**
     * Starts the vibrator and records when, so updateAudio can switch it off after ms
     * milliseconds.
     */
    public void vibrate(int ms) {
        vibrateStartMs = System.currentTimeMillis();
        vibrateMs = ms;
        vibrating = true;
        try {
            PhoneSystem.setAttribute(1, 1);
        } catch (Exception e) {}
    }

    /**
     * Two rows per track: the track name at x 4 with the record holder right-aligned at x 98, and
     * the time one row below at x 20. Select moves on to the best laps on screen 43, which then
     * returns to screen 4.
     */
    public void showBestTimes() {
        clearScreen();
        drawTextStyle(texts[21][0], 0, 4 + listOffset, 2);
        for (int i = 0; i < 8; i++) {
            setTextStyle(4, 26 + listOffset + i * lineHeight * 2, 1);
            drawTime(Moto.bestTimes[i], 20, textY + lineHeight - 1);
            appendText(texts[2][i]);
            textX = 98;
            appendText(Moto.bestNames[i]);
            textY += lineHeight;
        }
        if (26 + listOffset + Moto.bestNames.length * lineHeight * 2 > 131) {
            listOffset -= 2;
        }
        if (isSelectPressed()) {
            changeScreen(43, 1);
        }
    }

    public void showBestLaps() {
        clearScreen();
        drawTextStyle(texts[22][0], 0, 4 + listOffset, 2);
        for (int i = 0; i < 8; i++) {
            setTextStyle(4, 26 + listOffset + i * lineHeight * 2, 1);
            drawTime(Moto.bestLapTimes[i], 20, textY + lineHeight - 1);
            appendText(texts[2][i]);
            textX = 98;
            appendText(Moto.bestLapNames[i]);
            textY += lineHeight;
        }
        if (26 + listOffset + Moto.bestLapNames.length * lineHeight * 2 > 131) {
            listOffset -= 2;
        }
        if (isSelectPressed()) {
            changeScreen(4, 1);
        }
    }

    /**
     * Skips the image when the box lies wholly outside a 128 by 128 area; otherwise it draws the
     * whole image at the offset minus the clip origin.
     */
    public static void drawImageCheck(int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY, Image image) {
        if (offsetX <= -clipWidth || offsetX >= 128 || offsetY <= -clipHeight || offsetY >= 128) { return; }
        graphics.drawImage(image, offsetX - clipX, offsetY - clipY);
    }

    public void setupAudio() {
        initAudio();
    }

    /**
     * Reads the resource twice: first through a 1 KB buffer to count its bytes, then again into a
     * buffer of exactly that size. If an exception comes before the second buffer is made, the 1
     * KB buffer is returned.
     */
    public byte[] readResource(String path) {
        System.gc();
        InputStream in = getClass().getResourceAsStream(path);
        byte[] data = new byte[1024];
        try {
            int total = 0;
            int read;
            do {
                read = in.read(data, 0, data.length);
                if (read <= 0) { break; }
                total += read;
            } while (true);
            in.close(); in = null; System.gc();
            data = new byte[total];
            in = getClass().getResourceAsStream(path);
            read = in.read(data, 0, data.length);
            // read() may return fewer bytes than asked for, so reading continues until the buffer
            // is full.
            while (read < data.length) { read += in.read(data, read, data.length - read); }
            in.close();
        } catch (Exception e) {
        }
        System.gc();
        return data;
    }

    /**
     * Unlike loadImages, the count comes from the caller rather than from the table.
     */
    public Image[] loadImageArray(int index, int count) {
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) { result[i] = loadImageFromTable(index, i); }
        return result;
    }

    public void mediaAction(MediaPresenter presenter, int code, int value) {
        // soundRepeats drops by one per end of playback (AUDIO_COMPLETE), and playback restarts
        // while it is nonzero. Repeats 1 stores 0 and plays once.
        if (currentSound != -1 && presenter == audioPresenter && code == AudioPresenter.AUDIO_COMPLETE) {
            switch (code) {
                case AudioPresenter.AUDIO_COMPLETE:
                    if (soundRepeats > 0) { soundRepeats--; }
                    if (soundRepeats != 0) {
                        try {
                            audioPresenter.play();
                        } catch (Exception e) {}
                    }
            }
        }
    }

    /**
     * The lock and unlock pair bracket the frame, and a frame that was not requested is dropped
     * with unlock(false). The screen is drawn first, so the progress bar and error text always
     * appear on top.
     */
    public void paint(Graphics g) {
        g.lock();
        if (!needsPaint) { g.unlock(false); return; }
        needsPaint = false;
        graphics = g;
        // loadRaceImages leaves titleImage null, so this reloads the menu art when the game leaves
        // the race.
        if (screenState > 0 && titleImage == null) { releaseImages(); }
        switch (screenState) {
            case -21: // initGame
                break;
            case -2:
                // Screen -2 starts the race at difficulty Moto.mode in raceMode 1 and Moto.rank
                // otherwise; startRace switches to screen 0.
                if (raceMode == 1) {
                    startRace(Moto.mode);
                } else { startRace(Moto.rank); }
                break;
            case -1:
                showTitle(); break;
            case 0:
                drawRace(); break;
            case 6: finished = true; break;
            case 13: showTimeUp(); break;
            case 18: showResults(); break;
            case 19: showRankings(); break;
            case 20: showRaceEnd(); break;
            case 21: showFinalStandings(); break;
            case 42: showBestTimes(); break;
            case 43: showBestLaps(); break;
            default: screenState = menu.updateState(graphics, keyCode, keyDown, 128, 131); break;
        }
        drawProgress(g);
        drawError(g, 128, 131);
        g.unlock(true);
    }

    /**
     * Type 0 stores the pressed key and type 1 clears it, so only the most recent key is held, and
     * any release clears it.
     */
    public void processEvent(int type, int param) {
        if (type == 1) {
            keyCode = 0;
            keyDown = false;
            return;
        }
        if (type == 0) {
            keyCode = param;
            keyDown = true;
        }
    }

    /**
     * Each loop updates the race only in screen 0, runs initGame when the screen is -21, then
     * requests a frame. Exceptions are swallowed so the loop keeps going. Screen 6 sets finished,
     * and the loop then saves and exits through Moto.
     */
    public void run() {
        while (!finished) {
            try {
                if (!paused && screenState == 0) {
                    if (phase > 0) { handleKeys(); }
                    updateGame();
                }
                needsPaint = true;
                if (screenState == -21) { //initgame
                    initGame();
                }
                updateAudio();
                repaint();
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
            } catch (Exception exception) {
            }
        }
        Moto.instance.saveAndExit(true);
    }

    public void drawTextStyle(String text, int x, int y, int style) {
        // Style bits 0xF0 and 0xF00 pick the font variant; the low bits are passed to drawLines
        // for alignment.
        int p1 = (style & 0xF0) == 0 ? 0x70100000 : 0x70110000;
        int p2 = (style & 0xF00) == 0 ? 0x70000100 : (style & 0xF00) == 256 ? 0x70000200 : 0x70000300;
        drawLines(wrapText(text, screenWidth, Font.getFont(0x73000000 | p1 | p2)), x, y, 8442111, style);
    }

    public void drawStyledText(String text, int x, int y, int color, int style) {
        int p1 = (style & 0xF0) == 0 ? 0x70100000 : 0x70110000;
        int p2 = (style & 0xF00) == 0 ? 0x70000100 : (style & 0xF00) == 256 ? 0x70000200 : 0x70000300;
        drawLines(wrapText(text, screenWidth, Font.getFont(0x73000000 | p1 | p2)), x, y, color, style);
    }

    /**
     * Uses lineCount, which wrapText sets, to put each entry below the last one. At the end
     * lineCount holds the total number of rows.
     */
    public void drawTextLines(String[] lines, int x, int y, int style) {
        int lineY = y;
        int totalLines = 0;
        for (int i = 0; i < lines.length; i++) {
            int p1 = (style & 0xF0) == 0 ? 0x70100000 : 0x70110000;
            int p2 = (style & 0xF00) == 0 ? 0x70000100 : (style & 0xF00) == 256 ? 0x70000200 : 0x70000300;
            drawLines(wrapText(lines[i], screenWidth, Font.getFont(0x73000000 | p1 | p2)), x, lineY, 8442111, style);
            lineY += (lineCount * lineHeight);
            totalLines += lineCount;
        }
        lineCount = totalLines;
    }

    /**
     * Style bits: 2 centres each line and 1 right-aligns it, 8 centres the block vertically and 4
     * puts it at the bottom, 0x1000 adds a black outline offset by 1 pixel. For example, a
     * 40-pixel line centred on 128 pixels starts 44 pixels in. The call also sets lineHeight as a
     * side effect.
     */
    public void drawLines(String[] lines, int x, int y, int color, int style) {
        int p1 = (style & 0xF0) == 0 ? 0x70100000 : 0x70110000;
        int p2 = (style & 0xF00) == 0 ? 0x70000100 : (style & 0xF00) == 256 ? 0x70000200 : 0x70000300;
        Font font = Font.getFont(0x73000000 | p1 | p2);
        lineHeight = font.getHeight() - 1;
        graphics.setFont(font);

        int baseX = x;
        int baseY = y + font.getAscent();
        if ((style & 8) != 0) {
            baseY += (screenHeight - ((font.getHeight() - 1) * lines.length)) / 2;
        } else if ((style & 4) != 0) {
            baseY += screenHeight - (font.getHeight() * lines.length);
        }

        baseX += textOffsetX;
        baseY += textOffsetY;

        for (int i = 0; i < lines.length; i++) {
            int offsetX = 0;
            if ((style & 2) != 0) {
                offsetX += (screenWidth - font.stringWidth(lines[i])) / 2;
            } else if ((style & 1) != 0) {
                offsetX += screenWidth - font.stringWidth(lines[i]);
            }
            int offsetY = i * (font.getHeight() - 1);
            if ((style & 0x1000) != 0) {
                graphics.setColor(0);
                graphics.drawString(lines[i], (baseX - 1) + offsetX, (baseY - 1) + offsetY);
                graphics.drawString(lines[i], baseX + 1 + offsetX, (baseY + 1) + offsetY);
            }
            graphics.setColor(color);
            graphics.drawString(lines[i], baseX + offsetX, baseY + offsetY);
        }
    }

    /**
     * Fills each line up to maxWidth pixels and breaks at the last space or at a newline. Example:
     * "ab cd" at 6 pixels per character and a width of 20 breaks after the space at 18 pixels,
     * giving "ab" and "cd". At most 512 lines fit in breaks.
     */
    public String[] wrapText(String text, int maxWidth, Font font) {
        int wordStart = 0;
        int breakPos = 0;
        int[] breaks = new int[512];
        int count = 0;

        while (breakPos < text.length()) {
            int pos = wordStart;
            int charIdx = 0;
            while (charIdx < maxWidth) {
                if (pos == text.length()) {
                    breakPos = pos;
                    break;
                }
                char c;
                if ((c = text.charAt(pos++)) == '\n') {
                    breakPos = pos - 1;
                    break;
                }
                charIdx += font.stringWidth(new String(new char[] {c}));
                if (c == ' ') {
                    breakPos = pos - 1;
                    continue;
                }
            }
            // With no space inside the width, the line runs to the first character below code 48,
            // as in drawError.
            if (breakPos - wordStart < 1) {
                while (pos < text.length() && text.charAt(pos) >= 48) {
                    pos++;
                }
                breakPos = pos;
            }
            wordStart = breakPos + 1;
            breaks[count++] = breakPos;
        }

        String[] result = new String[count];
        int start = 0;
        for (int j = 0; j < count; j++) {
            int end = breaks[j];
            result[j] = text.substring(start, end);
            start = end + 1;
        }
        // Leaves the count in the static lineCount for drawTextLines.
        lineCount = result.length;
        return result;
    }

    // Splits the text resource into entries; "{...}" groups several lines into one entry.
    public String[][] parseTextTable(byte[] data) {
        int tableIdx = 0; int groupStart = 0;
        short[] groups = new short[1024];
        boolean inText = false; boolean inGroup = false;
        boolean atStart = true; int groupCount = 0;
        String[][] result = null;
        char[] chars = new String(data).toCharArray();
        data = null;
        System.gc();
        for (int i = 0; i < chars.length; i++) {
            if (inText) {
                if (chars[i] == '}') {
                    inGroup = false;
                    inText = true;
                }
                if ((chars[i] < ' ' && chars[i] >= 0) || chars[i] == '|' || chars[i] == '}') {
                    groups[tableIdx + 1] = (short)(i - groups[tableIdx]);
                    tableIdx += 2;
                    inText = false;
                    continue;
                }
                continue;
            }
            if (chars[i] == '}') {
                inGroup = false;
                continue;
            }
            if (chars[i] == '{') {
                groupStart = tableIdx;
                groups[tableIdx++] = 0;
                inText = false;
                inGroup = true;
                groupCount++;
                continue;
            }
            // Inside a group, the first newline handled here after an entry begins is skipped.
            // Each later one adds a one-character entry, which the second pass turns into " ", so
            // blank lines keep their place.
            if (inGroup && chars[i] == '\n') {
                if (atStart) {
                    atStart = false;
                    continue;
                }
                groups[tableIdx++] = (short)i;
                groups[tableIdx++] = 1;
                if (!inGroup) {
                    groupCount++;
                } else {
                    groups[groupStart]--;
                }
                continue;
            }
            if (chars[i] >= ' ') {
                inText = true;
                groups[tableIdx] = (short)i;
                if (!inGroup) {
                    groupCount++;
                } else {
                    groups[groupStart]--;
                }
                atStart = true;
            }
        }
        result = new String[groupCount][];
        int idx = 0;
        for (int j = 0; j < groupCount; j++) {
            int count;
            if (groups[idx] < 0) {
                count = groups[idx] * -1;
                idx++;
            } else {
                count = 1;
            }
            result[j] = new String[count];
            for (int k = 0; k < count; k++) {
                result[j][k] = new String(chars, groups[idx++], groups[idx++]);
                // Entries shorter than two characters become a single space.
                if (result[j][k].length() < 2) {
                    result[j][k] = " ";
                }
            }
        }
        return result;
    }
}
