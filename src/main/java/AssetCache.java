/*
 * Caches M3G meshes, textures, sprite data and images under string names in two tiers: the primary
 * tables are emptied by clear() and the secondary ones only by clearAll(). Every getter checks the
 * primary table first and falls back to the secondary one. Both image loaders reuse an Image2D
 * already held in either image table before reading name + ".png", so the two tiers can share one
 * image. Scaled sprites can be pooled as Sprite3D copies handed out by acquireSprite and returned
 * by releaseSprite. The cache also owns the scene renderer, counting frames and elapsed
 * milliseconds on each update and forwarding scene membership changes to it.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;

// a class to manage resources
public final class AssetCache {
    /**
     * Sum of the ms values passed to update since construction or the last clear().
     */
    public int elapsedTime;
    /**
     * Number of update calls since construction or the last clear().
     */
    public int frameCount;

    // "primary" resources are dropped by clear(),
    // "secondary" resources only by clearAll()
    public Hashtable meshes = new Hashtable();
    public Hashtable textures = new Hashtable();
    public Hashtable sprites = new Hashtable();
    public Hashtable images = new Hashtable();
    public Hashtable spriteSources = new Hashtable();
    /**
     * Per-name Vectors of idle Sprite3D objects that acquireSprite tries before spriteCopies;
     * emptied by clear().
     */
    public Hashtable spritePool = new Hashtable();
    public Hashtable secondaryMeshes = new Hashtable();
    public Hashtable secondaryTextures = new Hashtable();
    public Hashtable secondarySprites = new Hashtable();
    public Hashtable secondaryImages = new Hashtable();
    public Hashtable secondarySpriteSources = new Hashtable();
    /**
     * Per-name Vectors of Sprite3D copies built by prepareSpritePool; they survive clear() and are
     * dropped only by clearAll().
     */
    public Hashtable spriteCopies = new Hashtable();

    public SceneRenderer sceneManager;

    public AssetCache() {
        this.elapsedTime = 0;
        this.frameCount = 0;
    }

    /**
     * The counters advance only when a renderer is set; without one this throws instead of doing
     * nothing.
     */
    public final void update(int ms) {
        if (sceneManager != null) {
            ++frameCount;
            elapsedTime += ms;

            sceneManager.update(ms);
        } else {
            throw new RuntimeException("Engine: invalid SceneManager");
        }
    }

    /**
     * The renderer is disposed and nulled here, so update throws until a new sceneManager is
     * assigned.
     */
    public final void clear() {
        elapsedTime = 0;
        frameCount = 0;
        if (sceneManager != null) {
            sceneManager.dispose();
            sceneManager = null;
        }
        meshes.clear();
        textures.clear();
        sprites.clear();
        images.clear();
        spriteSources.clear();
        spritePool.clear();
    }

    /**
     * Does nothing when no renderer is set, so nodes added then are not queued for later.
     */
    public final void addToScene(SceneObject node) {
        if (sceneManager != null) {
            sceneManager.addMember(node);
        }
    }

    public final void removeFromScene(SceneObject node) {
        if (sceneManager != null) {
            sceneManager.removeMember(node);
        }
    }

    // drops the primary and the secondary resources
    public final void clearAll() {
        // Calling clear() first also disposes the renderer and resets the counters.
        clear();
        secondaryMeshes.clear();
        secondaryTextures.clear();
        secondarySprites.clear();
        secondaryImages.clear();
        secondarySpriteSources.clear();
        spriteCopies.clear();
    }

    /**
     * A name that is already cached is not reloaded, so the first load wins. Only the first object
     * in the file is kept, and the cast throws ClassCastException if that object is not a Mesh.
     */
    public final void loadMesh(String name) throws IOException {
        if (meshes.get(name) == null) {
            Object3D[] o3ds = Loader.load(name + ".m3g");
            Mesh mesh = (Mesh)o3ds[0];
            meshes.put(name, mesh);
        }
    }

    public final void loadSecondaryMesh(String name) throws IOException {
        if (secondaryMeshes.get(name) == null) {
            Object3D[] o3ds = Loader.load(name + ".m3g");
            Mesh mesh = (Mesh)o3ds[0];
            secondaryMeshes.put(name, mesh);
        }
    }

    public final Mesh getMesh(String name) {
        Mesh mesh = null;
        if ((mesh = (Mesh)meshes.get(name)) == null) {
            mesh = (Mesh)secondaryMeshes.get(name);
        }

        return mesh;
    }

    public final void loadTexture(String name) throws IOException {
        // Skips loading when the name exists in either tier, so a texture already held as
        // secondary is not duplicated as primary.
        if (getTexture(name) == null && textures.get(name) == null) {
            // loadImage reuses a cached image from either image table; otherwise it reads name +
            // ".png" into the primary images table.
            Texture2D tex = new Texture2D(loadImage(name));
            textures.put(name, tex);
        }
    }

    public final void loadSecondaryTexture(String name) throws IOException {
        if (getTexture(name) == null) {
            Texture2D tex = new Texture2D(loadImage(name));
            secondaryTextures.put(name, tex);
        }
    }

    public final Texture2D getTexture(String name) {
        Texture2D tex = null;
        if ((tex = (Texture2D)textures.get(name)) == null) {
            tex = (Texture2D)secondaryTextures.get(name);
        }

        return tex;
    }

    public final void prepareSpritePool(String name,
                                        int cellWidth, int cellHeight,
                                        int imageWidth, int imageHeight,
                                        int firstFrame, int frameCount,
                                        boolean scaled,
                                        String path, int count)
                                                          throws IOException {
        // The sprite data is registered in the secondary tier whether or not it is scaled.
        loadSecondarySprite(name, cellWidth, cellHeight, imageWidth, imageHeight,
                                  firstFrame, frameCount, scaled, path);

        // only prepare the pool if aliasable version is needed
        if (!scaled) return;

        // don't re-allocate the set of copies if already exists
        Vector copies;
        // The count matters only on the first call for a name: calling with 3 and then with 5
        // still leaves three copies.
        if ((copies = (Vector)spriteCopies.get(name)) == null) {
            // getSprite prefers a primary entry of the same name, so the copies use that entry's
            // image if one exists.
            SpriteData data = getSprite(name);
            copies = new Vector();
            spriteCopies.put(name, copies);
            for (int i = 0; i < count; ++i) {
                // A scaled Sprite3D built from the cached image with a null Appearance.
                Sprite3D copy = new Sprite3D(true, data.image, null);
                copies.addElement(copy);
            }
        }
    }

    public final void loadSprite(String name,
                                 int cellWidth, int cellHeight,
                                 int imageWidth, int imageHeight,
                                 int firstFrame, int frameCount,
                                 boolean scaled, String path)
                                                          throws IOException {
        // The first registration of a name wins; later calls with other cell sizes or paths are
        // ignored.
        if (sprites.get(name) == null) {
            Image2D image = loadImage(path);
            SpriteData spr = new SpriteData(cellWidth, cellHeight, imageWidth, imageHeight,
                                            firstFrame, frameCount, scaled, image);
            sprites.put(name, spr);
            // save the path of non-aliasable sprites
            if (!scaled) {
                spriteSources.put(name, path);
            }
        }
    }

    public final void loadSecondarySprite(String name,
                                          int cellWidth, int cellHeight,
                                          int imageWidth, int imageHeight,
                                          int firstFrame, int frameCount,
                                          boolean scaled, String path)
                                                          throws IOException {
        if (secondarySprites.get(name) == null) {
            // An image already in either table is reused, so a primary sprite and a secondary
            // sprite can share one Image2D.
            Image2D image = loadSecondaryImage(path);
            SpriteData spr = new SpriteData(cellWidth, cellHeight, imageWidth, imageHeight,
                                            firstFrame, frameCount, scaled, image);
            secondarySprites.put(name, spr);
            // save the path of non-aliasable sprites
            if (!scaled) {
                secondarySpriteSources.put(name, path);
            }
        }
    }

    public final SpriteData getSprite(String name) {
        SpriteData sprite = null;
        if ((sprite = (SpriteData)sprites.get(name)) == null) {
            sprite = (SpriteData)secondarySprites.get(name);
        }

        return sprite;
    }

    /**
     * Hands out the last element of the Vector (LIFO). It returns null when neither pool has this
     * name or both are empty, so callers must handle null.
     */
    public final Sprite3D acquireSprite(String name) {
        // first check if we have idle aliasable versions around
        Vector pool;
        if ((pool = (Vector)spritePool.get(name)) != null) {
            if (pool.size() > 0) {
                Sprite3D sprite = (Sprite3D)pool.elementAt(
                                                pool.size() - 1);
                pool.removeElementAt(pool.size() - 1);
                return sprite;
            }
        }
        // otherwise take one of the preallocated copies
        if ((pool = (Vector)spriteCopies.get(name)) != null) {
            if (pool.size() > 0) {
                Sprite3D sprite = (Sprite3D)pool.elementAt(
                                                pool.size() - 1);
                pool.removeElementAt(pool.size() - 1);
                return sprite;
            }
        }
        return null;
    }

    public final void releaseSprite(String name, Sprite3D spr) {
        Vector pool;

        // The sprite goes back to spritePool if that name has an entry there, otherwise to
        // spriteCopies; with neither, it is dropped.
        if ((pool = (Vector)spritePool.get(name)) != null
         || (pool = (Vector)spriteCopies.get(name)) != null) {
            pool.addElement(spr);
        }
    }

    /**
     * The secondary images are checked first, but new images go into the primary table, so clear()
     * drops them.
     */
    private Image2D loadImage(String name) throws IOException {
        Image2D image = null;
        if ((image = (Image2D)secondaryImages.get(name)) == null
         && (image = (Image2D)images.get(name)) == null) {
            image = new Image2D(Image2D.RGBA, Image.createImage(name + ".png"));
            images.put(name, image);
        }

        return image;
    }

    /**
     * The lookup is the same as in loadImage, but new images are stored in secondaryImages, so
     * they survive clear().
     */
    private Image2D loadSecondaryImage(String name) throws IOException {
        Image2D image = null;
        if ((image = (Image2D)secondaryImages.get(name)) == null
         && (image = (Image2D)images.get(name)) == null) {
            image = new Image2D(Image2D.RGBA, Image.createImage(name + ".png"));
            secondaryImages.put(name, image);
        }

        return image;
    }

}
