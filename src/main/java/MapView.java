import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The base tile layer of the field map. {@link #refresh} renders the tiles under the camera
 * into {@link #image}, which paint draws at {@link #x}, {@link #y} before the actors and the
 * overlay layer.
 *
 * <p>The image is one tile larger than the screen each way and starts on a tile boundary, so x
 * and y are the camera's remainder within a tile. Tiles are cut from
 * {@code GameScreen.backgroundImage} as drawTileMap cuts the overlay: id 0 is empty, id n is
 * sheet tile n-1, counted row by row.
 */
public final class MapView {
    /** The rendered base layer. */
    Image image;
    /** Screen position of image, 0 or negative while the camera is. */
    int x, y;
    /** Tile size in pixels. */
    private int tileWidth, tileHeight;

    /**
     * Makes the view for tiles of the given size; the screen size must be known.
     *
     * @param tileWidth  tile width in pixels
     * @param tileHeight tile height in pixels
     */
    public MapView(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        image = Image.createImage((GameScreen2.screenWidth / tileWidth + 1) * tileWidth,
                (GameScreen2.screenHeight / tileHeight + 1) * tileHeight);
    }

    /**
     * Renders the tiles seen by the camera into image and sets x and y.
     *
     * @param tiles base layer, indexed [column][row]
     * @param camX  camera x, the negated scroll position
     * @param camY  camera y, the negated scroll position
     */
    public void refresh(byte[][] tiles, int camX, int camY) {
        // The first column and row on screen, e.g. camX -40 gives column 2 and x -8.
        int startCol = -camX / tileWidth;
        int startRow = -camY / tileHeight;
        x = camX + startCol * tileWidth;
        y = camY + startRow * tileHeight;

        Graphics g = image.getGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        g.setColor(0);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (GameScreen.backgroundImage == null) {
            return;
        }
        int tilesPerRow = GameScreen.backgroundImage.getWidth() / tileWidth;

        for (int row = 0; row < image.getHeight() / tileHeight; row++) {
            int k = startRow + row;
            if (k < 0 || k >= tiles[0].length) {
                continue;
            }
            for (int col = 0; col < image.getWidth() / tileWidth; col++) {
                int i = startCol + col;
                if (i < 0 || i >= tiles.length) {
                    continue;
                }
                int tileId = tiles[i][k];
                if (tileId != 0) {
                    // One cell is clipped and the whole sheet drawn shifted so only tile
                    // tileId-1 shows.
                    int px = col * tileWidth;
                    int py = row * tileHeight;
                    g.setClip(px, py, tileWidth, tileHeight);
                    g.drawImage(GameScreen.backgroundImage,
                            px - ((tileId - 1) % tilesPerRow) * tileWidth,
                            py - ((tileId - 1) / tilesPerRow) * tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
