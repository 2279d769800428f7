// Stand-in for the platform: a connection; open fails when no connection has the id.
package matrix.db;

import matrix.util.MatrixException;

public class Relationship {
    private final String id;

    public Relationship(String id) { this.id = id; }

    public void open(Context context) throws MatrixException {
        if (StandInDb.connection(id) == null) throw new MatrixException("Connection '" + id + "' does not exist");
    }

    public void close(Context context) {}
}
