package com.valvino.app

/** homeWanderRunnable 中使用的空回调，不做任何事。 */
internal val HomeWanderCallback = { }
