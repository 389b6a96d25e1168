package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The first screen: a plain fill (the studio's art is missing), shown for a moment.
public final class SplashScreen extends Canvas {
    public SplashScreen() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, ScreenConfig.screenWidth, ScreenConfig.screenHeight);
    }

    public void run() {
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
        }
    }
}
