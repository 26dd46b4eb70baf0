/*
 * Sealed root; subclasses must sit in this package and module.
 */
package io.evbenor.media.common

sealed class MediaEvents
