package unnamed;

import com.veldator.land.MainMidlet;

import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDletStateChangeException;

public final class PuzzleGame {
    public static final byte[] tileTypes = new byte[] { 0, 1, 2, 4, 5, 6, 7, 8, 9, 1, 1, 0, 2, 3, 4, 5, 6, 7 };
    public byte[] moveOffsets = new byte[] { 0, -1, 1, 0, 0, 1, -1, 0, 1, -1, 1, 1, -1, 1, -1, -1, 0, -2, 2, 0, 0, 2, -2, 0 };
    public static final int initialScrollX = (GameScreen.panelX + GameScreen.halfHeight) << 7;
    public static final int viewOriginX = ScreenConfig.screenWidth << 7;
    public static final int viewOriginY = GameScreen.panelX << 7;
    public static long frameTime;
    public long timeOffset = 0L;
    public long[] lastChangeTime = new long[2];
    public long idleSince = 0L;
    public long moveStartTime = 0L;
    public static byte movePoints;
    public static byte rangeRadius;
    public static byte[][] moveRange;
    public int mapOriginX = 0;
    public int mapOriginY = 0;
    private Vector frontier = new Vector(1, 1);
    public int retries = 0;
    public static int selectedIndex = 0;
    public static int lastSelected = -1;
    public static int currentType = 0;
    public int targetKind = 0;
    public int remainingUnits = 0;
    public int doneUnits = 0;
    public byte[] savedPos = new byte[2];
    public int menuCursor = 0;
    public static short[] scroll = new short[2];
    public short[] scrollDirection = new short[2];
    public short[] scrollStart = new short[2];
    public int tickDirection = 1;
    public short[] scrollTarget = new short[2];
    public static byte[] cursorPos = new byte[2]; // cursor position in map tiles
    public boolean[] turnFlags;
    public int targetX = 0;
    public int targetY = 0;
    public int state = 0;
    public boolean[] enemyActed;
    public boolean[] visited;
    public int completedObjective = 0;
    public byte inputFlags;
    public boolean firstFrame = true;
    public boolean moveLocked;
    public boolean hasPendingAction;
    public boolean finished;
    public boolean showGrid = false;
    public boolean fixedDamage = false;
    public boolean showHidden = false;
    public boolean stageClearing = false;
    public boolean onBoss = false;
    public boolean targetInRange = false;
    public boolean inputPending = false;
    public static boolean initialized = false;
    public static boolean attacking = false;
    public static boolean[] scrollActive = new boolean[2];
    public boolean playerTurn = false;
    public boolean tileEffectActive = false;
    public boolean[] enemyHidden;
    public boolean[] playerHidden;
    public byte[][] cellData;
    public int roundCount = 0;
    public MainMidlet canvas;
    public int nextState = 0;
    public byte subState = 0;
    public byte animState = 0;
    public int itemFlags = 0;
    public static int tutorialPage = 0;
    public static int objectiveIndex = 0;
    public static char objectiveDigit = '1';
    public static int hintCount = 0;
    public int savedState = 0;
    public byte savedSubState = 0;
    public int savedNextState = 0;
    public int savedMode = 0;
    public byte[] axisLock = new byte[2];
    public short[] dragLimit = new short[] { (short) ScreenConfig.screenWidth, (short) (ScreenConfig.screenHeight - 32) };
    public int stepsLeft = 0;
    public int spentPoints = 0;
    private static Random rng = new Random();
    public static int[][] particleData;
    public static int particleScale;
    public static long particleStart = 0L;
    public static int particleSpeed;
    public static int[][] particleParams;
    public static int particleIndex;
    public short[] cellCodes;
    public short[] opposingCells;
    public byte[] opposingHealth;
    public int damage;
    public int savedGroup;
    public int savedMember;
    public int groupIndex = 0;
    public int memberIndex = 0;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int destX;
    public int destY;
    public int dirX;
    public int dirY;
    public int tick = 0;
    public int tickAcc = 0;
    public boolean pathReady = false;
    public int pathFixX = 0;
    public int pathFixY = 0;
    public MultiTapInput input;
    public static short[] cosTable;
    public int[] sideCounters = new int[2];
    // the nibble each stat line of GameScreen.drawInfoPanel shows: from 0 for a unit, from 9 for a tile
    public static final byte[] statOrder = new byte[] { 0, 1, 2, 4, 5, 6, 7, 8, 9, 1, 0, 0, 1, 1, 1, 4, 4, 4 };

    public PuzzleGame(MainMidlet canvas) {
        this.canvas = canvas;
        this.input = MainMidlet.textInput;
        this.timeOffset = 0L;
        scroll[0] = 0;
        scroll[1] = 0;
        nextState = 0;
        state = 0;
        initialized = true;
    }

    public static final void setParticleRow(int row, int x0, int y0, int r0, int r1, int p0, int p1, int p2, int p3, int p4) {
        int px = row % 2 == 0 ? x0 - Math.abs(randomUpTo(r0)) : x0 + Math.abs(randomUpTo(r0));
        int py = randomUpTo(1) == 0 ? y0 - randomUpTo(r1) : y0 + randomUpTo(r1);
        particleData[particleIndex][row * 6] = p0;
        particleData[particleIndex][row * 6 + 1] = p1;
        particleData[particleIndex][row * 6 + 2] = py * cosDegrees(px) >> 10;
        particleData[particleIndex][row * 6 + 3] = py * cosDegrees(px + 90) >> 10;
        particleData[particleIndex][row * 6 + 4] = 0;
        particleData[particleIndex][row * 6 + 5] = randomUpTo(p4 + 1) << 8 & 0xFF00;
    }

    public static final void initParticles(int count, int x0, int y0, int r0, int r1, int p0, int p1, int p2, int gravity, int damping, int scaleA, int scaleB, int index) {
        particleIndex = index;
        if (particleParams == null) {
            particleParams = new int[2][];
            particleData = new int[2][];
        }

        particleParams[particleIndex] = new int[9];
        particleParams[particleIndex][4] = p0;
        particleParams[particleIndex][5] = p1;
        particleParams[particleIndex][0] = x0;
        particleParams[particleIndex][1] = y0;
        particleParams[particleIndex][2] = r0;
        particleParams[particleIndex][3] = r1;
        particleParams[particleIndex][6] = damping;
        particleParams[particleIndex][7] = scaleA;
        particleParams[particleIndex][8] = scaleB;

        particleScale = damping;
        particleData[particleIndex] = new int[count * 6];
        int n = particleData[particleIndex].length / 6;
        particleSpeed = gravity;

        for (int row = 0; row < n; row++) {
            setParticleRow(row, x0, y0, r0, r1, p0, p1, damping, scaleA, scaleB);
        }

        particleStart = 0L;
    }

    public static final void updateParticles(long now, int index) {
        particleIndex = index;
        if (particleData[0] != null) {
            if (particleStart == 0L) {
                particleStart = now;
            }

            int n = particleData[0].length / 6;

            for (int row = 0; row < n; row++) {
                if (now - particleStart > particleData[particleIndex][row * 6 + 5]) {
                    setParticleRow(row, particleParams[particleIndex][0], particleParams[particleIndex][1],
                            particleParams[particleIndex][2], particleParams[particleIndex][3],
                            particleParams[particleIndex][4], particleParams[particleIndex][5],
                            particleParams[particleIndex][6], particleParams[particleIndex][7],
                            particleParams[particleIndex][8]);
                    particleData[particleIndex][row * 6 + 5] += now - particleStart;
                } else if (now - particleStart > (particleData[particleIndex][row * 6 + 4] & 255) * 100) {
                    particleData[particleIndex][row * 6 + 2] = particleData[particleIndex][row * 6 + 2] * particleScale / 100;
                    particleData[particleIndex][row * 6 + 3] = particleData[particleIndex][row * 6 + 3] * particleScale / 100;
                    particleData[particleIndex][row * 6 + 3] += particleSpeed;
                    particleData[particleIndex][row * 6] = particleData[particleIndex][row * 6] + particleData[particleIndex][row * 6 + 2];
                    particleData[particleIndex][row * 6 + 1] = particleData[particleIndex][row * 6 + 1] + particleData[particleIndex][row * 6 + 3];
                }
            }
        }
    }

    public final void applyKeyFlag(boolean pressed, char key) {
        switch (key) {
        case '\u0003':
            if (pressed) {
                inputFlags |= 8;
                return;
            }
            inputFlags &= 0xf7;
            return;
        case '\u0004':
            if (pressed) {
                inputFlags |= 2;
                return;
            }
            inputFlags &= 0xfd;
            break;
        case '\u0005':
            if (pressed) {
                inputFlags |= 1;
                return;
            }
            inputFlags &= 0xfe;
            return;
        case '\u0006':
            if (pressed) {
                inputFlags |= 4;
                return;
            }
            inputFlags &= 0xfb;
            return;
        default:
            break;
        }
    }

    public final void commitState() {
        this.state = this.savedMode;
        this.nextState = this.savedNextState;
        this.subState = this.savedSubState;
        GameCanvas.state = this.savedState;
        // restore cursor/view position
        cursorPos[0] = this.savedPos[0];
        cursorPos[1] = this.savedPos[1];
        moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
    }

    public final void handleRepeatKey() {
        if (this.inputPending && frameTime - this.moveStartTime >= 500L) {
            if ((this.inputFlags & 1) == 1) {
                handleKey('\u0005');
                return;
            }
            if ((this.inputFlags & 8) == 8) {
                handleKey('\u0003');
                return;
            }
            if ((this.inputFlags & 4) == 4) {
                handleKey('\u0006');
                return;
            }
            if ((this.inputFlags & 2) == 2) {
                handleKey('\u0004');
            }
        }
    }

    public final void showObjectives() {
        if (findUnmetObjective()) {
            GameCanvas.wrappedLines = null;
            hintCount = 0;
            this.state = 6;
            this.nextState = 20;
            GameCanvas.state = 12;
        }
    }

    public final boolean findUnmetObjective() {
        for (int i = 0; i < MainMidlet.flags.length; ++i) {
            if (!MainMidlet.flags[i]) {
                objectiveIndex = i;
                objectiveDigit = (char) ('1' + i);
                return true;
            }
        }

        return false;
    }

    public final void updateCursorAxis(int x, int y) {
        if (this.axisLock[0] == 0) {
            scrollIfNeeded(x, 0);
        }
        if (this.axisLock[1] == 0) {
            scrollIfNeeded(y, 1);
        }
    }

    public final void handleVerticalKey(char key) {
        switch (key) {
        case '\u0005':
        case '2':
            if (GameCanvas.scrollPos - 1 >= 0) {
                --GameCanvas.scrollPos;
                return;
            }
            break;
        case '\u0006':
        case '8':
            if (GameCanvas.scrollPos < GameCanvas.maxScroll) {
                ++GameCanvas.scrollPos;
            }
            break;
        default:
            break;
        }
    }

    public final boolean nextObjective() {
        if (objectiveIndex < MainMidlet.flags.length - 1) {
            ++objectiveDigit;
            GameCanvas.wrappedLines = null;
            ++objectiveIndex;
            hintCount = 0;
            return true;
        }
        if (MainMidlet.currentLevel == 14 && stageClearing) {
            stageClearing = false;
            GameCanvas.wrappedLines = null;
            GameCanvas.state = 26;
        } else {
            commitState();
        }
        return false;
    }

    public final void moveCursor(int delta, int axisCheck, int axis, int limit) {
        if (!canMoveTo(delta, axisCheck)) {
            int next;
            if ((next = cursorPos[axis] + delta) >= 0 && next < limit) {
                cursorPos[axis] = (byte) next;
            } else {
                cursorPos[axis] = cursorPos[axis];
            }

            if (this.state == 2) {
                clampScrollToMap(cursorPos[0] * 5, cursorPos[1] * 5);
                return;
            }

            this.inputPending = true;
            this.moveStartTime = frameTime;
            updateCursorMode(cursorPos[0], cursorPos[1]);
            updateCursorAxis(cursorPos[0] << 4, cursorPos[1] << 4);
            if (isPathClear()) {
                tryStartDelayed(2, (byte) this.nextState, this.subState, 0);
            }
        }
    }

    public final void handleKey(char key) {
        if (this.playerTurn && GameCanvas.state != 14 && GameCanvas.state != 24 && GameCanvas.state != 25 && !this.finished || MainMidlet.currentLevel == 0) {
            switch (this.state) {
            case 0:
            case 2:
                switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    if (this.state != 2) {
                        handleSelection();
                        return;
                    }
                    this.state = 0;
                    moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
                    GameCanvas.state = 0;
                    return;
                case '\u0001':
                    if (this.state == 2) {
                        this.state = 0;
                        moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
                        GameCanvas.state = 0;
                        return;
                    }
                    if (this.stepsLeft == MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 2)) {
                        this.visited[selectedIndex] = false;
                        GameCanvas.active = false;
                        this.subState = 3;
                        GameCanvas.state = 0;
                        GameCanvas.cursorMode = -2;
                        currentType = 0;
                        GameCanvas.showRange = false;
                        this.stepsLeft = 0;
                        return;
                    }
                    if (this.subState == 10) {
                        this.visited[selectedIndex] = true;
                        GameCanvas.active = false;
                        GameCanvas.cursorMode = -2;
                        GameCanvas.showRange = false;
                        this.subState = 3;
                        if (decrementCounter()) {
                            GameCanvas.showRange = false;
                            this.subState = 9;
                        }
                        GameCanvas.state = 0;
                        return;
                    }
                    if (this.subState == 3) {
                        this.state = 1;
                        this.savedState = GameCanvas.state;
                        GameCanvas.state = 9;
                        tryStartDelayed(4, (byte) this.nextState, this.subState, 1);
                        return;
                    }
                    break;
                case '\u0003':
                case '4':
                    moveCursor(-1, 0, 0, MainMidlet.mapWidth);
                    return;
                case '\u0004':
                case '6':
                    moveCursor(1, 0, 0, MainMidlet.mapWidth);
                    return;
                case '\u0005':
                case '2':
                    moveCursor(-1, 1, 1, MainMidlet.mapHeight);
                    return;
                case '\u0006':
                case '8':
                    moveCursor(1, 1, 1, MainMidlet.mapHeight);
                    return;
                case '0':
                    if (MainMidlet.debugKeys) {
                        this.showHidden = !this.showHidden;
                        return;
                    }
                    break;
                case '1':
                    if (this.subState == 3) {
                        // jump to the next living unit
                        selectedIndex = (selectedIndex + 1) % MainMidlet.playerCells.length;
                        while (MainMidlet.playerCells[selectedIndex] == -1 || MainMidlet.playerCells[selectedIndex] == -2) {
                            selectedIndex = (selectedIndex + 1) % MainMidlet.playerCells.length;
                        }
                        cursorPos[0] = (byte) (cellPixelX(selectedIndex, 0) >> 4);
                        cursorPos[1] = (byte) (cellPixelY(selectedIndex, 0) >> 4);
                        lastSelected = selectedIndex;
                        moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
                        return;
                    }
                    break;
                case '3':
                    if (MainMidlet.debugKeys) {
                        this.nextState = -2;
                        this.state = -100;
                    }
                    break;
                case '7':
                    if (MainMidlet.debugKeys) {
                        this.showGrid = !this.showGrid;
                        return;
                    }
                    break;
                case '9':
                    if (MainMidlet.debugKeys) {
                        this.fixedDamage = !this.fixedDamage;
                        return;
                    }
                    break;
                default:
                    break;
                }
                return;
            case 1:
                switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    switch (this.menuCursor) {
                    case 0:
                        this.state = 4;
                        GameCanvas.state = 8;
                        return;
                    case 1:
                        this.savedNextState = 27;
                        this.savedSubState = 3;
                        this.savedMode = 1;
                        showObjectives();
                        return;
                    case 2:
                        GameCanvas.state = 0;
                        GameCanvas.running = false;
                        MainMidlet.state = 1;
                        return;
                    case 3:
                        if (MainMidlet.hasSavedGame) {
                            GameCanvas.running = false;
                            MainMidlet.state = 33;
                            return;
                        }
                        GameCanvas.state = 0;
                        this.state = 0;
                        return;
                    case 4:
                        if (MainMidlet.currentLevel != 0) {
                            GameCanvas.state = 0;
                            this.state = 0;
                            MainMidlet.saveData(false);
                            return;
                        }
                        break;
                    case 5:
                        if (this.subState == 3) {
                            this.state = 0;
                            this.subState = 9;
                            return;
                        }
                        break;
                    case 6:
                        this.state = 2;
                        moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
                        GameCanvas.state = 7;
                        return;
                    case 7:
                        MainMidlet.soundOn = !MainMidlet.soundOn;
                        if (!MainMidlet.soundOn) {
                            SoundManager.getInstance().stop();
                            return;
                        }
                        SoundManager.getInstance().play(MainMidlet.gameMusicId);
                        break;
                    default:
                        break;
                    }
                    return;
                case '\u0001':
                    this.state = 0;
                    moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
                    GameCanvas.state = 0;
                    return;
                default:
                    this.menuCursor = MainMidlet.moveSelection(8, this.menuCursor, key, true);
                    return;
                }
            case 4:
                this.state = 0;
                GameCanvas.state = 0;
                return;
            case 5:
                switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    resumeFromDialog();
                    return;
                default:
                    handleVerticalKey(key);
                    return;
                }
            case 6:
                switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    // skip objectives that are already met
                    while (nextObjective() && MainMidlet.flags[objectiveIndex]) {
                    }
                    break;
                default:
                    handleVerticalKey(key);
                    return;
                }
                break;
            case 7:
                switch (key) {
                case '\0':
                case '\u0002':
                case '5':
                    this.nextState = 28;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    public final void processInput() {
        char key = this.input.nextChar();
        switch (this.input.state) {
        case 0:
            applyKeyFlag(true, key);
            handleKey(key);
            this.input.state = MultiTapInput.NONE;
            break;
        case 1:
            applyKeyFlag(false, key);
            this.input.state = MultiTapInput.NONE;
            this.inputPending = false;
            break;
        default:
            break;
        }

        handleRepeatKey();
    }

    public static final int randomUpTo(int max) {
        int val;
        if ((val = rng.nextInt()) < 0) {
            val = -1 * val;
        }

        return val % (max + 1);
    }

    public final void setFrameTime(long now) {
        frameTime = now - this.timeOffset;
    }

    private void enqueueIfBetter(int row, int col, byte value) {
        if (moveRange[row][col] < value) {
            enqueueCell(row, col, value);
        }
    }

    private boolean inLevelBounds(int row, int col) {
        if (row >= 0 && row < MainMidlet.mapHeight && col >= 0 && col < MainMidlet.mapWidth) {
            return true;
        }
        return false;
    }

    private void enqueueCell(int cellX, int cellY, byte value) {
        moveRange[cellX][cellY] = value;
        int[] cell = new int[2];
        cell[0] = cellX;
        cell[1] = cellY;
        this.frontier.addElement(cell);
    }

    public final void computeMoveRange() {
        if (this.frontier == null) {
            this.frontier = new Vector(1, 1);
        }

        movePoints = (byte) this.stepsLeft;
        rangeRadius = movePoints;
        if (movePoints >= 0) {
            moveRange = new byte[(movePoints << 1) + 1][(movePoints << 1) + 1];

            for (int row = 0; row < moveRange.length; ++row) {
                for (int col = 0; col < moveRange[row].length; ++col) {
                    moveRange[row][col] = -1;
                }
            }

            this.mapOriginX = cursorPos[0] - movePoints;
            this.mapOriginY = cursorPos[1] - movePoints;
            enqueueCell(movePoints, movePoints, movePoints);

            // breadth-first flood of the remaining move points
            while (this.frontier.size() != 0) {
                expandCell((int[]) this.frontier.firstElement());
                this.frontier.removeElementAt(0);
            }

            this.frontier = null;
        }
    }

    private void expandCell(int[] cell) {
        int row = cell[0];
        int col = cell[1];
        int mapY = row + cursorPos[1] - movePoints;
        int mapX = col + cursorPos[0] - movePoints;
        if (inLevelBounds(mapY, mapX) && moveRange[row][col] != -100 || currentType == 4) {
            byte remaining;
            if (currentType == 4) {
                remaining = (byte) (moveRange[row][col] - 1);
            } else {
                byte cost;
                byte moveCost = (cost = cellFlagAt(mapX, mapY, 0)) == 15 ? (byte) 100 : cost;
                remaining = (byte) (moveRange[row][col] - moveCost);
            }

            if (remaining < 0) {
                if (remaining < -9) {
                    moveRange[row][col] = -100;
                }
                return;
            }

            if (inLevelBounds(mapY - 1, mapX)) {
                enqueueIfBetter(row - 1, col, remaining);
            }
            if (inLevelBounds(mapY + 1, mapX)) {
                enqueueIfBetter(row + 1, col, remaining);
            }
            if (inLevelBounds(mapY, mapX - 1)) {
                enqueueIfBetter(row, col - 1, remaining);
            }
            if (inLevelBounds(mapY, mapX + 1)) {
                enqueueIfBetter(row, col + 1, remaining);
            }
        }
    }

    public final void playerStrike(int targetIndex, int attackerKind, int defenderKind, boolean halved) {
        this.damage = 0;

        for (int i = 0; i < 3; ++i) {
            int hit;
            if (MainMidlet.entityHealth[targetIndex] > 0 && (hit = MainMidlet.readNibble(MainMidlet.charTable, attackerKind * 10 + (4 + i)) + randomUpTo(2) - MainMidlet.readNibble(MainMidlet.charTable, defenderKind * 10 + (7 + i)) + cellFlagAt(cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, 1) - cellFlagAt(cellPixelX(lastSelected, 1) >> 4, cellPixelY(lastSelected, 1) >> 4, 4)) > 0) {
                this.damage += hit;
            }
        }

        this.savedMode = this.state;
        this.state = -100;
        GameCanvas.restart();
        if (halved) {
            this.damage >>= 1;
        }

        if (this.fixedDamage) {
            this.damage = 10;
        }

        if (this.damage > 0 && currentType == 4 && randomUpTo(100) > 60) {
            this.cellData[1][lastSelected] = 3;
        }
    }

    public final void removeCurrentItem() {
        int cell = ((cellPixelY(lastSelected, 0) >> 4) * MainMidlet.mapWidth + (cellPixelX(lastSelected, 0) >> 4) << 1) + 1;
        --MainMidlet.cellCount;
        MainMidlet.mapData[cell] = 0;
        MainMidlet.playerCells[lastSelected] = -1;
    }

    public final void removeItemAt(int index) {
        if (lastSelected != -1) {
            int col = cellPixelX(index, 1) >> 4;
            int cell = ((cellPixelY(index, 1) >> 4) * MainMidlet.mapWidth + col << 1) + 1;
            MainMidlet.mapData[cell] = 0;
            MainMidlet.entityCells[index] = -1;
        }
    }

    public static final int cellKind(int code) {
        return ((code & 0x3F & 7) << 2) + ((code & 0x3F) >> 3);
    }

    public final boolean isBossActing() {
        if (MainMidlet.bossId != 0 && !this.playerTurn && selectedIndex == MainMidlet.entityCells.length - 1) {
            return true;
        }
        return false;
    }

    public final void loadLevelState() {
        if (this.cellCodes[selectedIndex] != -1) {
            currentType = cellKind(this.cellCodes[selectedIndex]);
            cursorPos[0] = (byte) (cellPixelX(selectedIndex, 1) >> 4);
            cursorPos[1] = (byte) (cellPixelY(selectedIndex, 1) >> 4);
            this.savedPos[0] = cursorPos[0];
            this.savedPos[1] = cursorPos[1];
            if (this.stepsLeft == 0) {
                this.stepsLeft = MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 2);
                if (isBossActing()) {
                    this.stepsLeft = MainMidlet.readNibble(MainMidlet.charTable, 82);
                }
            }

            movePoints = (byte) this.stepsLeft;
        }
    }

    public final boolean canMoveTo(int delta, int axis) {
        if (this.state == 2) {
            return false;
        }
        switch (this.subState) {
        case 11:
            moveCursorNearUnit(delta, axis);
            return true;
        default:
            return false;
        }
    }

    public final void moveCursorNearUnit(int delta, int axis) {
        byte[] next;
        (next = new byte[2])[0] = cursorPos[0];
        next[1] = cursorPos[1];
        int kind = cellKind(MainMidlet.playerCells[selectedIndex]);
        int unitX = cellPixelX(selectedIndex, 0) >> 4;
        int unitY = cellPixelY(selectedIndex, 0) >> 4;
        next[axis] = (byte) (cursorPos[axis] + delta);
        if (next[axis] < 0 || next[axis] > this.dragLimit[axis] || !isInsideRange(kind, unitX, unitY, next[0], next[1])) {
            next[axis] = cursorPos[axis];
        }

        cursorPos[0] = next[0];
        cursorPos[1] = next[1];
    }

    public final int cellPixelX(int index, int side) {
        switch (side) {
        case 0:
            return (MainMidlet.playerCells[index] >> 6 & 1023) >> 5 << 4;
        default:
            return (MainMidlet.entityCells[index] >> 6 & 1023) >> 5 << 4;
        }
    }

    public final int cellPixelY(int index, int side) {
        switch (side) {
        case 0:
            return (MainMidlet.playerCells[index] >> 6 & 31) << 4;
        default:
            return (MainMidlet.entityCells[index] >> 6 & 31) << 4;
        }
    }

    public final boolean hasLineOfSight(int curX, int curY, int targetX, int targetY, int maxSteps) {
        do {
            if (curX == targetX && curY == targetY) {
                return true;
            }

            int distX = targetX - curX;
            int distY = targetY - curY;
            int signX = distX > 0 ? 1 : -1;
            int signY = distY > 0 ? 1 : -1;

            if (distX != 0) {
                int nearX;
                if (cellFlagAt(nearX = curX + signX, curY, 0) == 15) {
                    return false;
                }
                curX = nearX;
            }

            if (distY != 0) {
                int nearY = curY + signY;
                if (cellFlagAt(curX, nearY, 0) == 15) {
                    return false;
                }
                curY = nearY;
            }
        } while (--maxSteps >= 0);

        return false;
    }

    public final void hideAll(int side) {
        boolean[] buffer;
        int count = (buffer = getHidden(side)).length;

        for (int i = 0; i < count; ++i) {
            buffer[i] = true;
        }
    }

    public final byte[] getHealth(int side) {
        switch (side) {
        case 0:
            return MainMidlet.playerHealth;
        default:
            return MainMidlet.entityHealth;
        }
    }

    public final short[] getCellCodes(int side) {
        switch (side) {
        case 0:
            return MainMidlet.playerCells;
        default:
            return MainMidlet.entityCells;
        }
    }

    public final boolean[] getHidden(int side) {
        switch (side) {
        case 0:
            return this.playerHidden;
        default:
            return this.enemyHidden;
        }
    }

    public final void updateHiddenOf(int side, int index) {
        int posX = this.targetX;
        int posY = this.targetY;
        int otherSide = (side + 1) % 2;
        boolean[] lockArray = getHidden(side);
        short[] otherCells;
        int otherCount = (otherCells = getCellCodes(otherSide)).length;

        lockArray[index] = true;

        for (int i = 0; i < otherCount; ++i) {
            if (otherCells[i] != -1 && otherCells[i] != -2) {
                byte range = MainMidlet.readNibble(MainMidlet.charTable, cellKind(otherCells[i]) * 10 + 1);
                int cx = cellPixelX(i, otherSide) >> 4;
                int cy = cellPixelY(i, otherSide) >> 4;
                boolean inWindow = posX >= cx - range && posX <= cx + range && posY >= cy - range && posY <= cy + range;
                if (inWindow && hasLineOfSight(posX, posY, cx, cy, range)) {
                    lockArray[index] = false;
                }
            }
        }
    }

    public final void updateHidden(int side) {
        boolean[] lockArray = getHidden(side);
        short[] mainCells = getCellCodes(side);
        short[] otherCells = getCellCodes((side + 1) % 2);
        int mainCount = mainCells.length;
        int otherCount = otherCells.length;

        for (int i = 0; i < mainCount; ++i) {
            if (mainCells[i] != -1 && mainCells[i] != -2) {
                int mainX = cellPixelX(i, side) >> 4;
                int mainY = cellPixelY(i, side) >> 4;
                lockArray[i] = true;

                for (int j = 0; j < otherCount; ++j) {
                    if (otherCells[j] != -1 && otherCells[j] != -2) {
                        byte range = MainMidlet.readNibble(MainMidlet.charTable, cellKind(otherCells[j]) * 10 + 1);
                        int otherX = cellPixelX(j, (side + 1) % 2) >> 4;
                        int otherY = cellPixelY(j, (side + 1) % 2) >> 4;
                        boolean inWindow = mainX >= otherX - range && mainX <= otherX + range && mainY >= otherY - range && mainY <= otherY + range;
                        if (inWindow && hasLineOfSight(mainX, mainY, otherX, otherY, range)) {
                            lockArray[i] = false;
                        }

                        if (MainMidlet.bossId != 0 && i == mainCells.length - 1 && side == 1) {
                            lockArray[i] = false;
                        }
                    }
                }
            }
        }
    }

    public final void enemyStrike(int index) {
        cursorPos[0] = (byte) (cellPixelX(index, 1) >> 4);
        cursorPos[1] = (byte) (cellPixelY(index, 1) >> 4);
        byte stepCost = isBossActing() ? MainMidlet.readNibble(MainMidlet.charTable, 83) : MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3);

        if (this.targetInRange && movePoints >= stepCost) {
            movePoints -= stepCost;
            attacking = true;
            if (lastSelected != -1) {
                int kind = cellKind(MainMidlet.playerCells[lastSelected]);
                this.damage = 0;

                for (int i = 0; i < 3; ++i) {
                    byte base;
                    if ((base = MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + (4 + i))) != 0) {
                        this.damage += base + randomUpTo(2) - MainMidlet.readNibble(MainMidlet.charTable, kind * 10 + (7 + i)) + cellFlagAt(cellPixelX(selectedIndex, 1) >> 4, cellPixelY(selectedIndex, 1) >> 4, 1) - cellFlagAt(cellPixelX(lastSelected, 0) >> 4, cellPixelY(lastSelected, 0) >> 4, 4);
                    }
                }

                if (this.damage > 0) {
                    this.animState = 24;
                    GameCanvas.restart();
                    if (currentType == 4 && randomUpTo(100) > 60) {
                        this.cellData[0][lastSelected] = 2;
                    }
                }
            }
            return;
        }

        this.animState = 8;
    }

    public final boolean timeoutElapsed(int timeoutMs) {
        if (this.idleSince == 0L) {
            this.idleSince = frameTime;
            return false;
        }
        if (frameTime - this.idleSince > timeoutMs) {
            this.idleSince = 0L;
            return true;
        }
        return false;
    }

    public final boolean isBetterTarget(int bestIndex, int candidateIndex, int x, int y) {
        int kind = cellKind(MainMidlet.playerCells[bestIndex]);
        if (MainMidlet.playerCells[bestIndex] != -1 && MainMidlet.playerCells[bestIndex] != -2) {
            int otherKind = cellKind(MainMidlet.playerCells[candidateIndex]);
            int score = (this.canvas.aiTable[kind] & 15) * 3 + ((this.canvas.aiTable[kind] >> 4 & 15) << 1) + MainMidlet.playerHealth[bestIndex] * 1 - countEnemiesAround(x, y);
            if ((this.canvas.aiTable[otherKind] & 15) * 3 + ((this.canvas.aiTable[otherKind] >> 4 & 15) << 1) + MainMidlet.playerHealth[candidateIndex] * 1 - countEnemiesAround(x, y) <= score) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean findNearestTarget(int unitIndex, int radius) {
        int playerX = cellPixelX(selectedIndex, 1) >> 4;
        int playerY = cellPixelY(selectedIndex, 1) >> 4;
        int originX = playerX;
        int originY = playerY;
        int bestX = 1000;
        int bestY = 1000;
        int width = 1;
        int height = 1;
        if (selectedIndex == MainMidlet.entityCells.length - 1 && MainMidlet.bossId != 0) {
            width = this.canvas.tileW >> 4;
            height = this.canvas.tileH >> 4;
        }

        boolean found = false;

        for (int dx = 0; dx < width; ++dx) {
            for (int dy = 0; dy < height; ++dy) {
                int fromX = originX + dx;
                int fromY = originY + dy;
                int bestIndex = -1;

                for (int i = 0; i < MainMidlet.playerCells.length; ++i) {
                    if (MainMidlet.playerCells[i] != -1) {
                        int otherX = cellPixelX(i, 0) >> 4;
                        int otherY = cellPixelY(i, 0) >> 4;
                        if (Math.abs(otherX - fromX) + Math.abs(otherY - fromY) <= radius && !this.playerHidden[i]
                                && Math.abs(otherX - fromX) + Math.abs(otherY - fromY) < Math.abs(bestX - fromX) + Math.abs(bestY - fromY)) {
                            if (bestIndex == -1) {
                                bestIndex = i;
                                bestX = otherX;
                                bestY = otherY;
                                found = true;
                            } else if (isBetterTarget(bestIndex, i, otherX, otherY)) {
                                bestIndex = i;
                                bestX = otherX;
                                bestY = otherY;
                                found = true;
                            }
                        }
                    }
                }
            }
        }

        if (found) {
            lastSelected = cellIndexAt(bestX, bestY);
            this.targetX = bestX;
            this.targetY = bestY;
        }

        return found;
    }

    public final int adjustTargetColumn(int side, int x, int y) {
        int best = 1000;
        int result = y;
        if (MainMidlet.bossId != 0 && side == 0 && (cellIndexAt(x, y) & 31) == MainMidlet.entityCells.length) {
            for (int i1 = 0; i1 < this.canvas.tileW >> 4; i1++) {
                for (int i2 = 0; i2 < this.canvas.tileH >> 4; i2++) {
                    if (best > Math.abs(x - (y + i2))) {
                        best = Math.abs(x - (y + i2));
                        result = y + i2;
                    }
                }
            }
        }
        return result;
    }

    public final int manhattanMin(int distance, int side, int x, int y, int bossX, int bossY) {
        int best = distance;
        if (MainMidlet.bossId != 0 && side == 0) {
            for (int i1 = 0; i1 < this.canvas.tileW >> 4; i1++) {
                for (int i2 = 0; i2 < this.canvas.tileH >> 4; i2++) {
                    if (best > Math.abs(x - (bossX + i1)) + Math.abs(y - (bossY + i2))) {
                        best = Math.abs(x - (bossX + i1)) + Math.abs(y - (bossY + i2));
                    }
                }
            }
        }
        return best;
    }

    public final boolean inStrikeRange(int x1, int y1, int x2, int y2, int side) {
        int kind = cellKind(this.cellCodes[selectedIndex]);
        int distance = Math.abs(x1 - x2) + Math.abs(y1 - y2);
        if (MainMidlet.readNibble(MainMidlet.charTable, kind * 10 + 5) != 0 && distance <= 2) {
            return true;
        }
        if (distance <= 1) {
            return true;
        }
        return false;
    }

    public final boolean canStrikeTarget(int side) {
        if (lastSelected > 22) {
            return false;
        }
        return inStrikeRange(cellPixelX(selectedIndex, side) >> 4, cellPixelY(selectedIndex, side) >> 4, cellPixelX(lastSelected, (side + 1) % 2) >> 4, cellPixelY(lastSelected, (side + 1) % 2) >> 4, side);
    }

    public final boolean onSummonTile() {
        int cell = cursorPos[1] * MainMidlet.mapWidth + cursorPos[0];
        int low = MainMidlet.mapData[cell << 1] & 7;
        int tile;
        if ((tile = ((MainMidlet.mapData[cell << 1] >> 3 & 255 & 7) << 3) + low) != 29 && tile != 30) {
            return false;
        }
        inStrikeRange(cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, cursorPos[0], cursorPos[1], 0);
        return true;
    }

    public final boolean trySummon() {
        if (currentType == 5 && !this.moveLocked && MainMidlet.currentLevel != 11 && movePoints >= 3) {
            lastSelected = cellIndexAt(cursorPos[0], cursorPos[1]);
            if (onSummonTile() && isFreeSpace(cursorPos[0], cursorPos[1]) && GameCanvas.cursorMode == 6
                    && (cursorPos[0] != cellPixelX(selectedIndex, 0) >> 4 || cursorPos[1] != cellPixelY(selectedIndex, 0) >> 4)) {
                this.subState = 31;
                this.moveLocked = true;
                ++this.remainingUnits;
                return true;
            }
        }

        return false;
    }

    public final boolean tryStrike() {
        if (currentType != 5 && this.stepsLeft >= MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3)) {
            lastSelected = cellIndexAt(cursorPos[0], cursorPos[1]);
            if (lastSelected != 0 && (lastSelected & 64) == 64) {
                lastSelected &= 31;
                if (canStrikeTarget(0)) {
                    this.targetKind = cellKind(this.opposingCells[lastSelected]);
                    if (MainMidlet.bossId != 0 && lastSelected == MainMidlet.entityCells.length - 1) {
                        this.targetKind = 8;
                    }
                    return true;
                }
            } else if (insideBoss(cursorPos[0], cursorPos[1]) && inStrikeRange(cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, cursorPos[0], cursorPos[1], 0)) {
                this.targetKind = cellKind(this.opposingCells[lastSelected]);
                if (MainMidlet.bossId != 0 && lastSelected == MainMidlet.entityCells.length - 1) {
                    this.targetKind = 8;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean decrementCounter() {
        --this.remainingUnits;
        if (this.remainingUnits - this.doneUnits == 0) {
            return true;
        }
        return false;
    }

    public final void updateCursorMode(int x, int y) {
        GameCanvas.hidden = false;
        int unitX = cellPixelX(selectedIndex, 0) >> 4;
        int unitY = cellPixelY(selectedIndex, 0) >> 4;
        if (currentType == 5 && hasPlayerUnit(x, y) && !insideBoss(x, y) && this.subState != 3) {
            GameCanvas.cursorMode = 6;
            lastSelected = cellIndexAt(cursorPos[0], cursorPos[1]);
            if (!inStrikeRange(cellPixelX(lastSelected, 0) >> 4, cellPixelY(lastSelected, 0) >> 4, cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, 1)) {
                GameCanvas.hidden = true;
                return;
            }
        } else if (currentType == 5 && onSummonTile() && !this.moveLocked) {
            GameCanvas.cursorMode = 6;
            if (!inStrikeRange(cursorPos[0], cursorPos[1], cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, 1)) {
                GameCanvas.cursorMode = 2;
                return;
            }
        } else {
            if (hasEnemyUnit(x, y) && this.stepsLeft >= MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3)) {
                lastSelected = cellIndexAt(cursorPos[0], cursorPos[1]);
                lastSelected &= 31;
                if (canStrikeTarget(0) && this.subState == 10) {
                    GameCanvas.cursorMode = 3;
                    return;
                }
                if (MainMidlet.bossId != 0 && insideBoss(cursorPos[0], cursorPos[1]) && inStrikeRange(unitX, unitY, cursorPos[0], cursorPos[1], 0)) {
                    GameCanvas.cursorMode = 3;
                    return;
                }
                GameCanvas.cursorMode = 3;
                GameCanvas.hidden = true;
                return;
            }

            switch (this.subState) {
            case 10:
                if (!isFreeSpace(cursorPos[0], cursorPos[1])) {
                    GameCanvas.cursorMode = 2;
                    GameCanvas.hidden = true;
                    return;
                }

                if (this.savedPos[0] == cursorPos[0] && this.savedPos[1] == cursorPos[1]) {
                    GameCanvas.cursorMode = -1;
                    return;
                }

                tryStartDelayed(16, (byte) this.nextState, this.subState, 0);
                GameCanvas.cursorMode = 2;
                return;
            default:
                GameCanvas.cursorMode = -2;
                break;
            }
        }
    }

    public final boolean isPathClear() {
        if (MainMidlet.currentLevel == 0 && !isFreeSpace(cursorPos[0], cursorPos[1]) && !hasEnemyUnit(cursorPos[0], cursorPos[1])) {
            return true;
        }
        return false;
    }

    public final void applyTileEffects(int side) {
        short[] units = side == 0 ? MainMidlet.playerCells : MainMidlet.entityCells;
        byte[] health = getHealth(side);
        if (this.firstFrame) {
            this.firstFrame = false;
            selectedIndex = -1;
        }

        int next;
        if ((next = selectedIndex + 1) < units.length) {
            selectedIndex = next;
            int unitX = cellPixelX(selectedIndex, side) >> 4;
            int unitY = cellPixelY(selectedIndex, side) >> 4;
            currentType = cellKind(this.cellCodes[selectedIndex]);
            if (cellFlagAt(unitX, unitY, 1) != 0 && cellKind(units[selectedIndex]) != 4 && !isBossActing()) {
                this.subState = -1;
                this.nextState = 24;
                lastSelected = selectedIndex;
                this.canvas.view.cursorX = unitX << 4;
                this.canvas.view.cursorY = (unitY << 4) + 16;
                this.canvas.view.originX = unitX << 4;
                this.canvas.view.originY = (unitY << 4) + 16;
                this.savedSubState = 9;
                this.playerTurn = !this.playerTurn;
                this.tileEffectActive = true;
                this.canvas.view.resetTimers();
                health[selectedIndex] = (byte) (health[selectedIndex] - 1);
                return;
            }
        } else {
            this.firstFrame = true;
            this.nextState = (byte) (this.playerTurn ? 3 : 2);
            this.animState = -1;
        }
    }

    public final boolean isCellEmpty(int x, int y) {
        if (MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1] == 1) {
            return true;
        }
        if (MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1] != 0) {
            return false;
        }
        return true;
    }

    public final boolean isInMoveRange(int x, int y) {
        if (x >= this.mapOriginX && x < this.mapOriginX + ((movePoints << 1) + 1) && y >= this.mapOriginY && y < this.mapOriginY + ((movePoints << 1) + 1)) {
            if (moveRange[y - this.mapOriginY][x - this.mapOriginX] <= -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    public final void setCellOccupant(int x, int y, int value) {
        MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1] = (byte) (value << 2 | MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1]);
    }

    public final void clearCellOccupant(int x, int y) {
        MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1] = (byte) (0 & MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1]);
    }

    public final boolean isInsideRange(int kind, int x, int y, int nx, int ny) {
        if (nx >= x - 1 && nx <= x + 1 && ny >= y - 1 && ny <= y + 1) {
            return true;
        }
        return false;
    }

    public final boolean hasPlayerUnit(int x, int y) {
        if (x >= 0 && x < MainMidlet.mapWidth && y >= 0 && y < MainMidlet.mapHeight) {
            int code;
            if ((code = cellIndexAt(x, y) + 1) != 0 && (code & 64) != 64) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean hasEnemyUnit(int x, int y) {
        if (x >= 0 && x < MainMidlet.mapWidth && y >= 0 && y < MainMidlet.mapHeight) {
            int code = cellIndexAt(x, y) + 1;
            if (insideBoss(x, y)) {
                return true;
            }
            if ((code & 64) == 64) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isFreeSpace(int x, int y) {
        if (isBossActing()) {
            // the boss covers a 2x2 block
            for (int dx = 0; dx < 2; dx++) {
                for (int dy = 0; dy < 2; dy++) {
                    if (cellIndexAt(x + dx, y + dy) != -1 && x + dx != cellPixelX(selectedIndex, 1) >> 4 && y + dy != cellPixelY(selectedIndex, 1) >> 4) {
                        return false;
                    }
                }
            }
        }
        if (cellIndexAt(x, y) == -1) {
            return true;
        }
        return false;
    }

    public final void handleCellAction() {
        if (!trySummon()) {
            if (currentType == 5 && this.stepsLeft >= 3 && hasPlayerUnit(cursorPos[0], cursorPos[1])) {
                lastSelected = cellIndexAt(cursorPos[0], cursorPos[1]);
                if (lastSelected != -1 && (lastSelected & 64) != 64 && inStrikeRange(cursorPos[0], cursorPos[1], cellPixelX(selectedIndex, 0) / 16, cellPixelY(selectedIndex, 0) / 16, 0)) {
                    this.targetKind = cellKind(this.cellCodes[lastSelected]);
                    this.canvas.view.cursorX = cellPixelX(lastSelected, 0) + 8;
                    this.canvas.view.cursorY = cellPixelY(lastSelected, 0) + 16;
                    GameCanvas.stateTime = 0L;
                    this.damage = 2;
                    this.hasPendingAction = true;
                    GameCanvas.state = 19;
                    this.savedSubState = this.subState;
                    this.subState = 30;
                    return;
                }
            } else {
                if (tryStrike()) {
                    this.subState = 7;
                    return;
                }
                if (isInMoveRange(cursorPos[0], cursorPos[1]) && isCellEmpty(cursorPos[0], cursorPos[1]) && !insideBoss(cursorPos[0], cursorPos[1])) {
                    this.stepsLeft = moveRange[cursorPos[1] - this.mapOriginY][cursorPos[0] - this.mapOriginX] - this.spentPoints;
                    setPathEnds(cellPixelX(selectedIndex, 0) >> 4, cellPixelY(selectedIndex, 0) >> 4, cursorPos[0], cursorPos[1]);
                    GameCanvas.cursorMode = -1;
                    GameCanvas.active = false;
                    this.subState = 17;
                }
            }
        }
    }

    public final void clampScrollToMap(int scrollX, int scrollY) {
        scrollX -= this.canvas.view.viewWidth >> 1;
        scrollY -= this.canvas.view.viewHeight >> 1;
        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX > (MainMidlet.mapOffsets[0] >> 4) * 5 - this.canvas.view.viewWidth) {
            scrollX = (MainMidlet.mapOffsets[0] >> 4) * 5 - this.canvas.view.viewWidth;
        }

        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY - 16 > (MainMidlet.mapOffsets[1] >> 4) * 5 - this.canvas.view.viewHeight) {
            scrollY = (MainMidlet.mapOffsets[1] >> 4) * 5 - this.canvas.view.viewHeight + 16;
        }

        scroll[0] = (short) (scrollX / 5 << 4);
        scroll[1] = (short) (scrollY / 5 << 4);
    }

    public final void moveViewTo(int viewX, int viewY) {
        int x = viewX - (this.dragLimit[0] >> 1);
        int y = viewY - (this.dragLimit[1] >> 1);
        if (x < 0) {
            x = 0;
        } else if (x > MainMidlet.mapOffsets[0] - this.dragLimit[0]) {
            x = MainMidlet.mapOffsets[0] - this.dragLimit[0];
        }

        if (y < 0) {
            y = 0;
        } else if (y > MainMidlet.mapOffsets[1] - this.dragLimit[1]) {
            y = MainMidlet.mapOffsets[1] - this.dragLimit[1];
        }

        this.axisLock[0] = 0;
        this.axisLock[1] = 0;
        scroll[0] = (short) x;
        scroll[1] = (short) y;
    }

    public final void handleSelection() {
        switch (this.subState) {
        case 3:
            selectedIndex = cellIndexAt(cursorPos[0], cursorPos[1]);
            if (selectedIndex >= 0 && !this.onBoss && (selectedIndex == -1 || this.cellData[0][selectedIndex] <= 0)) {
                if (selectedIndex != -1 && (selectedIndex & 64) != 64 && !this.visited[selectedIndex]) {
                    this.visited[selectedIndex] = true;
                    currentType = cellKind(this.cellCodes[selectedIndex]);
                    this.savedPos[0] = cursorPos[0];
                    this.savedPos[1] = cursorPos[1];
                    this.stepsLeft = MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 2);
                    if (isBossActing()) {
                        this.stepsLeft = MainMidlet.readNibble(MainMidlet.charTable, 82);
                    }

                    this.spentPoints = 0;
                    computeMoveRange();
                    GameCanvas.showRange = true;
                    GameCanvas.active = true;
                    if (tryStartDelayed(8, (byte) this.nextState, (byte) 10, 0)) {
                        int anyVisited = 0;

                        for (int i = 0; i < this.visited.length; ++i) {
                            if (this.visited[i]) {
                                anyVisited = 1;
                            }
                        }

                        if (anyVisited != 0 && tryStartDelayed(64, (byte) this.nextState, (byte) 10, 0)) {
                            this.subState = 10;
                            GameCanvas.state = 1;
                        }
                    }
                }

                if (selectedIndex == -1) {
                    selectedIndex = 0;
                }
                break;
            }

            selectedIndex = 0;
            return;
        case 10:
            handleCellAction();
            return;
        default:
            break;
        }
    }

    public final void startScrollAnim(short target, int direction, int axis) {
        this.lastChangeTime[axis] = frameTime;
        this.scrollTarget[axis] = target;
        if (this.scrollTarget[axis] < 0) {
            this.scrollTarget[axis] = 0;
        }

        this.scrollStart[axis] = scroll[axis];
        this.axisLock[axis] = 1;
        this.scrollDirection[axis] = (short) direction;
        scrollActive[axis] = true;
    }

    public final void scrollIfNeeded(int pos, int axis) {
        if (pos - (this.dragLimit[axis] >> 1) < scroll[axis]) {
            startScrollAnim((short) (pos - (this.dragLimit[axis] >> 1)), -1, axis);
            return;
        }
        if (pos + (this.dragLimit[axis] >> 1) > scroll[axis] + this.dragLimit[axis]) {
            startScrollAnim((short) (pos - (this.dragLimit[axis] >> 1)), 1, axis);
        }
    }

    public final boolean insideBoss(int x, int y) {
        if (MainMidlet.bossId != 0) {
            int exitX = cellPixelX(MainMidlet.entityCells.length - 1, 1) >> 4;
            int exitY = cellPixelY(MainMidlet.entityCells.length - 1, 1) >> 4;
            if (x >= exitX && x < exitX + (this.canvas.tileW >> 4) && y >= exitY && y < exitY + (this.canvas.tileH >> 4)) {
                return true;
            }
        }

        return false;
    }

    public final int cellIndexAt(int x, int y) {
        this.onBoss = false;
        if (inLevelBounds(y, x)) {
            if (insideBoss(x, y) && this.playerTurn) {
                this.onBoss = true;
                return MainMidlet.entityCells.length - 1;
            }

            return (byte) (MainMidlet.mapData[(y * MainMidlet.mapWidth + x << 1) + 1] >> 2) - 1;
        }
        return 0;
    }

    public static final byte cellFlagAt(int x, int y, int property) {
        if (x >= 0 && y >= 0 && x < MainMidlet.mapWidth && y < MainMidlet.mapHeight) {
            int cell = y * MainMidlet.mapWidth + x;
            int low = MainMidlet.mapData[cell << 1] & 7;
            int high = MainMidlet.mapData[cell << 1] >> 3 & 255 & 7;
            return MainMidlet.readNibble(MainMidlet.tileDefs, ((high << 3) + low << 3) + property);
        }
        return 0;
    }

    public final byte moveRangeAt(int x, int y) {
        if (x >= this.mapOriginX && x <= this.mapOriginX + (rangeRadius << 1) && y >= this.mapOriginY && y <= this.mapOriginY + (rangeRadius << 1)) {
            if (moveRange[y - this.mapOriginY][x - this.mapOriginX] <= -1) {
                return -1;
            }
            return moveRange[y - this.mapOriginY][x - this.mapOriginX];
        }
        return -1;
    }

    public final void setPathEnds(int fromX, int fromY, int toX, int toY) {
        this.dirX = 0;
        this.dirY = 0;
        this.startX = fromX;
        this.startY = fromY;
        this.pathReady = false;
        // move along x first when that line is open, else along y first
        if (moveStepOk(fromY, fromX, toX, false)) {
            if (moveStepOk(toX, fromY, toY, true)) {
                this.endX = toX;
                this.endY = fromY;
                this.destX = toX;
                this.destY = toY;
            } else {
                this.endX = fromX;
                this.endY = toY;
                this.destX = toX;
                this.destY = toY;
            }
        } else {
            this.endX = fromX;
            this.endY = toY;
            this.destX = toX;
            this.destY = toY;
        }

        if (fromX > toX) {
            this.dirX = -1;
        }

        if (fromY > toY) {
            this.dirY = -1;
        }
    }

    public final boolean moveStepOk(int line, int from, int to, boolean vertical) {
        int max = from >= to ? from : to;
        int min = from < to ? from : to;

        if (vertical) {
            for (int i = min; i <= max; i++) {
                if (cellFlagAt(line, i, 0) == 15) {
                    return false;
                }
            }
        } else {
            for (int i = min; i <= max; i++) {
                if (cellFlagAt(i, line, 0) == 15) {
                    return false;
                }
            }
        }

        return true;
    }

    public final void stepScroll(int axis) {
        short pos = (short) (this.scrollStart[axis] + this.scrollDirection[axis] * (frameTime - this.lastChangeTime[axis] >> 6) * 2L);
        switch (this.scrollDirection[axis]) {
        case -1:
            if (pos >= 0 && this.scrollTarget[axis] >= 0) {
                if (pos < this.scrollTarget[axis]) {
                    scroll[axis] = this.scrollTarget[axis];
                    this.axisLock[axis] = 2;
                    scrollActive[axis] = false;
                    return;
                }
                scroll[axis] = pos;
                return;
            }
            scroll[axis] = 0;
            this.axisLock[axis] = 2;
            scrollActive[axis] = false;
            return;
        case 1:
            if (pos > this.scrollTarget[axis]) {
                scroll[axis] = this.scrollTarget[axis];
                this.axisLock[axis] = 2;
                return;
            }

            if (pos > MainMidlet.mapOffsets[axis] - this.dragLimit[axis]) {
                scroll[axis] = (short) (MainMidlet.mapOffsets[axis] - this.dragLimit[axis]);
                this.axisLock[axis] = 2;
                scrollActive[axis] = false;
                return;
            }

            scroll[axis] = pos;
            break;
        default:
            break;
        }
    }

    public final int countEnemiesAround(int x, int y) {
        int count = 0;

        for (int nx = x - 1; nx <= x + 1; ++nx) {
            for (int ny = y - 1; ny <= y + 1; ++ny) {
                if (hasEnemyUnit(nx, ny)) {
                    ++count;
                }
            }
        }

        return count;
    }

    public final void runAnimState() {
        if (selectedIndex == MainMidlet.entityCells.length - 1 && MainMidlet.bossId != 0) {
            if (this.targetY < cellPixelY(lastSelected, 0) >> 4) {
                this.targetY = this.targetY - (this.canvas.tileH >> 4) + 1;
            }

            if (this.targetX < cellPixelX(lastSelected, 0) >> 4) {
                this.targetX = this.targetX - (this.canvas.tileW >> 4) + 1;
            }
        }
    }

    public final boolean isVisibleCell(int x, int y) {
        if (inLevelBounds(y, x)) {
            if (cellFlagAt(x, y, 0) != 15) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void moveEnemyToward(int col, int row) {
        int curX = cellPixelX(selectedIndex, 1) >> 4;
        int curY = cellPixelY(selectedIndex, 1) >> 4;
        int adjacent = 0;
        int dirs = !isBossActing() && MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 5) == 0 ? 4 : 12;

        for (int i = 0; i < dirs; ++i) {
            if (hasPlayerUnit(curX + this.moveOffsets[i << 1], curY + this.moveOffsets[(i << 1) + 1])) {
                ++adjacent;
                lastSelected = cellIndexAt(curX + this.moveOffsets[i << 1], curY + this.moveOffsets[(i << 1) + 1]);
                break;
            }
        }

        if (adjacent > 0) {
            this.opposingHealth = MainMidlet.playerHealth;
            this.animState = 16;
            return;
        }

        int stepX = 0;
        int stepY = 0;
        int recomputeX = 1;
        int recomputeY = 1;

        while (movePoints > 0 && (curX != this.targetX || curY != this.targetY)) {
            int distX = this.targetX - curX;
            int distY = this.targetY - curY;
            if (recomputeX != 0) {
                stepX = distX > 0 ? 1 : -1;
                if (distX == 0) {
                    stepX = 0;
                } else {
                    movePoints -= cellFlagAt(curX + stepX, curY, 0);
                }
            }

            if (recomputeY != 0) {
                stepY = distY > 0 ? 1 : -1;
                if (distY == 0) {
                    stepY = 0;
                } else {
                    movePoints -= cellFlagAt(curX, curY + stepY, 0);
                }
            }

            int nextX = curX + stepX;
            if (isVisibleCell(nextX, curY) && isFreeSpace(nextX, curY)) {
                curX = nextX;
                recomputeY = 1;
            } else {
                recomputeY = 0;
            }

            if (movePoints <= 0 || curX == this.targetX && curY == this.targetY) {
                break;
            }

            int nextY = curY + stepY;
            if (isVisibleCell(curX, nextY) && isFreeSpace(curX, nextY)) {
                curY = nextY;
                recomputeX = 1;
            } else {
                if (stepX == 0 && nextY == curY) {
                    break;
                }
                recomputeX = 0;
            }

            if (recomputeX == 0 && recomputeY == 0) {
                recomputeX = 1;
                recomputeY = 1;
            }
        }

        this.targetX = curX;
        this.targetY = curY;
        setPathEnds(cursorPos[0], cursorPos[1], this.targetX, this.targetY);
        updateHiddenOf(1, selectedIndex);
        this.animState = 17;
    }

    public final int scoreCell(int x, int y, int bestSoFar, int baseScore, boolean forcePath) {
        if (!isBossActing() && baseScore != 0 && !isFreeSpace(x, y)) {
            return -100;
        }
        if (bestSoFar == -1) {
            int score = (cellFlagAt(x, y, 3) + cellFlagAt(x, y, 4) + cellFlagAt(x, y, 2) << 1) + (countEnemiesAround(x, y) << 1) + baseScore * -1;
            if (forcePath) {
                score += 8 - countEnemiesAround(x, y) * 1;
            }
            return score;
        }
        if (isFreeSpace(x, y) && (isCellEmpty(x, y) || isBossActing())) {
            int score;
            if ((score = (cellFlagAt(x, y, 3) + cellFlagAt(x, y, 4) + cellFlagAt(x, y, 2) << 1) + (countEnemiesAround(x, y) << 1) + baseScore * -1) >= bestSoFar) {
                return score;
            }
            return -100;
        }
        return -100;
    }

    public final void chooseBestStep() {
        int best = -1;
        int dirs = MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 5) != 0 ? 12 : 4;
        int bestX = cellPixelX(selectedIndex, 1) >> 4;
        int bestY = cellPixelY(selectedIndex, 1) >> 4;
        int distance = Math.abs(this.targetX - bestX) + Math.abs(this.targetY - bestY);
        if (isBossActing()) {
            distance = manhattanMin(distance, 0, this.targetX, this.targetY, bestX, bestY);
        }

        if (MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 5) > 0 && distance == 2) {
            best = 200;
        } else if (distance == 1) {
            best = 200;
        }

        for (int i = 0; i < dirs; ++i) {
            int cellX = this.targetX + this.moveOffsets[i << 1];
            int cellY = this.targetY + this.moveOffsets[(i << 1) + 1];
            int unitX = cellPixelX(selectedIndex, 1) >> 4;
            int unitY = cellPixelY(selectedIndex, 1) >> 4;
            int d = Math.abs(unitX - cellX) + Math.abs(unitY - cellY);
            if (currentType == 1 || currentType == 3) {
                d = -d;
            }
            if (isBossActing()) {
                d = manhattanMin(d, 0, unitX, unitY, cellX, cellY);
            }

            int score;
            if ((score = scoreCell(cellX, cellY, best, d, false)) != -100) {
                best = score;
                bestX = cellX;
                bestY = cellY;
            }
        }

        this.targetX = bestX;
        this.targetY = bestY;
        runAnimState();
    }

    public final boolean stepToward(int x, int y) {
        int stepX = this.startX < x ? 1 : -1;
        int stepY = this.startY < y ? 1 : -1;
        if (this.startX == x + this.dirX) {
            stepX = 0;
        }
        if (this.startY == y + this.dirY) {
            stepY = 0;
        }
        if (this.startX == x + this.dirX && this.startY == y + this.dirY) {
            return true;
        }
        this.pathFixX += stepX * 450;
        this.pathFixY += stepY * 450;
        this.startX = this.pathFixX >> 10 >> 4;
        this.startY = this.pathFixY >> 10 >> 4;
        return false;
    }

    public final void movePlayerUnit(int x, int y, int oldX, int oldY) {
        MainMidlet.playerCells[selectedIndex] = (short) (MainMidlet.playerCells[selectedIndex] & 0x3f | (x << 5 | y) << 6);
        if (x != oldX || y != oldY) {
            clearCellOccupant(oldX, oldY);
        }
        setCellOccupant(x, y, selectedIndex + 1);
    }

    public final void moveEnemyUnit(int x, int y, int oldX, int oldY) {
        setCellOccupant(x, y, selectedIndex + 1 | 0x20);
        if (x != oldX || y != oldY) {
            clearCellOccupant(oldX, oldY);
        }
        MainMidlet.entityCells[selectedIndex] = (short) (MainMidlet.entityCells[selectedIndex] & 0x3f | (x << 5 | y) << 6);
        GameCanvas.showRange = false;
    }

    public final void updatePlayerMove() {
        if (stepPathFollow()) {
            movePlayerUnit(this.destX, this.destY, this.savedPos[0], this.savedPos[1]);
            updateHidden(1);
            for (int i = 0; i < 2; i++) {
                this.axisLock[i] = 0;
            }
            this.subState = 8;
            GameCanvas.state = 0;
            GameCanvas.cursorMode = -2;
        }
    }

    public final boolean stepPathFollow() {
        cursorPos[0] = (byte) (this.pathFixX >> 4 >> 10);
        cursorPos[1] = (byte) (this.pathFixY >> 4 >> 10);
        if (!this.pathReady) {
            this.pathReady = stepToward(this.endX, this.endY);
            return false;
        }
        if (stepToward(this.destX, this.destY)) {
            return true;
        }
        return false;
    }

    public final void resetVisited() {
        if (this.turnFlags == null) {
            this.turnFlags = new boolean[MainMidlet.playerCells.length];
            return;
        }
        for (int i = 0; i < this.turnFlags.length; i++) {
            this.turnFlags[i] = false;
        }
    }

    public final boolean canTryAttack() {
        if (this.targetInRange && movePoints >= MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3)) {
            int unitX = cellPixelX(selectedIndex, 1) >> 4;
            int unitY = cellPixelY(selectedIndex, 1) >> 4;
            int otherX = cellPixelX(lastSelected, 0) >> 4;
            int otherY = cellPixelY(lastSelected, 0) >> 4;
            int distance = Math.abs(unitX - otherX) + Math.abs(unitY - otherY);
            if (isBossActing()) {
                distance = manhattanMin(distance, 0, otherX, otherY, unitX, unitY);
            }
            if (distance <= (MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 5) > 0 ? 2 : 1)) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void runAiStep(int radius) {
        loadLevelState();
        this.targetInRange = false;
        if (findNearestTarget(selectedIndex, radius)) {
            chooseBestStep();
            this.targetInRange = true;
        } else if (MainMidlet.cellFlags[this.groupIndex][this.memberIndex]) {
            this.targetX = MainMidlet.extraBytes[this.groupIndex << 2];
            this.targetY = MainMidlet.extraBytes[(this.groupIndex << 2) + 1];
        } else {
            this.targetX = MainMidlet.extraBytes[(this.groupIndex << 2) + 2];
            this.targetY = MainMidlet.extraBytes[(this.groupIndex << 2) + 3];
        }

        moveEnemyToward(this.memberIndex, this.groupIndex);
        // patrol: switch to the other waypoint once this one is reached
        if (this.destX == this.targetX && this.destY == this.targetY) {
            MainMidlet.cellFlags[this.groupIndex][this.memberIndex] = !MainMidlet.cellFlags[this.groupIndex][this.memberIndex];
        }

        ++this.memberIndex;
    }

    public final void nextAiCell() {
        if (this.groupIndex < MainMidlet.regions.length) {
            if (MainMidlet.regions[this.groupIndex] == null) {
                this.animState = 9;
                return;
            }
            if (this.memberIndex < MainMidlet.regions[this.groupIndex].length) {
                selectedIndex = (byte) ((MainMidlet.regions[this.groupIndex][this.memberIndex] & 31) - 1);
                if (MainMidlet.entityCells[selectedIndex] != -1 && this.cellData[1][selectedIndex] == 0) {
                    this.savedGroup = this.groupIndex;
                    this.savedMember = this.memberIndex;
                    if (MainMidlet.tileFlags[this.groupIndex] < -1 && MainMidlet.tileFlags[this.groupIndex] > -20) {
                        if (this.retries <= -MainMidlet.tileFlags[this.groupIndex] && !findNearestTarget(selectedIndex, 2)) {
                            ++this.memberIndex;
                            return;
                        }
                        runAiStep(100);
                        return;
                    }
                    switch (MainMidlet.tileFlags[this.groupIndex]) {
                    case 0:
                        runAiStep(100);
                        return;
                    default:
                        runAiStep(MainMidlet.tileFlags[this.groupIndex]);
                        return;
                    }
                }
                ++this.memberIndex;
                return;
            }
            this.memberIndex = 0;
            ++this.groupIndex;
            return;
        }
        this.animState = 9;
    }

    public final boolean isGoalCovered(int objective) {
        int unitX = 0;
        int unitY = 0;
        boolean reached = false;

        for (int i = 0; i < MainMidlet.playerCells.length; ++i) {
            if (MainMidlet.playerCells[i] != -1) {
                unitX = cellPixelX(i, 0) >> 4;
                unitY = cellPixelY(i, 0) >> 4;

                for (int d = 0; d < 8; ++d) {
                    int nearX = this.canvas.objectivePos[objective << 1] + this.moveOffsets[d << 1];
                    int nearY = this.canvas.objectivePos[(objective << 1) + 1] + this.moveOffsets[(d << 1) + 1];
                    if (unitX == nearX && unitY == nearY && countEnemiesAround(this.canvas.objectivePos[objective << 1], this.canvas.objectivePos[(objective << 1) + 1]) == 0) {
                        reached = true;
                    }
                }
                if (unitX == this.canvas.objectivePos[objective << 1] && unitY == this.canvas.objectivePos[(objective << 1) + 1] && countEnemiesAround(unitX, unitY) == 0) {
                    reached = true;
                }
            }
        }

        return reached;
    }

    public final boolean hasCellOfKind(int kind) {
        for (int i = 0; i < MainMidlet.playerCells.length; ++i) {
            if (kind == cellKind(MainMidlet.playerCells[i]) && MainMidlet.playerCells[i] != -1 || MainMidlet.playerCells[i] == -2) {
                return true;
            }
        }

        return false;
    }

    public final boolean isEnemyDefeated(int slot) {
        if (MainMidlet.entityCells[slot - 1] == -1) {
            return true;
        }
        return false;
    }

    public final boolean othersMet() {
        int count = 0;

        for (int i = 0; i < MainMidlet.flags.length; ++i) {
            if (MainMidlet.flags[i]) {
                ++count;
            }
        }

        if (count >= MainMidlet.flags.length - 1) {
            return true;
        }
        return false;
    }

    public final boolean roundsPassed(int rounds) {
        if (this.roundCount >= rounds) {
            return true;
        }
        return false;
    }

    public final void placeSpareUnit(int kind, int x, int y) {
        int low = kind % 4;
        int high = kind / 4;
        MainMidlet.playerCells[MainMidlet.playerCells.length - 1] = (short) ((low << 3 | (byte) high & 7) & 63 | (x | y) << 6);
    }

    public final boolean updateState() {
        int count = 0;
        for (int i1 = 0; i1 < this.canvas.objectiveTypes.length; i1++) {
            if (!MainMidlet.flags[i1]) {
                switch (this.canvas.objectiveTypes[i1]) {
                case 0:
                    MainMidlet.flags[i1] = true;
                    for (int i2 = 0; i2 < MainMidlet.entityCells.length; i2++) {
                        if (MainMidlet.entityCells[i2] != -1) {
                            MainMidlet.flags[i1] = false;
                        }
                    }
                    break;
                case 1:
                    MainMidlet.flags[i1] = isGoalCovered(i1);
                    break;
                case 2:
                    if (hasCellOfKind(this.canvas.objectiveValues[i1]) && isGoalCovered(i1)) {
                        MainMidlet.flags[i1] = true;
                        break;
                    }
                    if (!hasCellOfKind(this.canvas.objectiveValues[i1])) {
                        this.nextState = -3;
                    }
                    break;
                case 3:
                    MainMidlet.flags[i1] = isEnemyDefeated(this.canvas.objectiveValues[i1]);
                    break;
                case 4:
                    if (hasCellOfKind(this.canvas.objectiveValues[i1]) && othersMet()) {
                        MainMidlet.flags[i1] = true;
                        break;
                    }
                    if (hasCellOfKind(this.canvas.objectiveValues[i1]) && (this.canvas.objectiveValues[i1] != 5 || MainMidlet.playerCells[MainMidlet.playerCells.length - 2] != -1)) {
                        break;
                    }
                    this.nextState = -3;
                    break;
                case 5:
                    if (roundsPassed(this.canvas.objectiveValues[i1]) && isGoalCovered(i1)) {
                        MainMidlet.flags[i1] = true;
                        break;
                    }
                    if (this.roundCount > this.canvas.objectiveValues[i1] && !isGoalCovered(i1)) {
                        this.nextState = -3;
                    }
                    break;
                case 6:
                    if (isGoalCovered(i1)) {
                        placeSpareUnit(this.canvas.objectiveValues[this.canvas.extraIndex - 1], this.canvas.objectivePos[this.canvas.extraIndex - 1 << 1] << 5, this.canvas.objectivePos[(this.canvas.extraIndex - 1 << 1) + 1]);
                        MainMidlet.playerHealth[MainMidlet.playerHealth.length - 1] = MainMidlet.readNibble(MainMidlet.charTable, this.canvas.objectiveValues[this.canvas.extraIndex - 1] * 10);
                        this.remainingUnits++;
                        MainMidlet.flags[i1] = true;
                    }
                    break;
                default:
                    break;
                }
                if (MainMidlet.flags[i1]) {
                    GameCanvas.wrappedLines = null;
                    this.nextState = 26;
                    this.completedObjective = i1 + 1;
                    return true;
                }
            } else {
                count++;
            }
        }
        if (count >= MainMidlet.flags.length) {
            if (MainMidlet.currentLevel != 0 && MainMidlet.currentLevel == MainMidlet.unlockedLevel) {
                MainMidlet.unlockedLevel = MainMidlet.currentLevel + 1;
                try {
                if (MainMidlet.unlockedLevel > 9) {
                    MainMidlet.writeRecord("OL", String.valueOf(MainMidlet.unlockedLevel).toCharArray());
                } else {
                    MainMidlet.writeRecord("OL", String.valueOf(new StringBuffer().append("0").append(MainMidlet.unlockedLevel).toString()).toCharArray());
                }
                } catch (MIDletStateChangeException e) {
                }
            }
            this.nextState = -2;
            this.state = -100;
            return true;
        }
        return false;
    }

    public final void runTurnState() {
        switch (this.animState) {
        case 5:
            nextAiCell();
            return;
        case 7:
            enemyStrike(selectedIndex);
            return;
        case 8:
            if (movePoints > MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3) && attacking) {
                this.enemyActed[selectedIndex] = false;
                this.groupIndex = this.savedGroup;
                this.memberIndex = this.savedMember;
                this.stepsLeft = movePoints;
                attacking = false;
            } else {
                attacking = false;
                this.stepsLeft = 0;
            }
            this.animState = 5;
            return;
        case 9:
            applyTileEffects(1);
            break;
        case 14:
            if (canTryAttack()) {
                this.opposingHealth = MainMidlet.playerHealth;
                this.animState = 16;
                return;
            }
            this.animState = 8;
            return;
        case 15:
            if (timeoutElapsed(200)) {
                this.animState = 19;
                return;
            }
            break;
        case 16:
            if (timeoutElapsed(200)) {
                moveViewTo(cellPixelX(lastSelected, 0), cellPixelY(lastSelected, 0));
                this.animState = 7;
                return;
            }
            break;
        case 17:
            if (this.enemyHidden[selectedIndex] && !this.showHidden) {
                // unseen enemies move instantly
                moveEnemyUnit(this.destX, this.destY, this.savedPos[0], this.savedPos[1]);
                this.stepsLeft = 0;
                this.animState = 5;
                GameCanvas.state = 0;
                return;
            }
            this.pathFixX = this.startX << 4 << 10;
            this.pathFixY = this.startY << 4 << 10;
            moveViewTo(this.startX << 4, this.startY << 4);
            setViewTarget(this.destX << 4, this.destY << 4);
            GameCanvas.state = 4;
            this.animState = 18;
            return;
        case 18:
            if (stepPathFollow()) {
                moveEnemyUnit(this.destX, this.destY, this.savedPos[0], this.savedPos[1]);
                this.animState = 14;
                GameCanvas.state = 0;
                return;
            }
            break;
        case 19:
            this.groupIndex = 0;
            this.memberIndex = 0;
            this.animState = 5;
            return;
        default:
            break;
        }
    }

    public final int firstLiveIndex() {
        for (int i = 0; i < MainMidlet.playerCells.length; ++i) {
            if (MainMidlet.playerCells[i] != -1) {
                return i;
            }
        }

        return -1;
    }

    public final void tickTimer(int limit) {
        if ((hintCount != 1 || this.axisLock[0] == 0 && this.axisLock[1] == 0) && frameTime - this.idleSince > 2000L) {
            this.idleSince = frameTime;
            int next;
            if ((next = hintCount + 1) < limit) {
                hintCount = next;
            }
        }
    }

    public final void pointAtObjective() {
        switch (this.canvas.objectiveTypes[objectiveIndex]) {
        case 3:
            cursorPos[0] = (byte) (cellPixelX(MainMidlet.entityCells.length - 1, 1) >> 4);
            cursorPos[1] = (byte) (cellPixelY(MainMidlet.entityCells.length - 1, 1) >> 4);
            moveViewTo(cellPixelX(MainMidlet.entityCells.length - 1, 1), cellPixelY(MainMidlet.entityCells.length - 1, 1));
            tickTimer(5);
            return;
        default:
            cursorPos[0] = this.canvas.objectivePos[objectiveIndex << 1];
            cursorPos[1] = this.canvas.objectivePos[(objectiveIndex << 1) + 1];
            moveViewTo(this.canvas.objectivePos[objectiveIndex << 1] << 4, this.canvas.objectivePos[(objectiveIndex << 1) + 1] << 4);
            tickTimer(5);
            return;
        }
    }

    public final boolean anyEnemyHidden() {
        for (int i = 0; i < this.enemyHidden.length; ++i) {
            if (this.enemyHidden[i]) {
                return true;
            }
        }

        return false;
    }

    public final void runPlayerTurn() {
        switch (this.subState) {
        case 2: {
            int first;
            if ((first = firstLiveIndex()) == -1) {
                this.nextState = -1;
                return;
            }

            cursorPos[0] = (byte) (cellPixelX(first, 0) >> 4);
            cursorPos[1] = (byte) (cellPixelY(first, 0) >> 4);
            if (MainMidlet.currentLevel == 0 && (this.itemFlags & 16) == 0) {
                cursorPos[0] = 0;
                cursorPos[1] = 0;
            }

            moveViewTo(cursorPos[0] << 4, cursorPos[1] << 4);
            GameCanvas.state = 1;
            GameCanvas.cursorMode = -2;
            updateHidden(1);
            if (initialized && anyEnemyHidden() && !tryStartDelayed(128, (byte) this.nextState, (byte) 3, 0)) {
                break;
            }

            this.subState = 3;
            return;
        }
        case 7:
            this.spentPoints += MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3);
            playerStrike(lastSelected, currentType, this.targetKind, false);
            this.subState = 24;
            return;
        case 8:
            cursorPos[0] = (byte) (cellPixelX(selectedIndex, 0) >> 4);
            cursorPos[1] = (byte) (cellPixelY(selectedIndex, 0) >> 4);
            this.stepsLeft -= this.spentPoints;
            this.spentPoints = 0;
            if (this.stepsLeft > 0) {
                this.savedPos[0] = cursorPos[0];
                this.savedPos[1] = cursorPos[1];
                computeMoveRange();
                GameCanvas.showRange = true;
                GameCanvas.active = true;
                this.subState = 10;
                GameCanvas.cursorMode = -2;
                return;
            }
            if (decrementCounter()) {
                GameCanvas.showRange = false;
                this.subState = 9;
                return;
            }
            GameCanvas.showRange = false;
            GameCanvas.cursorMode = -2;
            if (tryStartDelayed(32, (byte) this.nextState, (byte) 3, 0)) {
                GameCanvas.active = false;
                this.subState = 3;
                return;
            }
            break;
        case 9:
            applyTileEffects(0);
            break;
        case 17:
            GameCanvas.showRange = false;
            this.pathFixX = this.startX << 4 << 10;
            this.pathFixY = this.startY << 4 << 10;
            moveViewTo(this.startX << 4, this.startY << 4);
            setViewTarget(this.destX << 4, this.destY << 4);
            GameCanvas.state = 3;
            this.subState = 18;
            return;
        case 18:
            updatePlayerMove();
            return;
        case 30:
            if (MainMidlet.playerHealth[lastSelected] + 2 <= MainMidlet.readNibble(MainMidlet.charTable, this.targetKind * 10)) {
                MainMidlet.playerHealth[lastSelected] += 2;
            } else {
                MainMidlet.playerHealth[lastSelected] = MainMidlet.readNibble(MainMidlet.charTable, this.targetKind * 10);
            }
            this.spentPoints += MainMidlet.readNibble(MainMidlet.charTable, currentType * 10 + 3);
            this.subState = 8;
            currentType = 0;
            return;
        case 31:
            this.stepsLeft = 0;
            placeSpareUnit(7, cursorPos[0] << 5, cursorPos[1]);
            MainMidlet.playerHealth[MainMidlet.playerHealth.length - 1] = MainMidlet.readNibble(MainMidlet.charTable, currentType * 10);
            MainMidlet.mapData[(cursorPos[1] * MainMidlet.mapWidth + cursorPos[0] << 1) + 1] = (byte) (MainMidlet.playerCells.length << 2 | MainMidlet.mapData[(cursorPos[1] * MainMidlet.mapWidth + cursorPos[0] << 1) + 1]);
            this.subState = 8;
            this.visited[selectedIndex] = true;
            currentType = 0;
            this.finished = true;
            GameCanvas.state = 19;
            return;
        default:
            break;
        }
    }

    public final boolean resetScrollFlag() {
        if (frameTime - this.canvas.view.lastMoveTime > 20L) {
            this.pathFixX += this.canvas.view.stepX * 600;
            this.pathFixY += this.canvas.view.stepY * 600;
            switch (this.canvas.view.stepX) {
            case -1:
                if (this.pathFixX - (this.canvas.view.cursorX << 10) <= 0) {
                    return false;
                }
                break;
            case 1:
                if (this.pathFixX - (this.canvas.view.cursorX - (this.canvas.view.spriteW >> 1) << 10) >= 0) {
                    return false;
                }
                break;
            default:
                break;
            }
            switch (this.canvas.view.stepY) {
            case -1:
                if (this.pathFixY - (this.canvas.view.cursorY - 16 << 10) <= 0) {
                    return false;
                }
                break;
            case 1:
                if (this.pathFixY - (this.canvas.view.cursorY - 16 - (this.canvas.view.spriteH >> 1) << 10) >= 0) {
                    return false;
                }
                break;
            default:
                break;
            }
        }
        return true;
    }

    public final void setViewTarget(int x, int y) {
        scrollIfNeeded(x, 0);
        scrollIfNeeded(y, 1);
    }

    public final void updateScrollAxes() {
        for (int axis = 0; axis < 2; ++axis) {
            switch (this.axisLock[axis]) {
            case 1:
                stepScroll(axis);
                break;
            case 2:
                this.axisLock[axis] = 0;
                if (this.subState != 18 && this.animState != 18) {
                    scrollIfNeeded(cursorPos[axis] << 4, axis);
                }
                break;
            default:
                break;
            }
        }
    }

    public final void initLevelData() {
        this.inputFlags = 0;
        this.remainingUnits = this.cellCodes.length;
        this.doneUnits = 0;
        for (int i = 0; i < this.remainingUnits; ++i) {
            if (this.cellCodes[i] == -2) {
                ++this.doneUnits;
            }
        }
    }

    public final void decrementStatus(int side) {
        for (int i = 0; i < this.cellData[side].length; i++) {
            if (this.cellData[side][i] > 0) {
                this.cellData[side][i]--;
            }
        }
    }

    private final void updateStateMachine() {
        int acc;
        if ((acc = this.tickAcc + this.tickDirection * 100) > 2049) {
            acc = 2048;
            this.tickDirection = -1;
        } else if (acc <= 0) {
            acc = 0;
            this.tickDirection = 1;
        }

        this.tickAcc = acc;
        this.tick = this.tickAcc >> 10;
        switch (this.nextState) {
        case -3:
            this.state = -100;
            if (MainMidlet.soundOn) {
                SoundManager.getInstance().play(MainMidlet.lossMusicId, false, false);
            }
            this.canvas.view.setState(23, 23);
            this.nextState = 127;
            return;
        case -2:
            if (MainMidlet.soundOn) {
                SoundManager.getInstance().play(MainMidlet.victoryMusicId, false, false);
            }
            this.canvas.view.setState(22, 22);
            this.nextState = 29;
            initParticles(8, 90, 384, 45, 192, scroll[0] + (ScreenConfig.screenWidth >> 1) << 7, scroll[1] + (ScreenConfig.screenHeight >> 1) << 7, 0, 1, 95, 0, 4, 0);
            this.canvas.view.colorFore = -16711936;
            return;
        case -1:
            GameCanvas.running = false;
            MainMidlet.state = 1;
            return;
        case 0:
            if (MainMidlet.currentLevel == 0) {
                this.itemFlags = 0;
            }
            this.nextState = 1;
            return;
        case 1:
            this.moveLocked = false;
            this.stageClearing = true;
            if (MainMidlet.soundOn) {
                SoundManager.getInstance().play(MainMidlet.gameMusicId);
                MainMidlet.lastMusicTime = frameTime;
            }
            this.showGrid = false;
            this.fixedDamage = false;
            this.showHidden = false;
            this.canvas.view.layoutMap();
            this.playerTurn = true;
            this.savedNextState = 2;
            this.savedSubState = this.subState;
            this.savedMode = 0;
            showObjectives();
            return;
        case 2:
            GameCanvas.stateTime = frameTime;
            GameCanvas.state = 27;
            this.nextState = -100;
            return;
        case 3:
            this.state = -100;
            ++this.retries;
            this.tileEffectActive = false;
            this.stepsLeft = 0;
            decrementStatus(1);
            GameCanvas.playerPhase = false;
            this.cellCodes = MainMidlet.entityCells;
            this.opposingCells = MainMidlet.playerCells;
            this.opposingHealth = MainMidlet.playerHealth;
            this.playerTurn = false;
            initLevelData();
            this.enemyActed = new boolean[this.remainingUnits];
            this.animState = 15;
            updateHidden(0);
            this.nextState = 6;
            return;
        case 5:
            processInput();
            runPlayerTurn();
            updateScrollAxes();
            return;
        case 6:
            runTurnState();
            updateScrollAxes();
            return;
        case 20:
            pointAtObjective();
            updateScrollAxes();
            return;
        case 21:
            updateParticles(frameTime, 0);
            return;
        case 25:
            this.canvas.view.advance();
            particleData[0][4] = (this.pathFixX >> 10) + 2 << 7;
            particleData[0][5] = (this.pathFixY >> 10) + 2 << 7;
            updateParticles(frameTime, 0);
            return;
        case 26: {
            char digit = (char) ('0' + this.completedObjective);
            MainMidlet.gameText[16][10] = digit;
            GameCanvas.state = 20;
            this.state = 7;
            return;
        }
        case 27: {
            GameCanvas.state = 0;
            this.subState = 2;
            this.nextState = 5;
            this.state = 0;
            updateState();

            for (int i = 0; i < MainMidlet.playerCells.length; ++i) {
                if (MainMidlet.playerCells[i] != -1 && MainMidlet.playerCells[i] != -2) {
                    return;
                }
            }

            this.nextState = -3;
            return;
        }
        case 28:
            this.nextState = 27;
            return;
        case 29:
            updateParticles(frameTime, 0);
            return;
        case 32:
            if (!resetScrollFlag()) {
                if (this.canvas.view.pathDone) {
                    this.pathFixX = this.canvas.view.targetX << 10;
                    this.pathFixY = this.canvas.view.targetY - 16 << 10;
                    this.canvas.view.pathDone = false;
                    return;
                }
                GameCanvas.stateTime = frameTime;
                GameCanvas.state = 19;
            }
            break;
        case 34:
            if (MainMidlet.currentLevel == 0 && !tryStartDelayed(1, (byte) 2, (byte) 0, 0)) {
                this.savedNextState = this.nextState;
                this.nextState = -100;
                return;
            }
            this.state = 0;
            this.hasPendingAction = false;
            if (MainMidlet.soundOn && frameTime - MainMidlet.lastMusicTime > 100000L) {
                SoundManager.getInstance().play(MainMidlet.gameMusicId, false, false);
                MainMidlet.lastMusicTime = frameTime;
            }
            this.finished = false;
            this.tileEffectActive = false;
            GameCanvas.active = false;
            decrementStatus(0);
            selectedIndex = 0;
            GameCanvas.playerPhase = true;
            ++this.roundCount;
            resetVisited();
            this.cellCodes = MainMidlet.playerCells;
            this.opposingCells = MainMidlet.entityCells;
            this.opposingHealth = MainMidlet.entityHealth;
            this.playerTurn = true;
            initLevelData();
            this.visited = new boolean[this.remainingUnits];
            this.remainingUnits = MainMidlet.cellCount;
            this.nextState = 27;
            return;
        default:
            break;
        }
    }

    public final int shiftByKind(int flag) {
        switch (flag) {
        case 8:
            return 3;
        case 16:
            return 4;
        case 32:
            return 5;
        case 64:
            return 6;
        case 128:
            return 7;
        default:
            return flag >> 1;
        }
    }

    public final boolean tryStartDelayed(int flag, byte next, byte sub, int mode) {
        if (MainMidlet.currentLevel == 0 && initialized && (this.itemFlags & flag) == 0) {
            this.itemFlags = (byte) (this.itemFlags | flag);
            tutorialPage = shiftByKind(flag);
            this.savedMode = mode;
            this.state = 5;
            this.playerTurn = true;
            this.savedNextState = next;
            this.savedSubState = sub;
            this.savedState = GameCanvas.state;
            this.subState = -1;
            GameCanvas.wrappedLines = null;
            GameCanvas.state = 10;
            return false;
        }
        return true;
    }

    public final void resumeFromDialog() {
        this.nextState = this.savedNextState;
        this.state = this.savedMode;
        this.subState = this.savedSubState;
        GameCanvas.state = 11;
        GameCanvas.wrappedLines = null;
    }

    public final void initRecords() {
        this.enemyHidden = new boolean[MainMidlet.entityCells.length];
        this.playerHidden = new boolean[MainMidlet.playerCells.length];
        this.cellData = new byte[2][];
        this.cellData[0] = new byte[MainMidlet.playerCells.length];
        this.cellData[1] = new byte[MainMidlet.entityCells.length];
        hideAll(0);
        hideAll(1);
        if (MainMidlet.bossId != 0) {
            this.enemyHidden[this.enemyHidden.length - 1] = false;
        }
    }

    public final void tickAndUpdate() {
        processInput();
        updateStateMachine();
    }

    public static final int cosDegrees(int degrees) {
        int sign = 1;
        int angle;
        if ((angle = degrees % 360) < 0) {
            angle = 360 + angle;
        }

        if (angle > 90 && angle <= 180) {
            sign = -1;
            angle = 180 - angle;
        } else if (angle > 180 && angle <= 270) {
            sign = -1;
            angle -= 180;
        } else if (angle > 270 && angle <= 360) {
            sign = 1;
            angle = 360 - angle;
        }

        return sign * cosTable[angle];
    }
}
