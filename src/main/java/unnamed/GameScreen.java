/*
 * A full-screen canvas that runs its own blocking loop for two kinds of screen. State 0 is a menu
 * where the player spends a budget to raise or lower per-row counts, each row bounded by a
 * minimum, a maximum and a cost. Every other state shows a text panel that grows out of an
 * animated footer; state 6 then reveals a title image with two particle sets moving across it.
 * runLoop repeatedly repaints and polls input until running turns false, and paint advances the
 * phase machine while it draws. setState must run before runLoop so that phase, timers and
 * positions start from zero.
 */
package unnamed;

import com.veldator.land.MainMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas
{
	/**
	 * Vertical offset that puts the bottom of the frame buffer image on the bottom edge of the
	 * screen.
	 */
	public static final int bgY = ScreenConfig.screenHeight - MainMidlet.frameHeight;
	public static final int fullWidth = ScreenConfig.screenWidth;
	public static final int barWidth = ScreenConfig.screenWidth;
	public static final int boardWidth = fullWidth;
	public static final int panelWidth = ScreenConfig.screenWidth;
	public static final int hudY = ScreenConfig.screenHeight - 83;
	public static final int iconX = ScreenConfig.screenWidth - 12 - 2;
	public static final int iconY = ScreenConfig.screenHeight - 13;
	public static final int bottomIconY = ScreenConfig.screenHeight - 9 - 2;
	public static final int textX = (ScreenConfig.screenWidth >> 1) + 20;
	public static final int centerX = (ScreenConfig.screenWidth >> 1) + (ScreenConfig.screenWidth >> 2);
	public static final int sliderWidth = ScreenConfig.screenWidth / 6;
	public static final int footerY = ScreenConfig.screenHeight - 27;
	/**
	 * Furthest x the footer sprite reaches while walking in phase 1, and where it rests
	 * afterwards.
	 */
	public static final int maxGridCount = (ScreenConfig.screenWidth >> 2) - 14;
	public static final int panelInnerWidth = ScreenConfig.screenWidth - 8;
	/**
	 * Panel height leaves room for the 27 px footer strip and the margins; the panel itself starts
	 * at y = 4.
	 */
	public static final int panelInnerHeight = ScreenConfig.screenHeight - 27 - 6 - 4;
	public static final int panelX = (ScreenConfig.screenWidth >> 1) - (panelInnerWidth >> 1);
	public static final int arrowX = (ScreenConfig.screenWidth >> 1) - 5;
	public static final int arrowX2 = (ScreenConfig.screenWidth >> 1) - 5;
	/**
	 * Y of the lower scroll arrow, just inside the bottom of the panel.
	 */
	public static final int arrowY = 4 + panelInnerHeight - 8 + 7;
	public static final int halfHeight = ScreenConfig.screenHeight >> 1;
	public static final int listStartY = (ScreenConfig.screenHeight >> 1) - (halfHeight >> 1);
	public boolean running = true;
	public MainMidlet game;
	public short state = 0;
	public int selected = 0;
	public int scrollRow = 0;
	public int scrollDir = 1;
	public int scrollOffset = 0;
	public int phase = 0;
	public long lastTime = 0L;
	public int frameToggle = 0;
	/**
	 * currentX places the footer sprite, currentWidth is its clip width and currentShift is its x
	 * offset inside storyImage, so together they pick one frame: 0..29, 29..54 or 54..75.
	 */
	public int currentX = 0;
	public int currentWidth = 29;
	public int currentShift = 0;
	/**
	 * Grow in phase 3 to open the panel; animHeight is reused in phases 6 to 8 as the height of
	 * the title reveal.
	 */
	public int animWidth;
	public int animHeight;
	public int slideY = 0;
	public char[] text;
	public long animTime;
	/**
	 * Last move times for moveSparks: timeA for particle set 1, timeB for set 0.
	 */
	public long timeA;
	public long timeB;
	public boolean showInfo = false;
	public boolean showConfirm = false;

	/**
	 * Sets the panel text; confirm shows the confirm soft key and makes the select key choose the
	 * next game state.
	 */
	public final void setText( char[] newText, boolean confirm )
	{
		this.text = newText;
		this.showConfirm = confirm;
	}

	public GameScreen( int initialState, MainMidlet game )
	{
		// setState runs after game is assigned, because state 0 calls game.buildFrameBuffer.
		super.setFullScreenMode( true );
		this.game = game;
		this.state = (short)initialState;
		this.setState( initialState );
	}

	public final void setState( int newState )
	{
		this.state = (short)newState;
		switch( newState )
		{
			// The old frame buffer is released and collected before a new one is built, so both
			// never need to be held at once.
			case 0:
				MainMidlet.frameBuffer = null;
				System.gc();
				this.game.buildFrameBuffer();
				break;
			case 6:
				this.phase = 0;
				this.lastTime = 0L;
				this.currentX = 0;
				this.frameToggle = 0;
				this.text = MainMidlet.menuText[24];
				break;
			default:
				this.phase = 0;
				this.lastTime = 0L;
				this.currentX = 0;
				this.frameToggle = 0;
		}

		// Re-arms the loop so the same screen can be run again after a previous runLoop ended.
		this.running = true;
	}

	public final void paint( Graphics g )
	{
		// After the loop ends, only a message box on a black screen is drawn; runLoop's final
		// repaint shows it.
		if( !this.running )
		{
			g.setColor( 0 );
			g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
			g.fillRect( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
			MainMidlet.smallFont.drawTextBox( g, MainMidlet.commonText[11], 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight, 3 );
			return;
		}
		else
		{
			switch( this.state )
			{
				case 0:
					g.setColor( -13434880 );
					g.fillRect( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
					// The info panel replaces the whole list while it is toggled on.
					if( this.showInfo )
						drawInfoPanel( g, this.selected, true, 0 );
					else
					{
						g.drawImage( MainMidlet.frameBuffer, 0, bgY, 0 );
						drawBar( g, 0, 0, ScreenConfig.screenWidth, 25 );
						g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
						MainMidlet.smallFont.drawTextBox( g, MainMidlet.menuText[8], 10, 0, ScreenConfig.screenWidth, 25, 2 );
						byte starY = 43;
						byte nameY = 42;
						byte costY = 46;
						int slotY = 36;
						// kekosImage is a sheet of 16 px cells, 4 per row; for example, scrollRow
						// 5 gives column 1 and row 1, so the sheet is drawn 16 px left and 16 px
						// up.
						int iconCol = this.scrollRow % 4;
						int iconRow = this.scrollRow / 4;

						// Exactly three rows are shown, starting at scrollRow and spaced 28 px
						// apart.
						for( int row = this.scrollRow; row < this.scrollRow + 3; ++row )
						{
							g.setClip( 12, slotY, 30, 20 );
							g.setColor( -3368704 );
							g.fillRect( 12, slotY, 30, 20 );
							g.setClip( 13, slotY + 2, 16, 16 );
							g.drawImage( MainMidlet.kekosImage, 13 - ( iconCol << 4 ), slotY + 2 - ( iconRow << 4 ), 0 );
							g.setClip( 30, costY, 10, 13 );
							g.drawImage( MainMidlet.iconsMenuImage, 23, costY - 13, 0 );
							// menuRecords holds three bytes per row: minimum, maximum and cost;
							// index row*3+2 is the cost.
							MainMidlet.smallFont.drawString( g, String.valueOf( this.game.menuRecords[row * 3 + 2] ), 34, costY + 10, 0 );
							// A marker appears when the row is free or its count already reaches
							// the maximum.
							if( this.game.menuRecords[row * 3 + 2] == 0 || MainMidlet.menuCounts[row] >= this.game.menuRecords[row * 3 + 1] )
							{
								g.setClip( 34, costY + 10 - 8, 7, 8 );
								g.drawImage( MainMidlet.iconsMenuImage, 6, costY + 10 - 15 - 8, 0 );
							}

							g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
							MainMidlet.smallFont.drawString( g, String.valueOf( MainMidlet.menuCounts[row] ), 54, costY + 7, 0 );

							// One pip per unit of the row's count, each 5 px to the right of the
							// last.
							for( int pip = 0; pip < MainMidlet.menuCounts[row]; ++pip )
							{
								g.setClip( 70 + 5 * pip, starY, 7, 11 );
								g.drawImage( MainMidlet.iconsMenuImage, 70 + 5 * pip - 0, starY - 12, 0 );
							}

							g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
							MainMidlet.smallFont.drawString( g, MainMidlet.commonText[0 + row], 45, nameY, 0 );
							// The icon cell steps along the sheet in the same way as the row
							// index, wrapping after 4 columns.
							++iconCol;
							if( iconCol >= 4 )
							{
								iconCol = 0;
								++iconRow;
							}

							slotY += 28;
							starY += 28;
							nameY += 28;
							costY += 28;
						}

						g.setClip( centerX, 5, 10, 13 );
						g.drawImage( MainMidlet.iconsMenuImage, centerX - 7, -8, 0 );
						g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
						MainMidlet.smallFont.drawTextBox( g, String.valueOf( this.game.budget ), textX, 0, ScreenConfig.screenWidth, 25, 2 );
						// Cursor y is relative to the visible window; for example, selected 7 with
						// scrollRow 5 gives 36 + 2*28 = 92.
						int cursorY = 36 + ( this.selected - this.scrollRow ) * 28;
						g.setClip( 11, cursorY - 1, 33, 23 );
						g.setColor( 16711680 );
						g.drawRect( 12, cursorY, 30, 20 );
						cursorY = 45 + ( this.selected - this.scrollRow ) * 28;
						g.setClip( 46, cursorY, 6, 9 );
						g.drawImage( MainMidlet.iconsMenuImage, 29, cursorY - 14, 0 );
						g.setClip( 63, cursorY, 6, 9 );
						g.drawImage( MainMidlet.iconsMenuImage, 41, cursorY - 14, 0 );
						// The two scroll arrows bob in opposite directions by scrollOffset, which
						// updateAnimation keeps in 0..3.
						g.setClip( 20, 24 + this.scrollOffset, 11, 8 );
						g.drawImage( MainMidlet.iconsMenuImage, -4, 24 + this.scrollOffset - 0, 0 );
						g.setClip( 20, 111 - this.scrollOffset, 11, 8 );
						g.drawImage( MainMidlet.iconsMenuImage, -4, 104 - this.scrollOffset - 0, 0 );
						g.setClip( iconX, iconY, 12, 12 );
						g.drawImage( MainMidlet.iconsMenuImage, iconX - 0, iconY - 0, 0 );
						g.setClip( 3, bottomIconY, 13, 12 );
						g.drawImage( MainMidlet.iconsImage, -42, bottomIconY - 12, 0 );
					}
					break;
				default:
					g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
					g.setColor( 0 );
					g.fillRect( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
					// Intro phases: 0 sets up, 1 walks the footer sprite, 2 parks it, 3 grows the
					// panel, 4 shows the text, and 5 to 8 (state 6 only, entered from input)
					// reveal the title, run the sparks and slide the title up.
					switch( this.phase )
					{
						case 0:
							// Clearing the wrapped lines makes the text be wrapped again for this
							// screen.
							GameCanvas.wrappedLines = null;
							PuzzleGame.initParticles( 15, 180, 256, 10, 192, 0, PuzzleGame.initialScrollX, 0, 2, 99, 0, 2, 0 );
							PuzzleGame.initParticles( 15, 360, 256, 10, 192, PuzzleGame.viewOriginX, PuzzleGame.viewOriginY, 0, 2, 99, 0, 2, 1 );
							this.lastTime = System.currentTimeMillis();
							g.setColor( 0 );
							// Only state 6 plays the footer walk; the other states jump straight
							// to the parked frame.
							if( this.state == 6 )
								this.phase = 1;
							else
								this.phase = 2;
							break;
						case 1:
							// Every 300 ms the sprite swaps between two frames and moves 1 px
							// right; once past maxGridCount it switches to the third frame and
							// stops.
							if( System.currentTimeMillis() - this.lastTime > 300L )
							{
								this.frameToggle = ( this.frameToggle + 1 ) % 2;
								if( this.frameToggle == 0 )
								{
									this.currentShift = 0;
									this.currentWidth = 29;
								}
								else
								{
									this.currentShift = 29;
									this.currentWidth = 25;
								}

								this.lastTime = System.currentTimeMillis();
								if( ( this.currentX += 1 ) > maxGridCount )
								{
									this.currentShift = 54;
									this.currentWidth = 21;
									this.phase = 2;
									this.currentX = maxGridCount;
								}
							}
							break;
						case 2:
							this.currentShift = 54;
							this.currentWidth = 21;
							this.currentX = maxGridCount;
							// Resets the panel size to zero so phase 3 opens it from the centre.
							this.lastTime = this.animWidth = this.animHeight = 0;
							this.phase = 3;
							break;
						case 3:
							g.setColor( 0 );
							g.fillRect( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
							this.animTime = System.currentTimeMillis();
							// Width and height each grow by 4 per frame and clamp at the panel
							// size; the box stays centred on the panel's middle.
							if( ( this.animWidth += 4 ) >= panelInnerWidth )
								this.animWidth = panelInnerWidth;

							if( ( this.animHeight += 4 ) >= panelInnerHeight )
								this.animHeight = panelInnerHeight;

							fillRoundedBox( g, panelX + ( panelInnerWidth >> 1 ) - ( this.animWidth >> 1 ), 4 + ( panelInnerHeight >> 1 ) - ( this.animHeight >> 1 ), this.animWidth, this.animHeight, -1, -16777216 );
							// Text is shown only once both sizes are complete.
							if( this.animHeight == panelInnerHeight && this.animWidth == panelInnerWidth )
								this.phase = 4;
							break;
						case 4:
							// Arc from the footer sprite up to the bottom middle of the panel,
							// drawn before the panel so the panel covers its upper part.
							fillEllipse( g, this.currentX + ( this.currentWidth >> 1 ) + ( this.currentWidth >> 2 ), footerY + 6, panelX + ( panelInnerWidth >> 1 ), 4 + panelInnerHeight - 10, true, -1, 20 );
							fillRoundedBox( g, panelX, 4, panelInnerWidth, panelInnerHeight, -1, -16777216 );
							GameCanvas.drawText( g, this.text, panelX + 5, 12, panelInnerWidth - 5 - 6, panelInnerHeight - 16, 1, true );
							if( GameCanvas.scrollPages > 0 )
							{
								g.setClip( arrowX, 2, 11, 8 );
								g.drawImage( MainMidlet.iconsMenuImage, arrowX - 24, 2, 0 );
								g.setClip( arrowX2, arrowY - 1, 11, 8 );
								g.drawImage( MainMidlet.iconsMenuImage, arrowX2 - 24, arrowY - 8 - 0, 0 );
							}
							break;
						case 5:
							this.lastTime = System.currentTimeMillis();
							this.animHeight = 0;
							this.slideY = listStartY;
							this.phase = 6;
							break;
						case 6:
							// Phase 6 grows animHeight by one line for each paint that comes more
							// than 5 ms after the last step, clipping the title to a band centred
							// in it, so the image opens from its middle outward.
							g.setClip( 0, 0, 200, 200 );
							if( System.currentTimeMillis() - this.lastTime > 5L )
							{
								this.lastTime = this.animTime = System.currentTimeMillis();
								++this.animHeight;
							}

							if( this.animHeight >= panelInnerHeight )
							{
								this.animTime = System.currentTimeMillis();
								this.animHeight = panelInnerHeight;
								// Once the title is fully open, the sparks run in phase 8.
								this.phase = 8;
							}

							g.setClip( 0, this.slideY + ( panelInnerHeight >> 1 ) - ( this.animHeight >> 1 ), ScreenConfig.screenWidth, this.animHeight );
							g.drawImage( MainMidlet.titleImage, 0, this.slideY, 0 );
							break;
						case 7:
							// Phase 7 slides the title up one pixel per tick; reaching y 0 ends
							// the loop.
							if( System.currentTimeMillis() - this.lastTime > 5L )
							{
								this.lastTime = this.animTime = System.currentTimeMillis();
								--this.slideY;
							}

							if( this.slideY <= 0 )
							{
								this.running = false;
								this.slideY = 0;
							}

							g.setClip( 0, this.slideY, ScreenConfig.screenWidth, this.animHeight );
							g.drawImage( MainMidlet.titleImage, 0, this.slideY, 0 );
							break;
						case 8:
							// Sparks run until set 1 has moved far enough, then the slide-up
							// starts.
							if( this.sparksCrossed() )
							{
								this.animTime = System.currentTimeMillis();
								this.phase = 7;
							}

							g.setClip( 0, this.slideY, ScreenConfig.screenWidth, this.animHeight );
							g.drawImage( MainMidlet.titleImage, 0, this.slideY, 0 );
							g.setClip( 0, this.slideY, ScreenConfig.screenWidth, this.animHeight );
							g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
							GameCanvas.drawParticles( g, -330105, 0, 2 );
							GameCanvas.drawParticles( g, -330105, 1, 2 );
					}

					// The footer sprite, soft keys and corner icon are drawn only during the panel
					// phases 0 to 4; title phases return here and skip the final clip reset.
					if( this.phase < 5 && this.phase > -1 )
					{
						if( this.phase < 5 )
						{
							g.setClip( this.currentX, ScreenConfig.screenHeight - 27, this.currentWidth, 27 );
							g.drawImage( MainMidlet.storyImage, this.currentX - this.currentShift, ScreenConfig.screenHeight - 27, 0 );
							drawSoftKeys( g, this.showConfirm );
							if( MainMidlet.introRunning )
							{
								g.setClip( GameCanvas.cornerX, GameCanvas.cornerY, 12, 10 );
								g.drawImage( MainMidlet.iconsImage, GameCanvas.cornerX - 10, GameCanvas.cornerY - 12, 0 );
							}
						}
					}
					else
						return;
			}
		}

		g.setClip( 0, 0, 200, 200 );
	}

	public final void fillEllipse( Graphics g, int x1, int y1, int x2, int y2, boolean filled, int color, int arcAngle )
	{
		// (x1, y1) is the centre and the box reaches out to (x2, y2); for example, x1 30 and x2 60
		// give width 60 with its left edge at 0. The arc starts at 30 degrees and sweeps arcAngle
		// degrees.
		int width = Math.abs( x1 - x2 ) << 1;
		int height = Math.abs( y1 - y2 ) << 1;
		g.setColor( color );
		g.fillArc( x1 - ( width >> 1 ), y1 - ( height >> 1 ), width, height, 30, arcAngle );
		g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
	}

	public final void fillRoundedBox( Graphics g, int x, int y, int width, int height, int borderColor, int fillColor )
	{
		g.setColor( borderColor );
		// The border is a rounded box 1 px larger on every side, with the fill drawn over it.
		g.fillRoundRect( x - 1, y - 1, width + 2, height + 2, 10, 10 );
		g.setColor( fillColor );
		g.fillRoundRect( x, y, width, height, 10, 10 );
	}

	public final boolean sparksCrossed()
	{
		// particleParams keeps 7 fractional bits, so this checks whether the whole-number part of
		// entry 4 of set 1 has reached zero or below.
		return PuzzleGame.particleParams[1][4] >> 7 <= 0;
	}

	/**
	 * Each call selects a particle set through the shared particleIndex, then moves its entry 4 by
	 * delta whole units once per sliderWidth ms; on a 240 px wide screen that is every 40 ms.
	 */
	public final void moveSparks( int index, int delta )
	{
		PuzzleGame.particleIndex = index;
		// Set 1 keeps its own tick time apart from set 0, so the two sets do not throttle each
		// other.
		long lastTick = index == 1 ? this.timeA : this.timeB;
		// Applies the change at most once per sliderWidth milliseconds
		if( System.currentTimeMillis() - lastTick > sliderWidth )
		{
			lastTick = System.currentTimeMillis();
			PuzzleGame.particleParams[PuzzleGame.particleIndex][4] += delta << 7;
		}

		if( index == 1 )
			this.timeA = lastTick;
		else
			this.timeB = lastTick;
	}

	public static final void drawSoftKeys( Graphics g, boolean show )
	{
		// The back icon is always drawn; the confirm icon appears only when requested.
		if( show )
		{
			g.setClip( SoftKeys.confirmX, SoftKeys.confirmY, 13, 12 );
			g.drawImage( MainMidlet.iconsImage, SoftKeys.confirmX - MainMidlet.iconFrames[40], SoftKeys.confirmY - MainMidlet.iconFrames[41], 0 );
		}

		g.setClip( 0, SoftKeys.backY, 13, 10 );
		g.drawImage( MainMidlet.iconsImage, -45, SoftKeys.backY - 12, 0 );
	}

	public static final void drawInfoPanel( Graphics g, int slot, boolean withBackground, int mode )
	{
		int textShift = 0;
		byte[] stats;
		int stride;
		int orderOffset;
		// Mode 0 reads 10-byte records from charTable; mode 1 reads 8-byte records from tileDefs
		// and uses statOrder from index 9 on.
		if( mode == 0 )
		{
			stats = MainMidlet.charTable;
			stride = 10;
			orderOffset = 0;
		}
		else
		{
			stats = MainMidlet.tileDefs;
			stride = 8;
			orderOffset = 9;
		}

		int iconCol = slot % 4;
		int iconRow = slot / 4;
		if( withBackground )
		{
			g.drawImage( MainMidlet.frameBuffer, 0, 12, 0 );
			drawBar( g, 0, 83, barWidth, 44 );
		}
		else if( mode == 0 )
		{
			textShift = -8;
			g.setColor( 0 );
			g.fillRect( 0, 0, boardWidth, 72 );
		}

		if( mode == 1 )
		{
			g.setClip( 12, 34, 16, 16 );
			g.drawImage( MainMidlet.tileImages[slot / 8][slot % 8], 12, 34, 0 );
		}
		else
		{
			g.setClip( 12, 34, 16, 16 );
			g.drawImage( MainMidlet.kekosImage, 12 - ( iconCol << 4 ), 34 - ( iconRow << 4 ), 0 );
		}

		if( mode == 0 )
		{
			g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
			MainMidlet.smallFont.drawTextBox( g, MainMidlet.commonText[0 + slot], 0, 2, ScreenConfig.screenWidth, 40, 1 );
			// Last character of the line shows the value as a digit
			MainMidlet.commonText[8][MainMidlet.commonText[8].length - 1] = (char)( MainMidlet.readNibble( MainMidlet.charTable, slot * 10 + 3 ) + 48 );
			MainMidlet.smallFont.drawString( g, MainMidlet.commonText[8], 17, 95 + textShift, 0 );
		}

		// Only slots 4 and 5 get an extra line, taken from commonText[9] and [10].
		if( slot >= 4 && slot <= 5 && mode == 0 )
			MainMidlet.smallFont.drawString( g, MainMidlet.commonText[9 + slot - 4], 17, 107 + textShift, 0 );

		g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
		int statIndex = 0;
		int frame = 0;

		// statIconPositions holds x,y pairs and iconFrames holds four values per frame (source x,
		// source y, width, height); all items but the last three show an icon with a value, and
		// the last three show only the icon.
		for( int item = 0; item < MainMidlet.statIconPositions.length >> 1; ++item )
		{
			// In mode 1, item 1 is skipped and items 0 and 2 sit 6 px lower instead of 2.
			int yShift = mode == 1 && ( item == 0 || item == 2 ) ? 6 : 2;
			g.setClip( MainMidlet.statIconPositions[item << 1], MainMidlet.statIconPositions[( item << 1 ) + 1] + yShift, MainMidlet.iconFrames[frame + 2], MainMidlet.iconFrames[frame + 3] );
			if( item < ( MainMidlet.statIconPositions.length >> 1 ) - 3 && ( mode != 1 || item != 1 ) )
			{
				g.drawImage( MainMidlet.iconsImage, MainMidlet.statIconPositions[item << 1] - MainMidlet.iconFrames[frame], MainMidlet.statIconPositions[( item << 1 ) + 1] - MainMidlet.iconFrames[frame + 1] + yShift, 0 );
				g.setClip( 0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight );
				MainMidlet.smallFont.drawString( g, String.valueOf( MainMidlet.readNibble( stats, slot * stride + PuzzleGame.statOrder[statIndex + orderOffset] ) ), MainMidlet.statIconPositions[item << 1] + 1 + MainMidlet.iconFrames[frame + 2],
						MainMidlet.statIconPositions[( item << 1 ) + 1] + 10 + yShift, 0 );
			}
			else if( mode != 1 || item != 1 )
			{
				g.drawImage( MainMidlet.iconsImage, MainMidlet.statIconPositions[item << 1] - MainMidlet.iconFrames[frame], MainMidlet.statIconPositions[( item << 1 ) + 1] - MainMidlet.iconFrames[frame + 1] + yShift, 0 );
			}

			// statIndex also advances for skipped items, so each item keeps its own statOrder
			// entry.
			++statIndex;
			// Frame stepping: with 8 pairs, items 0 to 7 use frames 0, 4, 12, 16, 20, 28, 28, 28.
			if( item == ( MainMidlet.statIconPositions.length >> 1 ) - 7 )
				frame = 12;
			else if( item >= ( MainMidlet.statIconPositions.length >> 1 ) - 4 )
				frame = 28;
			else
				frame += 4;
		}

		g.setClip( iconX, bottomIconY, 12, 12 );
		g.drawImage( MainMidlet.iconsImage, iconX - MainMidlet.iconFrames[40], bottomIconY - MainMidlet.iconFrames[41], 0 );
	}

	public static final void drawBar( Graphics g, int x, int y, int width, int height )
	{
		// The bar is built from three bands of barImage: a 5 px top cap, repeated 6 px middles and
		// a 5 px bottom cap; a height of 25 gives 2 middles, with the cap at y+17.
		g.setClip( x, y + 0, width, 5 );
		g.drawImage( MainMidlet.barImage, x, y, 0 );
		int middleCount = ( height - 5 - 5 ) / 6;
		int partY = 0;

		for( int part = 0; part < middleCount; ++part )
		{
			partY = y + 5 + part * 6;
			g.setClip( x, partY, width, 6 );
			g.drawImage( MainMidlet.barImage, x, partY - 5, 0 );
		}

		partY += 6;
		g.setClip( x, partY, width, 5 );
		g.drawImage( MainMidlet.barImage, x, partY - 5 - 6, 0 );
	}

	/**
	 * Blocks the calling thread at about 20 ms per pass until input or the animation clears
	 * running, then repaints once more to show the closing message.
	 */
	public final void runLoop()
	{
		switch( this.state )
		{
			case 0:
				while( this.running )
				{
					// Only the menu state animates its scroll arrows.
					this.updateAnimation();
					this.repaint();
					this.serviceRepaints();
					this.handleInput();

					try
					{
						Thread.sleep( 20L );
					}
					catch( InterruptedException e )
					{
					}
				}
				break;
			case 5:
				while( this.running )
				{
					this.repaint();
					this.serviceRepaints();
					this.handleInput();

					try
					{
						Thread.sleep( 20L );
					}
					catch( InterruptedException e )
					{
					}
				}
				break;
			default:
				while( this.running )
				{
					this.repaint();
					this.serviceRepaints();
					this.handleInput();
					switch( this.phase )
					{
						// The particles and sparks move only while phase 8 is being shown.
						case 8:
							PuzzleGame.updateParticles( System.currentTimeMillis(), 0 );
							PuzzleGame.updateParticles( System.currentTimeMillis(), 1 );
							this.moveSparks( 0, 1 );
							this.moveSparks( 1, -1 );
					}

					try
					{
						Thread.sleep( 20L );
					}
					catch( InterruptedException e )
					{
					}
				}

				// The intro flag is cleared only when a non-menu screen finishes.
				MainMidlet.introRunning = false;
		}

		this.repaint();
		this.serviceRepaints();
	}

	public final void keyPressed( int keyCode )
	{
		// Keys are only queued here; handleInput drains them on the loop thread so all state
		// changes happen there.
		MainMidlet.textInput.press( keyCode );
	}

	public final void updateAnimation()
	{
		// Every 60 ms scrollOffset moves one step and reverses at 0 and at 3.
		if( System.currentTimeMillis() - this.animTime > 60L )
		{
			this.animTime = System.currentTimeMillis();
			if( ( this.scrollOffset += this.scrollDir ) < 0 )
			{
				this.scrollOffset = 0;
				this.scrollDir = 1;
			}
			else if( this.scrollOffset > 3 )
			{
				this.scrollOffset = 3;
				this.scrollDir = -1;
			}
		}
	}

	public final void handleInput()
	{
		int key = MainMidlet.textInput.nextKey();
		// While input reports something pending, the key becomes -500, which no case label
		// matches.
		if( MainMidlet.textInput.pending != 0 )
			key = -500;
		switch( this.state )
		{
			case 0:
				switch( key )
				{
					case 0:
					case 2:
					case KEY_NUM5:
						// Leaves the menu for game state 1, unless the game is already in that
						// state.
						if( MainMidlet.state != 1 )
						{
							MainMidlet.state = 1;
							this.running = false;
							return;
						}
						break;
					// Toggles the info panel for the selected row.
					case 1:
						if( this.showInfo )
						{
							this.showInfo = false;
							return;
						}

						this.showInfo = true;
						return;
					case 3:
					case KEY_NUM4:
						byte lowered;
						// Lowering below the row's minimum keeps the minimum and refunds nothing;
						// otherwise the cost is refunded. For example, with minimum 1, count 1 and
						// cost 2 nothing changes.
						if( ( lowered = ( byte )( MainMidlet.menuCounts[this.selected] - 1 ) ) < this.game.menuRecords[this.selected * 3 + 0] )
							lowered = this.game.menuRecords[this.selected * 3 + 0];
						else
							this.game.budget += this.game.menuRecords[this.selected * 3 + 2];

						// Row 5 at zero turns hasExtraPath off; raising it turns it back on.
						if( this.selected == 5 && lowered == 0 )
							this.game.hasExtraPath = false;

						MainMidlet.menuCounts[this.selected] = lowered;
						return;
					case 4:
					case KEY_NUM6:
						byte raised = ( byte )( MainMidlet.menuCounts[this.selected] + 1 );
						int remaining = this.game.budget - this.game.menuRecords[this.selected * 3 + 2];
						// Above the maximum the count is clamped without charge; otherwise it
						// rises only if the budget stays at zero or more. For example, budget 5,
						// cost 2 and count 3 of 4 leave count 4 and budget 3.
						if( raised > this.game.menuRecords[this.selected * 3 + 1] )
						{
							raised = this.game.menuRecords[this.selected * 3 + 1];
							MainMidlet.menuCounts[this.selected] = raised;
							return;
						}

						if( remaining >= 0 )
						{
							this.game.budget = ( byte )remaining;
							if( this.selected == 5 && raised != 0 )
								this.game.hasExtraPath = true;

							MainMidlet.menuCounts[this.selected] = raised;
							return;
						}
						break;
					default:
						// Moves among 8 entries, then shifts the three-row window one row at a
						// time so the selection stays visible.
						this.selected = MainMidlet.moveSelection( 8, this.selected, key, false );
						GameCanvas.wrappedLines = null;
						if( this.selected >= this.scrollRow + 3 && this.scrollRow < this.game.menuRecords.length )
							++this.scrollRow;

						if( this.selected < this.scrollRow )
							--this.scrollRow;
				}
				break;
			default:
				switch( key )
				{
					case 0:
					case 2:
					case KEY_NUM5:
						// Select first skips the footer walk, then in state 6 starts the title
						// reveal with music; otherwise it ends the screen, choosing the next game
						// state by this state when confirm is shown.
						if( this.phase <= 1 )
						{
							this.phase = 2;
							return;
						}
						else if( this.phase <= 4 && this.state == 6 )
						{
							if( MainMidlet.soundOn )
								SoundManager.getInstance().play( MainMidlet.menuMusicId, false, false );

							this.phase = 5;
							return;
						}
						else if( this.showConfirm )
						{
							if( this.state == 1 )
								MainMidlet.state = 34;
							else if( this.state == 3 )
							{
								MainMidlet.menuAction = -2;
								MainMidlet.downloadedLevel = true;
								MainMidlet.state = 35;
							}
							else
								MainMidlet.state = 2;

							this.running = false;
							return;
						}

						this.running = false;
						return;
					case 1:
						// In state 6, back returns to game state 1; elsewhere back does something
						// only when confirm is shown, sending states 1 and 3 to game state 1 and
						// all others to 24.
						if( this.state == 6 )
						{
							if( MainMidlet.soundOn )
								SoundManager.getInstance().play( MainMidlet.menuMusicId, false, false );

							MainMidlet.state = 1;
							this.running = false;
							return;
						}

						if( this.showConfirm )
						{
							if( this.state == 1 )
								MainMidlet.menuAction = -2;
							else if( this.state == 3 )
								MainMidlet.menuAction = -2;

							if( this.state == 1 )
								MainMidlet.state = 1;
							else if( this.state == 3 )
								MainMidlet.state = 1;
							else
								MainMidlet.state = 24;

							this.running = false;
						}

						return;
					case 3:
					case 5:
					case KEY_NUM2:
						// Scrolling works only while the text panel is up and wrapped; the
						// position clamps at 0.
						if( this.phase < 5 && GameCanvas.wrappedLines != null )
						{
							--GameCanvas.scrollPos;
							if( GameCanvas.scrollPos < 0 )
							{
								GameCanvas.scrollPos = 0;
								return;
							}
						}
						return;
					case 4:
					case 6:
					case KEY_NUM8:
						if( this.phase < 5 && GameCanvas.wrappedLines != null )
						{
							++GameCanvas.scrollPos;
							// Down stops at the last line, and in state 6 at the end of the paged
							// text, where reaching the end also starts the title reveal.
							if( ( GameCanvas.scrollPos >= GameCanvas.scrollPages * GameCanvas.visibleLines && this.state == 6 ) || GameCanvas.scrollPos >= GameCanvas.wrappedLines.length )
							{
								--GameCanvas.scrollPos;
								if( this.state == 6 )
								{
									this.phase = 5;
									if( MainMidlet.soundOn )
									{
										SoundManager.getInstance().play( MainMidlet.menuMusicId, false, false );
										return;
									}
								}
							}
						}
				}
		}
	}
}
