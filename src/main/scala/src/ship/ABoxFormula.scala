package src.ship

/**
  * class for ABoxAssertions (concept, role or equality assertions)
  */
abstract class ABoxFormula extends OntologyAxiom with ObjectLevelVariable with GroundableObject[ABoxFormula] with JavaLogging {
  /**
    * Method to match two ABoxFormulas. Returns substitution mapping this formula to the other one.
    */
  def matches(o: ABoxFormula): Option[Substitution]

  /**
    * Is this ABoxformula a Prop(E)-formula?
    * @return true, if input is a concept assertion A:a with A a concept literal, or a role assertion r(a,b) with r a role literal. False, else.
    */
  def isPrimitive: Boolean = {
    this match {
      // Only a literal concept or role makes an assertion primitive; every other assertion kind is
      // false.
      case ConceptAssertion(_, c) => c.isLiteral
      case RoleAssertion(_, _, r) => r.isLiteral
      case _ => false
    }
  }

  /**
    * Returns all literals occurring in the ABoxFormula (to find a substitution for #AUS)
    * @return Set of all literals
    */
  def getLiterals: Set[Literal]

  /**Grounds an ABoxFormula by substituting all non-explicit free variables (except the given ones) with constants*/
  def groundBy(exceptions: Set[ObjectLevelVariable]): ABoxFormula = {
    var gsubst: Substitution = new Id()
    // map is used only for its side effect of extending gsubst; exceptions and explicit variables
    // stay free.
    this.freeVars.filterNot(exceptions.contains).map(a=> {
      a match {
        case v @ Var(aname) if !v.isExplicitVar =>
          // Each implicit variable becomes a constant of the same name, e.g. Var(x) to Const(x),
          // composed onto the substitution built so far.
          gsubst = new CompSubst(new /(Const(aname),Var(aname)),gsubst)
        case x =>
          new Id()
      }
    })
    gsubst.apply(this)
  }
}
