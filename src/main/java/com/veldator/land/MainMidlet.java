/*
 * Runs the whole program from one background thread whose run loop is a state machine over the
 * static state field: it picks the next menu, text screen, new game, resumed save or downloaded
 * level and hands the display to that screen. Level data comes from bundled resources (.map, .chr,
 * .obj, .tgt) or, for downloaded levels, from record stores, and is parsed into static arrays that
 * PuzzleGame and GameCanvas then share. Order matters: loadMap must read the start rectangle
 * before buildCells runs, and loadDefChars must follow the map load because it reads bossId and
 * entityHealth. A save is one '#'-separated string written by serializeState and read back token
 * by token by parseSave.
 */
package com.veldator.land;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.ResourceStore;
import unnamed.MenuCanvas;
import unnamed.GameScreen;
import unnamed.ScreenConfig;
import unnamed.BitmapFont;
import unnamed.SplashScreen;
import unnamed.MultiTapInput;
import unnamed.SoundManager;
import unnamed.PuzzleGame;
import unnamed.GameCanvas;

public class MainMidlet extends MIDlet implements Runnable {
    /**
     * Set in the static block from ScreenConfig; halfScreenHeight is the height of the menu
     * background built by buildMenuBackground.
     */
    public static final int screenWidth;
    public static final int halfScreenHeight;

    /**
     * Size of the bordered frame image built by buildFrameBuffer, which keeps the full width but
     * leaves 25 pixels of the screen height out.
     */
    public static final int frameWidth;
    public static final int frameHeight;

    /**
     * Width of each half of the menu scroll bar; with a 176-pixel screen this is 88 - 5 = 83, and
     * the second half starts at x = 5 + 83 = 88.
     */
    public static final int menuBarWidth = (ScreenConfig.screenWidth >> 1) - 5;
    /**
     * A quarter of the screen height less 8; a 208-pixel screen gives 52 - 8 = 44.
     */
    public static final int menuBarY = (ScreenConfig.screenHeight >> 1 >> 1) - 8;

    public Thread thread;

    /**
     * Current state of the run loop; 100 ends the loop, and network or record failures set it to
     * 38.
     */
    public static int state = 0;
    /**
     * Step of the download sequence in states 34 and 36; -2 means not started, -1 means started
     * but not yet at step 0.
     */
    public static int menuAction = -2;

    public static MultiTapInput textInput;
    public static PuzzleGame gameWorld;
    public static boolean inGame = false;
    public GameCanvas view;
    public static BitmapFont smallFont;
    public static BitmapFont redFont;

    public static Image[][] tileImages, miniTiles;
    public static Image kekosImage, borderVImage, borderHImage, frameBuffer, storyImage, scrollImage, titleImage, iconsImage, iconsMenuImage, bossImage;

    public static char[][] menuText, commonText, gameText, tutorialText;

    public static boolean menuAssetsLoaded = false, debugKeys = false, soundOn = true, gameAssetsLoaded = false, downloadedLevel = false, introRunning = true, hasSavedGame = false;

    /**
     * One flag per objective; loadObjectives replaces it only when not in a game, so flags
     * restored from a save survive the reload of the targets.
     */
    public static boolean[] flags = new boolean[]{false, false};
    /**
     * Filled by loadObjectives, one entry per objective; objectivePos holds an x, y pair per
     * objective.
     */
    public byte objectiveTypes[], objectivePos[], objectiveValues[];

    public static byte mapWidth, mapHeight;
    /**
     * Number of 16-pixel columns needed to cover the screen width, rounding up: 176 gives 11, 180
     * gives 11 + 1 = 12.
     */
    public static final int tileCols = (byte) (ScreenConfig.screenWidth >> 4) + ((ScreenConfig.screenWidth % 16 != 0) ? 1 : 0);
    /**
     * Map size in pixels, width and height each times 16; recomputed whenever mapWidth and
     * mapHeight are set.
     */
    public static short mapOffsets[] = new short[2];
    /**
     * Two bytes per map cell in row-major order; buildCells ORs each placed unit's number plus
     * one, shifted left by 2, into the second byte.
     */
    public static byte[] mapData;

    /**
     * Packed cell codes: the low 6 bits hold a group, the bits above hold x << 5 | y; entityCells
     * comes from the map, playerCells from buildCells.
     */
    public static short[] entityCells;
    public static short[] playerCells;
    /**
     * Length of playerCells, including the extra slot when there is one.
     */
    public static int cellCount;
    public static byte[] entityHealth;
    public static byte[] playerHealth;
    public static byte[] extraBytes;
    public static boolean[][] cellFlags;
    public static byte tileFlags[];
    public static byte regions[][];
    /**
     * menuCounts holds one unit count per section of the character data; only positive counts are
     * used.
     */
    public static byte[] tileDefs, menuCounts;
    public static byte[] charTable;

    static {
        Image.createImage(10, 10);
        screenWidth = ScreenConfig.screenWidth;
        halfScreenHeight = ScreenConfig.screenHeight >> 1;

        // Eight entries, one for each section that loadMenuState reads.
        menuCounts = new byte[8];

        frameWidth = ScreenConfig.screenWidth;
        frameHeight = ScreenConfig.screenHeight - 25;
    }

    /**
     * Corners of the rectangle in which buildCells places the player's units, read from the map
     * just before buildCells is called.
     */
    public int startX, startY, endX, endY;
    public static int bossId;
    /**
     * Frame size used for the boss image: 16 by 32 when bossId is 1, otherwise 32 by 32.
     */
    public int tileW, tileH;
    public static byte[] mappingData;
    // x, y, w, h of the stat icons in icons.png (frames 0, 4, .. 28); 40 and 41: x, y of the back icon
    public static final byte[] iconFrames = new byte[]{
            0, 32, 8, 8, 8, 32, 8, 8, 16, 32, 8, 8, 24, 32, 8, 8, 32, 32, 8, 8, 40, 32, 8, 8, 48, 32, 8, 8, 56, 32, 8, 8,
            0, 0, 0, 0, 0, 0, 0, 0, 10, 12};
    // x, y of each stat line: hit points, sight, move, three attacks, three defences, three plain icons
    public static final byte[] statIconPositions = new byte[]{
            34, 26, 34, 38, 34, 50, 64, 26, 64, 38, 64, 50, 94, 26, 94, 38, 94, 50, 34, 62, 64, 62, 94, 62};
    public static Image barImage;

    public static byte[] menuChars;
    public byte menuRecords[];
    public boolean menuFlags[];
    /**
     * Last byte of the character data read by loadMenuState.
     */
    public int budget;

    /**
     * savedLevel is the level recorded by the last save or by the meta part of a loaded save;
     * resumeSavedGame copies it into currentLevel.
     */
    public static int currentLevel = 0, savedLevel = 0;
    private Display display;
    /**
     * Read as two characters from the "OL" record in state 1; it stays 1 when that record is
     * missing or unreadable.
     */
    public static int unlockedLevel = 1;
    public DataInputStream connStream;
    public HttpConnection httpConn = null;
    /**
     * Read from the "id" record and increased by one before it is sent with the first download
     * request.
     */
    public int attemptCount;
    /**
     * First token of the server reply; a nonzero value means an author name follows.
     */
    public int resultCode;
    public String authorName;
    public static byte[] objTable;
    public byte[] aiTable;
    /**
     * Range of tile indices that objTable maps; objTable has objMax - objMin + 1 entries.
     */
    public static int objMin, objMax;
    public static int introMusicId, menuMusicId, gameMusicId, victoryMusicId, lossMusicId;
    /**
     * Time the last tune was started; showMenu uses it to avoid restarting the menu tune within 90
     * seconds.
     */
    public static long lastMusicTime;
    /**
     * One-based index of the last objective of type 6, or 0 when there is none; when set, an extra
     * player slot is tied to that objective's cell.
     */
    public int extraIndex = 0;
    /**
     * Set when section 5 of the character data has a positive count; it also reserves the extra
     * player slot.
     */
    public boolean hasExtraPath = false;

    /**
     * The splash screen is shown and its run method is called here before the worker thread
     * starts, so the state machine begins only after that call returns.
     */
    public MainMidlet() {
        display = Display.getDisplay(this);
        SplashScreen splashScreen = new SplashScreen();
        display.setCurrent(splashScreen);
        splashScreen.run();

        thread = new Thread(this);
        thread.start();
    }

    /**
     * Places the player's units inside the start rectangle and packs each into playerCells, then
     * builds their health values. The array length is the sum of the positive menuCounts, plus one
     * slot set to -2 when an objective of type 6 exists or hasExtraPath is set. Cells are filled
     * row by row, with rows |startX - endX| + 1 cells wide, starting at (startX, startY).
     */
    public final void buildCells() {
        int count = 0;

        for (int i = 0; i < menuCounts.length; ++i) {
            if (menuCounts[i] > 0) {
                count += menuCounts[i];
            }
        }

        if ((extraIndex == 0) && !hasExtraPath) {
            playerCells = new short[count];
        } else {
            playerCells = new short[count + 1];
            playerCells[count] = -2;
        }

        int placed = 0;
        // With startX 2 and endX 5 the offset is 3, so x runs 0 to 3 and each row holds four
        // cells.
        int offset = Math.abs(startX - endX);
        int x = 0;

        int y = 0;

        for (int i = 0; i < menuCounts.length; ++i) {
            // The section index is split into a group: section 5 gives row 1 and col 1.
            int row = i % 4;
            int col = i / 4;

            for (int k = 0; k < menuCounts[i]; ++k) {
                // A cell whose flag is 0xF is skipped; the --k below retries the same unit on the
                // next cell, so placed always ends equal to the count.
                if (PuzzleGame.cellFlagAt(x + startX, y + startY, 0) != 0xF) {
                    int index = ((startY + y) * mapWidth + startX + x) << 1;
                    // Tags the map cell with the unit's number plus one in the bits from 2 upward,
                    // keeping the low bits already there.
                    mapData[index + 1] = (byte) (((placed + 1) << 2) | mapData[index + 1]);

                    // low 6 bits hold the group (row, column), the bits above hold the cell position
                    playerCells[placed] = (short) (((row << 3 | (byte) col & 7) & 0x3F)
                            | (((startX + x) << 5 | (startY + y)) << 6));

                    ++placed;
                } else {
                    --k;
                }

                ++x;

                if (x > offset) {
                    x = 0;
                    ++y;
                }
            }
        }

        // Here placed equals the count, so the objective cell is tagged with count + 1, which
        // matches the extra slot at index count.
        if (!((extraIndex == 0))) {
            int index = ((objectivePos[((extraIndex - 1) << 1) + 1]) * mapWidth + objectivePos[(extraIndex - 1) << 1]) << 1;
            mapData[index + 1] = (byte) (((placed + 1) << 2) | mapData[index + 1]);
        }

        // buildCellFrames reads charTable, so it must already hold the character definitions when
        // this runs.
        cellCount = playerCells.length;
        buildCellFrames();
    }

    /**
     * Returns the new selection index for a key press: key code 5 or the 2 key moves up, key code
     * 6 or the 8 key moves down, and any other key leaves the index unchanged. With 4 items and
     * index 0, moving up gives 3 when wrap is set and stays 0 otherwise; moving down from 3 gives
     * 0 with wrap and stays 3 without.
     */
    public static final int moveSelection(int itemCount, int currentIndex, int inputKey, boolean wrap) {
        int result = currentIndex;

        switch (inputKey) {
            case 5:
            case Canvas.KEY_NUM2:
                --currentIndex;

                if (wrap && currentIndex == -1) {
                    result = itemCount - 1;
                } else if (currentIndex >= 0) {
                    result = currentIndex;
                }

                break;
            case 6:
            case Canvas.KEY_NUM8:
                ++currentIndex;

                if (wrap && currentIndex == itemCount) {
                    result = 0;
                } else if (currentIndex < itemCount) {
                    result = currentIndex;
                }

                break;
        }
        return result;
    }

    /**
     * Replaces every record in the "data" store with a single record holding the writeUTF encoding
     * of serializeState. hasSavedGame is set only when every step succeeds; any failure, including
     * writeUTF throwing for text over 65535 encoded bytes, is printed and leaves it as it was.
     */
    public static final void saveData(boolean metaOnly) {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("data", true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            while (recordEnumeration.hasNextElement()) {
                int recordId = recordEnumeration.nextRecordId();
                recordStore.deleteRecord(recordId);
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            String data = serializeState(metaOnly);
            dos.writeUTF(data);
            byte[] bytes = bos.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
            hasSavedGame = true;
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // every value is followed by a '#' separator
    public static final String serializeState(boolean metaOnly) {
        StringBuffer stringBuffer = new StringBuffer("");
        // Recording the level here keeps savedLevel in step with what was just written.
        savedLevel = currentLevel;
        stringBuffer.append(savedLevel);
        stringBuffer.append("#");

        if (metaOnly) {
            return stringBuffer.toString();
        }

        stringBuffer.append(currentLevel);
        stringBuffer.append("#");

        if (mapData != null) {
            stringBuffer.append(mapData.length);
            stringBuffer.append("#");

            for (int i = 0; i < mapData.length; ++i) {
                stringBuffer.append(mapData[i]);
                stringBuffer.append("#");
            }

            stringBuffer.append(entityCells.length);
            stringBuffer.append("#");

            for (int i = 0; i < entityCells.length; ++i) {
                stringBuffer.append(entityCells[i]);
                stringBuffer.append("#");
            }

            stringBuffer.append(playerCells.length);
            stringBuffer.append("#");

            for (int i = 0; i < playerCells.length; ++i) {
                stringBuffer.append(playerCells[i]);
                stringBuffer.append("#");
            }

            stringBuffer.append(playerHealth.length);
            stringBuffer.append("#");

            for (int i = 0; i < playerHealth.length; ++i) {
                stringBuffer.append(playerHealth[i]);
                stringBuffer.append("#");
            }

            stringBuffer.append(entityHealth.length);
            stringBuffer.append("#");

            for (int i = 0; i < entityHealth.length; ++i) {
                stringBuffer.append(entityHealth[i]);
                stringBuffer.append("#");
            }

            stringBuffer.append(GameCanvas.state);
            stringBuffer.append("#");
            stringBuffer.append(gameWorld.subState);
            stringBuffer.append("#");
            stringBuffer.append(gameWorld.animState);
            stringBuffer.append("#");
            stringBuffer.append(gameWorld.nextState);
            stringBuffer.append("#");
            // The turn is written as 1 or 2, while the other booleans use 1 or 0; parseSave only
            // tests for 1, so both forms read back the same way.
            stringBuffer.append(gameWorld.playerTurn ? 1 : 2);
            stringBuffer.append("#");
            stringBuffer.append(mapWidth);
            stringBuffer.append("#");
            stringBuffer.append(mapHeight);
            stringBuffer.append("#");
            stringBuffer.append(gameWorld.visited.length);
            stringBuffer.append("#");

            for (int i = 0; i < gameWorld.visited.length; ++i) {
                stringBuffer.append(gameWorld.visited[i] ? 1 : 0);
                stringBuffer.append("#");
            }

            stringBuffer.append(flags.length);
            stringBuffer.append("#");

            for (int i = 0; i < flags.length; ++i) {
                stringBuffer.append(flags[i] ? 1 : 0);
                stringBuffer.append("#");
            }
        }

        stringBuffer.append(gameWorld.remainingUnits);
        stringBuffer.append("#");
        stringBuffer.append(cellCount);
        stringBuffer.append("#");
        stringBuffer.append(gameWorld.roundCount);
        stringBuffer.append("#");
        stringBuffer.append(gameWorld.moveLocked ? 1 : 0);
        stringBuffer.append("#");
        stringBuffer.append(bossId);
        stringBuffer.append("#");
        return stringBuffer.toString();
    }

    /**
     * The data file starts with one byte that is skipped, then an entry count, then four bytes per
     * entry: a count of 5 reads 20 bytes. A read failure leaves the rest of the array as zeros.
     */
    public final void loadMapping() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch("mapping.dat"));
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte();
            byte size = dis.readByte();
            mappingData = new byte[size << 2];

            for (int i = 0; i < size << 2; ++i) {
                mappingData[i] = dis.readByte();
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Each objective takes four bytes in order: type, x, y and value, after a leading count byte.
     * extraIndex ends as the one-based index of the last type-6 objective. A null stream or any
     * read error throws inside the try and is swallowed, leaving extraIndex at 0 and the arrays as
     * they were at that point.
     */
    public final void loadObjectives(DataInputStream dis) {
        extraIndex = 0;

        try {
            int size = dis.read();
            objectivePos = new byte[size << 1];
            objectiveTypes = new byte[size];

            // During a game the saved flags are kept; otherwise every objective starts
            // unfulfilled.
            if (!inGame) {
                flags = new boolean[size];
            }

            objectiveValues = new byte[size];

            for (int i = 0; i < size; ++i) {
                objectiveTypes[i] = (byte) dis.read();
                objectivePos[i << 1] = (byte) dis.read();
                objectivePos[(i << 1) + 1] = (byte) dis.read();
                objectiveValues[i] = (byte) dis.read();

                if (!inGame) {
                    flags[i] = false;
                }

                if (objectiveTypes[i] == 6) {
                    extraIndex = i + 1;
                }
            }
            return;
        } catch (Exception e) {
        }

    }

    /**
     * Reads the objectives of the current level from "<level>.tgt".
     */
    public final void loadTargets() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(String.valueOf(currentLevel) + ".tgt"));
        DataInputStream dis = new DataInputStream(bais);
        loadObjectives(dis);
    }

    /**
     * Reads eight sections of four bytes each, then one budget byte. The first byte of a section
     * sets its menu flag when it is 0; the next three go to menuRecords starting at section * 3.
     * Example: section 2 with bytes 0, 3, 1, 4 gives menuFlags[2] true, menuRecords[6..8] = 3, 1,
     * 4 and menuCounts[2] = 3. menuCounts and hasExtraPath are only raised here, never cleared,
     * which is why state 24 resets menuCounts before a screen that calls this.
     */
    public final void loadMenuState(DataInputStream dis) {
        menuRecords = new byte[24];
        menuFlags = new boolean[8];

        try {
            for (int section = 0; section < 8; ++section) {
                for (int offset = 0; offset < 4; ++offset) {
                    if (offset == 0) {
                        menuFlags[section] = (dis.read() == 0);
                    } else {
                        menuRecords[(section * 3) + offset - 1] = (byte) dis.read();

                        if (offset == 1 && menuRecords[(section * 3) + offset - 1] > 0) {
                            menuCounts[section] = menuRecords[(section * 3) + offset - 1];

                            if (section == 5) {
                                hasExtraPath = true;
                            }
                        }
                    }
                }
            }

            budget = dis.read();
            return;
        } catch (Exception ignored) {
        }

    }

    /**
     * Downloaded levels skip the bundled file; their character data is read from the "1.chr"
     * record in state 35.
     */
    public final void loadCharacters() {
        if (!downloadedLevel) {
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(String.valueOf(currentLevel) + ".chr"));
            DataInputStream dis = new DataInputStream(bais);
            loadMenuState(dis);
        }
    }

    /**
     * Same layout as the mapping file, but with two bytes per entry: a count of 5 reads 10 bytes.
     */
    public final void loadMenuChars() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch("menuChar.dat"));
        DataInputStream dis = new DataInputStream(bais);

        try {
            dis.readByte();
            byte size = dis.readByte();
            menuChars = new byte[size << 1];

            for (int i = 0; i < size << 1; ++i) {
                menuChars[i] = dis.readByte();
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Restores from the first record of "data". With menuOnly only savedLevel is read, which the
     * main menu needs; otherwise the full state is parsed and the targets and objects of the
     * restored level are reloaded. gameWorld must exist before a full load, since parseSave writes
     * into it. Any failure, including an empty store, sets hasSavedGame to false.
     */
    public final void loadGame(boolean menuOnly) {
        parsePos = 0;
        RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("data", false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            hasSavedGame = true;

            byte[] bytes = recordEnumeration.nextRecord();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            String data = dis.readUTF();
            parseSave(data, menuOnly);
            recordStore.closeRecordStore();

            if (menuOnly) {
                return;
            }

            loadTargets();
            loadObjectsFile(false);
            return;
        } catch (Exception e) {
            hasSavedGame = false;
            if (recordStore != null) {
                try { recordStore.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Cursor into the string being read by nextToken; parseSave and the first download step each
     * reset it to 0 before reading.
     */
    public int parsePos;

    /**
     * Reads the tokens in the order serializeState wrote them and rebuilds the arrays at the saved
     * lengths. The visited and flag counts are parsed as bytes, so they are limited to 127.
     * gameWorld.opposingHealth is pointed at the new entityHealth array so both name the same
     * data.
     */
    private void parseSave(String data, boolean metaOnly) {
        parsePos = 0;
        savedLevel = Byte.parseByte(nextToken(data));

        if (metaOnly) {
            return;
        }

        currentLevel = Byte.parseByte(nextToken(data));
        savedLevel = currentLevel;
        mapData = new byte[Integer.parseInt(nextToken(data))];

        for (int i = 0; i < mapData.length; ++i) {
            mapData[i] = Byte.parseByte(nextToken(data));
        }

        entityCells = new short[Integer.parseInt(nextToken(data))];

        for (int i = 0; i < entityCells.length; ++i) {
            entityCells[i] = Short.parseShort(nextToken(data));
        }

        playerCells = new short[Integer.parseInt(nextToken(data))];

        for (int i = 0; i < playerCells.length; ++i) {
            playerCells[i] = Short.parseShort(nextToken(data));
        }

        playerHealth = new byte[Integer.parseInt(nextToken(data))];

        for (int i = 0; i < playerHealth.length; ++i) {
            playerHealth[i] = Byte.parseByte(nextToken(data));
        }

        entityHealth = new byte[Integer.parseInt(nextToken(data))];

        for (int i = 0; i < entityHealth.length; ++i) {
            entityHealth[i] = Byte.parseByte(nextToken(data));
        }

        GameCanvas.state = (byte) Integer.parseInt(nextToken(data));
        gameWorld.subState = (byte) Integer.parseInt(nextToken(data));
        gameWorld.animState = (byte) Integer.parseInt(nextToken(data));
        gameWorld.nextState = (byte) Integer.parseInt(nextToken(data));
        gameWorld.playerTurn = (Integer.parseInt(nextToken(data)) == 1);
        mapWidth = Byte.parseByte(nextToken(data));
        mapHeight = Byte.parseByte(nextToken(data));
        // Recomputed from the restored size, as loadMap does, so the pixel size matches the
        // restored map.
        mapOffsets[0] = (short) (mapWidth << 4);
        mapOffsets[1] = (short) (mapHeight << 4);
        gameWorld.visited = new boolean[Byte.parseByte(nextToken(data))];

        for (int i = 0; i < gameWorld.visited.length; ++i) {
            gameWorld.visited[i] = Byte.parseByte(nextToken(data)) == 1;
        }

        flags = new boolean[Byte.parseByte(nextToken(data))];

        for (int i = 0; i < flags.length; ++i) {
            flags[i] = Byte.parseByte(nextToken(data)) == 1;
        }

        gameWorld.opposingHealth = entityHealth;
        gameWorld.remainingUnits = Byte.parseByte(nextToken(data));
        cellCount = Byte.parseByte(nextToken(data));
        gameWorld.roundCount = Byte.parseByte(nextToken(data));
        gameWorld.moveLocked = Byte.parseByte(nextToken(data)) == 1;
        bossId = Byte.parseByte(nextToken(data));
    }

    /**
     * Returns the characters from parsePos up to the next '#' and moves parsePos past it. With
     * "3#12#" the first call returns "3" and leaves parsePos at 2; the next returns "12" and
     * leaves it at 5. A null string gives "0" without moving the cursor, and a string with no
     * further '#' makes charAt throw.
     */
    private String nextToken(String data) {
        if (data == null) {
            return "0";
        } else {
            String token;

            for (token = ""; data.charAt(parsePos) != '#'; ++parsePos) {
                token = token + data.charAt(parsePos);
            }


            ++parsePos;
            return token;
        }
    }

    /**
     * Splits a resource into lines at byte 10, after a first pass that counts the lines so the
     * array can be sized. Bytes after the last newline are not kept.
     */
    public final char[][] loadText(String key) {
        byte[] bytes = ResourceStore.getInstance().fetch(key);
        int lineCount = 0;

        int line;
        for (line = 0; line < bytes.length; ++line) {
            if (bytes[line] == 10) {
                ++lineCount;
            }
        }

        char[][] lines = new char[lineCount][];
        line = 0;
        int start = 0;

        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] == 10) {
                // A newline directly at the start position leaves that line null and does not move
                // start.
                if (i - start - 1 < 0) {
                    ++line;
                } else {
                    // The byte just before each newline is dropped: "ab", a carriage return and a
                    // newline at index 3 give a line of length 3 - 0 - 1 = 2.
                    lines[line] = new char[i - start - 1];

                    for (int j = 0; j < lines[line].length; ++j) {
                        // Bytes equal to -84 become line breaks in the text; every other byte is
                        // taken as an unsigned value from 0 to 255.
                        if (bytes[start + j] == -84) {
                            lines[line][j] = '\n';
                        } else {
                            lines[line][j] = (char) (bytes[start + j] & 255);
                        }
                    }

                    start = i + 1;
                    ++line;
                }
            }
        }

        return lines;
    }

    /**
     * Cleared before a level's character data is read, because loadMenuState only writes positive
     * counts.
     */
    public final void resetMenuCounts() {
        menuCounts = new byte[8];
    }

    /**
     * Registers the five tunes once at start-up; the stored ids are passed to SoundManager.play
     * later.
     */
    public final void loadMusic() {
        introMusicId = SoundManager.getInstance().loadId("intro.mid");
        menuMusicId = SoundManager.getInstance().loadId("menu.mid");
        gameMusicId = SoundManager.getInstance().loadId("game.mid");
        victoryMusicId = SoundManager.getInstance().loadId("victory.mid");
        lossMusicId = SoundManager.getInstance().loadId("loss.mid");
    }

    /**
     * The particle caches are always cleared; the game's images, text and world are released only
     * when they were loaded, and the flag is cleared so the next loadGameAssets reloads them.
     */
    public final void unloadGameAssets() {
        clearCaches();

        if (gameAssetsLoaded) {
            gameWorld = null;
            mapData = null;
            tileDefs = null;
            menuText = null;
            commonText = null;
            tutorialText = null;
            tileImages = null;
            miniTiles = null;
            charTable = null;
            kekosImage = null;
            redFont = null;
            borderVImage = null;
            borderHImage = null;
            iconsImage = null;
            bossImage = null;
            textInput.reset();
            gameAssetsLoaded = false;
        }
    }

    /**
     * Loads the saved level's assets first, while inGame is still false, so the objectives start
     * unfulfilled; then it creates the world and canvas, because loadGame writes into the world,
     * and sets inGame so that reloading the targets keeps the flags restored from the save. The
     * restored arrays are then handed to the world before the game canvas is shown.
     */
    public final void resumeSavedGame() {
        // Cleared so that loadGameAssets picks the bundled level, unless the saved level is above
        // 17, which still goes to the downloaded records.
        downloadedLevel = false;
        unloadMenuAssets();
        unloadGameAssets();
        currentLevel = savedLevel;
        loadGameAssets();
        gameWorld = null;
        view = null;
        System.gc();
        gameWorld = new PuzzleGame(this);
        view = new GameCanvas(this);
        inGame = true;
        loadGame(false);

        if (bossId != 0) {
            bossImage = ResourceStore.getInstance().createImage("boss" + String.valueOf(bossId) + ".png");
        }

        // Linked again after loadGame because parseSave replaced these arrays.
        gameWorld.cellCodes = playerCells;
        GameCanvas.active = true;
        gameWorld.opposingCells = entityCells;
        gameWorld.opposingHealth = entityHealth;
        gameWorld.initRecords();
        gameWorld.initLevelData();
        gameWorld.updateHidden(1);
        gameWorld.state = 0;
        view.startGame();
        view.layoutMap();
        display.setCurrent(view);
        view.runLoop();
    }

    /**
     * Starts the current level from its data files: inGame is false so the objectives reset, and
     * the arrays filled by loadGameAssets are handed to the new world before its canvas is shown.
     */
    public final void startNewGame() {
        unloadMenuAssets();
        lastMusicTime = 0L;
        inGame = false;
        loadGameAssets();
        ResourceStore.getInstance().clearCache();
        gameWorld = null;
        view = null;
        System.gc();
        gameWorld = new PuzzleGame(this);
        gameWorld.cellCodes = playerCells;
        gameWorld.opposingCells = entityCells;
        gameWorld.opposingHealth = entityHealth;
        gameWorld.initRecords();
        gameWorld.initLevelData();
        view = new GameCanvas(this);
        view.startGame();
        // Set after startGame so the round counter starts at zero whatever startGame leaves in it.
        gameWorld.roundCount = 0;
        display.setCurrent(view);
        view.runLoop();
    }

    /**
     * Draws a border on g from three images that are loaded and evicted from the cache on each
     * call. The horizontal and vertical edge lengths come from the screen size, not from width and
     * height.
     */
    public final void drawFrame(Graphics g, int x, int y, int width, int height) {
        Image vImage = ResourceStore.getInstance().createImage("frameV.png");
        ResourceStore.getInstance().evict("frameV.png");
        Image hImage = ResourceStore.getInstance().createImage("frameH.png");
        ResourceStore.getInstance().evict("frameH.png");
        Image cornerImage = ResourceStore.getInstance().createImage("corners.png");
        ResourceStore.getInstance().evict("corners.png");
        // Each corner clip is 12 by 10, and the image is shifted so that a different 12 by 10
        // quarter of a 24 by 20 area shows at each corner.
        g.setClip(x, y, 12, 10);
        g.drawImage(cornerImage, x, y, 0);
        g.setClip(x + width - 12 + 1, y, 12, 10);
        g.drawImage(cornerImage, x + width - 24 + 1, y, 0);
        g.setClip(x + width - 12 + 1, y + height - 10, 12, 10);
        g.drawImage(cornerImage, x + width - 24 + 1, y + height - 20 + 1, 0);
        g.setClip(x, y + height - 10, 12, 10);
        g.drawImage(cornerImage, x, y + height - 20 + 1, 0);
        // Edges are drawn in 43-pixel pieces, rounding the count up: a 176-pixel screen leaves 152
        // pixels, giving 4 pieces, the last 152 % 43 = 23 pixels wide.
        int cols = (ScreenConfig.screenWidth - 24) / 43 + ((ScreenConfig.screenWidth - 24) % 43 > 0 ? 1 : 0);
        int remainder = ScreenConfig.screenWidth - 24;
        int chunk = 43;

        int y0;
        for (y0 = 0; y0 < cols; ++y0) {
            // Only the piece that would run past the remaining length is shortened to the leftover
            // width.
            if (43 + 43 * y0 > remainder) {
                chunk = remainder % 43;
            }

            g.setClip(x + 12 + 43 * y0, y, chunk, 6);
            g.drawImage(hImage, 12 + 43 * y0, 0, 0);
            g.setClip(x + 12 + 43 * y0, y + height - 6, chunk, 8);
            g.drawImage(hImage, x + 12 + 43 * y0, y + height - 12 + 1, 0);
        }

        // The vertical count always adds one piece, so the last piece is cut to the leftover
        // height by the check below.
        cols = (ScreenConfig.screenHeight - 20) / 43 + 1;
        remainder = ScreenConfig.screenHeight - 20;
        chunk = 43;

        for (y0 = 0; y0 < cols; ++y0) {
            if (y + 10 + 43 * y0 + 43 > remainder) {
                chunk = remainder % 43;
            }

            g.setClip(x, y + 10 + 43 * y0, 6, chunk);
            g.drawImage(vImage, x, y + 10 + 43 * y0, 0);
            g.setClip(ScreenConfig.screenWidth - 6, y + 10 + 43 * y0, 6, chunk);
            g.drawImage(vImage, ScreenConfig.screenWidth - 12 + 1, y + 10 + 43 * y0, 0);
        }

    }

    /**
     * Fills the frame image with a dark red and draws the border over it. setColor uses only the
     * low 24 bits, so the leading FF has no effect.
     */
    public final void buildFrameBuffer() {
        frameBuffer = Image.createImage(frameWidth, frameHeight);
        Graphics g = frameBuffer.getGraphics();
        g.setColor(0xFF330000);
        g.fillRect(0, 0, frameWidth, frameHeight);
        drawFrame(g, 0, 0, frameWidth, frameHeight);
    }

    /**
     * Tiles the 16-pixel texture over the top half of the screen, rounding counts up (176 by 104
     * gives 11 columns and 7 rows), then draws the border and the scroll bar. scrollImage must be
     * loaded before this runs, which loadMenuAssets does.
     */
    public final void buildMenuBackground() {
        Image backgroundImage = ResourceStore.getInstance().createImage("textureMenu.png");
        ResourceStore.getInstance().evict("textureMenu.png");
        frameBuffer = Image.createImage(screenWidth, halfScreenHeight);
        Graphics g = frameBuffer.getGraphics();

        int stripCount = screenWidth / 16 + ((screenWidth % 16 > 0) ? 1 : 0);
        int rowCount = halfScreenHeight / 16 + ((halfScreenHeight % 16 > 0) ? 1 : 0);

        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        for (int x = 0; x < stripCount; ++x) {
            for (int y = 0; y < rowCount; ++y) {
                g.drawImage(backgroundImage, x * 16, y * 16, 0);
            }
        }

        drawFrame(g, 0, 0, screenWidth, halfScreenHeight);
        // The scroll bar is drawn as two clipped copies: the left part at x 5, and the right part
        // from an image shifted 68 pixels left so its right end fills the second half.
        g.setClip(5, menuBarY, menuBarWidth, 17);
        g.drawImage(scrollImage, 5, menuBarY, 0);
        g.setClip(5 + menuBarWidth, menuBarY, menuBarWidth + 1, 17);
        g.drawImage(scrollImage, 5 + menuBarWidth - 68, menuBarY, 0);
    }

    /**
     * In state 24 the level's character data is read every time, even when the menu assets are
     * already loaded. The rest runs once until unloadMenuAssets: all files are fetched with one
     * preload, each is turned into an object and evicted, and the cache is cleared at the end.
     * loadDefChars needs entityHealth when bossId is nonzero, so a level with a boss must have its
     * map loaded first.
     */
    public final void loadMenuAssets() {
        if (state == 24) {
            loadCharacters();
        }

        if (!menuAssetsLoaded) {
            String[] assetKeys = new String[]{
                    "titleMenu.png",
                    "scrollMenu.png",
                    "textureMenu.png",
                    "frameV.png",
                    "frameH.png",
                    "corners.png",
                    "kekos_juntos.png",
                    "icons.png",
                    "iconsMenu.png",
                    "storyTeller.png",
                    "smallfont_reduced.nfont",
                    "b" + String.valueOf(currentLevel) + ".png"
            };
            menuText = loadText("langMenu.dat");
            commonText = loadText("langCommon.dat");
            ResourceStore.getInstance().preload(assetKeys);

            smallFont = BitmapFont.load(openStream("smallfont_reduced.nfont"));
            ResourceStore.getInstance().evict("smallfont_reduced.nfont");

            titleImage = ResourceStore.getInstance().createImage("titleMenu.png");
            ResourceStore.getInstance().evict("titleMenu.png");

            scrollImage = ResourceStore.getInstance().createImage("scrollMenu.png");
            ResourceStore.getInstance().evict("scrollMenu.png");

            storyImage = ResourceStore.getInstance().createImage("storyTeller.png");
            ResourceStore.getInstance().evict("storyTeller.png");

            buildMenuBackground();

            kekosImage = ResourceStore.getInstance().createImage("kekos_juntos.png");
            ResourceStore.getInstance().evict("kekos_juntos.png");

            iconsImage = ResourceStore.getInstance().createImage("icons.png");
            ResourceStore.getInstance().evict("icons.png");

            iconsMenuImage = ResourceStore.getInstance().createImage("iconsMenu.png");
            ResourceStore.getInstance().evict("iconsMenu.png");
            // bar.png is not in the preload list, so it is fetched here and dropped by the
            // clearCache call below.
            barImage = ResourceStore.getInstance().createImage("bar.png");

            ResourceStore.getInstance().clearCache();
            loadDefChars();
            loadMapping();
            loadMenuChars();
            menuAssetsLoaded = true;
        }
    }

    public final void clearCaches() {
        PuzzleGame.particleData = null;
        PuzzleGame.particleParams = null;
    }

    /**
     * Releases the menu images, text and tables and resets the text input, so the next
     * loadMenuAssets loads them again.
     */
    public final void unloadMenuAssets() {
        clearCaches();

        if (menuAssetsLoaded) {
            frameBuffer = null;
            scrollImage = null;
            titleImage = null;
            iconsImage = null;
            menuText = null;
            commonText = null;
            storyImage = null;
            kekosImage = null;
            iconsMenuImage = null;
            menuAssetsLoaded = false;
            mappingData = null;
            menuChars = null;
            textInput.reset();
            textInput.lastKey = MultiTapInput.NONE;
            menuRecords = null;
            System.gc();
        }
    }

    /**
     * Loads 40 bytes, or 80 four-bit values, ten per character kind, so eight kinds. With a boss,
     * five more bytes come from "<bossId>.bos", and nibble 80, the low half of byte 40, becomes
     * the boss's health in the last entityHealth entry.
     */
    public final void loadDefChars() {
        charTable = loadBytes(40, "defChars.dat", bossId != 0);

        if (bossId != 0) {
            entityHealth[entityHealth.length - 1] = readNibble(charTable, 80);
        }
    }

    /**
     * Returns a stream over the cached bytes of a resource; the caller evicts the resource
     * afterwards when it is no longer needed.
     */
    public final DataInputStream openStream(String resourceKey) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(resourceKey));
        return new DataInputStream(bais);
    }

    /**
     * Reads 91 big-endian shorts; a read failure returns the array with its unread entries left at
     * zero.
     */
    public final short[] loadCosTable() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch("Cos_1024.dat"));
        DataInputStream dis = new DataInputStream(bais);
        short[] retval = null;

        try {
            retval = new short[91];

            for (int i = 0; i < 91; ++i) {
                retval[i] = dis.readShort();
            }
        } catch (Exception ignored) {
        }

        return retval;
    }

    /**
     * Even indexes take the low four bits of byte index / 2, odd ones the high four bits, so the
     * result is always 0 to 15. With data[2] = 0x5A, index 4 gives 10 and index 5 gives 5. An
     * index past the array returns 1.
     */
    public static final byte readNibble(byte[] data, int index) {
        try {
            int halfIndex = index / 2;

            if ((index % 2) == 0) {
                return (byte) (data[halfIndex] & 0xF);
            } else {
                return (byte) ((data[halfIndex] & 0xF0) >> 4);
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Reads length bytes, plus five from "<bossId>.bos" when appendBosFile is set. A file shorter
     * than length leaves the remaining entries at -1, because read returns -1 at the end of the
     * stream rather than throwing.
     */
    public final byte[] loadBytes(int length, String resourceKey, boolean appendBosFile) {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(resourceKey));
        DataInputStream dis = new DataInputStream(bais);
        byte[] result;

        if (appendBosFile) {
            result = new byte[length + 5];
        } else {
            result = new byte[length];
        }

        try {
            for (int i = 0; i < length; ++i) {
                result[i] = (byte) dis.read();
            }
        } catch (Exception ignored) {
        }

        if (appendBosFile) {
            ByteArrayInputStream bosBais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(String.valueOf(bossId) + ".bos"));
            DataInputStream bosDis = new DataInputStream(bosBais);

            try {
                for (int i = length; i < length + 5; ++i) {
                    result[i] = (byte) bosDis.read();
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * The tile definitions are a fixed 172 bytes.
     */
    public final void loadDefTiles() {
        tileDefs = loadBytes(172, "defTiles.dat", false);
    }

    /**
     * Looks up each placed unit's health as the first nibble of its kind's ten-nibble block: kind
     * 3 reads nibble 30, the low half of byte 15. The extra slot is skipped in the loop and, when
     * a type-6 objective exists, takes the value of the kind named by that objective's value byte.
     */
    public final void buildCellFrames() {
        playerHealth = new byte[playerCells.length];

        for (int i = 0; i < (((extraIndex == 0) && !hasExtraPath) ? playerCells.length : playerCells.length - 1); ++i) {
            playerHealth[i] = readNibble(charTable, PuzzleGame.cellKind(playerCells[i]) * 10);
        }

        if (!(extraIndex == 0)) {
            playerHealth[playerCells.length - 1] = readNibble(charTable, objectiveValues[extraIndex - 1] * 10);
        }
    }

    /**
     * Same lookup as buildCellFrames, for every cell code read from the map.
     */
    public final void buildEntityFrames() {
        entityHealth = new byte[entityCells.length];

        for (int i = 0; i < entityCells.length; ++i) {
            entityHealth[i] = readNibble(charTable, PuzzleGame.cellKind(entityCells[i]) * 10);
        }
    }

    /**
     * Returns the bytes of the "id" record as characters. When the record is missing the stream is
     * null, the array is never created, and null is returned.
     */
    public final char[] readIdRecord() {
        DataInputStream stream = readRecord("id");
        char[] chars = null;

        try {
            chars = new char[stream.available()];

            for (int i = 0; i < chars.length; ++i) {
                chars[i] = (char) stream.read();
            }
        } catch (Exception ignored) {
        }

        return chars;
    }

    /**
     * Reads a level in this order: 8 skipped bytes, width, height, two bytes per cell, 2 skipped
     * bytes, the entity count and shorts, then counted lists of extra bytes, tile flags and
     * regions, the start rectangle and the boss id. A 10 by 8 map reads 160 cell bytes and sets
     * the pixel size to 160 by 128. A null stream changes nothing, and a read error stops parsing
     * with the fields read so far kept.
     */
    public final void loadMap(DataInputStream dataInputStream) {
        if (dataInputStream != null) {
            try {
                for (int i = 0; i < 8; ++i) {
                    dataInputStream.readByte();
                }

                mapWidth = dataInputStream.readByte();
                mapHeight = dataInputStream.readByte();
                mapOffsets[0] = (short) (mapWidth << 4);
                mapOffsets[1] = (short) (mapHeight << 4);
                mapData = new byte[(mapWidth * mapHeight) << 1];

                for (int i = 0; i < (mapWidth * mapHeight) << 1; ++i) {
                    mapData[i] = dataInputStream.readByte();
                }

                dataInputStream.readByte();
                dataInputStream.readByte();
                entityCells = new short[dataInputStream.readByte()];

                for (int i = 0; i < entityCells.length; ++i) {
                    entityCells[i] = dataInputStream.readShort();
                }

                extraBytes = new byte[dataInputStream.readByte()];

                for (int i = 0; i < extraBytes.length; ++i) {
                    extraBytes[i] = dataInputStream.readByte();
                }

                tileFlags = new byte[dataInputStream.readByte()];

                for (int i = 0; i < tileFlags.length; ++i) {
                    tileFlags[i] = dataInputStream.readByte();
                }

                regions = new byte[dataInputStream.readByte()][];
                cellFlags = new boolean[regions.length][];

                for (int i = 0; i < regions.length; ++i) {
                    byte count = dataInputStream.readByte();
                    regions[i] = new byte[count];
                    cellFlags[i] = new boolean[count];

                    for (int j = 0; j < count; ++j) {
                        regions[i][j] = dataInputStream.readByte();
                    }
                }

                startX = dataInputStream.readByte();
                startY = dataInputStream.readByte();
                endX = dataInputStream.readByte();
                endY = dataInputStream.readByte();
                // Called before bossId is read, because it needs only the start rectangle,
                // menuCounts and charTable.
                buildCells();
                bossId = dataInputStream.readByte();
                buildEntityFrames();

                if (bossId != 0) {
                    bossImage = ResourceStore.getInstance().createImage("boss" + String.valueOf(bossId) + ".png");
                }

                if (bossId == 1) {
                    tileW = 16;
                    tileH = 32;
                } else {
                    tileW = 32;
                    tileH = 32;
                }

                dataInputStream.close();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Loads the map of the current level from "<level>.map".
     */
    public final void loadMapFile() {
        ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(String.valueOf(currentLevel) + ".map"));
        DataInputStream dis = new DataInputStream(bais);
        loadMap(dis);
    }

    /**
     * Level data is reloaded on every call: bundled files for levels up to 17, otherwise level 20
     * from the download records. Definitions follow the map because loadDefChars reads bossId and
     * entityHealth. The images, fonts and text load only once, until unloadGameAssets clears the
     * flag.
     */
    public final void loadGameAssets() {
        loadDefTiles();
        loadMapping();

        if (!downloadedLevel && currentLevel <= 17) {
            loadTargets();
            loadMapFile();
        } else {
            currentLevel = 20;
            loadDownloadedLevel();
        }

        loadDefChars();

        if (!gameAssetsLoaded) {
            String[] assetKeys = new String[]{
                    "langGame.dat",
                    "langCommon.dat",
                    "smallfont_reduced.nfont",
                    "red_smallfont_numbers.nfont",
                    "tiles_Set.png",
                    "kekos_juntos.png",
                    "borderTextAreaV.png",
                    "borderTextAreaH.png",
                    "tutorial0.dat",
                    "icons.png",
                    "menuTile.dat",
                    "aiTable.dat",
                    "menuChar.dat",
                    "banU.png",
                    "banD.png"
            };
            ResourceStore.getInstance().preload(assetKeys);
            loadMenuChars();
            ResourceStore.getInstance().evict("menuChar.dat");
            loadAiTable();
            ResourceStore.getInstance().evict("aiTable.dat");

            // The tutorial text is only kept for level 0, so it is dropped from the cache for
            // other levels.
            if (currentLevel != 0) {
                ResourceStore.getInstance().evict("tutorial0.dat");
            }

            smallFont = BitmapFont.load(openStream("smallfont_reduced.nfont"));
            ResourceStore.getInstance().evict("smallfont_reduced.nfont");
            redFont = BitmapFont.load(openStream("red_smallfont_numbers.nfont"));
            ResourceStore.getInstance().evict("red_smallfont_numbers.nfont");
            System.gc();
            borderVImage = ResourceStore.getInstance().createImage("borderTextAreaV.png");
            ResourceStore.getInstance().evict("borderTextAreaV.png");
            borderHImage = ResourceStore.getInstance().createImage("borderTextAreaH.png");
            ResourceStore.getInstance().evict("borderTextAreaH.png");
            gameText = loadText("langGame.dat");
            ResourceStore.getInstance().evict("langGame.dat");
            commonText = loadText("langCommon.dat");
            ResourceStore.getInstance().evict("langCommon.dat");

            if (currentLevel == 0) {
                tutorialText = loadText("tutorial0.dat");
                ResourceStore.getInstance().evict("tutorial0.dat");
            }

            Image tilesImage = ResourceStore.getInstance().createImage("tiles_Set.png");
            // buildTileImages also reads the objects file, so it must run while the level is set.
            buildTileImages(tilesImage);
            buildMiniTiles(tilesImage);
            ResourceStore.getInstance().evict("tiles_Set.png");
            kekosImage = ResourceStore.getInstance().createImage("kekos_juntos.png");
            ResourceStore.getInstance().evict("kekos_juntos.png");

            iconsImage = ResourceStore.getInstance().createImage("icons.png");
            ResourceStore.getInstance().evict("icons.png");

            ResourceStore.getInstance().clearCache();
            gameAssetsLoaded = true;
        }
    }

    /**
     * Cuts 43 tiles of 5 by 5 pixels from the sheet area starting at (46, 80), 16 per row: index
     * 20 is row 1, column 4, taken from (66, 85).
     */
    public final void buildMiniTiles(Image tiles) {
        miniTiles = new Image[3][16];

        for (int column = 0; column < 16; ++column) {
            for (int row = 0; row < 3; ++row) {
                if (row * 16 + column < 43) {
                    miniTiles[row][column] = Image.createImage(5, 5);
                    miniTiles[row][column].getGraphics().drawImage(tiles, -column * 5 - 46, -row * 5 - 80, 0);
                }
            }
        }

    }

    /**
     * A count byte is followed by that many values; a read failure leaves the rest at zero.
     */
    public final void loadAiTable() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch("aiTable.dat"));
            DataInputStream dis;
            byte count = (dis = new DataInputStream(bais)).readByte();
            aiTable = new byte[count];

            for (int i = 0; i < aiTable.length; ++i) {
                aiTable[i] = (byte) dis.readUnsignedByte();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Reads the first and last tile index covered, then one replacement tile index for each. A
     * null stream throws inside the try and is swallowed, leaving the previous range and table in
     * place.
     */
    public final void loadObjects(DataInputStream stream) {
        try {
            ResourceStore.getInstance().evict(String.valueOf(currentLevel) + ".obj");
            objMin = stream.read();
            objMax = stream.read();
            objTable = new byte[objMax - objMin + 1];

            for (int i = 0; i < objTable.length; ++i) {
                objTable[i] = (byte) stream.read();
            }
        } catch (Exception e) {
        }

    }

    /**
     * For downloaded levels the table comes from the "1.obj" record loaded by loadDownloadedLevel,
     * so this file read is skipped.
     */
    public final void loadObjectsFile(boolean forceEmpty) {
        if (!forceEmpty) {
            ByteArrayInputStream bais = new ByteArrayInputStream(ResourceStore.getInstance().fetch(String.valueOf(currentLevel) + ".obj"));
            DataInputStream dis = new DataInputStream(bais);
            loadObjects(dis);
        }
    }

    /**
     * Builds 43 tiles of 16 by 16 pixels, 8 per row. A tile in the object range first gets its
     * replacement tile drawn, then its own tile on top. Example: objMin 10 and objTable[2] = 19
     * make tile 12 (row 1, column 4) draw tile 19 from (48, 32) and then itself from (64, 16).
     */
    public final void buildTileImages(Image tiles) {
        tileImages = new Image[6][8];
        loadObjectsFile(downloadedLevel);

        for (int column = 0; column < 8; ++column) {
            for (int row = 0; row < 6; ++row) {
                if ((row << 3) + column < 43) {
                    tileImages[row][column] = Image.createImage(16, 16);

                    if (((row << 3) + column >= objMin) && ((row << 3) + column <= objMax)) {
                        int column2 = objTable[(row << 3) + column - objMin] % 8;
                        int row2 = objTable[(row << 3) + column - objMin] / 8;
                        tileImages[row][column].getGraphics().drawImage(tiles, -column2 * 16, -row2 * 16, 0);
                    }

                    tileImages[row][column].getGraphics().drawImage(tiles, -column * 16, -row * 16, 0);
                }
            }
        }

        // Dropped after use, so a later call depends on loadObjectsFile or loadDownloadedLevel
        // filling it again.
        objTable = null;
    }

    /**
     * Frees the game assets before loading the menu assets so both sets are not held at once, then
     * runs the screen with the given id.
     */
    private void showScreen(int screenId) {
        unloadGameAssets();
        System.gc();
        loadMenuAssets();
        System.gc();
        GameScreen gameScreen = new GameScreen(screenId, this);
        display.setCurrent(gameScreen);
        gameScreen.runLoop();
    }

    /**
     * Shows text on a screen, optionally accepting input. When run is false, the wrapped lines are
     * cleared and phase 4 is set, and the screen is only made current without running its loop, so
     * the state machine goes on with the next step while the text stays visible.
     */
    public final void showTextScreen(int screenId, char[] text, boolean allowInput, boolean run) {
        unloadGameAssets();
        loadMenuAssets();
        GameScreen gameScreen;
        (gameScreen = new GameScreen(screenId, this)).setText(text, allowInput);
        if (!run) {
            GameCanvas.wrappedLines = null;
            gameScreen.phase = 4;
        }

        display.setCurrent(gameScreen);
        textInput.reset();
        if (run) {
            gameScreen.runLoop();
        }
    }

    public final void showMenu(int menuType, int returnState) {
        // The menu tune restarts only when 90 seconds have passed since the last tune started:
        // entering the menu 30 seconds after the intro began plays nothing new.
        if (soundOn && (System.currentTimeMillis() - lastMusicTime) > 90000L) {
            SoundManager.getInstance().play(menuMusicId, false, false);
            lastMusicTime = System.currentTimeMillis();
        }

        unloadGameAssets();
        loadMenuAssets();
        MenuCanvas menuCanvas = new MenuCanvas(this, menuType, returnState);
        display.setCurrent(menuCanvas);
        menuCanvas.runLoop();
    }

    public final void startApp() {
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * A missing "son" record gives a null stream; the read throws and soundOn keeps its default of
     * true.
     */
    public final void loadSoundSetting() {
        DataInputStream stream = readRecord("son");

        try {
            char c = (char) stream.read();
            soundOn = c == '1';
        } catch (Exception ignored) {
        }

    }

    /**
     * Stores the sound setting as "1" or "0" before the MIDlet ends.
     */
    private void exitApp() {
        try {
            writeRecord("son", ((soundOn ? "1" : "0").toCharArray()));
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }

        notifyDestroyed();
    }

    /**
     * Repeats until state is 100, then saves the sound setting and exits. Start-up runs state 0,
     * then the intro in 27, then the main menu in 1. States that do not set state here (1, 2, 25,
     * 28, 33, 39 aside) run again on the next pass unless the screen they show changes it.
     */
    public final void run() {
        while (state != 100) {
            switch (state) {
                case 0:
                    // The new PuzzleGame instance is not kept; it is created before the cosine
                    // table is loaded.
                    new PuzzleGame(this);
                    PuzzleGame.cosTable = loadCosTable();
                    textInput = new MultiTapInput(" 0^.-?!\\@:;/()1^abc\u00e12^def\u00e93^ghi\u00ed4^jkl5^mno\u00f1\u00f36^pqrs7^tuv8^wxyz9");
                    loadSoundSetting();
                    loadMusic();
                    state = 27;
                    break;

                case 1:
                    loadGame(true);

                    try {
                        DataInputStream stream = readRecord("OL");
                        // The level is two characters: "07" gives 7; a shorter or unreadable
                        // record leaves unlockedLevel as it was.
                        char[] levelChars = new char[]{(char) stream.read(), (char) stream.read()};
                        unlockedLevel = Integer.valueOf(String.valueOf(levelChars)).intValue();
                    } catch (Exception ignored) {
                    }

                    showMenu(0, 1);
                    break;

                case 2:
                    startNewGame();
                    lastMusicTime = 0L;
                    break;

                case 4:
                    showTextScreen(2, menuText[14], false, true);
                    state = 1;
                    break;

                case 6:
                    state = 100;
                    break;

                case 12:
                    state = 1;
                    break;

                case 24:
                    resetMenuCounts();
                    showScreen(0);
                    int flag = 0;

                    // Goes to the level intro when the reloaded character data has any units,
                    // otherwise to message 10 and back to state 24.
                    for (int i = 0; i < menuCounts.length; ++i) {
                        if (menuCounts[i] > 0) {
                            flag = 1;
                            break;
                        }
                    }

                    if (flag > 0) {
                        state = 30;
                    } else {
                        state = 29;
                    }
                    break;

                case 25:
                    showMenu(3, 1);
                    break;

                case 27:
                    if (soundOn) {
                        SoundManager.getInstance().play(introMusicId, false, false);
                        lastMusicTime = System.currentTimeMillis();
                    }

                    showScreen(6);
                    state = 1;
                    break;

                case 28:
                    downloadedLevel = false;
                    showMenu(2, 1);
                    break;

                case 29:
                    showTextScreen(2, menuText[10], false, true);
                    state = 24;
                    break;

                case 30:
                    // Writes the level number into the last two characters of message 13: level 7
                    // gives '7' and a space, level 12 gives '1' and '2'.
                    char[] levelDigits = String.valueOf(currentLevel).toCharArray();

                    if (levelDigits.length >= 2) {
                        menuText[13][menuText[13].length - 1] = levelDigits[1];
                    } else {
                        menuText[13][menuText[13].length - 1] = 32;
                    }

                    menuText[13][menuText[13].length - 2] = levelDigits[0];

                    if (downloadedLevel) {
                        showTextScreen(2, menuText[15], true, true);
                    } else if (currentLevel == 0) {
                        showTextScreen(2, menuText[12], true, true);
                    } else {
                        showTextScreen(2, menuText[13], true, true);
                    }
                    break;

                case 33:
                    resumeSavedGame();
                    break;

                case 34:
                    // The first pass only moves from -2 to -1; with no error it then goes to state
                    // 36, which turns -1 into 0.
                    if (menuAction == -2) {
                        menuAction = -1;
                    } else if (menuAction == 1) {
                        // The attempt number is the stored id plus one, or 1 when the record is
                        // missing or not a number.
                        attemptCount = 0;

                        try {
                            attemptCount = Integer.valueOf(String.valueOf(readIdRecord())).intValue();
                        } catch (Exception ignored) {
                            attemptCount = 0;
                        }

                        ++attemptCount;
                        fetchServerData();
                        if (state != 38) {
                            // A zero result from the first request goes to state 37 and skips the
                            // checks below.
                            if (resultCode == 0) {
                                state = 37;
                                break;
                            }
                        }
                    } else {
                        fetchServerData();
                    }

                    // A failure during the request has already set state 38, which is left in
                    // place.
                    if (state != 38) {
                        if (menuAction != 6) {
                            state = 36;
                        } else {
                            state = 1;
                        }
                    }
                    break;

                case 35:
                    // Reads the downloaded character data; a missing record gives a null stream
                    // and loadMenuState stops at once.
                    loadMenuState(readRecord("1.chr"));
                    state = 24;
                    break;

                case 36:
                    if (menuAction == -1) {
                        menuAction = 0;
                    }

                    switch (menuAction) {
                        case 0:
                        case 2:
                        case 4:
                            // Actions 0, 2 and 4 show their message without running the screen and
                            // go back to state 34 for the next request while the message stays up.
                            showTextScreen(2, menuText[17 + menuAction], false, false);
                            ++menuAction;
                            state = 34;
                            break;

                        case 1:
                            if (resultCode == 1) {
                                // The server result picks the layout: with 1 the author name
                                // follows the message directly, otherwise message 4 and the name
                                // follow on new lines.
                                showTextScreen(menuAction, (String.valueOf(menuText[17 + menuAction]) + String.valueOf(authorName) + String.valueOf(menuText[22])).toCharArray(), true, true);
                            } else {
                                showTextScreen(menuAction, (String.valueOf(menuText[17 + menuAction]) + "\n" + String.valueOf(menuText[4]) + "\n" + String.valueOf(authorName) + String.valueOf(menuText[22])).toCharArray(), true, true);
                            }

                            ++menuAction;
                            break;

                        default:
                            showTextScreen(menuAction, menuText[17 + menuAction], true, true);
                            ++menuAction;
                            break;
                    }
                    break;

                case 37:
                    showTextScreen(menuAction, menuText[21], false, true);
                    state = 1;
                    break;

                case 38:
                    // Resets the download sequence so the next attempt starts again from the first
                    // step.
                    menuAction = -2;
                    showTextScreen(menuAction, menuText[23], false, true);
                    state = 1;
                    break;

                case 39:
                    unloadGameAssets();
                    loadMenuAssets();
                    if (soundOn) {
                        SoundManager.getInstance().play(introMusicId, false, false);
                        lastMusicTime = System.currentTimeMillis();
                    }

                    showTextScreen(6, menuText[25], true, true);
                    state = 1;
                    break;

                default:
                    break;
            }

        }

        this.exitApp();
    }

    // reads a "<length>#<chars>" block
    public final char[] readCharArray(DataInputStream dis) {
        try {
            char c = (char) dis.read();
            String text;

            for (text = ""; c != 35; c = (char) dis.read()) {
                text = String.valueOf(text) + c;
            }

            int length = Integer.valueOf(String.valueOf(text)).intValue();
            char[] result = new char[length];

            for (int i = 0; i < length; ++i) {
                result[i] = (char) dis.read();
            }

            return result;
        } catch (Exception e) {
            state = 38;
            return null;
        }
    }

    /**
     * Closes the previous connection first so only one is open. A failure sets state 38 and
     * returns null.
     */
    public final DataInputStream openConnection(String url) {
        try {
            if (httpConn != null) {
                httpConn.close();
            }

            httpConn = (HttpConnection) Connector.open(url);
            return httpConn.openDataInputStream();
        } catch (Exception e) {
            state = 38;
            return null;
        }
    }

    /**
     * Replaces every record in the named store with one record holding the low byte of each
     * character, so characters above 255 lose their high bits. A null value throws inside the try,
     * so any failure sets state 38.
     */
    public static final void writeRecord(String key, char[] value) throws MIDletStateChangeException {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(key, true);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

            while (recordEnumeration.hasNextElement()) {
                recordStore.deleteRecord(recordEnumeration.nextRecordId());
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            for (int i = 0; i < value.length; ++i) {
                dos.write((byte) value[i]);
            }

            byte[] bytes = bos.toByteArray();
            recordStore.addRecord(bytes, 0, bytes.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            state = 38;
        }

    }

    /**
     * Returns a stream over the first record of the named store, or null when the store or record
     * is missing. The store can be closed before returning because the stream reads from the byte
     * array returned by nextRecord. A failure also clears downloadedLevel.
     */
    public final DataInputStream readRecord(String key) {
        DataInputStream dis = null;

        try {
            RecordStore recordStore = RecordStore.openRecordStore(key, false);
            RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);
            ByteArrayInputStream bais = new ByteArrayInputStream(recordEnumeration.nextRecord());
            dis = new DataInputStream(bais);
            recordStore.closeRecordStore();
        } catch (Exception e) {
            downloadedLevel = false;
        }

        return dis;
    }

    /**
     * Returns "-1" when the application property is not set.
     */
    public final String getProp(String key) {
        String prop;
        if ((prop = getAppProperty(key)) == null) {
            return "-1";
        } else {
            return prop;
        }
    }

    /**
     * Step 1 sends the attempt number and three application properties, then reads one
     * length-prefixed block whose '#'-separated tokens are the result code and, when it is
     * nonzero, the author name, which is also stored in "nameMap". Step 2 reads four more blocks
     * from the same connection into the "1.map", "1.chr", "1.obj" and "1.tgt" records. Other steps
     * do nothing. Any exception sets state 38.
     */
    public final void fetchServerData() {
        if (menuAction == -1) {
            menuAction = 0;
        }

        try {
            switch (menuAction) {
                case 1:
                    parsePos = 0;
                    String zedId = getProp("zedid");
                    String lang = getProp("pw_lang");
                    String cu = getProp("pw_cu");
                    connStream = openConnection("http://download.studio.example/lohnr/e" + String.valueOf(attemptCount)
                            + ".t" + "?zedid=" + zedId + "&" + "pw_cu=" + cu + "&" + "pw_lang=" + lang);
                    // A null block from a failed read makes String.valueOf throw, which ends in
                    // state 38.
                    String httpData = String.valueOf(readCharArray(connStream));
                    resultCode = Integer.valueOf(nextToken(httpData)).intValue();

                    if (resultCode != 0) {
                        authorName = nextToken(httpData);
                        writeRecord("nameMap", authorName.toCharArray());
                        return;
                    }
                    break;

                case 2:
                    writeRecord("1.map", readCharArray(connStream));
                    writeRecord("1.chr", readCharArray(connStream));
                    writeRecord("1.obj", readCharArray(connStream));
                    writeRecord("1.tgt", readCharArray(connStream));
                    connStream.close();
                    httpConn.close();
                    httpConn = null;

                    // A save made on a downloaded level (above 17) is deleted, because its data
                    // came from the records that were just replaced.
                    if (currentLevel > 17) {
                        RecordStore recordStore = RecordStore.openRecordStore("data", true);
                        RecordEnumeration recordEnumeration = recordStore.enumerateRecords(null, null, false);

                        while (recordEnumeration.hasNextElement()) {
                            int recordId = recordEnumeration.nextRecordId();
                            recordStore.deleteRecord(recordId);
                        }
                        recordStore.closeRecordStore();

                        hasSavedGame = false;
                    }

                    // The result code is stored as the next id only when nothing failed, so the
                    // next attempt number goes up only after a successful download.
                    if (state != 38) {
                        writeRecord("id", (String.valueOf(resultCode)).toCharArray());
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            state = 38;
        }

    }

    /**
     * Rebuilds a downloaded level from the records: the id, then map, objects and objectives.
     * downloadedLevel is set before the reads, and any missing record sets it back to false
     * through readRecord. A missing id record gives a result code of 0.
     */
    public final void loadDownloadedLevel() {
        char[] idRecord;
        resultCode = Integer.valueOf(String.valueOf(((idRecord = readIdRecord()) != null) ? idRecord : String.valueOf("0").toCharArray())).intValue();
        downloadedLevel = true;
        loadMap(readRecord("1.map"));
        loadObjects(readRecord("1.obj"));
        loadObjectives(readRecord("1.tgt"));
    }
}
