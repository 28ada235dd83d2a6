package src.ship

/** Save current ontology */
case class SaveOnt (file: String)  extends SHIPEngineGUICommand
