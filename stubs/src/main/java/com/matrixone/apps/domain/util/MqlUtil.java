// Stand-in for the platform: runs the MQL commands that strRefinement sends, on the stand-in database.
package com.matrixone.apps.domain.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import matrix.db.Context;
import matrix.db.StandInDb;
import matrix.db.StandInDb.Item;
import matrix.db.StandInDb.PathRecord;

public class MqlUtil {

    public static String mqlCommand(Context context, String command, String... args) throws FrameworkException {
        List<String> t = new ArrayList<>();
        // Tokens are split on whitespace only, so a quoted value containing spaces breaks into
        // several tokens, where the platform's MQL parser would keep it together.
        for (String token : command.trim().split("\\s+")) {
            if (token.matches("\\$\\d+")) {
                int index = Integer.parseInt(token.substring(1)) - 1;
                if (args == null || index >= args.length) throw new FrameworkException("Missing argument " + token);
                t.add(args[index]);
            } else {
                t.add(token);
            }
        }
        return run(context, t);
    }

    /**
     * historyOff, triggerOff and escape are ignored here, while the platform turns history
     * recording and triggers off for the command when those flags are true.
     */
    public static String mqlCommand(Context context, boolean historyOff, boolean triggerOff, String command, boolean escape,
            String[] args) throws FrameworkException {
        return mqlCommand(context, command, args);
    }

    private static String run(Context context, List<String> t) throws FrameworkException {
        String verb = t.size() > 1 ? (t.get(0) + " " + t.get(1)).toLowerCase() : "";
        switch (verb) {
            case "print bus": {
                int select = indexOf(t, "select");
                Item item = select == 3 ? StandInDb.object(t.get(2)) : StandInDb.findObject(t.get(2), t.get(3), t.get(4));
                List<String> selects = selects(t, select);
                if (item == null) {
                    if (selects.size() == 1 && selects.get(0).equalsIgnoreCase("exists")) return "FALSE";
                    throw new FrameworkException("Business Object '" + String.join(" ", t.subList(2, select)) + "' does not exist");
                }
                return values(item, selects, separator(t));
            }
            case "print connection": {
                Item item = StandInDb.connection(t.get(2));
                if (item == null) throw new FrameworkException("Connection '" + t.get(2) + "' does not exist");
                return values(item, selects(t, indexOf(t, "select")), separator(t));
            }
            case "temp query": {
                // temp query bus TYPE NAME REV where EXPR select S... dump SEP
                Pattern type = StandInDb.wildcard(t.get(3)), name = StandInDb.wildcard(t.get(4)), rev = StandInDb.wildcard(t.get(5));
                int where = indexOf(t, "where"), select = indexOf(t, "select");
                // The where text goes to StandInDb.matches, which reads one comparison only, not
                // the full MQL where grammar.
                String expression = where < 0 ? "" : String.join(" ", t.subList(where + 1, select < 0 ? indexOf(t, "dump") : select));
                String sep = separator(t);
                List<String> lines = new ArrayList<>();
                for (Item i : StandInDb.objects()) {
                    if (!type.matcher(i.type).matches() || !name.matcher(i.name).matches() || !rev.matcher(i.revision).matches()
                            || !StandInDb.matches(i, expression)) continue;
                    String line = i.type + sep + i.name + sep + i.revision;
                    List<String> selects = selects(t, select);
                    lines.add(selects.isEmpty() ? line : line + sep + values(i, selects, sep));
                }
                return String.join("\n", lines);
            }
            case "query path": {
                // query path type T containsany ID select S dump SEP
                String type = t.get(3), id = t.get(5), sep = separator(t);
                List<String> selects = selects(t, indexOf(t, "select"));
                List<String> lines = new ArrayList<>();
                for (PathRecord p : StandInDb.paths()) {
                    if (!p.type.equals(type) || !p.elements.contains(id)) continue;
                    List<String> values = new ArrayList<>();
                    values.add(p.id);
                    for (String s : selects) values.addAll(StandInDb.select(p, s));
                    lines.add(String.join(sep, values));
                }
                return String.join("\n", lines);
            }
            case "mod bus": {
                Item item = StandInDb.objectOrFail(t.get(2));
                // Only current and description are applied; any other pair, such as the attribute
                // name and value pairs the platform's mod bus accepts, is skipped without an
                // error.
                for (int i = 3; i + 1 < t.size(); i += 2) {
                    if (t.get(i).equalsIgnoreCase("current")) item.current = t.get(i + 1);
                    else if (t.get(i).equalsIgnoreCase("description")) item.description = t.get(i + 1);
                }
                StandInDb.touch(item);
                return "";
            }
            case "list expression":
                return StandInDb.expressions().containsKey(t.get(2)) ? t.get(2) : "";
            case "print expression": {
                String value = StandInDb.expressions().get(t.get(2));
                if (value == null) throw new FrameworkException("Expression '" + t.get(2) + "' does not exist");
                return value;
            }
            default:
                // Any other verb fails here, including commands the platform's MQL would run.
                throw new FrameworkException("Unsupported MQL command: " + String.join(" ", t));
        }
    }

    private static int indexOf(List<String> t, String keyword) {
        for (int i = 0; i < t.size(); i++) if (t.get(i).equalsIgnoreCase(keyword)) return i;
        return -1;
    }

    private static List<String> selects(List<String> t, int select) {
        List<String> out = new ArrayList<>();
        if (select < 0) return out;
        for (int i = select + 1; i < t.size() && !t.get(i).equalsIgnoreCase("dump"); i++) out.add(t.get(i));
        return out;
    }

    private static String separator(List<String> t) {
        int dump = indexOf(t, "dump");
        return (dump >= 0 && dump + 1 < t.size()) ? t.get(dump + 1) : (dump >= 0 ? "," : "\n");
    }

    private static String values(Item item, List<String> selects, String sep) {
        List<String> out = new ArrayList<>();
        for (String s : selects) out.addAll(StandInDb.select(item, s));
        return String.join(sep, out);
    }
}
