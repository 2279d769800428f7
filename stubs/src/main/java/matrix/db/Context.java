// Stand-in for the platform: a user's session on the stand-in database (one database per JVM).
package matrix.db;

public class Context {

    private String user, password, vault = StandInDb.DEFAULT_VAULT;
    private Object snapshot;
    private boolean started;

    public Context(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public String getUser() { return user; }

    public String getPassword() { return password; }

    public String getVault() { return vault; }

    public void setVault(String vault) { this.vault = vault == null ? StandInDb.DEFAULT_VAULT : vault; }

    public void resetContext(String user, String password, String vault) {
        this.user = user;
        this.password = password;
        setVault(vault);
    }

    public boolean isTransactionActive() { return snapshot != null; }

    public boolean isInitialized() { return started; }

    public void start(boolean transaction) {
        started = true;
        if (transaction) startTransaction();
    }

    public Context getFrameContext(String caller) { return new Context(user, password); }

    /**
     * The snapshot covers the one database shared by the JVM, so an abort also undoes other
     * contexts' changes, unlike the platform's per-session transactions.
     */
    public void startTransaction() { snapshot = StandInDb.snapshot(); }

    public void commitTransaction() { snapshot = null; }

    public void abortTransaction() {
        if (snapshot != null) StandInDb.restore(snapshot);
        snapshot = null;
    }
}
