package src.ship

/** Deletes all monitor formulas with name m with m in ml
 *
 */
case class ResetMonitors(ml: List[String]) extends SHIPEngineGUICommand
