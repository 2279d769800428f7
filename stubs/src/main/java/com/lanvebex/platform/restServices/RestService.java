// Stand-in for the platform: sign-in is not rebuilt. The context is that of the user named in the request's HTTP Basic
// Authorization header; the password is not checked.
package com.lanvebex.platform.restServices;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import matrix.db.Context;

public class RestService {

    protected Context getAuthenticatedContext(HttpServletRequest request, boolean withObjectLevelPolicy) {
        return authenticate(request);
    }

    protected Context authenticate(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
            throw new IllegalStateException("Can not authenticate the session");
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            throw new IllegalStateException("Can not authenticate the session");
        }
        int colon = credentials.indexOf(':');
        String user = colon < 0 ? credentials : credentials.substring(0, colon);
        if (user.isEmpty()) throw new IllegalStateException("Can not authenticate the session");
        return new Context(user, colon < 0 ? "" : credentials.substring(colon + 1));
    }
}
