package src.ship

/** Turn polling on/off for UCH devices. */
case class UCHPolling (on: Boolean)  extends SHIPEngineGUICommand
