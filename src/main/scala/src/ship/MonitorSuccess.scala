package src.ship

/** Monitor phi (its original formula) is satisfied for good. */
case class MonitorSuccess(phi: FOLTL[Concept, ABoxFormula], desc: String)
