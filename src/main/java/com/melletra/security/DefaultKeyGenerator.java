/*
 * Produces signed tokens from an API key and secret. getSig hashes key, secret and the current UTC
 * timestamp with SHA-256, then wraps key, hex hash and timestamp, joined by colons, in URL-safe
 * Base64. This is the form that TokenValidator and TokenUtils parse, and getNow is overridable so
 * the time can be fixed.
 */
package com.melletra.security;

import com.melletra.security.api.IKeyGenerator;
import com.google.common.base.Charsets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import org.apache.commons.codec.binary.Base64;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Default implementation of IKeyGenerator
 */
public class DefaultKeyGenerator implements IKeyGenerator {
    /**
     * ISO date-time with milliseconds; the printed timestamp contains colons, so readers locate it
     * by length rather than by splitting.
     */
    private DateTimeFormatter formatter = ISODateTimeFormat.dateTime();
    private final HashFunction sha256 = Hashing.sha256();
    private String apiKey;
    private String secret;

    public DefaultKeyGenerator(String apiKey, String secret) {
        // Both values are required at construction and either being null throws
        // NullPointerException, though the setters accept null later.
        if (apiKey != null && secret != null) {
            this.apiKey = apiKey;
            this.secret = secret;
        } else {
            throw new NullPointerException("apiKey or secret is null.");
        }
    }

    @Override
    public String getSig() {
        // Read once so the hashed timestamp and the transmitted timestamp are identical.
        String timeComponent = getTimeComponent();
        try {
            String result = sha256.newHasher()
                    .putString(apiKey, Charsets.UTF_8)
                    .putString(secret, Charsets.UTF_8)
                    .putString(timeComponent, Charsets.UTF_8)
                    .hash().toString();

            // For example, apiKey "k" gives "k:<64 hex chars>:2011-12-03T10:15:30.000Z" before
            // encoding.
            String notEncodedAuth = apiKey + ":" + result + ":" + timeComponent;
            byte[] encodedBytes = Base64.encodeBase64URLSafe(notEncodedAuth.getBytes());
            return new String(encodedBytes);
        } catch (Exception e) {
            // Any failure yields null rather than an exception, so callers must check for it.
            return null;
        }
    }

    @Override
    public String getApiKey() {
        return apiKey;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    protected LocalDateTime getNow() {
        return LocalDateTime.now(DateTimeZone.UTC);
    }

    protected String getTimeComponent() {
        return getNow().toDateTime(DateTimeZone.UTC).toString(formatter);
    }
}
