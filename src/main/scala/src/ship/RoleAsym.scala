/*
 * Wraps one role as an RBox formula, printed as Asym(role).
 */
package src.ship

case class RoleAsym(role: Role) extends RBoxFormula {
  override def toString: String = s"Asym($role)"

  /**
   * This formula never contributes concepts, whatever the role contains.
   */
  override def getConcepts: Set[ConceptConstant] = Set.empty

  override def getRoles: Set[NamedRole] = role.getRoles

  override def getIndividuals: Set[String] = role.getIndividuals
}
