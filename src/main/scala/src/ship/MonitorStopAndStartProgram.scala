package src.ship

/** Monitor phi turned into the program prog, which is started in its place. */
case class MonitorStopAndStartProgram(phi: FOLTL[Concept, ABoxFormula], prog: DLProgram, desc: String)
