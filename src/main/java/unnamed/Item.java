package unnamed;

/** Something kept in a sorted ItemList. */
public abstract class Item {
    /** Lower weights sort first. */
    public abstract int getSortWeight();

    /** The text shown; plain is the bare name the list sorts by. */
    public abstract String getText(boolean plain);
}
