/*
 * Transitivity axiom over one role, printed as Trans(role).
 */
package src.ship

case class RoleTra(role: Role) extends RBoxFormula {
  override def toString: String = {
    "Trans(" + role + ")"
  }

  override def getConcepts: Set[ConceptConstant] = {
    Set.empty
  }

  override def getRoles: Set[NamedRole] = {
    // Named roles and individuals come from the wrapped role alone.
    role.getRoles
  }

  override def getIndividuals: Set[String] = role.getIndividuals
}
