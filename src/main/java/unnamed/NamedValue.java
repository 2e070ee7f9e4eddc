/*
 * Mutable name and value pair with an enabled flag; the two-argument constructor creates it
 * enabled.
 */
package unnamed;

final class NamedValue {
    public String value;
    public String name;
    public boolean enabled;

    public NamedValue(String name, String value, boolean enabled) {
        this.value = value;
        this.name = name;
        this.enabled = enabled;
    }

    public NamedValue(String name, String value) {
        this(name, value, true);
    }
}
