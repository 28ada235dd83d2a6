/*
 * Pairs two roles as an RBox formula, printed as Dis(role1, role2).
 */
package src.ship

case class RoleDis(role1: Role, role2: Role) extends RBoxFormula {
  override def toString: String = s"Dis($role1, $role2)"

  override def getConcepts: Set[ConceptConstant] = Set.empty

  /**
   * The set union keeps one copy of a role both sides share, so Dis(r, r) yields just r's roles.
   */
  override def getRoles: Set[NamedRole] = role1.getRoles ++ role2.getRoles

  override def getIndividuals: Set[String] = role1.getIndividuals ++ role2.getIndividuals
}
