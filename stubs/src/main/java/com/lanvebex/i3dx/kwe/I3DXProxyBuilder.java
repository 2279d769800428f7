// Stand-in for the platform: builds the proxy of a new object of a type.
package com.lanvebex.i3dx.kwe;

import matrix.db.Context;

public class I3DXProxyBuilder {

    public I3DXBOProxy buildBusinesssObjectProxy(Context context, String type, Object initialValues) {
        return new I3DXBOProxy(type);
    }
}
