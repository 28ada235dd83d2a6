package src.ship

/** Program p terminated with failure, for instance by a failing test. */
case class ProgramFailure(p: DLProgram)
