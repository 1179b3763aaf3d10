package p.haeg.w

/** Runs a block and traces what it throws instead of passing it on. */
typealias SafeCallRunner = p.haeg.vungle.TaskRunner
