package src.ship

/** Stop all stream of incoming information. */
case object StopClients  extends SHIPEngineGUICommand
