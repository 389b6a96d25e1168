/*
 * Draws the battle screen of a tile-based tactics game and drives its attack, damage and defeat
 * animations from inside paint. runLoop advances the engine in fixed 20 ms steps and then forces a
 * repaint, so each pass through paint runs the static state machine once. Several cases only
 * update fields and hand control on by writing state and engine.nextState. Drawing works in map
 * coordinates: drawScene translates the Graphics by the scroll offset, maps and units sit 16 px
 * below the top bar, and black top and bottom bars are painted last in screen space. Unit and
 * projectile motion share engine.pathFixX/pathFixY (pixels shifted left 10 bits) with the engine,
 * while particles use 7-bit fixed point.
 */
package unnamed;

import com.veldator.land.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
    public static final int viewWidth = ScreenConfig.screenWidth;
    public static final int viewHeight = ScreenConfig.screenHeight;
    /**
     * Layout constants are fixed at class load from the screen size. For a 128×128 screen:
     * barHeight (128-26)>>1 = 51, panelX 0, panelY 128-51-4 = 73, boxX 4, boxY 77, boxWidth 120,
     * boxHeight 45, rowCount 45/15 = 3, listWidth 122 and colCount 128/32 = 4.
     */
    public static final int barHeight = ((ScreenConfig.screenHeight - 26) >> 1);
    public static final int panelX = (ScreenConfig.screenWidth >> 1) - (viewWidth >> 1);
    public static final int panelY = ScreenConfig.screenHeight - barHeight - 4;
    public static final int textY = barHeight - 3;
    public static final int boxX = panelX + 4;
    public static final int boxY = panelY + 4;
    public static final int boxWidth = viewWidth - 8;
    public static final int boxHeight = barHeight - 8 + 2;
    public static final int listHeight = barHeight - 6;
    public static final int rowCount = listHeight / 15;
    public static final int listWidth = viewWidth - 4 - 2;
    public static final int colCount = viewWidth / 32;
    public static final int markerX = ScreenConfig.screenWidth - 15;
    public static final int markerY = boxHeight - 6;
    /**
     * focusX and focusY can be negative: on a 128×128 screen they come to 4-(120-100) = -16 and
     * 77-64-30 = -17, which makes hudY -17+77+14 = 74.
     */
    public static final int focusX = boxX - (boxWidth - 100);
    public static final int focusY = boxY - (ScreenConfig.screenHeight >> 1) - 30;
    public static final int hudY = focusY + boxY + 14;
    public static final int leftHudY = hudY;
    public static final int rightHudY = hudY;
    /**
     * Four records of eight bytes, one per corner piece, read by drawPulse and by the menu in
     * state 5. Bytes 0-1 are the source offset inside iconsImage, bytes 2-3 the clip size, and
     * bytes 4-7 two alternative placement offsets, chosen by frameOffset being 0 or 2.
     */
    public byte[] clipOffsets = new byte[]{
            58, 9, 4, 5, 15, 5, 14, 5,
            61, 9, 4, 5, -3, 5, -2, 5,
            66, 0, 5, 4, 6, -3, 6, -2,
            66, 3, 5, 4, 6, 15, 6, 14
    };
    public static final int cornerX = ScreenConfig.screenWidth - 12;
    public static final int cornerY = ScreenConfig.screenHeight - 10;
    public static final int titleX = boxX + (boxWidth >> 1);
    /**
     * Current screen state read by paint's switch. It is static, so setState, restart, resetTimers
     * and paint itself all write the same value.
     */
    public static int state = 0;
    public int spriteW;
    public int spriteH;
    public MainMidlet game;
    public PuzzleGame engine;
    public MultiTapInput keys;
    /**
     * While false, paint shows only a waiting text, and the loop in runLoop exits once it turns
     * false.
     */
    public static boolean running = false;
    public static boolean rangeFlag = false;
    public static boolean active = false;
    public static boolean hidden = false;
    public static boolean showRange = false;
    public static boolean playerPhase = false;
    /**
     * Clock time up to which fixed 20 ms engine ticks have already been run.
     */
    public static long lastTick;
    public long lastMoveTime = 0L;
    public long lastBlinkTime = 0L;
    public long lastFlashTime = 0L;
    /**
     * Start time of the current timed state; 0 means not started yet, which state 24 checks before
     * starting its timer.
     */
    public static long stateTime = 0L;
    /**
     * Cursor drawing mode for drawCursor, also used as the row in MainMidlet.mappingData, four
     * values per mode: source x, source y, width and height.
     */
    public static int cursorMode = 0;
    public static int cursorOffsetX = 0;
    public static int cursorOffsetY = 0;
    /**
     * Either 0 or 2; selects which placement pair in each clipOffsets record is used, so the pulse
     * corners shift every 500 ms.
     */
    public int frameOffset = 0;
    public int mapPixelWidth;
    public int mapPixelHeight;
    /**
     * These initializers run while mapPixelWidth and mapPixelHeight are still 0, so they only
     * centre a point; layoutMap recomputes both once the map size is known.
     */
    public int mapOriginX = (ScreenConfig.screenWidth >> 1) - (this.mapPixelWidth >> 1);
    public int mapOriginY = (ScreenConfig.screenHeight >> 1) - (this.mapPixelHeight >> 1);
    /**
     * Cached wrapping of the last text given to drawText; while non-null it is reused for every
     * call, whatever text is passed.
     */
    public static short[][] wrappedLines;
    public static int scrollPages = 0;
    public static int scrollPos = 0;
    public static int visibleLines = 0;
    public static int maxScroll = 0;
    public int cursorX;
    public int cursorY;
    /**
     * Projectile velocity added to pathFixX/pathFixY on each advance call, in the same 10-bit
     * fixed point.
     */
    public int velX;
    public int velY;
    /**
     * During attacks targetX/targetY hold the acting unit's pixel position and originX/originY the
     * unit being hit; the projectile flies from target toward origin.
     */
    public int targetX;
    public int targetY;
    public int originX;
    public int originY;
    /**
     * Unit step direction, each -1, 0 or 1, set by updateStep.
     */
    public int stepX;
    public int stepY;
    public boolean pathDone = false;
    /**
     * Fill and centre colours of the current projectile; state 22 also reuses colorFore as its
     * cycling particle colour.
     */
    public int colorFore;
    public int colorBack;

    public GameCanvas(MainMidlet midlet) {
        // Full-screen mode is set before anything is drawn, and running is cleared so paint shows
        // the waiting text until runLoop or startGame sets it.
        super.setFullScreenMode(true);
        running = false;
        state = 0;
        this.game = midlet;
        // engine and keys are read from MainMidlet's static fields at construction, so those must
        // already be set.
        this.engine = MainMidlet.gameWorld;
        this.keys = MainMidlet.textInput;
    }

    // Shakes the defeated unit sideways and lets it fall; true once it has dropped past its cell.
    public final boolean stepFall(int step) {
        // Acts at most once per 50 ms: each tick moves x to two pixels left or right of originX
        // and drops y by 600 units, about 0.59 px. Started 16 px up by state 15, the unit needs
        // 16384/600, about 28 ticks, before step goes negative. True is returned only on a tick
        // where the step passed in is already below zero.
        if (PuzzleGame.frameTime - this.lastMoveTime > 50L) {
            this.lastMoveTime = PuzzleGame.frameTime;
            // If the unit is right of originX it jumps to the left side, otherwise to the right,
            // which makes the sideways shake.
            if (engine.pathFixX > originX << 10) {
                engine.pathFixX = originX - 2 << 10;
            } else {
                engine.pathFixX = originX + 2 << 10;
            }
            engine.pathFixY += 600;
            if (step < 0) {
                return true;
            }
        }
        return false;
    }

    public final void launch(boolean fast) {
        // Picks one of eight compass angles from the signs of targetX-originX and targetY-originY
        // so the shot heads toward the origin cell. A target 32 px right of and 16 px below the
        // origin gives sx>0 and sy>0, so angle 135. If both differences are 0 the last branch
        // gives 0.
        int sx = targetX - originX;
        int sy = targetY - originY;
        int baseAngle;
        if (sx > 0 && sy > 0) {
            baseAngle = 135;
        } else if (sx > 0 && sy < 0) {
            baseAngle = 225;
        } else if (sx < 0 && sy > 0) {
            baseAngle = 45;
        } else if (sx < 0 && sy < 0) {
            baseAngle = 315;
        } else if (sx == 0 && sy > 0) {
            baseAngle = 90;
        } else if (sx == 0 && sy < 0) {
            baseAngle = 270;
        } else if (sy == 0 && sx > 0) {
            baseAngle = 180;
        } else {
            baseAngle = 0;
        }
        // The shot starts at the centre of the target cell, 8 px in each way.
        engine.pathFixX = targetX + 8 << 10;
        engine.pathFixY = targetY + 8 << 10;
        if (fast) {
            // The cosine is scaled by 600, or 300 for the slow shot, and shifted down 10 bits;
            // cos(angle+90) supplies the y part, so the pair points along the angle. The particle
            // burst goes out at angle+180, opposite to the flight, and its position is converted
            // from 10-bit to 7-bit fixed point by shifting right 10 and left 7.
            velX = PuzzleGame.cosDegrees(baseAngle) * 600 >> 10;
            velY = PuzzleGame.cosDegrees(baseAngle + 90) * 600 >> 10;
            PuzzleGame.initParticles(8, baseAngle + 180, 256, 5, 192, engine.pathFixX >> 10 << 7, engine.pathFixY >> 10 << 7, 0, 2, 85, 0, 1, 0);
        } else {
            velX = PuzzleGame.cosDegrees(baseAngle) * 300 >> 10;
            velY = PuzzleGame.cosDegrees(baseAngle + 90) * 300 >> 10;
            PuzzleGame.initParticles(8, baseAngle + 180, 128, 75, 64, engine.pathFixX >> 10 << 7, engine.pathFixY >> 10 << 7, 0, 0, 85, 0, 2, 0);
        }
    }

    public final void advance() {
        // Moves the shot one velocity step per call, but only once more than 150 ms have passed
        // since lastMoveTime, which state 2 sets when the attack is prepared, so the shot pauses
        // briefly before flying.
        if (PuzzleGame.frameTime - this.lastMoveTime > 150L) {
            engine.pathFixX += velX;
            engine.pathFixY += velY;
        }
    }

    public final boolean isOverTarget() {
        // True when the shot's pixel position is strictly inside the 16×16 cell at
        // originX/originY; a point exactly on originX or originX+16 does not count. State 18 moves
        // on to 19 when this holds.
        return engine.pathFixX >> 10 > originX && engine.pathFixX >> 10 < originX + 16 && engine.pathFixY >> 10 > originY && engine.pathFixY >> 10 < originY + 16;
    }

    public final void drawScene(Graphics g, boolean upSelected, boolean downSelected, int activeY, int activeIndex) {
        // After this translate everything is drawn in map pixel coordinates. For each side, when
        // its flag is set the unit at activeIndex is drawn at the shared path position with clip
        // height activeY and the rest through drawUnits; otherwise drawUnitLabels draws all its
        // units with health numbers.
        g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
        this.drawMap(g);
        if (upSelected) {
            this.drawUnitSprite(g, 0, activeIndex, 16, activeY);
            this.drawUnits(g, 0, activeIndex);
        } else {
            this.drawUnitLabels(g, 0);
        }

        if (downSelected) {
            this.drawUnitSprite(g, 1, activeIndex, 16, activeY);
            this.drawUnits(g, 1, activeIndex);
        } else {
            this.drawUnitLabels(g, 1);
        }

    }

    public final void resetTimers() {
        // Jumps straight to the damage-number state 15 with a damage of 1, restarting both timers
        // that state reads.
        stateTime = PuzzleGame.frameTime;
        this.lastBlinkTime = PuzzleGame.frameTime;
        state = 15;
        engine.damage = 1;
    }

    /**
     * Runs once per repaint. Besides drawing, many cases advance animations and change state or
     * engine fields, so paint is part of the game logic and depends on runLoop repainting every
     * frame.
     */
    public final void paint(Graphics g) {
        if (!running) {
            // -16777216 is 0xFF000000; MIDP setColor uses only the low 24 bits, so this is black.
            g.setColor(-16777216);
            g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
            MainMidlet.smallFont.drawTextBox(g, MainMidlet.commonText[11], 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3);
        } else {
            switch (state) {
                case 0:
                case 1:
                    // States 0 and 1 are the normal map view: units with labels, then a 128×128
                    // clip for the move grid and the cursor.
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], 128, 128);
                    this.drawGrid(g);
                    this.drawCursor(g);
                    break;
                case 2:
                    // State 2 draws nothing and prepares an attack. The acting unit is
                    // selectedIndex on the side whose turn it is, the unit hit is lastSelected on
                    // the other side, and +16 places both below the top bar.
                    targetX = engine.cellPixelX(PuzzleGame.selectedIndex, engine.playerTurn ? 0 : 1);
                    targetY = engine.cellPixelY(PuzzleGame.selectedIndex, engine.playerTurn ? 0 : 1) + 16;
                    originX = engine.cellPixelX(PuzzleGame.lastSelected, engine.playerTurn ? 1 : 0);
                    originY = engine.cellPixelY(PuzzleGame.lastSelected, engine.playerTurn ? 1 : 0) + 16;
                    // When the player attacks the last enemy entry while a boss exists, the hit
                    // position comes from the cursor tile instead of that unit's cell.
                    if (engine.playerTurn && PuzzleGame.lastSelected == MainMidlet.entityCells.length - 1 && MainMidlet.bossId != 0) {
                        originX = PuzzleGame.cursorPos[0] << 4;
                        originY = (PuzzleGame.cursorPos[1] << 4) + 16;
                    }

                    cursorX = originX + 8;
                    cursorY = originY + 8;
                    // After the attack the acting side returns to sub state 8, read back in states
                    // 15, 24 and 25.
                    engine.savedSubState = 8;
                    int cell = PuzzleGame.cellKind(engine.cellCodes[PuzzleGame.selectedIndex]);
                    // Manhattan distance in tiles; 32 px across and 16 px down gives 2 + 1 = 3.
                    int dist = Math.abs(targetX - originX) / 16 + Math.abs(targetY - originY) / 16;
                    int min = engine.manhattanMin(dist, engine.playerTurn ? 0 : 1, targetX / 16, targetY / 16, originX / 16, originY / 16);
                    // originX/originY are replaced with the adjustTargetColumn results, so launch,
                    // updateStep and isOverTarget all use the adjusted cell.
                    originX = engine.adjustTargetColumn(engine.playerTurn ? 0 : 1, targetX / 16, originX / 16) * 16;
                    originY = engine.adjustTargetColumn(engine.playerTurn ? 0 : 1, (targetY - 16) / 16, (originY - 16) / 16) * 16 + 16;
                    // Nibble 5 of the attacker's ten-nibble charTable record chooses between a
                    // projectile and a movement attack. A projectile is launched only when
                    // manhattanMin returns 2 or less; otherwise state stays 2 and nothing is set
                    // up on this pass.
                    if (MainMidlet.readNibble(MainMidlet.charTable, cell * 10 + 5) != 0) {
                        if (min <= 2) {
                            // Kind 1 fires the fast shot in pale cyan and light blue; every other
                            // kind fires the slow shot in yellow and orange-red. Both continue in
                            // state 18.
                            if (cell == 1) {
                                launch(true);
                                colorFore = -3342337;
                                colorBack = -10040065;
                                state = 18;
                            } else {
                                launch(false);
                                colorFore = -13312;
                                colorBack = -52480;
                                state = 18;
                            }

                            engine.nextState = 25;
                        }
                    } else {
                        // Sprite size is one 16 px tile, except when the enemy attacks with its
                        // last entry, which uses the midlet's larger tile size.
                        spriteW = 16;
                        spriteH = 16;
                        if (!engine.playerTurn && PuzzleGame.selectedIndex == MainMidlet.entityCells.length - 1) {
                            spriteW = this.game.tileW;
                            spriteH = this.game.tileH;
                        }

                        // updateStep sets stepX/stepY; while the boss acts, an axis is zeroed when
                        // engine.insideBoss reports the matching corner cell as part of the boss.
                        this.updateStep();
                        if (engine.isBossActing()) {
                            if (engine.insideBoss(targetX >> 4, originY - 16 >> 4)) {
                                stepY = 0;
                            }

                            if (engine.insideBoss(originX >> 4, targetY >> 4)) {
                                stepX = 0;
                            }
                        }

                        // The unit starts at its own cell; targetY-16 removes the bar offset
                        // because drawUnitSprite adds 16 back. State 16 then draws it at this path
                        // position.
                        engine.pathFixX = targetX << 10;
                        engine.pathFixY = targetY - 16 << 10;
                        this.lastMoveTime = PuzzleGame.frameTime;
                        pathDone = true;
                        state = 16;
                        engine.nextState = 32;
                    }

                    // lastMoveTime is reset on every path through state 2, so advance counts its
                    // 150 ms from here.
                    this.lastMoveTime = PuzzleGame.frameTime;
                    break;
                case 3:
                    // States 3 and 4 draw the acting player unit (3) or enemy unit (4) at the path
                    // position; only state 3 also draws the move grid.
                    this.drawScene(g, true, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], 128, 128);
                    this.drawGrid(g);
                    this.drawCursor(g);
                    break;
                case 4:
                    this.drawScene(g, false, true, 16, PuzzleGame.selectedIndex);
                    this.drawCursor(g);
                    break;
                case 5:
                    // State 5 is a three-line menu inside a frame placed at focusX/focusY relative
                    // to the scroll, drawn in screen coordinates.
                    this.drawFrame(g, focusX - PuzzleGame.scroll[0], focusY - PuzzleGame.scroll[1]);
                    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    int textY = hudY;
                    int startIndex;
                    // Adding 7 before the modulo keeps the index non-negative: menuCursor 0 gives
                    // startIndex 7, so rows 7, 0 and 1 are shown with entry 0 in the middle.
                    startIndex = (MainMidlet.gameWorld.menuCursor + 8 - 1) % 8;
                    // Three menu rows, starting one above the highlighted entry
                    for (int i = startIndex; i < (startIndex + 3); i++) {
                        // Entry 0 also shows gameText[8] or gameText[7] after its label, depending
                        // on whether a unit stands on the cursor tile.
                        if (i % 8 == 0) {
                            if (engine.cellIndexAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1]) != -1) {
                                MainMidlet.smallFont.drawString(g, MainMidlet.gameText[8], 8 + MainMidlet.smallFont.measureWidth(MainMidlet.gameText[i % 8]) + MainMidlet.smallFont.gap, textY, 0);
                            } else {
                                MainMidlet.smallFont.drawString(g, MainMidlet.gameText[7], 8 + MainMidlet.smallFont.measureWidth(MainMidlet.gameText[i % 8]) + MainMidlet.smallFont.gap, textY, 0);
                            }
                        }

                        if (i % 8 == 7) {
                            // Entry 7 shows one of two texts chosen by MainMidlet.soundOn instead
                            // of its own label.
                            if (MainMidlet.soundOn) {
                                MainMidlet.smallFont.drawString(g, MainMidlet.gameText[21], 8, textY, 0);
                            } else {
                                MainMidlet.smallFont.drawString(g, MainMidlet.gameText[22], 8, textY, 0);
                            }
                        } else {
                            MainMidlet.smallFont.drawString(g, MainMidlet.gameText[i % 8], 8, textY, 0);
                            g.setColor(-16777216);
                            if (i % 8 == 5 && MainMidlet.currentLevel == 0) {
                                g.drawLine(8, textY - (MainMidlet.smallFont.lineHeight << 1), 88, textY - (MainMidlet.smallFont.lineHeight << 1));
                            }
                        }

                        // Rows are 12 px apart.
                        textY += 12;
                    }

                    // Two icon pieces from the first two clipOffsets records are placed beside the
                    // menu, their position chosen by frameOffset.
                    g.setClip(clipOffsets[4 + frameOffset] + 88, clipOffsets[5 + frameOffset] + leftHudY, clipOffsets[2], clipOffsets[3]);
                    g.drawImage(MainMidlet.iconsImage, clipOffsets[4 + frameOffset] + 88 - clipOffsets[0], clipOffsets[5 + frameOffset] + leftHudY - clipOffsets[1], 0);
                    g.setClip(clipOffsets[12 + frameOffset] + 3, clipOffsets[13 + frameOffset] + rightHudY, clipOffsets[10], clipOffsets[11]);
                    g.drawImage(MainMidlet.iconsImage, clipOffsets[12 + frameOffset] + 3 - clipOffsets[8], clipOffsets[13 + frameOffset] + rightHudY - clipOffsets[9], 0);
                    // The menu is drawn untranslated, so the map translation is applied only now,
                    // before the bars.
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    break;
                case 6:
                    // State 6 is the minimap: 5×5 pixels per tile, starting at the tile under the
                    // scroll offset (clamped to 0) and covering at most 24 columns and rows, cut
                    // at the map edge.
                    int startCol = PuzzleGame.scroll[0] >> 4;
                    int startRow = PuzzleGame.scroll[1] >> 4;
                    startCol = startCol < 0 ? 0 : startCol;
                    startRow = startRow < 0 ? 0 : startRow;
                    g.setColor(-64);
                    g.drawRect((PuzzleGame.cursorPos[0] - startCol) * 5 + mapOriginX, (PuzzleGame.cursorPos[1] - startRow) * 5 + mapOriginY, 5, 5);
                    this.drawPanel(g, mapOriginX - 4, mapOriginY - 4, mapPixelWidth + 8, mapPixelHeight + 8);
                    int endI = startCol + 24;
                    int endJ = startRow + 24;
                    endI = endI > MainMidlet.mapWidth ? MainMidlet.mapWidth : endI;
                    endJ = endJ > MainMidlet.mapHeight ? MainMidlet.mapHeight : endJ;
                    g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);

                    for (int i = startCol; i < endI; ++i) {
                        for (int j = startRow; j < endJ; ++j) {
                            int offset = j * MainMidlet.mapWidth + i;
                            // Each map tile has two bytes in mapData. In the first, bits 0-2 are
                            // the frame and bits 3-5 the tile set; the mini image is number
                            // set*8+frame in a grid 16 wide, so set 3, frame 5 gives 29, row 1,
                            // column 13.
                            int tileId = MainMidlet.mapData[offset << 1] & 7;
                            int imgIndex = (MainMidlet.mapData[offset << 1] >> 3 & 255 & 7) << 3;
                            imgIndex += tileId;
                            int row = imgIndex / 16;
                            int col = imgIndex % 16;
                            g.drawImage(MainMidlet.miniTiles[row][col], (i - startCol) * 5 + mapOriginX, (j - startRow) * 5 + mapOriginY, 0);
                        }
                    }

                    // A white 4×4 outline marks the cursor tile after the tiles are drawn, then
                    // the unit dots follow.
                    g.setColor(-1);
                    g.drawRect(mapOriginX + PuzzleGame.cursorPos[0] * 5 - startCol * 5, mapOriginY + PuzzleGame.cursorPos[1] * 5 - startRow * 5, 4, 4);
                    this.drawRadar(g, 0);
                    this.drawRadar(g, 1);
                    // The translate at the end lets the bars and icons below use the same
                    // conversion as the scrolled states.
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    break;
                case 7:
                    // State 7 draws the map, calls clampScrollToMap, switches to the minimap and
                    // returns at once, so this frame has no bars or corner icons.
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    this.drawMap(g);
                    engine.clampScrollToMap(PuzzleGame.scroll[0] << 4, PuzzleGame.scroll[1] << 4);
                    state = 6;
                    return;
                case 8:
                    // State 8 shows information on the cursor tile: a unit panel when a unit
                    // stands there, otherwise the map with a terrain panel.
                    if (engine.cellIndexAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1]) != -1) {
                        this.drawPanel(g, 0, 67, GameScreen.panelWidth, GameScreen.hudY);
                        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                        int slotKind;
                        // The boss area gives kind 8; otherwise the cell code of the enemy or
                        // player unit found there, with the index masked to its low 5 bits, is
                        // turned into a kind.
                        if (engine.insideBoss(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1])) {
                            slotKind = 8;
                        } else if (engine.hasEnemyUnit(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1])) {
                            slotKind = PuzzleGame.cellKind(MainMidlet.entityCells[engine.cellIndexAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1]) & 31]);
                        } else {
                            slotKind = PuzzleGame.cellKind(MainMidlet.playerCells[engine.cellIndexAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1]) & 31]);
                        }

                        GameScreen.drawInfoPanel(g, slotKind, false, 0);
                        g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    } else {
                        g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                        this.drawMap(g);
                        g.translate(PuzzleGame.scroll[0], PuzzleGame.scroll[1]);
                        g.setClip(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                        this.drawFrame(g, -PuzzleGame.scroll[0], -PuzzleGame.scroll[1] - 40);
                        // Terrain kind is set*8+frame from the tile's first mapData byte, the same
                        // number the minimap uses; mode 1 tells drawInfoPanel it is terrain.
                        int tileIdx = PuzzleGame.cursorPos[1] * MainMidlet.mapWidth + PuzzleGame.cursorPos[0];
                        int tileKind = MainMidlet.mapData[tileIdx << 1] & 7;
                        int tileType = (MainMidlet.mapData[tileIdx << 1] >> 3 & 255 & 7) << 3;
                        GameScreen.drawInfoPanel(g, (tileType += tileKind), false, 1);
                    }
                    break;
                case 9:
                    // State 9 draws the map once and switches to the menu state 5.
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    this.drawMap(g);
                    state = 5;
                    break;
                case 10:
                    // State 10 shows the current tutorial page over the map.
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], 128, 128);
                    this.drawTutorial(g);
                    break;
                case 11:
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    // State 11 draws one plain frame and returns to engine.savedState.
                    state = engine.savedState;
                    break;
                case 12:
                    // State 12 shows the current objective. It paints its own black bars before
                    // the text box so the box stays on top, which is why the bars after the switch
                    // skip state 12.
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(-g.getTranslateX(), -g.getTranslateY(), ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    g.setColor(-16777216);
                    g.fillRect(-g.getTranslateX(), -g.getTranslateY(), ScreenConfig.screenWidth, 16);
                    g.fillRect(-g.getTranslateX(), ScreenConfig.screenHeight - 16 - g.getTranslateY(), ScreenConfig.screenWidth, 16);
                    this.drawPulse(g, PuzzleGame.cursorPos[0] << 4, (PuzzleGame.cursorPos[1] << 4) + 16, true);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    this.drawObjective(g);
                    break;
                case 14:
                case 25:
                    // State 14 shows a red burst after a hit and state 25 a pale one; each lasts 1
                    // s.
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    if (state == 14) {
                        this.drawParticles(g, -65536, 0, 2);
                    } else {
                        this.drawParticles(g, -3342337, 0, 2);
                    }

                    // After 1 s both side counters are cleared. State 14 moves on to the damage
                    // number, 15. State 25 goes to the "+" display, 24, with stateTime restarted
                    // when an action is pending; otherwise it returns to state 1 with animState
                    // restored.
                    if (PuzzleGame.frameTime - stateTime > 1000L) {
                        stateTime = PuzzleGame.frameTime;
                        this.lastBlinkTime = PuzzleGame.frameTime;
                        engine.sideCounters[0] = 0;
                        engine.sideCounters[1] = 0;
                        if (state == 14) {
                            state = 15;
                        } else {
                            if (engine.hasPendingAction) {
                                engine.hasPendingAction = false;
                                stateTime = PuzzleGame.frameTime;
                                state = 24;
                                engine.nextState = 30;
                                break;
                            }

                            state = 1;
                            engine.animState = engine.savedSubState;
                            engine.nextState = 5;
                        }
                    }
                    break;
                case 15:
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    // The damage number starts just above the hit point and rises 1 px each time
                    // more than 20 ms have passed since the last rise.
                    MainMidlet.smallFont.drawString(g, String.valueOf(engine.damage), cursorX + 2, cursorY + 2 - 16 + MainMidlet.smallFont.lineHeight, 0);
                    if (PuzzleGame.frameTime - this.lastBlinkTime > 20L) {
                        this.lastBlinkTime = PuzzleGame.frameTime;
                        --cursorY;
                    }

                    if (PuzzleGame.frameTime - stateTime > 1000L) {
                        // After 1 s the hit unit's health is checked: enemy health on the player's
                        // turn, player health otherwise.
                        if (!(engine.playerTurn ? MainMidlet.entityHealth[PuzzleGame.lastSelected] > 0 : MainMidlet.playerHealth[PuzzleGame.lastSelected] > 0)) {
                            // A unit with no health left starts its fall 2 px right of its cell
                            // and 16 px higher, 32 px for the boss, and goes to state 17.
                            engine.pathFixX = originX + 2 << 10;
                            if (MainMidlet.bossId != 0 && engine.playerTurn && PuzzleGame.lastSelected == MainMidlet.entityCells.length - 1) {
                                engine.pathFixY = originY - 16 - 16 << 10;
                            } else {
                                engine.pathFixY = originY - 16 << 10;
                            }

                            state = 17;
                        } else {
                            state = 1;
                            // With a tile effect the turn flips first. The player side resumes
                            // with subState and nextState 5, the enemy with animState and
                            // nextState 6, and the engine mode is restored from savedMode.
                            if (engine.tileEffectActive) {
                                engine.playerTurn = !engine.playerTurn;
                            }

                            if (engine.playerTurn) {
                                engine.subState = engine.savedSubState;
                                engine.nextState = 5;
                            } else {
                                engine.animState = engine.savedSubState;
                                engine.nextState = 6;
                            }

                            engine.state = engine.savedMode;
                        }
                    }
                    break;
                case 16:
                    // Movement attack: the acting side's unit is drawn at the path position and
                    // the other side with labels.
                    this.drawScene(g, engine.playerTurn, !engine.playerTurn, 16, PuzzleGame.selectedIndex);
                    break;
                case 17:
                    // step is originY minus the path's y pixel: 16 when the fall starts, shrinking
                    // as the unit drops. It is also the clip height passed to drawScene, so the
                    // visible sprite's bottom stays on the cell's bottom edge and the unit seems
                    // to sink.
                    int step = originY + 16 - (engine.pathFixY >> 10) - 16;
                    if (this.stepFall(step)) {
                        // With a tile effect the turn flips first, and the branches swap which
                        // removal runs: removeCurrentItem versus removeItemAt(lastSelected). The
                        // continuing side goes to sub state 8 normally, or back to savedSubState
                        // with a tile effect.
                        if (engine.tileEffectActive) {
                            engine.playerTurn = !engine.playerTurn;
                        }

                        if (engine.playerTurn) {
                            if (engine.tileEffectActive) {
                                engine.removeCurrentItem();
                                engine.state = engine.savedMode;
                                state = 0;
                                engine.subState = engine.savedSubState;
                                engine.nextState = 5;
                            } else {
                                engine.removeItemAt(PuzzleGame.lastSelected);
                                engine.subState = 8;
                                engine.nextState = 5;
                            }
                        } else if (engine.tileEffectActive) {
                            engine.removeItemAt(PuzzleGame.lastSelected);
                            engine.animState = engine.savedSubState;
                            engine.nextState = 6;
                        } else {
                            engine.removeCurrentItem();
                            engine.animState = 8;
                            engine.nextState = 6;
                        }

                        engine.state = engine.savedMode;
                        state = 1;
                    } else {
                        this.drawScene(g, !engine.playerTurn, engine.playerTurn, step, PuzzleGame.lastSelected);
                    }
                    break;
                case 18:
                    // Projectile flight: the shot is a 3×3 square in colorBack with a one-pixel
                    // colorFore centre, and reaching the origin cell moves on to state 19.
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    this.drawParticles(g, colorBack, 0, 2);
                    g.setColor(colorBack);
                    g.fillRect(engine.pathFixX >> 10, engine.pathFixY >> 10, 3, 3);
                    g.setColor(colorFore);
                    g.fillRect((engine.pathFixX >> 10) + 1, (engine.pathFixY >> 10) + 1, 1, 1);
                    if (this.isOverTarget()) {
                        state = 19;
                        engine.nextState = 21;
                    }
                    break;
                case 19:
                    // Damage is subtracted from the hit side's health except when the player
                    // attacks while showGrid is set, or the engine is finished or has a pending
                    // action; health is clamped at 0.
                    if ((!engine.showGrid || !engine.playerTurn) && !engine.finished && !engine.hasPendingAction) {
                        engine.opposingHealth[PuzzleGame.lastSelected] -= (byte) engine.damage;
                        if (engine.opposingHealth[PuzzleGame.lastSelected] < 0) {
                            engine.opposingHealth[PuzzleGame.lastSelected] = 0;
                        }
                    }

                    // When finished, the burst is placed at the cursor tile instead of the hit
                    // point.
                    if (engine.finished) {
                        cursorX = (PuzzleGame.cursorPos[0] << 4) + 8;
                        cursorY = PuzzleGame.cursorPos[1] << 4;
                    }

                    // The burst position uses 7-bit fixed point, matching the shift by 7 in
                    // drawParticles.
                    PuzzleGame.initParticles(8, 90, 256, 30, 192, cursorX << 7, cursorY << 7, 0, 2, 85, 0, 2, 0);
                    stateTime = PuzzleGame.frameTime;
                    engine.nextState = 21;
                    state = 14;
                    // A finished or pending result uses the pale state 25 and clears finished, so
                    // the next pass through state 19 does not see it again.
                    if (engine.finished || engine.hasPendingAction) {
                        engine.finished = false;
                        state = 25;
                    }
                    break;
                case 20:
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    // State 20 draws the text box with gameText[16] over the map.
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], 128, 128);
                    this.drawFrame(g, 0, 0);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    drawText(g, MainMidlet.gameText[16], boxX + PuzzleGame.scroll[0], boxY + PuzzleGame.scroll[1], boxWidth - 2, boxHeight, 1, false);
                    break;
                case 22:
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    this.drawMap(g);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    // Every 400 ms the RGB part is shifted right 8 bits: red 0xFF0000 becomes
                    // green 0x00FF00, then blue 0x0000FF, then 0. Plain 0xFF000000 is reset to
                    // red, so the particles cycle red, green, blue.
                    if (PuzzleGame.frameTime - this.lastFlashTime > 400L) {
                        this.lastFlashTime = PuzzleGame.frameTime;
                        this.colorFore = (this.colorFore & 16777215) >> 8 | -16777216;
                    }

                    if (this.colorFore == -16777216) {
                        this.colorFore = -65536;
                    }

                    this.drawParticles(g, this.colorFore, 0, 2);
                    MainMidlet.smallFont.drawTextBox(g, MainMidlet.gameText[17], PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3);
                    // After 5 s the loop ends and the midlet moves to state 39 on level 17,
                    // otherwise to state 28.
                    if (PuzzleGame.frameTime - stateTime > 5000L) {
                        running = false;
                        if (MainMidlet.currentLevel == 17) {
                            MainMidlet.state = 39;
                        } else {
                            MainMidlet.state = 28;
                        }
                    }
                    break;
                case 23:
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    this.drawMap(g);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    MainMidlet.smallFont.drawTextBox(g, MainMidlet.gameText[18], PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3);
                    // Same 5 s display with gameText[18], after which the midlet goes to state 1.
                    if (PuzzleGame.frameTime - stateTime > 5000L) {
                        running = false;
                        MainMidlet.state = 1;
                    }
                    break;
                case 24:
                    this.drawScene(g, false, false, 16, PuzzleGame.selectedIndex);
                    g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                    MainMidlet.smallFont.drawString(g, "+" + engine.damage, cursorX, cursorY, 0);
                    // restart leaves stateTime at 0, so the 1 s timer here starts on the first
                    // frame drawn in this state.
                    if (stateTime == 0L) {
                        stateTime = PuzzleGame.frameTime;
                    }

                    if (PuzzleGame.frameTime - stateTime > 1000L) {
                        state = 1;
                        engine.animState = engine.savedSubState;
                        engine.nextState = 5;
                    }
                    break;
                case 26:
                    g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                    this.drawMap(g);
                    // State 26 shows gameText[19] in a box raised 16 px, with the marker icon.
                    this.drawFrame(g, 0, -16);
                    drawText(g, MainMidlet.gameText[19], boxX + PuzzleGame.scroll[0], boxY - 16 + PuzzleGame.scroll[1], boxWidth - 3, boxHeight - 8, 0, false);
                    this.drawMarker(g, -16);
                    break;
                case 27:
                    // Shows gameText[20] for 500 ms from stateTime, then returns to state 0 with
                    // engine.nextState 34.
                    if (PuzzleGame.frameTime - stateTime < 500L) {
                        g.translate(-PuzzleGame.scroll[0], -PuzzleGame.scroll[1]);
                        this.drawMap(g);
                        g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                        MainMidlet.smallFont.drawTextBox(g, MainMidlet.gameText[20], PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3);
                    } else {
                        state = 0;
                        engine.nextState = 34;
                    }
                    break;
            }
            // The clip and rectangles are given in screen space by undoing the current
            // translation; the top and bottom 16 px are covered in black, which is why map rows
            // are drawn 16 px down.
            if (state != 12) {
                g.setClip(-g.getTranslateX(), -g.getTranslateY(), ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                g.setColor(-16777216);
                g.fillRect(-g.getTranslateX(), -g.getTranslateY(), ScreenConfig.screenWidth, 16);
                g.fillRect(-g.getTranslateX(), ScreenConfig.screenHeight - 16 - g.getTranslateY(), ScreenConfig.screenWidth, 16);
            }

            // A corner icon is shown when the engine's subState is 10 or its state is 1 or 2;
            // otherwise a small marker appears in the text box on the player's turn in sub state 3
            // while the range is hidden.
            if (engine.subState == 10 || engine.state == 1 || engine.state == 2) {
                g.setClip(cornerX + PuzzleGame.scroll[0], cornerY + PuzzleGame.scroll[1], 12, 10);
                g.drawImage(MainMidlet.iconsImage, cornerX - 10 + PuzzleGame.scroll[0], cornerY - 12 + PuzzleGame.scroll[1], 0);
            } else if ((engine.subState == 3 || engine.subState == 10) && engine.playerTurn && !showRange) {
                g.setClip(boxX + markerX + PuzzleGame.scroll[0], boxY + markerY + PuzzleGame.scroll[1] + 5, 6, 4);
                g.drawImage(MainMidlet.iconsImage, boxX + markerX + PuzzleGame.scroll[0] - 65, boxY + markerY + 5 + PuzzleGame.scroll[1] - 9, 0);
            }

            // All translation is removed so the footer icon is placed in screen coordinates at
            // MenuCanvas.footerY.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, MenuCanvas.footerY, 13, 10);
            g.drawImage(MainMidlet.iconsImage, -45, MenuCanvas.footerY - 12, 0);
        }
    }

    public final void setState(int subX, int subY) {
        // Only subY is used, cast to a byte, so values above 127 become negative; stateTime
        // restarts from the current frame.
        state = (byte) subY;
        stateTime = PuzzleGame.frameTime;
    }

    public static final void restart() {
        // Enters the attack setup state with stateTime cleared, which state 24 treats as not
        // started.
        stateTime = 0L;
        state = 2;
    }

    public final void drawUnitSprite(Graphics g, int gameState, int arrayIndex, int width, int height) {
        // Draws a single unit at the shared path position: pixels of pathFixX/pathFixY clamped to
        // 0, plus the 16 px bar. gameState 0 reads the player arrays and 1 the enemy arrays;
        // selection is set only for these two values. Hidden enemies are skipped unless showHidden
        // is set.
        short[] map = engine.getCellCodes(gameState);
        boolean[] selection = null;
        boolean visible = true;
        switch (gameState) {
            case 0:
                map = MainMidlet.playerCells;
                selection = engine.playerHidden;
                break;
            case 1:
                map = MainMidlet.entityCells;
                selection = engine.enemyHidden;
                break;
            default:
        }

        short vertexIndex = map[arrayIndex];
        if (gameState == 1) {
            visible = selection[arrayIndex] && !engine.showHidden ? false : true;
        }

        if (visible) {
            int drawX = engine.pathFixX >> 10 >= 0 ? engine.pathFixX >> 10 : 0;
            int drawY = (engine.pathFixY >> 10 >= 0 ? engine.pathFixY >> 10 : 0) + 16;
            // The last enemy entry is the boss when bossId is non-zero. A living boss is clipped
            // to the full tile size; a boss with no health is drawn 16 px lower and clipped to
            // height, the value that shrinks during the fall.
            if (arrayIndex == selection.length - 1 && MainMidlet.bossId != 0 && gameState == 1) {
                g.setClip(drawX, drawY + (MainMidlet.entityHealth[selection.length - 1] > 0 ? 0 : 16), this.game.tileW, MainMidlet.entityHealth[selection.length - 1] > 0 ? this.game.tileH : height);
                g.drawImage(MainMidlet.bossImage, drawX, drawY + (MainMidlet.entityHealth[selection.length - 1] > 0 ? 0 : 16), 0);
            } else {
                g.setClip(drawX, drawY, width, height);
                // Sprite lookup: of the code's low 6 bits, bits 3-5 pick the 16 px column and bits
                // 0-2 the row. Code 26 gives (26>>3)*16 = 48 across and (26&7)*16 = 32 down.
                g.drawImage(MainMidlet.kekosImage, drawX - ((vertexIndex & 63) >> 3 << 4), drawY - ((vertexIndex & 63 & 7) << 4), 0);
            }
        }

    }

    public final void drawUnits(Graphics g, int type, int callIndex) {
        // Draws every unit of one side except callIndex, which the caller draws at its animated
        // position. Player units are lifted by engine.tick pixels; enemies are not lifted, and
        // hidden enemies are skipped unless showHidden. Codes -1 and -2 are never drawn.
        short[] map = engine.getCellCodes(type);
        boolean[] selection = null;
        short code;
        switch(type) {
            case 0:
                map = MainMidlet.playerCells;
                selection = engine.playerHidden;
                break;
            case 1:
                map = MainMidlet.entityCells;
                selection = engine.enemyHidden;
                break;
            default:
        }

        int count = map.length;

        for(int i = 0; i < count; ++i) {
            code = map[i];
            boolean show = true;
            if (i != callIndex) {
                int cellOff = engine.tick;
                if (type == 1) {
                    show = selection[i] && !engine.showHidden ? false : true;
                    cellOff = 0;
                }

                if (map[i] == -2) {
                    show = false;
                }

                if (code != -1 && show) {
                    int drawX = engine.cellPixelX(i, type);
                    int drawY = engine.cellPixelY(i, type) + 16 - cellOff;
                    // Same boss rule as drawUnitSprite: the last enemy entry uses bossImage
                    // clipped to the midlet's tile size.
                    if (i == count - 1 && MainMidlet.bossId != 0 && type == 1) {
                        g.setClip(drawX, drawY, this.game.tileW, this.game.tileH);
                        g.drawImage(MainMidlet.bossImage, drawX, drawY, 0);
                    } else {
                        g.setClip(drawX, drawY, 16 , 16 );
                        g.drawImage(MainMidlet.kekosImage, drawX - ((code & 63) >> 3 << 4), drawY - ((code & 63 & 7) << 4), 0);
                    }
                }
            }
        }

    }

    public final void drawPulse(Graphics g, int offsetX, int offsetY, boolean active) {
        // Draws four corner pieces around a cell at offsetX/offsetY. Corner n reads the record at
        // byte 8n: the clip uses the chosen placement offset and the size in bytes 2-3, and the
        // image is shifted back by the source offset in bytes 0-1 so only that piece shows. When
        // active is false nothing is drawn and frameOffset stays.
        if (active) {
            long now = PuzzleGame.frameTime;

            for(int corner = 0; corner < 4; ++corner) {
                int base = corner << 3;
                g.setClip(this.clipOffsets[4 + base + this.frameOffset] + offsetX, this.clipOffsets[5 + base + this.frameOffset] + offsetY, this.clipOffsets[base + 2], this.clipOffsets[base + 3]);
                g.drawImage(MainMidlet.iconsImage, this.clipOffsets[4 + base + this.frameOffset] + offsetX - this.clipOffsets[base], this.clipOffsets[5 + base + this.frameOffset] + offsetY - this.clipOffsets[base + 1], 0);
            }

            // Every 500 ms frameOffset flips between 0 and 2, moving each piece to its other
            // placement pair.
            if (now - this.lastFlashTime > 500L) {
                this.lastFlashTime = PuzzleGame.frameTime;
                this.frameOffset = this.frameOffset == 0 ? 2 : 0;
            }
        }

    }

    public final void drawCursor(Graphics g) {
        // Draws nothing unless active. savedPos gets a pulse only while rangeFlag is set; the
        // cursor itself is drawn according to cursorMode.
        if (active) {
            int cursorPx = PuzzleGame.cursorPos[0] << 4;
            int cursorPy = (PuzzleGame.cursorPos[1] << 4) + 16;
            this.drawPulse(g, engine.savedPos[0] << 4, (engine.savedPos[1] << 4) + 16, rangeFlag);
            switch (cursorMode) {
                case -2:
                    this.drawPulse(g, cursorPx, cursorPy, true);
                    return;
                case 2:
                case 9:
                    // In modes 2 and 9, a cursor inside the move range blinks between the two
                    // modes every 500 ms and shows the range value under the tile.
                    if (engine.moveRangeAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1]) > -1 && !hidden) {
                        if (PuzzleGame.frameTime - this.lastBlinkTime > 500L) {
                            this.lastBlinkTime = PuzzleGame.frameTime;
                            cursorMode = cursorMode == 2 ? 9 : 2;
                        }

                        g.setClip(cursorPx, cursorPy, MainMidlet.mappingData[(cursorMode << 2) + 2], MainMidlet.mappingData[(cursorMode << 2) + 3]);
                        g.drawImage(MainMidlet.iconsImage, cursorPx - MainMidlet.mappingData[cursorMode << 2], cursorPy - MainMidlet.mappingData[(cursorMode << 2) + 1], 0);
                        g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
                        MainMidlet.smallFont.drawString(g, String.valueOf(engine.moveRangeAt(PuzzleGame.cursorPos[0], PuzzleGame.cursorPos[1])), cursorPx + 16 - 4, cursorPy + 16, 0);
                        return;
                    }

                    // Outside the range, or when hidden, a fixed 12×12 icon is drawn, taken a
                    // further 10 and 12 px into the icon sheet.
                    g.setClip(cursorPx, cursorPy, 12, 12);
                    g.drawImage(MainMidlet.iconsImage, cursorPx - MainMidlet.mappingData[cursorMode << 2] - 10, cursorPy - MainMidlet.mappingData[(cursorMode << 2) + 1] - 12, 0);
                    return;
                case 3:
                    break;
                case 6:
                    // Mode 6 switches to the hidden icon when movePoints is below nibble 3 of the
                    // current type's charTable record; hidden stays set until layoutMap clears it.
                    if (PuzzleGame.movePoints < MainMidlet.readNibble(MainMidlet.charTable, PuzzleGame.currentType * 10 + 3)) {
                        hidden = true;
                    }
                    break;
                case 11:
                    break;
                default:
                    return;
            }

            // Only modes 3, 6 and 11 reach here; any other mode has already returned.
            if (hidden) {
                g.setClip(cursorPx, cursorPy, 12, 12);
                g.drawImage(MainMidlet.iconsImage, cursorPx - 10, cursorPy - 12, 0);
            } else {
                // The visible cursor sits 8 px lower and jumps 2 px right and up every 500 ms.
                cursorPy += 8;
                if (PuzzleGame.frameTime - this.lastBlinkTime > 500L) {
                    this.lastBlinkTime = PuzzleGame.frameTime;
                    cursorOffsetX = cursorOffsetX == 0 ? 2 : 0;
                    cursorOffsetY = cursorOffsetY == 0 ? 2 : 0;
                }

                g.setClip(cursorPx + cursorOffsetX, cursorPy - cursorOffsetY, MainMidlet.mappingData[(cursorMode << 2) + 2], MainMidlet.mappingData[(cursorMode << 2) + 3]);
                g.drawImage(MainMidlet.iconsImage, cursorPx + cursorOffsetX - MainMidlet.mappingData[cursorMode << 2], cursorPy - cursorOffsetY - MainMidlet.mappingData[(cursorMode << 2) + 1], 0);
            }
        }

    }

    // Particle records are six values each; the first two are fixed-point x and y.
    public static final void drawParticles(Graphics g, int color, int index, int size) {
        // Each particle becomes a size×size square at its position shifted down 7 bits; a null
        // array draws nothing. particleIndex is left set to index afterwards.
        PuzzleGame.particleIndex = index;
        if (PuzzleGame.particleData[PuzzleGame.particleIndex] != null) {

            g.setColor(color);

            int count = PuzzleGame.particleData[PuzzleGame.particleIndex].length / 6;
            for (int i = 0; i < count; i++) {
                g.fillRect(PuzzleGame.particleData[PuzzleGame.particleIndex][ i*6 ]>>7, PuzzleGame.particleData[PuzzleGame.particleIndex][ i*6 +1 ]>>7, size, size);
            }
        }
    }

    public final void drawPanel(Graphics g, int x, int y, int w, int h) {
        // Light orange fill with a dark red inner outline one pixel narrower and a pale outer
        // outline one pixel larger on each side.
        g.setColor(-13210);
        g.fillRect(x, y, w, h);
        g.setColor(-10092544);
        g.drawRect(x, y, w - 1, h);
        g.setColor(-52);
        g.drawRect(x - 1, y - 1, w + 1, h + 2);
    }

    public final void drawFrame(Graphics g, int sx, int sy) {
        // Draws the text box frame at sx/sy relative to the scrolled view: the fill at boxX/boxY,
        // border strips at the bottom (textY) and top, and vertical strips at the left and right
        // edges. Each strip helper sets its own clip, replacing the one set here.
        g.setClip(PuzzleGame.scroll[0] + sx, PuzzleGame.scroll[1] + sy, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        g.setColor(-13210);
        g.fillRect(PuzzleGame.scroll[0] + boxX + sx, PuzzleGame.scroll[1] + boxY + sy, boxWidth, boxHeight);
        this.drawHorizontalTiles(g, textY + sy, 4, sx);
        this.drawVerticalTiles(g, 0 + sx, 0, sy);
        this.drawVerticalTiles(g, -4 + sx + viewWidth, 4, sy);
        this.drawHorizontalTiles(g, 0 + sy, 0, sx);
    }

    public static final void drawText(Graphics g, char[] text, int posX, int posY, int areaWidth, int areaHeight, int alignment, boolean center) {
        // Wraps the text once and keeps the result in static fields; later calls draw from that
        // cache, so wrappedLines must be set to null before a different text is shown.
        // visibleLines is areaHeight / (lineHeight + lineSpacing) + 1: areaHeight 37, lineHeight 8
        // and spacing 2 give 3 + 1 = 4.
        if (wrappedLines == null) {
            visibleLines = areaHeight / (MainMidlet.smallFont.lineHeight + MainMidlet.smallFont.lineSpacing) + 1;
            if (visibleLines <= 0) {
                return;
            }

            wrappedLines = MainMidlet.smallFont.wrapText(text, areaWidth);
            scrollPos = 0;
            // maxScroll is negative when the text has fewer lines than fit; scrollPages counts
            // whole pages only.
            maxScroll = wrappedLines.length - visibleLines;
            scrollPages = wrappedLines.length / visibleLines;
        }

        g.setClip(posX, posY, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        int offsetY = 0;
        // With center set and text shorter than the area, the block moves down by half the free
        // height; this offset uses lineHeight without the spacing.
        if (center && areaHeight > wrappedLines.length * (MainMidlet.smallFont.lineHeight + MainMidlet.smallFont.lineSpacing)) {
            offsetY = (areaHeight >> 1) - (wrappedLines.length * MainMidlet.smallFont.lineHeight >> 1);
        }

        // Draws visibleLines lines starting at scrollPos, with the clip starting at posX/posY and
        // extending a full screen size.
        MainMidlet.smallFont.drawWrapped(g, text, wrappedLines, posX, posY + offsetY, areaWidth, alignment, scrollPos, visibleLines);
    }

    public final void drawHorizontalTiles(Graphics g, int offsetY, int offsetX, int x) {
        // Draws colCount border pieces 32 px wide starting at x, clipping the piece that would
        // pass listWidth to listWidth % 32. On a 128 px screen listWidth is 122 and colCount 4:
        // pieces start at 0, 32, 64 and 96, the last clipped to 26 px. offsetX shifts the image up
        // to pick a 4 px strip.
        int startX = x;

        for(int i = 0; i < colCount; ++i) {
            int clipW;
            if (panelX + 2 + x - startX + 32 > panelX + 2 + listWidth) {
                clipW = listWidth % 32;
            } else {
                clipW = 32;
            }

            g.setClip(PuzzleGame.scroll[0] + panelX + x + 2, PuzzleGame.scroll[1] + panelY + offsetY, clipW, 4);
            g.drawImage(MainMidlet.borderHImage, PuzzleGame.scroll[0] + panelX + x + 2, PuzzleGame.scroll[1] + panelY + offsetY - offsetX, 0);
            x += 32;
        }

    }

    public final void drawVerticalTiles(Graphics g, int offsetX, int offsetY, int clipY) {
        // Vertical version: rowCount pieces of 15 px from clipY, the one passing listHeight
        // clipped to listHeight % 15; offsetY shifts the image left to pick a 4 px column. With
        // listHeight 45 and clipY 0, three full pieces fit exactly.
        for(int i = 0; i < rowCount; ++i) {
            int clipH;
            if (panelY + 3 + clipY + 15 > panelY + 3 + listHeight) {
                clipH = listHeight % 15;
            } else {
                clipH = 15;
            }

            g.setClip(PuzzleGame.scroll[0] + panelX + offsetX, PuzzleGame.scroll[1] + panelY + 3 + clipY, 4, clipH);
            g.drawImage(MainMidlet.borderVImage, PuzzleGame.scroll[0] + panelX + offsetX - offsetY, PuzzleGame.scroll[1] + panelY + 3 - 0 + clipY, 0);
            clipY += 15;
        }

    }

    public final void drawMarker(Graphics g, int offset) {
        // Draws a 6×4 icon at the box's bottom-right marker position, moved vertically by offset
        // like the box.
        g.setClip(boxX + markerX + PuzzleGame.scroll[0], boxY + offset + markerY + PuzzleGame.scroll[1], 6, 4);
        g.drawImage(MainMidlet.iconsImage, boxX + markerX + PuzzleGame.scroll[0] - 65, boxY + offset + markerY + PuzzleGame.scroll[1] - 9, 0);
    }

    public final void drawTutorial(Graphics g) {
        // Shows the current tutorial page in a box raised 16 px, with the marker in its corner.
        int offset = -16;
        this.drawFrame(g, 0, offset);
        g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);
        drawText(g, MainMidlet.tutorialText[PuzzleGame.tutorialPage], boxX + PuzzleGame.scroll[0], boxY + offset + PuzzleGame.scroll[1], boxWidth - 2, boxHeight - 8, 0, false);
        this.drawMarker(g, offset);
    }

    // Moves the text box up when the given position lies inside it.
    public final int scrollOffset(int value, int range, int start) {
        // On a 128 px tall screen a position inside the box moves it up by 60 px.
        return value >= start && value <= start + range ? -((ScreenConfig.screenHeight >> 1) - 4) : 0;
    }

    public final void updateStep() {
        // Recomputes the acting unit's position and sets each step to point from it toward origin:
        // -1 when it is right of or below origin, 1 when left of or above, 0 when level. When it
        // is left of origin, cursorX is moved to originX.
        int globalX = engine.cellPixelX(PuzzleGame.selectedIndex, engine.playerTurn ? 0 : 1);
        int globalY = engine.cellPixelY(PuzzleGame.selectedIndex, engine.playerTurn ? 0 : 1) + 16;
        this.stepX = 0;
        this.stepY = 0;
        if (globalX - originX > 0) {
            this.stepX = -1;
        }

        if (globalX - originX < 0) {
            this.stepX = 1;
            cursorX = originX;
        }

        if (globalY - originY > 0) {
            this.stepY = -1;
        }

        if (globalY - originY < 0) {
            this.stepY = 1;
        }

    }

    public final void drawObjective(Graphics g) {
        int offset = 0;
        // Objective types 1, 2 and 6 check the objective tile's row and type 3 the boss cell; if
        // that row falls inside the box, scrollOffset raises the box so the target stays visible.
        switch (this.game.objectiveTypes[PuzzleGame.objectiveIndex]) {
            case 1:
            case 2:
            case 6:
                offset = this.scrollOffset((this.game.objectivePos[(PuzzleGame.objectiveIndex << 1) + 1] << 4) + 16 + 16, boxHeight, boxY + PuzzleGame.scroll[1]);
                break;
            case 3:
                offset = this.scrollOffset(engine.cellPixelY(MainMidlet.entityCells.length - 1, 1) + 16 + 16, boxHeight, boxY + PuzzleGame.scroll[1]);
        }

        // The text is gameText[type+9]; its first character is overwritten in the shared array
        // with objectiveDigit before drawing.
        int textIndex = this.game.objectiveTypes[PuzzleGame.objectiveIndex] + 9;
        this.drawFrame(g, 0, offset);
        this.drawMarker(g, offset);
        MainMidlet.gameText[textIndex][0] = PuzzleGame.objectiveDigit;
        drawText(g, MainMidlet.gameText[textIndex], boxX + PuzzleGame.scroll[0], boxY + offset + PuzzleGame.scroll[1], boxWidth - 3, boxHeight, 0, false);

        // Types 2, 4 and 6 also show a unit icon centred in the space left below the text. This
        // reads wrappedLines, so it relies on drawText having just filled the cache. The icon is
        // column value%4 and row value/4 of kekosImage, 16 px each: value 6 gives column 2, row 1.
        switch (this.game.objectiveTypes[PuzzleGame.objectiveIndex]) {
            case 2:
            case 4:
            case 6:
                int textHeight = wrappedLines.length * (MainMidlet.smallFont.lineHeight + MainMidlet.smallFont.lineSpacing);
                int freeHeight = boxHeight - textHeight;
                int iconX = titleX + PuzzleGame.scroll[0];
                int iconY = boxY + textHeight + (freeHeight >> 1) + PuzzleGame.scroll[1] - 16 + 4;
                g.setClip(iconX, iconY + offset, 16, 16);
                int imageX = iconX - (this.game.objectiveValues[PuzzleGame.objectiveIndex] % 4 << 4);
                int imageY = iconY - (this.game.objectiveValues[PuzzleGame.objectiveIndex] / 4 << 4);
                g.drawImage(MainMidlet.kekosImage, imageX, imageY + offset, 0);
        }

    }

    public final void drawUnitLabels(Graphics g, int type) {
        // Draws each visible unit of one side with its health number below it, small font for side
        // 0 and red font for side 1, and a small badge when engine.cellData for that unit is
        // positive. Player units bob by engine.tick pixels unless their visited flag is set;
        // enemies never bob.
        boolean[] selection = null;
        boolean[] doneFlags = null;
        byte[] counts = null;
        BitmapFont font = null;
        short[] map = null;
        switch (type) {
            case 0:
                font = MainMidlet.smallFont;
                map = MainMidlet.playerCells;
                selection = engine.playerHidden;
                doneFlags = engine.visited;
                counts = MainMidlet.playerHealth;
                break;
            case 1:
                font = MainMidlet.redFont;
                map = MainMidlet.entityCells;
                selection = engine.enemyHidden;
                doneFlags = engine.enemyActed;
                counts = MainMidlet.entityHealth;
            default:
        }

        int count = map.length;

        for (int i = 0; i < count; ++i) {
            short code = map[i];
            boolean show = true;
            int lift = engine.tick;
            int cellX;
            if (type == 1 || map[i] == -2) {
                show = selection[i] && !engine.showHidden ? false : true;
                lift = 0;
            }

            if (type == 0 && doneFlags != null && doneFlags[i]) {
                lift = 0;
            }

            if (code != -1 && show) {
                cellX = engine.cellPixelX(i, type);
                int cellY = engine.cellPixelY(i, type) + 16;
                int labelX = cellX;
                // The health label sits at the cell's bottom edge and moves with the lift; the
                // badge stays at the unlifted top, 8 px in.
                int labelY = cellY + 16-lift;
                int badgeX = cellX;
                int badgeY = cellY;
                cellY = cellY - lift;
                if (i == count - 1 && MainMidlet.bossId != 0 && type == 1) {
                    g.setClip(cellX, cellY, this.game.tileW, this.game.tileH);
                    g.drawImage(MainMidlet.bossImage, cellX, cellY, 0);
                    font.drawString(g, String.valueOf(counts[i]), labelX, labelY, 0);
                } else {
                    g.setClip(cellX, cellY, 16, 16);
                    g.drawImage(MainMidlet.kekosImage, cellX - ((code & 63) >> 3 << 4), cellY - ((code & 63 & 7) << 4), 0);
                    font.drawString(g, String.valueOf(counts[i]), labelX, labelY, 0);
                }

                if (engine.cellData[type][i] > 0) {
                    g.setClip(badgeX + 8, badgeY, 6, 6);
                    g.drawImage(MainMidlet.iconsImage, badgeX + 8 - 65, badgeY - 16, 0);
                }
            }
        }

    }

    public final void drawGrid(Graphics g) {
        // Drawn only while showRange is set and a move range exists. moveRange is stored row by
        // row starting at engine.mapOriginX/mapOriginY in tiles; each entry above -1 gets a blue
        // 16 px outline.
        if (showRange && PuzzleGame.moveRange != null) {
            int originCol = engine.mapOriginX;
            int originRow = engine.mapOriginY;
            g.setColor(-16776961);
            g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);

            for (int i = originRow; i < PuzzleGame.moveRange.length + originRow; ++i) {
                for (int j = originCol; j < PuzzleGame.moveRange[0].length + originCol; ++j) {
                    if (PuzzleGame.moveRange[i - originRow][j - originCol] > -1) {
                        g.drawRect(j * 16, i * 16 + 16, 16, 16);
                    }
                }
            }

            // If enough steps remain for the current type (nibble 3 of its charTable record), red
            // squares mark attack cells around the selected player unit: 12 offsets from
            // moveOffsets, or the first 4 when nibble 5 is 0.
            if (engine.stepsLeft >= MainMidlet.readNibble(MainMidlet.charTable, PuzzleGame.currentType * 10 + 3)) {
                int baseX = engine.cellPixelX(PuzzleGame.selectedIndex, 0);
                int baseY = engine.cellPixelY(PuzzleGame.selectedIndex, 0);
                byte rangeCount = 12;
                if (MainMidlet.readNibble(MainMidlet.charTable, PuzzleGame.currentType * 10 + 5) == 0) {
                    rangeCount = 4;
                }

                g.setColor(-65536);

                for (int k = 0; k < rangeCount; ++k) {
                    g.drawRect(baseX + (engine.moveOffsets[k << 1] << 4), baseY + (engine.moveOffsets[(k << 1) + 1] << 4) + 16, 16, 16);
                }
            }
        }

    }

    public final void drawRadar(Graphics g, int type) {
        // Marks units on the minimap as 4×4 squares, white for players and red for enemies, at 5
        // px per tile from the first scrolled tile; hidden enemies are left out here even when
        // showHidden is set.
        g.setClip(this.mapOriginX, this.mapOriginY, this.mapPixelWidth, this.mapPixelHeight);
        int firstCol = PuzzleGame.scroll[0] >> 4;
        int firstRow = PuzzleGame.scroll[1] >> 4;
        boolean[] selection = null;
        int color = -1;
        short[] map = null;
        switch(type) {
            case 0:
                map = MainMidlet.playerCells;
                selection = engine.playerHidden;
                color = -1;
                break;
            case 1:
                map = MainMidlet.entityCells;
                selection = engine.enemyHidden;
                color = -65536;
                break;
            default:
        }

        int count = map.length;

        for(int i = 0; i < count; ++i) {
            short code = map[i];
            boolean show = true;
            if (type == 1) {
                show = !selection[i];
            }

            if (code != -1 && show) {
                int col = engine.cellPixelX(i, type) >> 4;
                int row = engine.cellPixelY(i, type) >> 4;
                g.setColor(color);
                g.fillRect((col - firstCol) * 5 + this.mapOriginX + 1, (row - firstRow) * 5 + this.mapOriginY + 1, 4, 4);
            }
        }

    }

    public final void drawMap(Graphics g) {
        // Draws the visible tiles: tileCols columns and 6 rows from the tile under the scroll
        // offset, one more in each direction whose scrollActive flag is set, cut at the map size.
        // Each tile goes at column×16 and row×16+16, below the top bar.
        int startColumn = PuzzleGame.scroll[0] >> 4;
        int startRow = PuzzleGame.scroll[1] >> 4;
        int endColumn = startColumn + MainMidlet.tileCols + (PuzzleGame.scrollActive[0] ? 1 : 0);
        int endRow = startRow + 6 + (PuzzleGame.scrollActive[1] ? 1 : 0);
        if (endColumn > MainMidlet.mapWidth) {
            endColumn = MainMidlet.mapWidth;
        }

        if (endRow > MainMidlet.mapHeight) {
            endRow = MainMidlet.mapHeight;
        }

        g.setClip(PuzzleGame.scroll[0], PuzzleGame.scroll[1], ScreenConfig.screenWidth, ScreenConfig.screenHeight);

        for(int i = startRow; i < endRow; ++i) {
            for(int j = startColumn; j < endColumn; ++j) {
                int tileIndex = i * MainMidlet.mapWidth + j;
                // First byte of a tile: bits 0-2 frame, bits 3-5 tile set, bits 6-7 transform;
                // bits 0-1 of the second byte mark an animated tile.
                int transform = MainMidlet.mapData[tileIndex << 1] >> 6 & 255 & 3;
                int frame = MainMidlet.mapData[tileIndex << 1] & 7;
                int tileSet = MainMidlet.mapData[tileIndex << 1] >> 3 & 255 & 7;
                // Animated tiles alternate between two frames
                if ((MainMidlet.mapData[(tileIndex << 1) + 1] & 3) != 0) {
                    // frameTime>>7 changes every 128 ms, so an animated tile alternates between
                    // frame and frame+1.
                    frame = (int)(frame + (PuzzleGame.frameTime >> 7 & 1L));
                }

                // Stored transform codes become MIDP Sprite constants: 1 to TRANS_ROT90 (5), 2 to
                // TRANS_ROT180 (3), 3 to TRANS_ROT270 (6). Anchor 20 is TOP|LEFT.
                switch(transform) {
                    case 1:
                        transform = 5;
                        break;
                    case 2:
                        transform = 3;
                        break;
                    case 3:
                        transform = 6;
                    default:
                }

                if (transform != 0) {
                    g.drawRegion(MainMidlet.tileImages[tileSet][frame], 0, 0, 16, 16, transform, j * 16, i * 16 + 16, 20);
                } else {
                    g.drawImage(MainMidlet.tileImages[tileSet][frame], j * 16, i * 16 + 16, 0);
                }
            }
        }

    }

    public final void startGame() {
        // Marks the game as running, puts the cursor into pulse mode -2 and the menu cursor on its
        // first entry.
        running = true;
        cursorMode = -2;
        MainMidlet.gameWorld.menuCursor = 0;
    }

    public final void layoutMap() {
        // Minimap size is the map at 5 px per tile, capped at the screen width and at the screen
        // height minus both 16 px bars, then centred. A map wider than the screen loses 4 px on
        // each side: 30 columns on a 128 px screen give 150 > 128, so width 128 becomes 120
        // starting at x 4. The height inset applies only when the map is taller than the full
        // screen.
        this.mapPixelWidth = ScreenConfig.screenWidth < MainMidlet.mapWidth * 5 ? ScreenConfig.screenWidth : MainMidlet.mapWidth * 5;
        this.mapPixelHeight = ScreenConfig.screenHeight - 16 - 16 < MainMidlet.mapHeight * 5 ? ScreenConfig.screenHeight - 16 - 16 : MainMidlet.mapHeight * 5;
        this.mapOriginX = (ScreenConfig.screenWidth >> 1) - (this.mapPixelWidth >> 1);
        this.mapOriginY = (ScreenConfig.screenHeight >> 1) - (this.mapPixelHeight >> 1);
        if (MainMidlet.mapWidth * 5 > ScreenConfig.screenWidth) {
            this.mapOriginX += 4;
            this.mapPixelWidth -= 8;
        }

        if (MainMidlet.mapHeight * 5 > ScreenConfig.screenHeight) {
            this.mapOriginY += 4;
            this.mapPixelHeight -= 8;
        }

        // Also clears the cursor's hidden and range flags.
        hidden = false;
        rangeFlag = false;
    }

    public final void keyPressed(int keyCode) {
        // Key events are only forwarded to the shared MultiTapInput.
        this.keys.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        this.keys.release(keyCode);
    }

    public final void runLoop() {
        // Main loop, run on the calling thread until running becomes false, which states 22 and 23
        // in paint set.
        this.repaint();
        running = true;
        this.keys.reset();
        engine.setFrameTime(System.currentTimeMillis());
        lastTick = PuzzleGame.frameTime;

        while (running) {
            engine.setFrameTime(System.currentTimeMillis());

            // Fixed 20 ms logic steps
            while (lastTick < PuzzleGame.frameTime) {
                engine.tickAndUpdate();
                lastTick += 20L;
            }

            this.repaint();
            // serviceRepaints waits until the pending paint has run, so the state changes paint
            // makes are in place before the next ticks.
            this.serviceRepaints();

            try {
                // A short sleep gives other threads time to run; an interrupt is ignored.
                Thread.sleep(8L);
            } catch (InterruptedException e) {
            }
        }

        // Clears any key state still held when the loop ends.
        this.keys.reset();
    }
}
