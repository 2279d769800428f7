// Stand-in for the platform: the query engine's checked exception.
package com.lanvebex.federated_search.exceptions;

public class FederatedSearchException extends Exception {
    private static final long serialVersionUID = 1L;

    public FederatedSearchException(String message) { super(message); }
}
