package unnamed;

/** The icons of the button row. */
public final class Icons {
    /** The default icon, or the own account's status icon. */
    public static Widget getIcon(boolean defaultIcon) {
        // The default icon is also used when the list has no owner.
        Account owner = defaultIcon ? null : ContactList.getInstance().getOwner();
        return owner == null ? GlyphCode.getDefaultIcon() : GlyphCode.getIcon(owner.getStatus());
    }
}
