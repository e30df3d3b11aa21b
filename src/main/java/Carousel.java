/*
 * Shows a ring of selectable items in 3D, with a 2D title bar, label bar and arrows drawn over it.
 * The constructor builds a root group with a disk model, an optional directional light and either
 * its own camera or a borrowed one. setItemCount creates one empty group per item. The caller
 * fills those groups, then calls layout to place them around the ring. spin moves the selection
 * and starts a 1000 ms turn that update eases through. paint renders the scene and redraws the
 * overlay only when needsRedraw is set. dispose must be the last call, because it restores the
 * borrowed camera and the previous background and then drops the scene.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;

public final class Carousel {

    /**
     * Disk mesh under the ring; the constructor creates it and dispose releases it.
     */
    public ItemSprite diskModel;

    /**
     * Loads the same mesh and texture paths that the constructor later uses for diskModel, so they
     * are in the cache before construction.
     */
    public static void preloadAssets(AssetCache assetCache) throws IOException {
        assetCache.loadSecondaryMesh("/models/disk");
        assetCache.loadSecondaryTexture("/textures/textures2");
    }

    public SceneNode[] items;
    public String[] labels;
    public String[] subLabels;

    public String title;
    /**
     * Fill colour of the top bar behind the title.
     */
    public int titleBackground = 0xFF0000;
    public int textColor = 0x000000;

    public Camera camera;
    /**
     * True when the constructor made the camera, so dispose destroys it. When false, dispose puts
     * back the saved lens and scope instead.
     */
    public boolean ownsCamera;
    public int savedFov;
    public int savedNear;
    public int savedFar;
    public int savedScope;

    public AssetCache scene;
    public SceneNode rootGroup;
    public LightNode light;

    /**
     * Scratch matrix shared by layout, update and spin. Each rotation is built into it just before
     * it is passed to setRotation.
     */
    public Matrix3 rotation = new Matrix3();

    /**
     * currentIndex is the target item and prevIndex the item the ring last rested on. The two
     * differ only while a turn animation is running.
     */
    public int currentIndex;
    public int prevIndex;
    /**
     * Counts down in milliseconds from 1000, which spin sets, to 0. Zero means no turn is in
     * progress.
     */
    public int animTimer;

    /**
     * The dir last passed to spin. update uses it to choose which way to wrap past item 0, and
     * paint uses it to choose which arrow to highlight.
     */
    public int scrollDirection;
    public boolean spinning;
    public int spinTimer;

    public boolean needsRedraw = true;

    /**
     * Makes update run its rotation block once even when prevIndex equals currentIndex; setIndex
     * uses this to snap the ring.
     */
    public boolean pendingRedraw;
    public int barHeight = 0;
    /**
     * When set, the bottom bar is two bars tall, holding a label and a sub-label, and the 3D
     * viewport shrinks by one more bar.
     */
    public boolean twoLineLabels;
    public Background savedBackground;

    public Carousel(AssetCache assets, Camera cam, boolean enableLight) {
        scene = assets;

        rootGroup = new SceneNode(scene);
        rootGroup.setScope(32);
        scene.sceneManager.addChild(rootGroup);

        if (enableLight) {
            light = new LightNode(scene);
            light.setColor(0xFFFFFF);
            // Light points down -Y and -Z equally, at 45 degrees between them; 65536 is 1.0 in
            // 16.16 fixed point.
            light.setDirection(new Vec3(0, -65536, -65536));
            light.setScope(32);
            scene.sceneManager.addChild(light);
        }

        if (cam == null) {
            ownsCamera = true;
            camera = new Camera(scene);
            // 45 degree field of view, with near and far planes at 150 and 5000 thousandths.
            camera.setLens(VecMath.degreesToRadians(VecMath.intToFixed(45)), VecMath.milliToFixed(150), VecMath.milliToFixed(5000));
            camera.setScope(32);
            scene.sceneManager.addChild(camera);
        } else {
            ownsCamera = false;
            camera = cam;
            savedFov = camera.fov;
            savedNear = camera.near;
            savedFar = camera.far;
            savedScope = camera.scope;
            // A borrowed camera keeps its lens here; only its scope changes, after the old lens
            // and scope are saved for dispose.
            camera.setScope(32);
        }

        // Bar height depends on the HUD panel size: 15 pixels when it is 38, otherwise 22.
        barHeight = LawnDarts.instance.gameScreen.hudPanelSize == 38 ? 15 : 22;

        diskModel = new ItemSprite(scene);
        diskModel.loadModel("/models/disk");
        diskModel.setTexture("/textures/textures2");
        diskModel.setScope(32);
        // 524288 is 8.0 in 16.16 fixed point, so the disk is scaled eightfold on every axis.
        diskModel.setScale(524288, 524288, 524288);
        diskModel.setPositionFixed(0, 0, VecMath.milliToFixed(-100));
        diskModel.setLayer(0);
        rootGroup.addChild(diskModel);

        // The world's current background is kept so that dispose can put it back, and a new empty
        // Background is used while the carousel is shown.
        savedBackground = scene.sceneManager.world.getBackground();
        Background background = new Background();
        scene.sceneManager.world.setBackground(background);

        currentIndex = 0;
        prevIndex = 0;
        animTimer = 0;
        pendingRedraw = false;
    }

    /**
     * Releases in this order: disk, camera, light, root group, then the world background. Setting
     * each field to null makes a second call skip the parts already released, but scene is also
     * set to null, so no further method may be called.
     */
    public final void dispose() {
        if (diskModel != null) {
            diskModel.dispose();
            diskModel = null;
        }

        if (camera != null) {
            if (ownsCamera) {
                camera.dispose();
            } else {
                camera.setScope(savedScope);
                camera.setLens(savedFov, savedNear, savedFar);
            }
            camera = null;
        }

        if (light != null) {
            light.dispose();
            light = null;
        }

        if (rootGroup != null) {
            rootGroup.dispose();
            rootGroup = null;
        }

        // Restores the background saved in the constructor.
        scene.sceneManager.world.setBackground(savedBackground);
        savedBackground = null;
        scene = null;
    }

    public final void setSpinning(boolean value) {
        spinning = value;
        // Restarting the timer makes a newly spinning item begin from its rest orientation.
        spinTimer = 0;
    }

    /**
     * Eye at (0, d, d/3), looking along the exact opposite vector with Z as up, so the view always
     * aims back at the origin from above and behind. near and far are passed to the lens
     * unchanged.
     */
    public final void setView(int near, int far, int distance) {
        camera.setLens(VecMath.degreesToRadians(VecMath.intToFixed(45)), near, far);
        Vec3 eye = new Vec3(0, distance, distance / 3);
        Vec3 direction = new Vec3(0, -distance, -distance / 3);
        camera.lookAt(eye, direction, VecMath.unitZ);
    }

    /**
     * Disposes any previous item groups, then creates count empty groups under the root and resets
     * the selection to 0. The labels and subLabels slots start out null and must be filled before
     * paint.
     */
    public final void setItemCount(int count) {
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                items[i].dispose();
            }
            items = null;
            labels = null;
            subLabels = null;
        }

        currentIndex = 0;
        prevIndex = 0;

        items = new SceneNode[count];
        labels = new String[count];
        subLabels = new String[count];

        for (int i = 0; i < count; i++) {
            items[i] = new SceneNode(scene);
            rootGroup.addChild(items[i]);
        }

        // Sets the root back to no rotation, so that item 0 faces forward.
        rootGroup.setRotation(VecMath.identity);
    }

    /**
     * Needs items from setItemCount, and should be called after their children are added. Each
     * child's layer is set by whether its item is selected, and each item is placed at its ring
     * angle.
     */
    public final void layout() {
        for (int i = 0; i < items.length; i++) {
            items[i].setScope(32);
            for (int j = 0; j < items[i].childCount; j++) {
                SceneObject child = items[i].getChild(j);
                child.setScope(32);
                // The selected item's children get layers 2 and 3, and the others get 0 and 1.
                // Which layer a child gets depends on its flag 4 or flag 8.
                if (i == currentIndex) {
                    if (child.hasFlag(4)) {
                        ((ItemSprite) child).setLayer(2);
                    }
                    if (child.hasFlag(8)) {
                        ((SpriteObject) child).setLayer(3);
                    }
                } else {
                    if (child.hasFlag(4)) {
                        ((ItemSprite) child).setLayer(0);
                    }
                    if (child.hasFlag(8)) {
                        ((SpriteObject) child).setLayer(1);
                    }
                }
            }

            // Angle of item i around the ring in 16.16 fixed point (411774 = 2 pi)
            int angle = (int) ((int) (((long) VecMath.intToFixed(i) << 32) / VecMath.intToFixed(items.length) >> 16) * 411774L >> 16);
            // Example with 4 items and i = 1: the fraction is 16384 (0.25), and 16384 * 411774 >>
            // 16 = 102943, which is a quarter turn.
            int sinA = VecMath.fixedSin(angle);
            int cosA = VecMath.fixedCos(angle);

            // Ring radius is one third of a unit. The quarter-turn item above lands at about
            // (21845, 0, 0).
            items[i].setPositionFixed(sinA / 3, cosA / 3, 0);

            // Turns the item by the negative of its ring angle plus a quarter turn. The added full
            // turn keeps the argument positive.
            VecMath.setRotationZ(rotation, 411774 - angle + 102943);
            items[i].setRotation(rotation);
        }

        // New positions and layers change what the overlay shows, so it is queued for a repaint.
        needsRedraw = true;
    }

    /**
     * The 3D band between the bars is cleared and rendered every call. The bars, text and arrows
     * are drawn only when needsRedraw is set.
     */
    public final void paint(Graphics g) {
        int width = g.getClipWidth();
        int height = g.getClipHeight();

        g.setColor(0x000000);
        if (twoLineLabels) {
            // The cleared band runs from below the top bar to above the bottom bar, which is one
            // bar tall, or two with two-line labels.
            g.fillRect(0, barHeight, width, height - barHeight * 3);
        } else {
            g.fillRect(0, barHeight, width, height - barHeight * 2);
        }

        if (twoLineLabels) {
            camera.setViewport(0, barHeight, width, height - barHeight * 3);
        } else {
            camera.setViewport(0, barHeight, width, height - barHeight * 2);
        }
        scene.sceneManager.render(g, camera);

        // Restores the full clip so that the overlay can draw over the bars.
        g.setClip(0, 0, width, height);

        if (needsRedraw) {
            int centre = width / 2;
            int arrowInset = 15;
            int arrowHalfHeight = 7;

            // Arrows sit further in on screens wider than 130 pixels.
            if (width > 130) {
                arrowInset = 22;
            }

            g.setColor(titleBackground);
            g.fillRect(0, 0, width, barHeight);

            g.setColor(0x000000);
            if (twoLineLabels) {
                g.fillRect(0, height - barHeight * 2, width, barHeight * 2);
            } else {
                g.fillRect(0, height - barHeight, width, barHeight);
            }

            g.setColor(textColor);
            Font displayFont = LawnDarts.instance.buttonFont;
            g.setFont(displayFont);
            g.drawString(title, centre, barHeight / 2 - displayFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);

            g.setColor(0xFFFFFF);
            if (twoLineLabels) {
                // The main label is centred at 1.5 bars above the bottom and the sub-label at 0.5
                // bars, using the medium font.
                g.drawString(labels[currentIndex], centre, height - barHeight * 3 / 2 - displayFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                displayFont = LawnDarts.instance.mediumFont;
                g.setFont(displayFont);
                g.drawString(subLabels[currentIndex], centre, height - barHeight / 2 - displayFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(labels[currentIndex], centre, height - barHeight / 2 - displayFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            }

            // Left arrow
            if (animTimer > 750 && scrollDirection > 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x9F00);
            }
            // Tip at arrowInset - 15 on the bar's centre line, with a base 14 pixels tall at
            // arrowInset; the triangle points left.
            g.fillTriangle(arrowInset - 15, height - barHeight / 2, arrowInset, height - barHeight / 2 - arrowHalfHeight, arrowInset, height - barHeight / 2 + arrowHalfHeight);

            // Right arrow
            if (animTimer > 750 && scrollDirection < 0) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0x9F00);
            }
            g.fillTriangle(width - arrowInset + 15, height - barHeight / 2, width - arrowInset, height - barHeight / 2 - arrowHalfHeight, width - arrowInset, height - barHeight / 2 + arrowHalfHeight);

            needsRedraw = false;
        }
    }

    /**
     * Advances the scene, turns the selected item if it is spinning, and drives the ring turn.
     * Callers pass delta in milliseconds.
     */
    public final void update(int delta) {
        scene.update(delta);

        if (spinning) {
            spinTimer += delta;

            // spinTimer stays within 0 to 4000 ms, one full turn of the item.
            if (spinTimer > 4000) {
                spinTimer -= 4000;
            }

            // The item's rest orientation from layout plus a quarter turn per second of spinTimer.
            // At 2000 ms that adds 131072 * 102943 >> 16, which is a half turn.
            int spinAngle = 411774 - (int) ((int) (((long) VecMath.intToFixed(currentIndex) << 32) / VecMath.intToFixed(items.length) >> 16) * 411774L >> 16) + 102943
                    + VecMath.fixedMul(VecMath.milliToFixed(spinTimer), 102943);
            spinAngle %= 411774;

            VecMath.setRotationZ(rotation, spinAngle);
            items[currentIndex].setRotation(rotation);
        }

        // Runs while a turn is unfinished, or once after setIndex.
        if (prevIndex != currentIndex || pendingRedraw) {
            pendingRedraw = false;
            int startAngle = 0;
            int angleDelta = 0;
            int endAngle = 0;

            // Item 0 sits at angle 0 or at a full turn. The full turn is used on the side the ring
            // is moving from or to, so a wrap between the last item and item 0 takes the short
            // way. Example with 4 items, from 0 to 3 with dir -1: start 411774, end 308830, delta
            // -102944.
            if (prevIndex == 0) {
                if (scrollDirection < 0) {
                    startAngle = 411774;
                }
            } else {
                startAngle = (int) ((int) (((long) VecMath.intToFixed(prevIndex) << 32) / VecMath.intToFixed(items.length) >> 16) * 411774L >> 16);
            }

            if (currentIndex == 0) {
                if (scrollDirection > 0) {
                    endAngle = 411774;
                }
            } else {
                endAngle = (int) ((int) (((long) VecMath.intToFixed(currentIndex) << 32) / VecMath.intToFixed(items.length) >> 16) * 411774L >> 16);
            }

            // With no animation left, the ring snaps to the target angle.
            int angle = endAngle;

            // Asks for one repaint as animTimer crosses 750, so that the highlighted arrow goes
            // back to its normal colour.
            if (animTimer > 750 && animTimer - delta <= 750) {
                needsRedraw = true;
            }

            animTimer -= delta;

            if (animTimer <= 0) {
                animTimer = 0;
                prevIndex = currentIndex;
            } else {
                // The delta is folded into -205887 to 205887 (plus or minus a half turn), so the
                // ring always turns the shorter way.
                angleDelta = endAngle - startAngle;
                if (angleDelta > 205887) {
                    angleDelta -= 411774;
                } else if (angleDelta < -205887) {
                    angleDelta += 411774;
                }

                // Eases from 0 to 1 as cos(pi + t*pi)/2 + 0.5, where t is (1000 - animTimer)
                // thousandths of a second. At t = 0 this gives -1/2 + 1/2 = 0, at t = 0.5 it gives
                // 0.5, and at t = 1 it gives 1, so the turn starts and ends slowly.
                angle = startAngle + VecMath.fixedMul(VecMath.fixedCos(205887 + VecMath.fixedMul(VecMath.milliToFixed(1000 - animTimer), 205887)) / 2 + VecMath.milliToFixed(500), angleDelta);
            }

            VecMath.setRotationZ(rotation, angle);
            rootGroup.setRotation(rotation);
        }
    }

    /**
     * Moves the selection by dir with wrap-around and starts a 1000 ms turn. The overlay is always
     * flagged for repaint, but with one item or fewer nothing else changes.
     */
    public final void spin(int dir) {
        needsRedraw = true;

        if (items.length <= 1) {
            return;
        }

        // Input during a running turn is ignored except for the repaint flag.
        if (animTimer == 0) {
            // Puts a spinning item back to its layout orientation before it stops being current.
            if (spinning) {
                spinTimer = 0;
                int angle = (int) ((int) (((long) VecMath.intToFixed(currentIndex) << 32) / VecMath.intToFixed(items.length) >> 16) * 411774L >> 16);
                VecMath.setRotationZ(rotation, 411774 - angle + 102943);
                items[currentIndex].setRotation(rotation);
            }

            scrollDirection = dir;

            SceneNode group = items[currentIndex];
            for (int i = 0; i < group.childCount; i++) {
                SceneObject child = group.getChild(i);
                child.setScope(32);
                if (child.hasFlag(4)) {
                    ((ItemSprite) child).setLayer(0);
                }
                if (child.hasFlag(8)) {
                    ((SpriteObject) child).setLayer(1);
                }
            }

            currentIndex += dir;

            // Wraps the index. This is correct only when the absolute value of dir is at most
            // items.length; for example, with 5 items, 4 + 1 becomes 0 and 0 - 1 becomes 4.
            if (currentIndex >= items.length) {
                currentIndex -= items.length;
            }

            if (currentIndex < 0) {
                currentIndex += items.length;
            }

            group = items[currentIndex];
            for (int i = 0; i < group.childCount; i++) {
                SceneObject child = group.getChild(i);
                child.setScope(32);
                if (child.hasFlag(4)) {
                    ((ItemSprite) child).setLayer(2);
                }
                if (child.hasFlag(8)) {
                    ((SpriteObject) child).setLayer(3);
                }
            }

            // update counts this down over one second.
            animTimer = 1000;
        }
    }

    /**
     * Jumps straight to an item with no animation. spin(0) re-layers that item's children as
     * selected, and resetting animTimer with pendingRedraw set makes update(0) snap the ring to
     * the item's angle.
     */
    public final void setIndex(int index) {
        currentIndex = index;
        prevIndex = index;
        animTimer = 0;

        spin(0);
        animTimer = 0;
        pendingRedraw = true;
        update(0);
    }
}
