package src.ship

/** Command: send the trace to the doors. */
case object Trace extends SHIPEngineGUICommand
