import javax.microedition.m3g.Image2D;

public final class SpriteData {

	public int cellWidth;

	public int cellHeight;

	public int imageWidth;

	public int firstFrame;

	public int frameCount;

	public boolean scaled;

	public Image2D image;

	public SpriteData(int rows, int cols, int w, int h, int spwidth, int spheight, boolean alpha, Image2D image) {
		cellWidth = rows;
		cellHeight = cols;
		imageWidth = w;
		firstFrame = spwidth;
		frameCount = spheight;
		scaled = alpha;
		this.image = image;
	}
}
