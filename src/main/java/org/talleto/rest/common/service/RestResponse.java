package org.talleto.rest.common.service;

import lombok.Getter;

/**
 * What a service answers: a model, an info or error message, and a status code. The last write wins.
 */
@Getter
public class RestResponse {

    private Object iModel;
    private String info;
    private String error;
    private int responseCode;

    public RestResponse iModel(Object model) {
        this.iModel = model;
        return this;
    }

    public RestResponse info(String message) {
        this.info = message;
        return this;
    }

    public RestResponse error(String message) {
        this.error = message;
        return this;
    }

    public RestResponse responseCode(int code) {
        this.responseCode = code;
        return this;
    }
}
