/*
 * Validates tokens in the same Base64 key:hash:timestamp form. It throws an Exception with a
 * reason on the first failed check and returns normally when the token is good. An optional first
 * vararg equal, ignoring case, to "callFromAgent" switches both the key comparison and the hash
 * recomputation to the agent key and secret; otherwise the main key and secret are used. All keys
 * and secrets start null and must be set through the setters before validate is used on that path.
 */
package com.melletra.security;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Class for validation of a token
 * 
 * General token format is base64Url([key:sha256hex:timestamp]) timestamp is in
 * ISO format UTC like 2011-12-03T10:15:30Z
 * 
 * sha256hex: hashing key, secret, timeStamp
 */
public class TokenValidator {

	private String key = null;
	private String secret = null;
	private String agentKey = null;
	private String agentSecret = null;

	private final int secondsTokenValid = 90;
	private final HashFunction sha256 = Hashing.sha256();
	private final DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeParser();

	public void setKey(String key) {
		this.key = key;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getAgentKey() {
		return agentKey;
	}

	public void setAgentKey(String agentKey) {
		this.agentKey = agentKey;
	}

	public String getAgentSecret() {
		return agentSecret;
	}

	public void setAgentSecret(String agentSecret) {
		this.agentSecret = agentSecret;
	}

	/**
	 * Returns nothing on success; any thrown Exception means rejection. Malformed Base64 surfaces
	 * as the decoder's IllegalArgumentException without wrapping.
	 */
	public void validate(String token, String... callFromAgent) throws Exception {

		String tokenDecoded = null;
		try {
			tokenDecoded = new String(BaseEncoding.base64Url().decode(token), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			throw new Exception(e1);
		}

		// The timestamp's own colons make a valid token split into five parts, for example key,
		// hash, "2011-12-03T10", "15", "30.000Z".
		List<String> splitList = Splitter.on(':').splitToList(tokenDecoded);

		// key, hash and a timestamp at least.
		if (splitList.size() < 3) {
			throw new Exception("Wrong token format");
		}

		// Any empty part, such as one from a leading, trailing or doubled colon, rejects the
		// token.
		for (String part : splitList) {
			if (Strings.isNullOrEmpty(part)) {
				throw new Exception("Wrong token format");
			}
		}

		final String publicKey = splitList.get(0);
		// without the header this contains the signature hash and
		// the time value
		final String sha256hex = splitList.get(1);

		String dateString = "";

		// check for valid key
		if (null != callFromAgent && callFromAgent.length > 0 && "callFromAgent".equalsIgnoreCase(callFromAgent[0])) {
			if (!this.agentKey.equals(publicKey)) {
				throw new Exception("Wrong public key");
			}
			// The offset is key length plus hash length plus two separators; the key was just
			// checked equal to the token's first field, so the lengths match.
			dateString = tokenDecoded.substring(agentKey.length() + sha256hex.length() + 2);
		} else {
			if (!this.key.equals(publicKey)) {
				throw new Exception("Wrong public key");
			}
			dateString = tokenDecoded.substring(key.length() + sha256hex.length() + 2);
		}

		LocalDateTime date = null;
		try {
			date = dateTimeFormatter.withZoneUTC().parseDateTime(dateString).toLocalDateTime();
		} catch (IllegalArgumentException e) {
			throw new Exception("Cannon parse timestamp");
		}

		// 90 sec expiration time
		if (date.plusSeconds(secondsTokenValid).isBefore(getNow())) {
			throw new Exception("Timestamp expired");
		}

		// checking valid hash
		if (null != callFromAgent && callFromAgent.length > 0 && "callFromAgent".equalsIgnoreCase(callFromAgent[0])) {
			final String sha256hexExpected = sha256.newHasher().putString(this.agentKey, Charsets.UTF_8)
					.putString(this.agentSecret, Charsets.UTF_8).putString(dateString, Charsets.UTF_8).hash()
					.toString();

			if (!hashesMatch(sha256hexExpected, sha256hex)) {
				throw new Exception("Hash is invalid");
			}

		} else {

			final String sha256hexExpected = sha256.newHasher().putString(this.key, Charsets.UTF_8)
					.putString(this.secret, Charsets.UTF_8).putString(dateString, Charsets.UTF_8).hash().toString();

			if (!hashesMatch(sha256hexExpected, sha256hex)) {
				throw new Exception("Hash is invalid");
			}

		}

	}

	protected LocalDateTime getNow() {
		return LocalDateTime.now(DateTimeZone.UTC);
	}

	/**
	 * Byte comparison through MessageDigest.isEqual; differing lengths give false.
	 */
	private static boolean hashesMatch(String expected, String actual) {
		return MessageDigest.isEqual(expected.getBytes(Charsets.UTF_8), actual.getBytes(Charsets.UTF_8));
	}

}
