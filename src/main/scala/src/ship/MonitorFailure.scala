package src.ship

/** Monitor phi (its original formula) was violated; last, current and currentresult diagnose it. */
case class MonitorFailure(phi: FOLTL[Concept, ABoxFormula], desc: String, last: FOLTL[Concept, ABoxFormula],
                          current: FOLTL[Concept, ABoxFormula], currentresult: FOLTL[Concept, ABoxFormula])
