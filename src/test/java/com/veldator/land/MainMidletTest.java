/*
 * Checks two static helpers of MainMidlet against hand-worked cases: one reads 4-bit values out of
 * a byte array, the other moves a list selection by key. The device starts once for the whole
 * class.
 */
package com.veldator.land;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import support.Game;

public class MainMidletTest {
    @BeforeClass
    public static void startDevice() {
        Game.start(true);
    }

    @Test
    public void readNibbleTakesTheLowNibbleForEvenIndexes() {
        // 0xA5 reads as 5 then 10 and 0x3C as 12 then 3, so each byte holds two values with its
        // low half first. Index 4 lies past both bytes, and the test expects 1 there.
        byte[] data = {(byte) 0xA5, 0x3C};
        assertEquals(5, MainMidlet.readNibble(data, 0));
        assertEquals(10, MainMidlet.readNibble(data, 1));
        assertEquals(12, MainMidlet.readNibble(data, 2));
        assertEquals(3, MainMidlet.readNibble(data, 3));
        assertEquals(1, MainMidlet.readNibble(data, 4));
    }

    @Test
    public void moveSelectionWrapsOnlyWhenAsked() {
        // Keys 5 and '2' step back, and 6 and '8' step forward. Key 3 leaves the selection where
        // it was. With wrap off, the ends of the four entries hold.
        assertEquals(3, MainMidlet.moveSelection(4, 0, 5, true));
        assertEquals(0, MainMidlet.moveSelection(4, 3, Canvas.KEY_NUM8, true));
        assertEquals(0, MainMidlet.moveSelection(4, 0, Canvas.KEY_NUM2, false));
        assertEquals(3, MainMidlet.moveSelection(4, 3, 6, false));
        assertEquals(2, MainMidlet.moveSelection(4, 1, 6, false));
        assertEquals(1, MainMidlet.moveSelection(4, 1, 3, true));
    }
}
