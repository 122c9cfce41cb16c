package com.melletra.connectonce.security;

/**
 * Empty subclass; all behaviour comes from com.melletra.security.TokenUtils.
 */
@Deprecated
public class TokenUtils extends com.melletra.security.TokenUtils {
}
