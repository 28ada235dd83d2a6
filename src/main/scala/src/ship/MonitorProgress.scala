package src.ship

/** Monitor phi (its original formula) was progressed to current. */
case class MonitorProgress(phi: FOLTL[Concept, ABoxFormula], current: FOLTL[Concept, ABoxFormula], desc: String)
