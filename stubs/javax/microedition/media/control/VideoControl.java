// Stand-in for MMAPI VideoControl: snapshots only.
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    byte[] getSnapshot(String imageType) throws MediaException;
}
