package unnamed;

/** Receives the keyword of the entry chosen in a TextMenu. */
public interface MenuListener {
    void onMenuSelect(String keyword);
}
