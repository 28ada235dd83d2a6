/*
 * Represents an RBox axiom that equates one role with a chain of roles, and gathers the symbols
 * used across all of them.
 */
package src.ship

case class RoleEquality(rolecomposition: List[Role], right: Role) extends RBoxFormula {
  override def toString: String = {
    // The single role prints first, so right R with List(S, T) gives R = S.T.
    right + " = " + rolecomposition.mkString(".")
  }

  override def getConcepts: Set[ConceptConstant] = {
    (right::rolecomposition).foldRight(Set.empty: Set[ConceptConstant]) {
      (r, s) => s ++ r.getConcepts
    }
  }

  override def getRoles: Set[NamedRole] = {
    (right::rolecomposition).foldRight(Set.empty: Set[NamedRole]) {
      (r, s) => s ++ r.getRoles
    }
  }

  override def getIndividuals: Set[String] = {
    (right::rolecomposition).foldRight(Set.empty: Set[String]) {
      (r, s) => s ++ r.getIndividuals
    }
  }
}
