package com.garrobex.metrics.http;

/**
 * One HTTP header, a name and its value.
 */
public class HttpHeader {
    public String name;
    public String value;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
