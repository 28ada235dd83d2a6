/*
 * Builds first-order linear temporal logic formulas over concept types and ABox atoms, and
 * advances them by one step against an ontology. Disjunction, implication, existence, eventually,
 * always and false are all encoded with Not, And, All, U and True, so no node type exists for
 * them. progress_intern reads the current-state part of a formula by querying the ontology for
 * atoms and unfolding quantifiers over known individuals or literals. It returns every candidate
 * residual formula together with the substitution that justified it, and progress keeps only the
 * first. simplify folds constants after each step, diagnose_formula gives a step-free reading of a
 * formula, and each node reports its free variables, grounding and referenced declaration names.
 */
package src.ship

/**
 * Free variables default to none; composite formulas override this to union or filter their
 * children's sets.
 */
trait ObjectLevelVariable {
  def freeVars : Set[ObjectLevelVariable] = Set()
}

/**
 * ground() is groundBy with no exceptions; All adds its bound variable to the exceptions before
 * recursing, so that variable is left alone.
 */
trait GroundableObject[+T] {
  def groundBy(exceptions : Set[ObjectLevelVariable]) : T
  def ground() : T = groundBy(Set())
}

object FOLTL extends FOLTLParser {

  /**
   * A residual formula paired with the substitution that binds the variables chosen while
   * producing it.
   */
  type Result = (FOLTL[Concept,ABoxFormula], Substitution)

  /**
   * De Morgan encoding: f ∨ g becomes ¬(¬f ∧ ¬g); Not.toString turns this shape back into "∨" when
   * printing.
   */
  def Or[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
        (f : FOLTL[TYPE,ATOM], g : FOLTL[TYPE,ATOM]) : FOLTL[TYPE,ATOM] = Not(And(Not(f),Not(g)))
  def Impl[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
          (f : FOLTL[TYPE,ATOM], g : FOLTL[TYPE,ATOM]) : FOLTL[TYPE,ATOM] = Or(Not(f),g)
  /**
   * ∃v:c.sub is encoded as ¬∀v:c.¬sub, which Not.toString prints back with ∃.
   */
  def Ex[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
        (variable: ObjectLevelVariable, vartype : TYPE, sub: FOLTL[TYPE,ATOM]) = Not(All(variable, vartype, Not(sub)))
  /**
   * F(φ) is true U φ and G(φ) is ¬F(¬φ); U.toString and Not.toString recognise both shapes.
   */
  def F[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
        (formula : FOLTL[TYPE,ATOM]) : FOLTL[TYPE,ATOM] = U(True,formula)
  def G[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
        (formula : FOLTL[TYPE,ATOM]) : FOLTL[TYPE,ATOM] = Not(F(Not(formula)))
  def False = Not(True)

  /**
   * Evaluates one literal, meaning an Atom or a negated Atom, and returns (True or False,
   * substitution) pairs. Every branch yields at least one pair, and a failed query gives (False,
   * Id) instead of Nil, so callers can rely on a non-empty list. Equality or inequality between
   * two Consts or two Literals is decided by comparing names, without the ontology.
   */
  def queryOntology(o : Ontology, formula : FOLTL[Concept,ABoxFormula]) : List[(FOLTL[Concept,ABoxFormula], Substitution)] = formula match {
    case Atom(phi) => phi match {
      case DifferentFromAssertion(c1:Const,c2:Const) =>
        List((if (c1.name==c2.name) False else True, new Id()))
      case DifferentFromAssertion(l1:Literal,l2:Literal) =>
        List((if (l1.name==l2.name) False else True, new Id()))
      case SameAsAssertion(c1 : Const,c2 : Const) =>
        List((if (c1.name==c2.name) True else False, new Id()))
      case SameAsAssertion(l1:Literal, l2:Literal) =>
        List((if (l1.name==l2.name) True else False, new Id()))
      // One (True, s) per answer substitution from the ontology; for example, two answers give two
      // True candidates with different bindings.
      case _ => o.query(phi) match {
        case Nil => List((False,new Id()))
        case l => for (s <- l) yield (True,s)
      }
    }
    case Not(Atom(phi)) => phi match {
      // Negated inequality is rewritten to a positive SameAs query unless both sides are
      // constants; negated SameAs becomes a DifferentFrom query in the same way.
      case DifferentFromAssertion(u,v) => (u,v) match {
        case (c1:Const,c2:Const) =>
          List((if (c1.name==c2.name) True else False, new Id()))
        case _ => queryOntology(o, Atom[Concept,ABoxFormula](SameAsAssertion(u,v)))
      }
      case SameAsAssertion(u,v) => (u,v) match {
        case (c1:Const,c2:Const) =>
          List((if (c1.name==c2.name) False else True, new Id()))
        case _ => queryOntology(o, Atom[Concept,ABoxFormula](DifferentFromAssertion(u,v)))
      }
      case ConceptAssertion(n,c) => n match {
        case v : Var =>
          // answers are the individuals that are not known to be instances of c
          val allind = o.allIndividuals.filterNot(o.allIndividuals(c).contains)
          allind match {
            case _ :: _ => allind.map(iname => (True, new /(Const(iname),v)))
            case Nil => List((False,new Id()))
          }
        // With a non-variable individual, the negated assertion holds exactly when
        // o.isUnsatisfiable reports phi.
        case _ => List((if (o.isUnsatisfiable(phi)) True else False, new Id()))
      }
      // Each variable position is enumerated over the individuals of the role's signature
      // concepts. Only combinations whose instantiated assertion is unsatisfiable are kept; for
      // example, two candidates for n and a constant m give two combinations to test.
      case RoleAssertion(n,m,r) =>
        val rsignature = o.getRoleSignature(r)
        val substsn = n match {
          case v : Var => o.allIndividuals(rsignature._1).map(iname => new /(Const(iname),v))
          case _ => List(new Id())
        }
        val substsm = m match {
          case v : Var => o.allIndividuals(rsignature._2).map(iname => new /(Const(iname),v))
          case _ => List(new Id())
        }
        val res = substsn.flatMap(nsubst => substsm.flatMap(msubst => {
          val combsubst = CompSubst(nsubst,msubst)
          if (o.isUnsatisfiable(combsubst(phi))) List((True,combsubst)) else List()
        }))
        if (res.isEmpty) List((False,new Id())) else res
      // Only equality, inequality, concept and role assertions are handled under a negation; any
      // other atom throws.
      case _ => throw new Exception("queryOntology2: "+formula)
    }
    case _ => throw new Exception("queryOntology: "+formula)
  }

  def individualsOntology(o : Ontology, c : Concept) : List[String] = o.allIndividuals(c)

  /**
   * The literals whose text, without quotes, is in the lexical space of c's datatype; a datatype
   * outside OWL 2 (time, date, duration) cannot be checked, so it keeps them all.
   */
  def literalsOntology(o : Ontology, c : DataConcept) : List[Literal] = {
    // Converts the data concept to an OWL datatype so that the built-in lexical-space check can be
    // used.
    val dt = Ontology2OWL.concept2OWLDataRange(c, Builtin.prefixManager, OWLQuery.factory).asOWLDatatype
    // Surrounding quotes are stripped only when the name is longer than one character and both
    // ends are quotes, so a lone quote character is checked as it is.
    o.abox.flatMap(_.getLiterals).filter(l => !dt.isBuiltIn || dt.getBuiltInDatatype.isInLexicalSpace(
      if (l.name.length > 1 && l.name.startsWith("\"") && l.name.endsWith("\"")) l.name.tail.init else l.name))
  }

  /**
   * Keeps the first candidate's residual and drops its substitution; if there are no candidates,
   * the formula is returned unchanged.
   */
  def progress(o : Ontology, formula : FOLTL[Concept,ABoxFormula], decls : Map[String,DLDeclaration]) : FOLTL[Concept,ABoxFormula] = {
    progress_intern(o,formula,decls) match {
      case (phi,_):: _ => phi
      case Nil => formula
    }
  }

  /**
   * Returns all candidate (residual, substitution) pairs for one step, and each residual is
   * simplified before it is returned.
   */
  def progress_intern(o : Ontology, formula : FOLTL[Concept,ABoxFormula], decls : Map[String,DLDeclaration]) : List[Result] = {
    val res : List[Result] = formula match {
    case True => List((True,new Id()))
    case Not(True) => List((False,new Id()))
    case Atom(phi) => queryOntology(o, Atom(phi))
    case Not(Atom(phi)) => queryOntology(o, Not(Atom(phi)))
    case Not(p @ DefPred(Pred(_,_))) => progress_intern_defpred(o, p, decls, true)
    // A program run is not evaluated here, so it carries over unchanged.
    case RunProg(_) => List((formula,new Id()))
    case p @ DefPred(Pred(_,_)) => progress_intern_defpred(o, p, decls, false)
    // Each candidate of a is combined with each candidate of b, and b is progressed under a's
    // substitution so that variables bound in a stay fixed. For example, 2 candidates for a with 3
    // for b each give 6 results.
    case And(a,b) => for (
      (ae,substa) <- progress_intern(o, a, decls);
      (be,substb) <- progress_intern(o, substa.applyF(b), decls)
    ) yield (And(ae,be), CompSubst(substb,substa))
    // Expansion a U b ≡ b ∨ (a ∧ X(a U b)): the original U(a,b), not its progressed form, is kept
    // for the next step.
    case U(a,b) => for (
      (ae,substa) <- progress_intern(o, a, decls);
      (be,substb) <- progress_intern(o, substa.applyF(b), decls)
    ) yield (Or(be,And(ae,U(a,b))),CompSubst(substb,substa))
    case Not(And(a,b)) => for (
      (ae,substa) <- progress_intern(o, Not(a), decls);
      (be,substb) <- progress_intern(o, substa.applyF(Not(b)), decls)
    ) yield (Or(ae,be),CompSubst(substb,substa))
    // Unfolds into a conjunction of instances ending in True; for literals l1 and l2 the result is
    // f[l1/v] ∧ (f[l2/v] ∧ true), and an empty domain gives True.
    case All(v @ Var(_),c : DataConcept, f : FOLTL[Concept,ABoxFormula]) => progress_intern(o, literalsOntology(o,c).foldRight[FOLTL[Concept,ABoxFormula]](True)((l,phi) => And(new /(l,v).applyF(f),phi)), decls)
    case All(v @ Var(_),c : Concept, f : FOLTL[Concept,ABoxFormula]) => progress_intern(o,individualsOntology(o, c).foldRight[FOLTL[Concept,ABoxFormula]](True)((n,phi) => And(new /(Const(n),v).applyF(f),phi)), decls)
    // A negated universal becomes a disjunction of negated instances, and an empty domain makes it
    // False. negf strips an existing negation rather than stacking two.
    case Not(All(v @ Var(_),c : DataConcept, f : FOLTL[Concept,ABoxFormula])) => literalsOntology(o,c) match {
      case Nil => List((False,new Id))
      case x::xs => {
        val negf = f match {
          case Not(g) => g
          case _ => Not(f)
        }
        // The first element seeds the fold, so no trailing False is added; for elements [a,b,c] it
        // builds ¬f[b] ∨ (¬f[c] ∨ ¬f[a]).
        val disjunction = xs.foldRight[FOLTL[Concept,ABoxFormula]](new /(x,v).applyF(negf)) ((l,psi) => Or(new /(l,v).applyF(negf),psi))
        progress_intern(o, disjunction, decls)
      }
    }
    case Not(All(v @ Var(_),c : Concept, f : FOLTL[Concept,ABoxFormula])) => o.allIndividuals(c) match {
      case Nil => List((False,new Id))
      case x::xs => {
        val negf = f match {
          case Not(g) => g
          case _ => Not(f)
        }
        val disjunction = xs.foldRight[FOLTL[Concept,ABoxFormula]](new /(Const(x),v).applyF(negf)) ((n,psi) => Or(new /(Const(n),v).applyF(negf),psi))
        progress_intern(o, disjunction, decls)
      }
    }
    case Not(Not(phi)) => progress_intern(o, phi, decls)
    // Negated until is unrolled as ¬b ∧ (¬a ∨ X¬(a U b)), so the obligation is carried to the next
    // step through X.
    case Not(U(phi1,phi2)) => progress_intern(o, And(Not(phi2),Or(Not(phi1),X(Not(U(phi1,phi2))))), decls)
    // The next-step operator is discharged by returning its body unevaluated as the residual.
    case X(f : FOLTL[Concept,ABoxFormula]) => List((f,new Id()))
    // Any other shape, such as a negated X or a negated RunProg, throws.
    case _ => throw new Exception("no progress for "+formula) 
    }
    res.map(p => (simplify(p._1),p._2))
  }

  /**
   * Expands a named predicate with its declaration. If the expansion is a MonitorExec, its body
   * (negated when requested) is progressed; an unknown name or any other expansion leaves the
   * formula as its own residual.
   */
  def progress_intern_defpred(o : Ontology, formula : DefPred[Concept,ABoxFormula], decls : Map[String,DLDeclaration], negated : Boolean) : List[Result] = formula match {
    case DefPred(Pred(n,actpars)) =>
      if (decls.contains(n)) {
        decls.get(n) match {
          case Some(Predicate(name,fpars,desc,b)) =>
            Pred(n,actpars).expand(Predicate(name,fpars,desc,b)) match {
              case MonitorExec(_,_,psi) =>
                progress_intern(o, if (negated) Not(psi) else psi, decls)
              case _ => List((formula,new Id()))
            }
          case _ => List((formula,new Id()))
        }
      } else List((formula,new Id()))
  }

  /**
   * Gives a step-free reading of a formula: quantifiers over concepts are unfolded over
   * individuals, U(a,b) is read as a ∨ b, and X(f) yields f without further processing.
   */
  def diagnose_formula(o : Ontology, phi : FOLTL[Concept,ABoxFormula]) : FOLTL[Concept,ABoxFormula] = phi match {
    case True => True
    case Not(Not(psi)) => diagnose_formula(o, psi)
    case Not(And(phi1,phi2)) => Or(diagnose_formula(o, Not(phi1)),diagnose_formula(o, Not(phi2)))
    case And(phi1,phi2) => And(diagnose_formula(o, phi1),diagnose_formula(o, phi2))
    case All(v @ Var(_),c : Concept,f : FOLTL[Concept,ABoxFormula]) => diagnose_formula(o,individualsOntology(o, c).foldRight[FOLTL[Concept,ABoxFormula]](True)((n,p) => And(new /(Const(n),v).applyF(f),p)))
    case Not(All(v @ Var(_),c : Concept,f : FOLTL[Concept,ABoxFormula])) => diagnose_formula(o, Not(individualsOntology(o, c).foldRight[FOLTL[Concept,ABoxFormula]](True)((n,p) => And(new /(Const(n),v).applyF(f),p))))
    case U(a,b) => Or(diagnose_formula(o, a),diagnose_formula(o, b))
    case Not(U(phi1,phi2)) => And(diagnose_formula(o, Not(phi2)),diagnose_formula(o, Not(phi1)))
    case X(f) => f
    case _ => phi
  }

  /**
   * The check is purely syntactic: it matches only when one side is literally Not of the other.
   */
  def isNegationOf(phi1 : FOLTL[Concept,ABoxFormula], phi2 : FOLTL[Concept,ABoxFormula]) = phi1 == Not(phi2) || Not(phi1) == phi2
  
  /**
   * Simplifies bottom-up and folds True and False into their parents, which keeps residuals from
   * growing with every step.
   */
  def simplify(phi : FOLTL[Concept,ABoxFormula]) : FOLTL[Concept,ABoxFormula]= phi match {
    case And(p1,p2) =>
      val phi1 = simplify(p1)
      val phi2 = simplify(p2)
      if (phi1 == False || phi2 == False) False
      else if (phi1 == True) phi2
      else if (phi2 == True) phi1
      else if (phi1 == phi2) phi1
      else if (isNegationOf(phi1,phi2)) False
      else phi2 match {
        case And(phi3,phi4) =>
          if (phi1 == phi3) And(phi1,phi4)
          else if (phi1 == phi4) And(phi1,phi3)
          else And(phi1,phi2)
        case _ => And(phi1,phi2)
      }
    case Not(p1) =>
      val phi1 = simplify(p1)
      if (phi1 == True) False
      else if (phi1 == False) True
      else phi1 match {
        case Not(phi11) => phi11
        case _ => Not(phi1)
      }
    // A constant body collapses the quantifier whatever its domain, including an empty one.
    case All(v,c,p1) =>
      val phi1 = simplify(p1)
      if (phi1 == True) True
      else if (phi1 == False) False
      else All(v,c,phi1)
    case X(p1) =>
      val phi1 = simplify(p1)
      if (phi1 == True || phi1 == False) phi1
      else X(phi1)
    // The rules fold constants in until: if b is false the whole is false, if b is true it is
    // true, and if a is false only b remains.
    case U(p1,p2) =>
      val phi1 = simplify(p1)
      val phi2 = simplify(p2)
      if (phi2 == False) False
      else if (phi2 == True) phi2
      else if (phi1 == False) phi2
      else U(phi1,phi2)
    case _ => phi
  }
}

/**
 * Both type parameters are covariant, so True, typed with Nothing, fits into any FOLTL.
 */
sealed abstract class FOLTL[+TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
                            +ATOM <: ObjectLevelVariable with GroundableObject[ATOM]] extends ObjectLevelVariable with GroundableObject[FOLTL[TYPE,ATOM]] {
  /**
   * Only Not(And(...)) overrides this, returning the two disjuncts of the encoded Or.
   */
  def isOr : Option[(FOLTL[TYPE,ATOM],FOLTL[TYPE,ATOM])] = None
  
  def declNames : Set[String]
}

case object True extends FOLTL[Nothing,Nothing] {
  override def toString = "true"

  def groundBy(exceptions : Set[ObjectLevelVariable]) = this
  
  def declNames = Set()
}

case class Atom[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
                ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (atom : ATOM) extends FOLTL[TYPE,ATOM] {
  override def toString = atom.toString
  
  override def freeVars = atom.freeVars

  def groundBy(exceptions : Set[ObjectLevelVariable]) = Atom(atom.groundBy(exceptions))
  
  def declNames = Set()
}

case class RunProg[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
                   ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (prog: DLProgram) extends FOLTL[TYPE,ATOM] {
  
  override def toString = "run "+prog
  
  override def freeVars = prog.freeVars

  def groundBy(exceptions : Set[ObjectLevelVariable]) = RunProg(prog.groundBy(exceptions))
  
  def declNames = prog.declNames
}

case class DefPred[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
                   ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (pred: Pred) extends FOLTL[TYPE,ATOM] {
  
  override def toString = pred.toString
  
  override def freeVars = pred.freeVars

  def groundBy(exceptions : Set[ObjectLevelVariable]) = DefPred(pred.groundBy(exceptions))
  
  def declNames = pred.declNames
}

case class Not[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
               ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (sub : FOLTL[TYPE,ATOM]) extends FOLTL[TYPE,ATOM] {
  override def toString = sub match {
    case True => "False"
    case U(True, Not(phi)) => "G("+phi+")"
    case All(v,c,Not(phi)) => "∃"+v+":"+c+" . "+phi
    // This case must come before the general And(Not, Not) case so that implications print as "⇒"
    // rather than as a disjunction of a double negation.
    case And(Not(Not(phi1)), Not(phi2)) => phi1+" ⇒ "+phi2
    case And(Not(phi1), Not(phi2)) => phi1+" ∨ "+phi2
    case And(Not(phi1), phi2) => phi1+" ∨ "+Not(phi2)
    case And(phi1, Not(phi2)) => "¬("+phi1+") ∨ "+phi2
    case _ => "¬("+sub+")"
  }

  /**
   * Recognises the De Morgan encoding from FOLTL.Or and returns its two disjuncts, each as a Not.
   */
  override def isOr : Option[(FOLTL[TYPE,ATOM],FOLTL[TYPE,ATOM])] = sub match {
    case And(phi1,phi2) => Some((Not(phi1),Not(phi2)))
    case _ => None
  }
  
  override def freeVars = sub.freeVars

  def groundBy(exceptions : Set[ObjectLevelVariable]) = Not(sub.groundBy(exceptions))
  
  def declNames = sub.declNames
}

case class And[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
               ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (sub1 : FOLTL[TYPE,ATOM], sub2 : FOLTL[TYPE,ATOM]) extends FOLTL[TYPE,ATOM] {
  override def toString = ""+sub1+" ∧ "+sub2
  override def freeVars = sub1.freeVars.union(sub2.freeVars)

  def groundBy(exceptions : Set[ObjectLevelVariable]) = And(sub1.groundBy(exceptions),sub2.groundBy(exceptions))
  
  def declNames = sub1.declNames.union(sub2.declNames)
}

case class All[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
               ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (variable: ObjectLevelVariable, vartype: TYPE, sub: FOLTL[TYPE,ATOM]) extends FOLTL[TYPE,ATOM] {
  override def toString = "∀ "+variable+":"+vartype+" . "+sub
  /**
   * The bound variable is removed from the body's free variables, but the free variables of the
   * variable's type are added back.
   */
  override def freeVars = (sub.freeVars - variable).++(vartype.freeVars)
  
  def groundBy(exceptions : Set[ObjectLevelVariable]) = All(variable, vartype.groundBy(exceptions.union(Set(variable))), sub.groundBy(exceptions.union(Set(variable))))
  
  def declNames = sub.declNames
}

/**
 * No toString is overridden here, so the case-class default is used when printing.
 */
case class X[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
             ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (sub : FOLTL[TYPE,ATOM]) extends FOLTL[TYPE,ATOM] {
  override def freeVars = sub.freeVars

  def groundBy(exceptions : Set[ObjectLevelVariable]) = X(sub.groundBy(exceptions))
  
  def declNames = sub.declNames
}

case class U[TYPE <: ObjectLevelVariable with GroundableObject[TYPE],
             ATOM <: ObjectLevelVariable with GroundableObject[ATOM]]
  (sub1 : FOLTL[TYPE,ATOM], sub2 : FOLTL[TYPE,ATOM]) extends FOLTL[TYPE,ATOM] {
  /**
   * True U φ prints as F(φ), matching the encoding used by FOLTL.F.
   */
  override def toString = sub1 match {
    case True => "F("+sub2+")"
    case _ => ""+sub1+" U "+sub2
  }
  override def freeVars = sub1.freeVars.union(sub2.freeVars)

  def groundBy(exceptions : Set[ObjectLevelVariable]) = U(sub1.groundBy(exceptions), sub2.groundBy(exceptions))
  
  def declNames = sub1.declNames.union(sub2.declNames)
}

/**
 * Gives FOLTL the program and monitor parser through inheritance, and adds no members of its own.
 */
trait FOLTLParser extends ProgramAndMonitorParser {}
