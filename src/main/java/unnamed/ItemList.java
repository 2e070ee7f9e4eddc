/*
 * Keeps a Vector of child items that can be held in order, by sort weight first and then by folded
 * text. Adding sorts the list again whenever sorted is set. Removal searches this list first and
 * then the nested lists, depth first. The add and remove methods lock the list, but sort and
 * setSorted do not.
 */
package unnamed;

import java.util.Vector;

/**
 * This class implements a collection of items
 */
public abstract class ItemList extends Item {

    public final boolean isSorted() {
        return sorted;
    }

    /**
     * Assigning the public field directly skips this immediate sort, and the order is fixed only
     * at the next add.
     */
    public final void setSorted(boolean value) {
        sorted = value;
        if (sorted) {
            sort();
        }
    }

    public final Item getItem(int pos) {
	    return (Item) items.elementAt(pos);
    }

    /** Adds new item to the list */
    final synchronized void addItem(Item item) {
	    if (!items.contains(item)) {
	        items.addElement(item);
	    }
    	if (sorted) {
            sort();
    	}
    }

    /**
     * Appends in the reverse order of the given Vector and, unlike addItem, keeps duplicates; [a,
     * b] is appended as b, a unless sorting reorders them.
     */
    public final synchronized void addItems(Vector addedItems) {
	    for (int i = addedItems.size() - 1; i >= 0; --i)
	        items.addElement(addedItems.elementAt(i));
    	if (sorted) {
            sort();
    	}
    }

    /**
     * Removes an item from this list or, failing that, from the nested lists.
     */
    final synchronized boolean removeItem(Item it) {
        // The count is taken before removal. A successful removal returns at once, so the loop
        // below only walks an unchanged list.
        final int itemCount;
	    if ((itemCount = items.size()) > 0) {
	        if (items.removeElement(it)) {
		        return true;
	        }
	    }

	    // Only the first nested list holding the item loses it.
	    for (int i = 0; i < itemCount; ++i) {
            Item child = getItem(i);
            if (!(child instanceof ItemList))
                continue;
	        if (((ItemList)child).removeItem(it)) {
		        return true;
	        }
	    }

	    return false;
    }

    /**
     * Insertion sort by ascending getSortWeight, with ties broken by compareFolded on
     * getText(true). Stopping at order <= 0 keeps equal items in their current order. For weights
     * [2, 1], key 1 shifts 2 up one slot and lands at index 0.
     */
    public final void sort() {
        final int len = items.size();
        for (int i = 1; i < len; ++i) {
            Item key = (Item) items.elementAt(i);
            int j = i - 1;
            while (j >= 0) {
                Item item = (Item) items.elementAt(j);
                int order = item.getSortWeight() - key.getSortWeight();
                if (0 == order) {
                    order = CyrillicText.compareFolded(item.getText(true), key.getText(true));
                }
                if (order <= 0) {
                    break;
                }
                items.setElementAt(item, j + 1);
                --j;
            }
            // The write is skipped when the key did not move.
            if (j+1 != i)
                items.setElementAt(key, j+1);
        }
    }

    /** When set, the items are kept sorted. */
    public boolean sorted;

    /** Generic collection of items */
    public final Vector items = new Vector();

}
