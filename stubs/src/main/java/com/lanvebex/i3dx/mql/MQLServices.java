// Stand-in for the platform: runs server procedures; "autoname" answers the next value of a counter kept per package and type.
package com.lanvebex.i3dx.mql;

import java.util.Map;

import matrix.db.Context;
import matrix.db.StandInDb;

public class MQLServices {

    public MQLServices(Context context) {}

    public ProcedureResult execute(ProcId procedure, Map<String, Object> arguments, short mode) {
        ProcedureResult result = new ProcedureResult();
        if (!"autoname".equals(procedure.getName())) {
            result.add(new MQLResult(null, "Unknown procedure " + procedure.getName()));
            return result;
        }
        int next = StandInDb.nextCounter(arguments.get("package") + "/" + arguments.get("type"));
        result.add(new MQLResult("{\"suffix\":[" + next + "]}", null));
        return result;
    }
}
