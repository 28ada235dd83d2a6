package src.ship

case class Const(name: String) extends VarOrConstant {

  /** Matches this constant against another constant
    *
    * @param v other constant
    * @return Some(Id) if successful and None if not
    */
  def matches(v: VarOrConstant): Option[Substitution] = v match {
    // Only a Const with the same name matches, and then nothing needs substituting; every other
    // argument gives None.
    case Const(othername) if othername == name => Some(new Id)
    case other => None
  }

  ////////////////////////////////////////
  //GENERAL INFO ABOUT INDIVIDUAL NAMES///
  ////////////////////////////////////////

  /** Returns the constants in this constant (sic!) */
  override def getConsts = Set(name)
}
