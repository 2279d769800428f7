// Stand-in for the platform: the result of one server procedure call.
package com.lanvebex.i3dx.mql;

public class MQLResult {
    private final String result, error;

    MQLResult(String result, String error) {
        this.result = result;
        this.error = error;
    }

    public String getResult() { return result; }

    public String getError() { return error; }
}
