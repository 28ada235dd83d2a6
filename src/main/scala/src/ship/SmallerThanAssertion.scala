package src.ship

/** Represents binary relation of the form
  * <tt>var1 &lt;|&le; var2</tt>
  *
  * @param var1 variable or constant
  * @param var2 variable or constant
  * @param equal true if relation is &le; false if &lt;
  */
case class SmallerThanAssertion(var1: VarOrConstant, var2: VarOrConstant, equal: Boolean) extends ABoxFormula {

  override def toString: String = {
    // The strict form prints with no spaces, e.g. a<b, whereas equal=true gives a <= b.
    this.var1 + (if (this.equal) " <= " else "<") + this.var2
  }

  /**
   * Always None; no formula matches this relation.
   */
  override def matches(f: ABoxFormula) = None

  override def freeVars: Set[ObjectLevelVariable] = this.var1.freeVars ++ this.var2.freeVars

  override def getConcepts: Set[ConceptConstant] = Set()

  override def getRoles: Set[NamedRole] = Set()

  override def getIndividuals: Set[String] = Set[VarOrConstant](var1, var2).foldRight(Set[String]())((name: VarOrConstant, s: Set[String]) => { s ++ name.getConsts})

  /**
   * Only Literal sides are collected; a side that is not a Literal adds nothing.
   */
  override def getLiterals: Set[Literal] = Set[VarOrConstant](var1, var2).foldRight(Set[Literal]())((v: VarOrConstant, set: Set[Literal]) => v match {case l: Literal => set + l case _ => set})
}
