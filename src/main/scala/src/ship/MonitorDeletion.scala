package src.ship

/** Monitor phi was removed. */
case class MonitorDeletion(phi: FOLTL[Concept, ABoxFormula])
