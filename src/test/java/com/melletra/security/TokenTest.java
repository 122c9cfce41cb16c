/*
 * Signs tokens with DefaultKeyGenerator and checks that TokenValidator and TokenUtils accept only
 * tokens made with the matching key and secret inside the time limit. TokenValidator reports each
 * refusal as an exception whose message names the fault; TokenUtils just returns false.
 */
package com.melletra.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.io.BaseEncoding;
import com.melletra.security.api.IKeyGenerator;

import java.nio.charset.StandardCharsets;

import org.joda.time.LocalDateTime;
import org.junit.jupiter.api.Test;

class TokenTest {

	private static String sign(String key, String secret) {
		IKeyGenerator generator = new DefaultKeyGenerator(key, secret);
		return generator.getSig();
	}

	private static String signedMinutesAgo(int minutes) {
		// The anonymous subclass shifts getNow back, so the signed time is already old when the
		// token is checked.
		return new DefaultKeyGenerator("key", "secret") {
			@Override
			protected LocalDateTime getNow() {
				return super.getNow().minusMinutes(minutes);
			}
		}.getSig();
	}

	private static String refusal(TokenValidator validator, String token, String... callFromAgent) {
		// Any exception type counts as a refusal, and its message is returned for comparison.
		return assertThrows(Exception.class, () -> validator.validate(token, callFromAgent)).getMessage();
	}

	@Test
	void validateAcceptsASignedTokenAndRefusesEachFault() throws Exception {
		TokenValidator validator = new TokenValidator();
		validator.setKey("key");
		validator.setSecret("secret");
		validator.validate(sign("key", "secret"));
		assertEquals("Wrong public key", refusal(validator, sign("other", "secret")));
		assertEquals("Hash is invalid", refusal(validator, sign("key", "other")));
		// A token signed two minutes ago is already past the limit.
		assertEquals("Timestamp expired", refusal(validator, signedMinutesAgo(2)));
		// Hand-built payloads with one field, an empty field and two fields containing letters are
		// each refused as format errors rather than as key or hash faults.
		assertEquals("Wrong token format", refusal(validator, BaseEncoding.base64Url().encode("key".getBytes(StandardCharsets.UTF_8))));
		assertEquals("Wrong token format", refusal(validator, BaseEncoding.base64Url().encode("key::2026".getBytes(StandardCharsets.UTF_8))));
		assertEquals("Wrong token format", refusal(validator, BaseEncoding.base64Url().encode("key:abc".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	void validateFromAgentUsesTheAgentKeyAndSecret() throws Exception {
		TokenValidator validator = new TokenValidator();
		validator.setAgentKey("key");
		validator.setAgentSecret("secret");
		// The extra callFromAgent argument makes the validator use the agent key and secret, the
		// only pair set in this test.
		validator.validate(sign("key", "secret"), "callFromAgent");
		assertEquals("Wrong public key", refusal(validator, sign("other", "secret"), "callFromAgent"));
		assertEquals("Hash is invalid", refusal(validator, sign("key", "other"), "callFromAgent"));
	}

	@Test
	void oldApiTokenCheck() {
		TokenUtils tokenUtils = new com.melletra.connectonce.security.TokenUtils();
		tokenUtils.setKey("key");
		tokenUtils.setSecret("secret");
		// The older checker returns false instead of throwing, for the same faults plus text that
		// isn't base64 at all.
		assertTrue(tokenUtils.isTokenValid(sign("key", "secret")));
		assertFalse(tokenUtils.isTokenValid(sign("other", "secret")));
		assertFalse(tokenUtils.isTokenValid(sign("key", "other")));
		assertFalse(tokenUtils.isTokenValid(signedMinutesAgo(2)));
		assertFalse(tokenUtils.isTokenValid(BaseEncoding.base64Url().encode("key".getBytes(StandardCharsets.UTF_8))));
		assertFalse(tokenUtils.isTokenValid("not base64!"));
		assertFalse(tokenUtils.isTokenValid(BaseEncoding.base64Url().encode("key:abc".getBytes(StandardCharsets.UTF_8))));
		// Three fields with a non-numeric time are also rejected.
		assertFalse(tokenUtils.isTokenValid(BaseEncoding.base64Url().encode("key:abc:yesterday".getBytes(StandardCharsets.UTF_8))));
	}
}
