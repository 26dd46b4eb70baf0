/*
 * Holds one ICE server's settings, unchanged after construction, and exports them as a
 * string-keyed map through toMap.
 */
package io.evbenor.media.handlers

class RTCIceServer(
    private val credential: Any? = null,
    private val credentialType: RTCIceCredentialType,
    private val urls: List<String> = emptyList(),
    private val username: String,
) {
    fun getCredential(): Any? = credential

    fun getCredentialType(): RTCIceCredentialType = credentialType

    fun getUrls(): List<String> = urls

    fun getUsername(): String = username

    fun toMap(): Map<String, Any> =
        buildMap {
            // A null credential leaves its key out, so the map has three or four entries.
            if (credential != null) {
                put("credential", credential)
            }
            put("credentialType", RTCIceCredentialType.value(credentialType))
            put("urls", urls)
            put("username", username)
        }
}
