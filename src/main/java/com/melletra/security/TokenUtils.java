/*
 * Checks a token in the DefaultKeyGenerator form and answers true or false instead of throwing. It
 * decodes URL-safe Base64 and checks the first colon-separated field against the configured key.
 * It then takes everything after the second colon as the timestamp and rejects timestamps more
 * than 90 seconds older than now. Finally it recomputes the SHA-256 hex of key, secret and
 * timestamp and compares it with the supplied hash.
 */
package com.melletra.security;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Iterator;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Util class to validate a token
 * 
 * @deprecated
 */
@Deprecated
public class TokenUtils {

	private String key = "YOUR_API_KEY";
	private String secret = "YOUR_API_SECRET";
	private final int secondsTokenValid = 90;
	private final HashFunction sha256 = Hashing.sha256();
	private final DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeParser();

	public void setKey(String key) {
		this.key = key;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public boolean isTokenValid(String token) {

		String tokenDecoded = null;
		try {
			// Invalid Base64 is turned into a false result here.
			tokenDecoded = new String(BaseEncoding.base64Url().decode(token), "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
			return false;
		}

		Iterator<String> split = Splitter.on(':').split(tokenDecoded).iterator();
		if (!split.hasNext()) {
			return false;
		}
		final String key = split.next();
		// first check for valid key
		if (!this.key.equals(key)) {
			return false;
		}
		// check for valid sha256hex
		if (!split.hasNext()) {
			return false;
		}
		// without the header this contains the signature hash and
		// the time value
		final String sha256hex = split.next();
		// A third field must exist, but the timestamp is taken from the raw string, not from the
		// iterator.
		if (!split.hasNext()) {
			return false;
		}

		// Skips key, hash and both separators; a 3-character key and a 64-character hash start the
		// timestamp at index 69, so the timestamp keeps its own colons.
		final String dateString = tokenDecoded.substring(key.length() + sha256hex.length() + 2);
		LocalDateTime date = null;
		try {
			date = dateTimeFormatter.withZoneUTC().parseDateTime(dateString).toLocalDateTime();
		} catch (IllegalArgumentException e) {
			return false;
		}

		// 90 sec expiration time
		if (date.plusSeconds(secondsTokenValid).isBefore(getNow())) {
			return false;
		}

		String sha256hexExpected = sha256.newHasher().putString(this.key, Charsets.UTF_8)
				.putString(this.secret, Charsets.UTF_8).putString(dateString, Charsets.UTF_8).hash().toString();

		// Compares bytes with MessageDigest.isEqual; any difference, including length, gives
		// false.
		return MessageDigest.isEqual(sha256hexExpected.getBytes(Charsets.UTF_8), sha256hex.getBytes(Charsets.UTF_8));
	}

	protected LocalDateTime getNow() {
		return LocalDateTime.now(DateTimeZone.UTC);
	}

}
