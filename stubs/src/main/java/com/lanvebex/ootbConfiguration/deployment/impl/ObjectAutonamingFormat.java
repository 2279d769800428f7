// Stand-in for the platform: the naming parameters of a type: prefix, durable part, format, separator, property.
package com.lanvebex.ootbConfiguration.deployment.impl;

import matrix.db.Context;

public class ObjectAutonamingFormat {

    public String[] RetrieveNamingParameters(Context context, String type) {
        return new String[] { "", "", "", "-", type };
    }
}
