package io.evbenor.media.common
