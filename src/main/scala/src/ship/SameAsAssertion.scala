package src.ship

/** Represents binary concept assertion of the form
  * <tt>var1 == var2</tt>
  *
  * @param var1 variable or constant
  * @param var2 variable or constant
  */
case class SameAsAssertion(var1: VarOrConstant, var2: VarOrConstant) extends ABoxFormula {

  override def toString: String = {
    this.var1 + " == " + this.var2
  }

  /**
   * Returns None for every formula, so this assertion never matches.
   */
  override def matches(f: ABoxFormula) = None

  override def freeVars: Set[ObjectLevelVariable] = var1.freeVars ++ var2.freeVars

  override def getConcepts: Set[ConceptConstant] = Set()

  override def getRoles: Set[NamedRole] = Set()

  /**
   * Gathers constant names from both sides; identical sides are counted once.
   */
  override def getIndividuals: Set[String] = Set[VarOrConstant](var1, var2).foldRight(Set[String]())((name: VarOrConstant, s: Set[String]) => { s ++ name.getConsts})

  /**
   * Sides that are not Literal instances are skipped.
   */
  override def getLiterals: Set[Literal] = Set[VarOrConstant](var1, var2).foldRight(Set[Literal]())((v: VarOrConstant, set: Set[Literal]) => v match {case l: Literal => set + l case _ => set})
}
