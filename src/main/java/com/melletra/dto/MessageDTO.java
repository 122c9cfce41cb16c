/*
 * Generic response envelope carrying status, message, code, details and a typed data payload, with
 * defaults that describe success. Static factories build error variants through a private
 * four-argument constructor. Status alone decides isError, and code is final, so it is fixed at
 * construction. The Jackson annotations drop "_class", "_id" and any unknown properties on read,
 * and keep isError out of the output.
 */
package com.melletra.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collections;

@JsonIgnoreProperties(value = { "_class", "_id" }, ignoreUnknown = true)
public class MessageDTO<T> {

    // Prebuilt error instance that gets an empty map as data in the static block; static
    // initialisers run in textual order, so both constants exist before that block runs.
    private final static MessageDTO<Object> IMPOSSIBLE_URL = new MessageDTO<>("bad-query-syntax", "bad-query-syntax", "error", "impossible url");
    private final static MessageDTO<Object> INTERNAL_SERVER_ERROR = createInternalServerError();

    static {
        IMPOSSIBLE_URL.setData(Collections.emptyMap());
        INTERNAL_SERVER_ERROR.setData(Collections.emptyMap());
    }

    private String status;
    private T data;
    private String details;
    private String message;
    private final String code;

    // Success defaults: status and message "success", code "ok", empty details and null data.
    public MessageDTO() {
        this.message = "success";
        this.status = "success";
        this.code = "ok";
        this.details = "";
    }

    public MessageDTO(T data) {
        this();
        this.data = data;
    }

    // Argument order is message, code, status, details, so callers must pass code before status.
    private MessageDTO(String message, String code, String status, String details) {
        this.message = message;
        this.code = code;
        this.status = status;
        this.details = details;
    }

    public static <T> MessageDTO<T> createBadQuerySyntaxError(String entityName) {
        // For example, entityName "user" gives details "impossible user id".
        return new MessageDTO<>("bad-query-syntax", "bad-query-syntax", "error", String.format("impossible %s id", entityName));
    }

    private static <T> MessageDTO<T> createInternalServerError() {
        return new MessageDTO<>("internal-server-error", "internal-server-error", "error", "internal server error");
    }

    private static <T> MessageDTO<T> createInvalidTokenError(String message) {
        // Uses the caller's text as the message, "error" for both code and status, and empty
        // details.
        return new MessageDTO<>(message, "error", "error", "");
    }

    public static <T> MessageDTO<T> createCustomMessage(String message, String code, String status, String details) {
        return new MessageDTO<>(message, code, status, details);
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    @JsonIgnore
    public boolean isError() {
        // Any status other than exactly "success" counts as an error, including null.
        return !"success".equals(this.status);
    }

    @Override
    public String toString() {
        return "MessageDTO [status=" + status + ", data=" + data + ", details=" + details + ", message=" + message + ", code=" + code + "]";
    }
}
