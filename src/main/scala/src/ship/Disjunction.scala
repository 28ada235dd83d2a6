/*
 * Represents an ABox disjunction and matches it against another disjunction one part at a time.
 * The f parts are matched first, then the f binding is applied to g before matching the g parts,
 * so a shared variable gets one value.
 */
package src.ship

/**
 * Disjunction of ABox formulae, i.e. "f or g"
 */
case class Disjunction(f: ABoxFormula, g: ABoxFormula) extends ABoxFormula {
  override def toString() = f + " or " + g

  def matches(phi: ABoxFormula): Option[Substitution] = phi match {
    case Disjunction(f1, g1) => f.matches(f1) match {
      // Combines the g-side substitution with s through CompSubst.
      case Some(s) => s.apply(g).matches(g1).map(CompSubst(_, s))
      case None => None
    }
    case _ => None
  }

  override def freeVars = f.freeVars ++ g.freeVars

  override def getConcepts = f.getConcepts ++ g.getConcepts

  override def getRoles = f.getRoles ++ g.getRoles

  override def getIndividuals = f.getIndividuals ++ g.getIndividuals

  override def getLiterals = f.getLiterals ++ g.getLiterals
}
