/*
 * Holds the layout of an animation sheet in an Image2D: the cell size, image width, first frame,
 * frame count and a scaled flag, all set once by the constructor.
 */
import javax.microedition.m3g.Image2D;

public final class SpriteData {

	public int cellWidth;

	public int cellHeight;

	public int imageWidth;

	public int firstFrame;

	public int frameCount;

	public boolean scaled;

	public Image2D image;

	public SpriteData(int cellWidth, int cellHeight, int imageWidth, int imageHeight, int firstFrame, int frameCount, boolean scaled, Image2D image) {
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.imageWidth = imageWidth;
		this.firstFrame = firstFrame;
		this.frameCount = frameCount;
		this.scaled = scaled;
		this.image = image;
	}
}
