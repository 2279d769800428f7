// Stand-in for the platform: the name of an attribute.
package matrix.db;

public class AttributeType {
    private final String name;

    public AttributeType(String name) { this.name = name; }

    public String getName() { return name; }
}
