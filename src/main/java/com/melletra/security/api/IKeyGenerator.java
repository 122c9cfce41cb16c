package com.melletra.security.api;

/**
 * Generates the signed token sent with each request to the ConnectOnce server
 */
public interface IKeyGenerator {

	String getSig();

	String getApiKey();
}
