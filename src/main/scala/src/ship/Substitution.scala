package src.ship

sealed abstract class Substitution {
	var map : Map[String, VarOrConstant]
	
	override def toString() = map.toString

	/** 
	 * Applying a substitution s (which maps variable names to individuals) to atoms.
	 * Applying s to a returns b iff a.equals(new Var(x)) and s := {x -> b}, else a
	 */
	def apply(a:Var) : VarOrConstant = 
		// An unbound variable is returned unchanged, so Id acts as the identity.
		map.get(a.name) match {
			case Some(b) => b
			case None => a
		}

	def apply(a:VarOrConstant) : VarOrConstant = {
		a match {
			case Var(x) => apply(Var(x))
			case x=> x
	}
	}

	/**
	 * Applying a substitution to ABox-formulas (atoms of type ConceptAssertion, RoleAssertion, DifferentFromAssertion, SameAsAssertion, SmallerThanAssertion, Disjunction)
	 */
	def apply(a: ABoxFormula): ABoxFormula = 
		a match {
			case ConceptAssertion(ind, c) => ConceptAssertion(apply(ind), c)
			case RoleAssertion(i, j, r) => 
				apply(j) match {
					// A literal filler turns a named role into a data role of the same name, so
					// the assertion stays a data-role assertion.
					case l:Literal => 
						r match {
							case DataRole(_) => RoleAssertion(apply(i), l, r)
							case NamedRole(rn) => RoleAssertion(apply(i), l, DataRole(rn))
						}
					case k => RoleAssertion(apply(i), k, r)
			}
			case DifferentFromAssertion(ind1, ind2) => DifferentFromAssertion(apply(ind1), apply(ind2))
			case SameAsAssertion(ind1, ind2) => SameAsAssertion(apply(ind1), apply(ind2))
			case SmallerThanAssertion(ind1, ind2, e) => SmallerThanAssertion(apply(ind1), apply(ind2), e)
			case Disjunction(f,g) => Disjunction(apply(f), apply(g))
	}

	def apply(al:List[ABoxFormula]): List[ABoxFormula] = al.map(a => apply(a))

	/**
	 * Applying a substitution 's' to formulas (general FO-LTL formulas, using DL atoms)
	 * Applies a substitution to a formula.
	 * Replaces from the given Formula each occurrence of "x" with "a" for each x := a in the substitution
	 */  
	def applyF(f:FOLTL[Concept, ABoxFormula]):FOLTL[Concept, ABoxFormula] =
		f match {
			case Atom(a) => Atom(apply(a))
			case DefPred(Pred(n, actpars)) =>
				DefPred(
						Pred(n, 
								for (
										v <- actpars
								) yield apply(v) 
						) 
				)
			case RunProg(g) => RunProg(g.subst(this))
			case True => True
    	    case Not(g) => Not(applyF(g))
      	    case And(g,h) => And(applyF(g), applyF(h))
      	    // The quantified name must be a Var, or the cast throws.
      	    case All(n,t,g) =>
			   // the bound variable is not substituted inside the quantifier
			   All(n,applyC(t),new |(this, n.asInstanceOf[Var]).applyF(g))
      	    case U(g,h) => U(applyF(g), applyF(h))
      	    case X(g) => X(applyF(g))
		}	
	
	/**
	 * Applies this substitution to a given String, replacing each occurrence of "%x%"
	 * by the individual x is mapped to
	 */
	def applyS(s:String):String = 
	{ 
		var result = s;		
			for ( x <- map.keysIterator ) 
			{ 
				// A variable target is written back as "%y%", so its placeholder stays for a later
				// substitution; constants and literals insert their bare value. Example:
				// {x->Const("bob")} turns "hi %x%" into "hi bob".
				val name = 
						map.getOrElse(x, Var(x)) match {
							case Var(y) => "%"+y+"%"
							case Const(y) => y
							case Literal(y) => y
						}; 
				result = result.replace("%"+x+"%", name) 
			}; result;
	}
	
	/**
	 * Applying a substitution s to concepts
	 * Applies a substitution to a concept.
	 * Replaces from the given concept each occurrence of "x" with "a" for each x := a in the substitution
	 */
	def applyC(c:Concept):Concept = 
		c match {
			case AndConcept(c,d) => AndConcept(applyC(c),applyC(d))
			case OrConcept(c,d) => OrConcept(applyC(c), applyC(d))
			case ForallRole(r,c) => ForallRole(applyR(r),applyC(c))
			case ExistsRole(r,c) => ExistsRole(applyR(r),applyC(c))
			case MaxRestriction(r,n,c) => MaxRestriction(applyR(r),n,applyC(c))
			case MinRestriction(r,n,c) => MinRestriction(applyR(r),n,applyC(c))
			case NotConcept(c) => NotConcept(applyC(c))
			case Nominal(i) => Nominal(apply(i))
			// Atomic and other concept forms carry no individual and pass through unchanged.
			case c => c	
		}

	def applyR(r:Role):Role = 
		r match {
		    case AndRole(s,t) => AndRole(applyR(s),applyR(t))
		    case OrRole(s,t) => OrRole(applyR(s),applyR(t))
		    case NotRole(s) => NotRole(applyR(s))
		    case s => s
		}
}

case class Id() extends Substitution { var map = Map.empty[String, VarOrConstant] }
/**
 * Composition applies g first, then f: g's targets are run through f, and f's bindings survive
 * only for keys g leaves unbound. Example: g = {x->y}, f = {x->b, y->a} gives {x->a, y->a}.
 */
case class CompSubst(f:Substitution,g:Substitution) extends Substitution { var map:Map[String, VarOrConstant]=g.map.mapValues(v => f(v))++(f.map--g.map.keys) }
/**
 * Drops v's binding, leaving v untouched wherever this substitution is applied.
 */
case class |(s:Substitution,v:Var) extends Substitution { var map:Map[String, VarOrConstant]=s.map-v.name }
case class /(c:VarOrConstant,n:Var) extends Substitution { var map:Map[String, VarOrConstant]=Map(n.name -> c) }
