package unnamed;

// Where the soft key icons stand: the back icon bottom right, both on the bottom row.
public final class SoftKeys {
    public static final int confirmX = ScreenConfig.screenWidth - 12 - 2;
    public static final int confirmY = MenuCanvas.footerY;
    public static final int backY = MenuCanvas.footerY;
}
