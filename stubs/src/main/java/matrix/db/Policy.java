// Stand-in for the platform: a policy; its revision sequence starts at "A".
package matrix.db;

public class Policy {
    private final String name;

    public Policy(String name) { this.name = name; }

    public String getRevisionString(Context context, int ignoreBeforeThisMajor, int ignoreAfterThisMajor) { return "A"; }

    public void open(Context context) {}

    public void close(Context context) {}
}
