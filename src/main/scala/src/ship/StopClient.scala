package src.ship

/**
 * Synopsis: Stop a stream of incoming information.
 * Semantics: Remove the SHIPClient(c) actor from the list of doors and destroy it.
 */
case class StopClient (c: String)  extends SHIPEngineGUICommand
