/*
 * Wraps one role as an RBox formula, printed as Invfunc(role).
 */
package src.ship

case class RoleInvFun(role: Role) extends RBoxFormula {
  override def toString: String = s"Invfunc($role)"

  override def getConcepts: Set[ConceptConstant] = Set.empty

  /**
   * Both lookups delegate to the wrapped role, so they are empty exactly when its own are.
   */
  override def getRoles: Set[NamedRole] = role.getRoles

  override def getIndividuals: Set[String] = role.getIndividuals
}
