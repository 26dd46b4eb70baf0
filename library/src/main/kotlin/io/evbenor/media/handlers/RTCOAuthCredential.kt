/*
 * Pairs an access token with a MAC key, both required non-null strings.
 */
package io.evbenor.media.handlers

class RTCOAuthCredential(val accessToken: String, val macKey: String) {}
