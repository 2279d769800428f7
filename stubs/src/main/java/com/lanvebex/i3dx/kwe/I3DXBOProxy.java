// Stand-in for the platform: the proxy of a new object; its default name is the type's name and a number that no object
// of the type uses yet.
package com.lanvebex.i3dx.kwe;

import matrix.db.Context;
import matrix.db.StandInDb;

public class I3DXBOProxy {

    public static class Value {
        private final String value;

        Value(String value) { this.value = value; }

        public String asString() { return value; }
    }

    private final String type;

    I3DXBOProxy(String type) { this.type = type; }

    public Value getValue(Context context, String name) {
        if (!"name".equals(name)) return new Value("");
        for (int n = 1;; n++) {
            String candidate = type + "-" + n;
            if (StandInDb.objects().stream().noneMatch(i -> i.type.equals(type) && i.name.equals(candidate)))
                return new Value(candidate);
        }
    }
}
