package src.ship

/** The trace of the last states, sent to the doors on the trace command. */
case class CurrentTrace(trace: SHIPTrace)
