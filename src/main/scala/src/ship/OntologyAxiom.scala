package src.ship

/**
 * Each axiom reports the concepts, roles and individuals it mentions, without duplicates.
 */
abstract class OntologyAxiom {

  /**
    * Returns the Set of concepts we are talking about
 *
    * @return
    */
  def getConcepts:Set[ConceptConstant]

  /**
    * Returns the Set of roles we are talking about
 *
    * @return
    */
  def getRoles:Set[NamedRole]

  /**
    * Returns the Set of individuals we are talking about
 *
    * @return
    */
  def getIndividuals:Set[String]
}
