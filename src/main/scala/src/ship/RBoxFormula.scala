/*
 * Defines role axioms: a role declaration that ties a role to a domain and a range concept, and an
 * inclusion of a chain of roles into one role. Each axiom gathers its concepts, roles and
 * individuals as set unions over all of its parts, so repeats collapse.
 */
package src.ship

// RBox

abstract class RBoxFormula extends OntologyAxiom

case class RoleDeclaration(role: Role, domain:Concept, range:Concept) extends RBoxFormula{
  override def toString: String = role + ":" + domain + " * " + range
  override def getConcepts:Set[ConceptConstant] =
    role.getConcepts ++ domain.getConcepts ++ range.getConcepts
  override def getRoles:Set[NamedRole] =
    role.getRoles ++ domain.getRoles ++ range.getRoles
  override def getIndividuals:Set[String] =
    role.getIndividuals ++ domain.getIndividuals ++ range.getIndividuals

}
case class RoleInclusion(rolecomposition: List[Role], role:Role) extends RBoxFormula{
  override def toString: String = rolecomposition.mkString(".") + " < " + role
  /**
   * Prepending the target role folds its symbols in with the chain's, so an empty chain still
   * reports the target role's symbols.
   */
  override def getConcepts:Set[ConceptConstant] =
    (role::rolecomposition).foldRight(Set.empty[ConceptConstant])((r,s) => s ++ r.getConcepts)
  override def getRoles:Set[NamedRole] =
    (role::rolecomposition).foldRight(Set.empty[NamedRole])((r,s) => s ++ r.getRoles)
  override def getIndividuals:Set[String] =
    (role::rolecomposition).foldRight(Set.empty[String])((r,s) => s ++ r.getIndividuals)
}
