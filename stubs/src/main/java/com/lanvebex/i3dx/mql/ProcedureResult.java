// Stand-in for the platform: the results of a server procedure.
package com.lanvebex.i3dx.mql;

import java.util.ArrayList;

public class ProcedureResult extends ArrayList<MQLResult> {
    private static final long serialVersionUID = 1L;
}
