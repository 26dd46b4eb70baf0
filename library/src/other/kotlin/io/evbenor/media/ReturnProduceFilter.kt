/*
 * Returns true only for events whose name is exactly "returnProduce".
 */
package io.evbenor.media

internal class ReturnProduceFilter {
    suspend operator fun invoke(it: EmitData): Boolean {
        return it.name == "returnProduce"
    }
}
