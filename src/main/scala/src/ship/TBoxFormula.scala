/*
 * Defines sealed terminology axioms, concept inclusion and concept equality, each holding two
 * concepts. Their accessors union the matching sets of both sides, so a symbol used on both sides
 * appears once.
 */
package src.ship

// TBoxFormulas

sealed abstract class TBoxFormula extends OntologyAxiom
case class ConceptInclusion(sub:Concept, sup:Concept) extends TBoxFormula{
  override def toString: String = sub + " < " + sup
  override def getConcepts:Set[ConceptConstant] =
    sub.getConcepts ++ sup.getConcepts
  override def getRoles:Set[NamedRole] =
    sub.getRoles ++ sup.getRoles
  override def getIndividuals:Set[String] =
    sub.getIndividuals ++ sup.getIndividuals
}

case class ConceptEquality(left:Concept, right:Concept) extends TBoxFormula {
  // "not top = A and B" is printed as a disjointness statement
  override def toString: String = left match {
    // Applies only when the left side is exactly the negated universal concept and the right side
    // is a conjunction. The conjunction's two operands then become the Disjoint arguments, and
    // every other equality falls through to "left = right".
    case NotConcept(UniversalConcept) if right.isInstanceOf[AndConcept] =>
      "Disjoint(" + right.asInstanceOf[AndConcept].left + ", " + right.asInstanceOf[AndConcept].right+ ")"
    case _ => left + " = " + right
  }
  override def getConcepts:Set[ConceptConstant] =
    left.getConcepts ++ right.getConcepts
  override def getRoles:Set[NamedRole] =
    left.getRoles ++ right.getRoles
  override def getIndividuals:Set[String] =
    left.getIndividuals ++ right.getIndividuals

}
