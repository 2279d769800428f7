// Stand-in for the platform: the in-memory database shared by every Context of this JVM.
package matrix.db;

import com.matrixone.apps.domain.util.FrameworkException;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInDb {

    /** A business object or a connection; connections have from and to. */
    public static final class Item {
        public String physicalid, logicalid, majorid, type, name, revision, policy, vault, owner, project, current,
                description = "", modified, updatestamp, from, to;
        public Map<String, String> attributes = new LinkedHashMap<>();

        Item copy() {
            Item c = new Item();
            c.physicalid = physicalid; c.logicalid = logicalid; c.majorid = majorid; c.type = type; c.name = name;
            c.revision = revision; c.policy = policy; c.vault = vault; c.owner = owner; c.project = project;
            c.current = current; c.description = description; c.modified = modified; c.updatestamp = updatestamp;
            c.from = from; c.to = to; c.attributes = new LinkedHashMap<>(attributes);
            return c;
        }

        public boolean isConnection() { return from != null; }
    }

    public static final class PathRecord {
        public String id, type, owner;
        public List<String> elements = new ArrayList<>();
    }

    static final class State {
        Map<String, Item> objects = new LinkedHashMap<>();
        Map<String, Item> connections = new LinkedHashMap<>();
        Map<String, PathRecord> paths = new LinkedHashMap<>();
        Map<String, String> expressions = new LinkedHashMap<>();
        Map<String, Integer> counters = new LinkedHashMap<>();
        long stamp;

        State copy() {
            State s = new State();
            objects.forEach((k, v) -> s.objects.put(k, v.copy()));
            connections.forEach((k, v) -> s.connections.put(k, v.copy()));
            paths.forEach((k, v) -> {
                PathRecord p = new PathRecord();
                p.id = v.id; p.type = v.type; p.owner = v.owner; p.elements = new ArrayList<>(v.elements);
                s.paths.put(k, p);
            });
            s.expressions.putAll(expressions);
            s.counters.putAll(counters);
            s.stamp = stamp;
            return s;
        }
    }

    public static final String DEFAULT_VAULT = "vplm";
    private static final Pattern PATH_ELEMENT = Pattern.compile("paths\\[(.+)\\]\\.path\\.element\\[(\\d+)\\]\\.(.+)");
    private static final Pattern PATH_COUNT = Pattern.compile("paths\\[(.+)\\]\\.count");
    private static final Pattern ATTRIBUTE = Pattern.compile("attribute\\[(.+)\\]");

    private static State state = load();

    private StandInDb() {}

    private static State load() {
        String file = System.getProperty("stubs.db");
        try (InputStream in = (file != null && !file.isEmpty()) ? new FileInputStream(file)
                : StandInDb.class.getResourceAsStream("/stubs-db.json");
             JsonReader reader = Json.createReader(in)) {
            JsonObject db = reader.readObject();
            State s = new State();
            for (JsonValue v : db.getJsonArray("objects")) s.objects.put(((JsonObject) v).getString("physicalid"), read((JsonObject) v));
            for (JsonValue v : db.getJsonArray("connections")) s.connections.put(((JsonObject) v).getString("physicalid"), read((JsonObject) v));
            return s;
        } catch (Exception ex) {
            throw new IllegalStateException("stand-in database cannot be read: " + ex.getMessage(), ex);
        }
    }

    private static Item read(JsonObject o) {
        Item i = new Item();
        i.physicalid = o.getString("physicalid");
        i.logicalid = o.getString("logicalid", newId());
        i.majorid = o.getString("majorid", newId());
        i.type = o.getString("type");
        i.name = o.getString("name", i.physicalid);
        i.revision = o.getString("revision", "A");
        i.policy = o.getString("policy", "VPLM_SMB");
        i.vault = DEFAULT_VAULT;
        i.owner = o.getString("owner", "admin");
        i.project = o.getString("project", "Default");
        i.current = o.getString("current", "IN_WORK");
        i.description = o.getString("description", "");
        i.modified = now();
        i.updatestamp = "1";
        i.from = o.getString("from", null);
        i.to = o.getString("to", null);
        JsonObject attributes = o.getJsonObject("attributes");
        if (attributes != null) attributes.forEach((k, v) -> i.attributes.put(k, ((jakarta.json.JsonString) v).getString()));
        return i;
    }

    public static String newId() { return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT); }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a", Locale.US)); }

    // ---- transactions -----------------------------------------------------------------------

    static synchronized Object snapshot() { return state.copy(); }

    static synchronized void restore(Object snapshot) { state = ((State) snapshot).copy(); }

    // ---- access -----------------------------------------------------------------------------

    public static synchronized Item object(String id) { return state.objects.get(id); }

    public static synchronized Item connection(String id) { return state.connections.get(id); }

    public static synchronized Item objectOrFail(String id) throws FrameworkException {
        Item i = state.objects.get(id);
        if (i == null) throw new FrameworkException("Business Object '" + id + "' does not exist");
        return i;
    }

    public static synchronized Item findObject(String type, String name, String revision) {
        for (Item i : state.objects.values())
            if (i.type.equals(type) && i.name.equals(name) && i.revision.equals(revision)) return i;
        return null;
    }

    public static synchronized List<Item> objects() { return new ArrayList<>(state.objects.values()); }

    public static synchronized List<Item> connections() { return new ArrayList<>(state.connections.values()); }

    public static synchronized List<PathRecord> paths() { return new ArrayList<>(state.paths.values()); }

    public static synchronized Item create(String type, String name, String revision, String policy, String vault,
            String owner) throws FrameworkException {
        if (findObject(type, name, revision) != null)
            throw new FrameworkException("Business object '" + type + " " + name + " " + revision + "' already exists");
        Item i = new Item();
        i.physicalid = newId(); i.logicalid = newId(); i.majorid = newId();
        i.type = type; i.name = name; i.revision = revision; i.policy = policy;
        i.vault = vault == null ? DEFAULT_VAULT : vault; i.owner = owner; i.project = "Default";
        i.current = "Private"; i.modified = now();
        state.objects.put(i.physicalid, i);
        touch(i);
        return i;
    }

    public static synchronized void touch(Item i) {
        i.modified = now();
        i.updatestamp = String.valueOf(++state.stamp);
    }

    public static synchronized PathRecord addPath(String owner, String type, List<String> elements) {
        PathRecord p = new PathRecord();
        p.id = newId(); p.type = type; p.owner = owner; p.elements = new ArrayList<>(elements);
        state.paths.put(p.id, p);
        return p;
    }

    public static synchronized void deletePaths(String owner) { state.paths.values().removeIf(p -> p.owner.equals(owner)); }

    public static synchronized Map<String, String> expressions() { return state.expressions; }

    public static synchronized int nextCounter(String key) { return state.counters.merge(key, 1, Integer::sum); }

    // ---- selects ----------------------------------------------------------------------------

    /** The values of a select on an object or a connection; one value for plain selects. */
    public static synchronized List<String> select(Item item, String select) {
        List<String> out = new ArrayList<>();
        String s = select.trim();
        String lower = s.toLowerCase(Locale.ROOT);
        if (item.isConnection() && (lower.startsWith("from.") || lower.startsWith("to."))) {
            Item end = state.objects.get(lower.startsWith("from.") ? item.from : item.to);
            if (end != null) out.addAll(select(end, s.substring(s.indexOf('.') + 1)));
            return out;
        }
        Matcher m = ATTRIBUTE.matcher(s);
        if (m.matches()) { out.add(item.attributes.getOrDefault(m.group(1), "")); return out; }
        m = PATH_COUNT.matcher(s);
        if (m.matches()) {
            String type = m.group(1);
            out.add(String.valueOf(state.paths.values().stream().filter(p -> p.owner.equals(item.physicalid) && p.type.equals(type)).count()));
            return out;
        }
        m = PATH_ELEMENT.matcher(s);
        if (m.matches()) {
            int index = Integer.parseInt(m.group(2));
            for (PathRecord p : state.paths.values()) {
                if (!p.owner.equals(item.physicalid) || !p.type.equals(m.group(1)) || p.elements.size() <= index) continue;
                String id = p.elements.get(index);
                Item element = state.objects.containsKey(id) ? state.objects.get(id) : state.connections.get(id);
                if (element != null) out.addAll(select(element, m.group(3)));
            }
            return out;
        }
        out.add(basic(item, lower));
        return out;
    }

    private static String basic(Item i, String select) {
        switch (select) {
            case "physicalid": case "id": return i.physicalid;
            case "logicalid": return i.logicalid;
            case "majorid": return i.majorid;
            case "name": return i.name;
            case "type": return i.type;
            case "revision": return i.revision;
            case "description": return i.description;
            case "owner": return i.owner;
            case "project": return i.project;
            case "current": return i.current;
            case "policy": return i.policy;
            case "vault": return i.vault;
            case "modified": return i.modified;
            case "updatestamp": return i.updatestamp;
            case "exists": return "TRUE";
            default: return "";
        }
    }

    /** The values of a select on a path: owner.S, id and type. */
    public static synchronized List<String> select(PathRecord path, String select) {
        String lower = select.toLowerCase(Locale.ROOT);
        if (lower.startsWith("owner.")) return select(state.objects.get(path.owner), select.substring(6));
        List<String> out = new ArrayList<>();
        out.add(lower.equals("type") ? path.type : path.id);
        return out;
    }

    /** Where clauses: {@code S ~= 'PATTERN'} and {@code S == VALUE}. */
    public static boolean matches(Item item, String where) {
        if (where == null || where.isBlank()) return true;
        // Only one comparison is read: the text is split at the first ~=, or at == when there is
        // none, and all the rest becomes the value, so and/or clauses of the platform's where
        // syntax end up inside that value.
        boolean like = where.contains("~=");
        String[] parts = where.split(like ? "~=" : "==", 2);
        String value = parts[1].trim();
        if (value.length() > 1 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\"")))
            value = value.substring(1, value.length() - 1);
        Pattern pattern = like ? wildcard(value) : Pattern.compile(Pattern.quote(value));
        for (String v : select(item, parts[0].trim()))
            if (pattern.matcher(v).matches()) return true;
        return false;
    }

    /**
     * Only * acts as a wildcard; comma-separated lists, which MQL name and type patterns accept,
     * match here only as literal text.
     */
    public static Pattern wildcard(String pattern) {
        List<String> pieces = new ArrayList<>();
        for (String piece : pattern.split("\\*", -1)) pieces.add(Pattern.quote(piece));
        return Pattern.compile(String.join(".*", pieces), Pattern.DOTALL);
    }
}
