package src.ship

/**
 * Synopsis: Run an interactive query in the SHIPClient(c)
 * Semantics: Fetch and run the script c
 */
case class StartClient (c: String)  extends SHIPEngineGUICommand
