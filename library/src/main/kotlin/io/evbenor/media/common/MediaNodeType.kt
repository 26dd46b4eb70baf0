package io.evbenor.media.common

/**
 * Media node types
 */
enum class MediaNodeType(val value: Int) {
    HIVE(1), ROOM_NODE(2), CF(3);

    companion object {
        /**
         * Get enum from value
         */
        fun fromInt(value: Int): MediaNodeType {
            // Throws NoSuchElementException when no entry matches, for example fromInt(4).
            return entries.first {
                it.value == value
            }
        }
    }
}
