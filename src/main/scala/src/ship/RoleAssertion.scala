/*
 * Represents a role assertion linking two individuals or variables under a role. It matches only
 * another assertion with an equal role, binding src first and then trg. It also collects the
 * symbols used by its endpoints and its role.
 */
package src.ship

/**
 * Role assertion of the form (src,trg):role with src,trg
 * individual or variable symbols and role an object-level role.
 */
case class RoleAssertion(src: VarOrConstant, trg: VarOrConstant, role: Role) extends ABoxFormula {
  override def toString() = "(" + src + ", " + trg + "):" + role

  def matches(f: ABoxFormula): Option[Substitution] = f match {
    case RoleAssertion(src2, trg2, role2) => {
      if (role2 == role) {
        src.matches(src2) match {
          case Some(s1) => {
            // Applying s1 to trg first keeps a variable that appears in both src and trg bound to
            // one value.
            s1.apply(trg).matches(trg2) match {
              case Some(s2) => Some(CompSubst(s2, s1))
              case None => None
            }
          }
          case None => None
        }
      }
      else None
    }
    case _ => None
  }

  override def freeVars = src.freeVars ++ trg.freeVars

  override def getConcepts = role.getConcepts

  override def getRoles = role.getRoles

  override def getIndividuals = role.getIndividuals ++ Set(src, trg).foldRight(Set[String]()) { (name, s) => s ++ name.getConsts }
  
  override def getLiterals: Set[Literal] = {
    // Keeps only the endpoints that are Literal instances, and a repeated endpoint is counted
    // once.
    Set(src, trg).foldRight(Set[Literal]()) { 
      (vc, set) => vc match {
          case l:Literal => set + l
          case _ => set
        }
    }
  }

}
