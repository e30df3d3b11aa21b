/*
 * A textured Sprite3D showing one cell of a sprite sheet at a time, registered with the scene
 * manager's sequence list for its whole life. load swaps in the sheet for a key. Unscaled sheets
 * always get a new sprite. Scaled sheets reuse a pooled sprite when the cache has one, and
 * fromPool records that, so that release hands it back under the same key. The Appearance is owned
 * here and shared with whichever sprite is loaded, so layer and compositing settings survive
 * reloads.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Sprite3D;

public final class SpriteObject extends Entity {

    public Sprite3D sprite;
    public SpriteData spriteData;
    public String key;
    public Appearance appearance = new Appearance();
    public CompositingMode compositingMode;

    public int frame;
    public int frameDuration;
    public int frameTime;
    public int imageWidth;
    public int cellWidth;
    public int cellHeight;

    /**
     * Starts at -1 and is never read or assigned again here.
     */
    public int targetFrame = -1;

    public boolean disposeWhenDone;

    public boolean fromPool;

    public SpriteObject(AssetCache scene) {
        super(scene);
        flags |= 8;
        // New sprites start on layer 2.
        setLayer(2);
        scene.sceneManager.addSequence(this);
    }

    public final void dispose() {
        scene.sceneManager.removeSequence(this);
        release();
        super.dispose();
    }

    /**
     * Releases any previous sprite first. It then copies the sheet's cell sizes and attaches the
     * new node to the parent's group when it has one. The sprite starts on frame 0 with its timers
     * cleared.
     */
    public final void load(int scaleX, int scaleY, String resourceKey) {
        release();
        key = resourceKey;

        spriteData = scene.getSprite(resourceKey);
        if (!spriteData.scaled) {
            imageWidth = spriteData.imageWidth;
            cellWidth = spriteData.cellWidth;
            cellHeight = spriteData.cellHeight;
            // Unscaled Sprite3D, drawn at the image's pixel size, so scaleX and scaleY are not
            // used.
            sprite = new Sprite3D(false, spriteData.image, appearance);
            fromPool = false;
        } else {
            imageWidth = spriteData.imageWidth;
            cellWidth = spriteData.cellWidth;
            cellHeight = spriteData.cellHeight;

            sprite = scene.acquireSprite(resourceKey);
            if (sprite == null) {
                sprite = new Sprite3D(true, spriteData.image, appearance);
                fromPool = false;
            } else {
                sprite.setAppearance(appearance);
                fromPool = true;
            }
            // Scaled sprites take the given 16.16 scale on X and Y and 1.0 on Z.
            sprite.setScale(SceneObject.toFloat(scaleX), SceneObject.toFloat(scaleY), 1.0F);
        }

        node = sprite;
        if (parent != null) {
            parent.group.addChild(node);
        }

        frame = 0;
        frameDuration = 0;
        frameTime = 0;
        disposeWhenDone = false;

        // Crops to the top-left cell, then setFrame moves the crop to frame 0 offset by
        // firstFrame.
        sprite.setCrop(0, 0, cellWidth, cellHeight);
        setFrame(0);
    }

    private void release() {
        // Detaches the node from whichever M3G group holds it, so that a reload does not leave the
        // old sprite in the scene.
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }

        node = null;

        // Only pooled sprites are returned to the cache. Sprites made here are simply dropped.
        if (fromPool) {
            scene.releaseSprite(key, sprite);
        }

        fromPool = false;
        sprite = null;
    }

    private void setFrame(int index) {
        frame = index;
        updateCrop();
    }

    public final void setLayer(int newLayer) {
        appearance.setLayer(newLayer);
    }

    public final void setVisible(boolean value) {
        // Needs a loaded sprite, because node is null before load and after release.
        node.setRenderingEnable(value);
    }

    public final void setAlphaTest() {
        if (compositingMode == null) {
            compositingMode = new CompositingMode();
        }

        // Uses M3G alpha testing, so pixels with alpha below 0.5 are not drawn. The appearance is
        // set on the sprite again after the change.
        compositingMode.setAlphaThreshold(0.5f);
        appearance.setCompositingMode(compositingMode);
        sprite.setAppearance(appearance);
    }

    public final void updateCrop() {
        if (sprite == null) {
            return;
        }

        // Cells are laid out row by row across the sheet. Example: imageWidth 64 and cellWidth 16
        // give 4 columns, so frame 5 with firstFrame 0 crops at x 16 and y one cellHeight.
        int cols = imageWidth / cellWidth;
        int cx = (frame + spriteData.firstFrame) % cols * cellWidth;
        int cy = (frame + spriteData.firstFrame) / cols * cellHeight;
        sprite.setCrop(cx, cy, cellWidth, cellHeight);
    }
}
