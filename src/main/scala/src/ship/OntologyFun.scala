/*
 * Concept and role assertions gain a negated concept or role; sameAs and differentFrom swap into
 * each other.
 */
package src.ship

object OntologyFun {
  /**
   * Negates an ABox assertion.
   */
  def Neg(phi: ABoxFormula) = {
    phi match {
      case ConceptAssertion(n, c) =>
        ConceptAssertion(n, NotConcept(c))
      case RoleAssertion(n, m, r) =>
        RoleAssertion(n, m, NotRole(r))
      case DifferentFromAssertion(u, v) =>
        SameAsAssertion(u, v)
      case SameAsAssertion(u, v) =>
        DifferentFromAssertion(u, v)
      // Any other formula kind throws, carrying the formula in its message.
      case _ => throw new Exception("OntologyFun.Neg: " + phi)
    }
  }
}
