package src.ship

/** Deletes all monitor formulas
 *
 */
case object ResetSHIPTool extends SHIPEngineGUICommand
