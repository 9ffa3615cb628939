/*
 * Stand-in for the Facebook SDK's Graph API request methods: the sign-in service is not rebuilt
 * here.
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
