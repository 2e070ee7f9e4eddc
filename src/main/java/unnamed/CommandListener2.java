package unnamed;

/** Receives the choice made in a Form2 menu. */
public interface CommandListener2 {
    /**
     * code is the number the chosen item was added with.
     */
    void onSlotChanged(Form2 form, int code);
}
