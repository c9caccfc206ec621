/*
 * Stand-in for the push SDK's BaseHttpClient class: only its RequestMethod enum, whose names are
 * the HTTP method names the app sets on its own connections.
 */
package com.growthbeat.http;

/**
 * Base of the SDK's HTTP clients.
 */
public final class BaseHttpClient {

    private BaseHttpClient() {
    }

    /**
     * HTTP request methods, named as in HTTP.
     */
    public enum RequestMethod {
        POST
    }
}
