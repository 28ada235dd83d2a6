package src.ship

/**
  * Concept Assertion of the form a:C for a an individual name and C a concept
  *
  * @param name individual name
  * @param concept concept description
  */
case class ConceptAssertion(name: VarOrConstant, concept: Concept) extends ABoxFormula {
  override def toString(): String = name + ":" + concept

  /** Matches this assertion against another assertion f
    *
    * @param f ABox assertion
    * @return Some(Substitution) if successful, None if not
    */
  def matches(f: ABoxFormula): Option[Substitution] = f match {
    // Concepts must be equal as written, with no matching inside them, so any substitution comes
    // only from the individual name.
    case ConceptAssertion(fname, fconcept) if fconcept == concept => name.matches(fname)
    case _ => None
  }


  ////////////////////////////////////////
  //GENERAL INFO ABOUT VARIABLE NAMES////
  ///////////////////////////////////////

  /** Returns free variables in concept assertion occurring in individual name or in concept description
    *
    * @return set of free variables
    */
  override def freeVars: Set[ObjectLevelVariable] = (name match {
    // A Var in the name position is free; a Const or Literal adds no variable.
    case v: Var => Set[ObjectLevelVariable](v)
    case _ => Set.empty[ObjectLevelVariable]
  }) ++ concept.freeVars

  ////////////////////////////////////////
  //GENERAL INFO ABOUT PREDICATE NAMES////
  ///////////////////////////////////////

  /**
    * @return set of concept constants used in concept assertion
    */
  override def getConcepts: Set[ConceptConstant] = concept.getConcepts

  /**
    * @return set of role names used in concept assertion
    */
  override def getRoles: Set[NamedRole] = concept.getRoles

  /**
    * @return set of individual names used in concept assertion
    */
  override def getIndividuals: Set[String] = name.getConsts ++ concept.getIndividuals

  /**
    * @return set of literals used in concept assertion
    */
  override def getLiterals: Set[Literal] = name match {
    // Only a literal in the name position counts; literals inside the concept are not collected
    // here.
    case l:Literal => Set(l)
    case _ => Set()
  }
}
