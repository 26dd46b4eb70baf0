/*
 * Pairs a local id with an integer spatial layer.
 */
package io.evbenor.media.handlers

class SetMaxSpatialLayerOptions(
    val localId: String,
    val spatialLayer: Int
)
