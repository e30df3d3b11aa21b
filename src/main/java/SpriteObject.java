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
    public int column;
    public int row;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;

    public int layer = -1;

    public boolean visible;

    public boolean ownsSprite;

    public SpriteObject(AssetCache scene) {
        super(scene);
        flags |= 8;
        setLayer(2);
        scene.sceneManager.addSequence(this);
    }

    public final void dispose() {
        scene.sceneManager.removeSequence(this);
        release();
        super.dispose();
    }

    public final void load(int scaleX, int scaleY, String resourceKey) {
        release();
        key = resourceKey;

        spriteData = scene.getSprite(resourceKey);
        if (!spriteData.scaled) {
            frameWidth = spriteData.imageWidth;
            frameHeight = spriteData.cellWidth;
            frameCount = spriteData.cellHeight;
            sprite = new Sprite3D(false, spriteData.image, appearance);
            ownsSprite = false;
        } else {
            frameWidth = spriteData.imageWidth;
            frameHeight = spriteData.cellWidth;
            frameCount = spriteData.cellHeight;

            sprite = scene.acquireSprite(resourceKey);
            if (sprite == null) {
                sprite = new Sprite3D(true, spriteData.image, appearance);
                ownsSprite = false;
            } else {
                sprite.setAppearance(appearance);
                ownsSprite = true;
            }
            sprite.setScale(SceneObject.toFloat(scaleX), SceneObject.toFloat(scaleY), 1.0F);
        }

        node = sprite;
        if (parent != null) {
            parent.group.addChild(node);
        }

        frame = 0;
        column = 0;
        row = 0;
        visible = false;

        sprite.setCrop(0, 0, frameHeight, frameCount);
        setFrame(0);
    }

    private void release() {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }

        node = null;

        if (ownsSprite) {
            scene.releaseSprite(key, sprite);
        }

        ownsSprite = false;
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
        node.setRenderingEnable(value);
    }

    public final void setBlend() {
        if (compositingMode == null) {
            compositingMode = new CompositingMode();
        }

        compositingMode.setAlphaThreshold(0.5f);
        appearance.setCompositingMode(compositingMode);
        sprite.setAppearance(appearance);
    }

    public final void updateCrop() {
        if (sprite == null) {
            return;
        }

        int cols = frameWidth / frameHeight;
        int cx = (frame + spriteData.firstFrame) % cols * frameHeight;
        int cy = (frame + spriteData.firstFrame) / cols * frameCount;
        sprite.setCrop(cx, cy, frameHeight, frameCount);
    }
}
