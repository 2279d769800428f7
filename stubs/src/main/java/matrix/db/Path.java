// Stand-in for the platform: a path owned by a business object, made of objects and connections.
package matrix.db;

public class Path {

    /** One element of a path; only its id is kept, the stand-in finds the object or connection by it. */
    public static class Element {
        private final String id;

        public Element(int pathNode, int position, String type, String id, String majorid, String logicalid,
                String updatestamp, boolean isActive) {
            this.id = id;
        }

        public Element(int pathNode, String type, String id, String majorid, String logicalid, String updatestamp,
                boolean isActive) {
            this.id = id;
        }

        public String getId() { return id; }
    }

    private final String id;

    Path(String id) { this.id = id; }

    public String getId() { return id; }
}
