/*
 * A suspend predicate that matches only events named "returnProduce".
 */
package io.evbenor.media

internal class ReturnProduceFilter : suspend (EmitData) -> Boolean {
    override suspend fun invoke(event: EmitData): Boolean {
        return event.name == "returnProduce"
    }
}
