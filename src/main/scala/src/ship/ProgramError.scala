package src.ship

/** Program p could not be evaluated, for instance because a name is undeclared. */
case class ProgramError(p: DLProgram, msg: String)
