package src.ship

case class Literal(name: String) extends VarOrConstant {
  /** Matches this literal against another literal
    *
    * @param v other literal
    * @return Some(Id) if successful and None if not
    */
  def matches(v: VarOrConstant): Option[Substitution] = v match {
    // Only a Literal with the same name matches, needing no substitution.
    case Literal(othername) if othername == name => Some(new Id)
    case other => None
  }

}
