package src.ship

trait VarOrConstant extends ObjectLevelVariable {
  def name: String

  def matches(v: VarOrConstant): Option[Substitution]

  /**
   * Returns the constants inside the term.
   */
  def getConsts: Set[String] = Set.empty

  override def toString: String = name
}

case class Var(name: String) extends VarOrConstant {
  /**
   * Declared in the body, so case-class equality and hashing ignore it.
   */
  var isExplicitVar: Boolean = false
  /**
   * If v is a var with the same name as this var,
   * matching succeeds. Otherwise, we generate a divider
   * from v to this var.
   */
  override def matches(v: VarOrConstant): Option[Substitution] =
    v match {
      case Var(vname) if vname == name => Some(Id())
      // Every other case yields Some, so this match never returns None.
      case _ => Some(new /(v, this))
    }

  override def freeVars: Set[ObjectLevelVariable] = Set(this)
}
