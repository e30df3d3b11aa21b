/**
 * Object that receives the choices made in a Menu.
 */
public interface Updatable {
    
    /**
     * Called when an entry of a menu is chosen.
     * @param menu The menu the choice was made in
     * @param choice The chosen entry, counted among the menu's selectable entries; -1 to go back
     */
    void menuItemSelected(Menu menu, int choice);
}
