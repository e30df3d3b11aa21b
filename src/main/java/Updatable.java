/**
 * Object that receives a per-tick update.
 */
public interface Updatable {
    
    /**
     * Update this object's state for one game tick.
     * @param menu The current menu/game state
     * @param dt Elapsed time
     */
    void update(Menu menu, int dt);
}
