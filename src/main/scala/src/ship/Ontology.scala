/*
 * Holds a description-logic ontology as immutable TBox, RBox and ABox lists and answers questions
 * about it through a reasoner wrapper that is built lazily and kept in the mutable `reasoner`
 * field. Queries are cached under a key of the formulas sorted by text. They are split into
 * reasoner patterns and post-filters, and the patterns run as a conjunctive query on the
 * reasoner's engine; query2 is a second path that joins per-formula answers. updateIncremental
 * builds a successor Ontology: it drops old facts that conflict with the update, applies
 * indirect-effect rules until none fires, merges the reasoner's own additions and removals, hands
 * the reasoner to the successor and records the diff. A separate family performs belief update on
 * Boolean ABoxes with disjunctions and turns them into ordinary assertions through @-concepts,
 * which are then removed by case splits. Most reasoner-backed methods lock on the instance and
 * create the reasoner on first use.
 */
package src.ship

import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.reasoner._
import org.semanticweb.owlapi.apibinding.OWLManager

import java.io._
import org.coode.owlapi.owlxml.renderer._

import scala.collection.mutable.HashMap
import scala.collection.JavaConversions._

import com.clarkparsia.owlapi.explanation.PelletExplanation
 
import src.pellet.PelletUpdateReasoner

import OWLQuery._

import Builtin._

/**
 * The central class for representing ontologies. It provides:
 * <ul>
 * <li>update (incrementally)</li>
 * <li>queries (ABox queries + DL concept instance queries)</li>
 * <li>explanations (for queries)</li>
 * <li>query answering using conjunctive queries and SPARQL (using SPARQL-DL)</li>
 * <li>belief update with Boolean ABoxes</li>
 * </ul>
*/
  
case class Ontology( val tbox: List[TBoxFormula], val rbox: List[RBoxFormula], val abox: List[ABoxFormula] ) extends ABoxFormulaParser with JavaLogging {

  // pellet reasoner instance
  var reasoner : Option[PelletUpdateReasoner] = None
  
  // set of known primitive concepts and roles (if computed)
  var primitiveConcepts : Option[Set[Concept]] = None  
  /**
   * Cache filled once by computePrimitiveRoles, alongside primitiveConcepts above; nothing in this
   * class resets either field.
   */
  var primitiveRoles : Option[Set[Role]] = None
  
  // when generated through updating procedure, then ontology has an ancestor
  var ancestor : Option[Ontology] = None
  
  // stored difference between this and ancestor
  var diff : Option[(List[ABoxFormula],List[ABoxFormula])] = None
  
  // rules to compute additional indirect effects
  var indirecteffectrules : Map[String,IndirectEffect] = Map.empty
 
  /**prefix manager*/
  val pm = Builtin.prefixManager
  
  /**
   * Per-concept instance lists filled by allIndividuals(concept); entries are only added here, so
   * answers reflect the reasoner state at the first lookup.
   */
  var conceptInds : Map[Concept,List[String]] = Map.empty
  // list of all individuals in ontology
  var allInds : List[String] = Nil
  // counter for creation of new individuals
  var counter : Int = 0
  /**
   * Prefix for names made by newIndividualGenerator.
   */
  val base = "r"
  /**
   * Loads the known individuals on the first call, then skips counter past every taken name. For
   * example, with r0 and r1 present it returns "r2" and records it, so the next call moves on to
   * "r3".
   */
  def newIndividualGenerator() : String = {
    if (allInds.isEmpty) allInds = allIndividuals
    while (allInds.contains(base+counter)) counter += 1
    allInds = (base+counter) :: allInds
    base+counter
  }
  
  // annotations added to the ontology
  var annotationMap : scala.collection.mutable.Map[OWLObject,OWLAnnotation] = scala.collection.mutable.Map.empty
  
  // caches
  val unsatcache : scala.collection.mutable.Map[List[ABoxFormula],Boolean] = new java.util.concurrent.ConcurrentHashMap[List[ABoxFormula],Boolean]
  val querycache : scala.collection.mutable.Map[List[ABoxFormula],List[Substitution]] = new java.util.concurrent.ConcurrentHashMap[List[ABoxFormula],List[Substitution]]

  // interrupt the running reasoner
  def interruptReasoner() { reasoner match { case Some(r) => r.interrupt() case None => } }
  
  /**
   * Used by updateIncremental only around the getDiff call, so the successor does not keep its
   * predecessor reachable.
   */
  def setAncestor(o : Ontology) { ancestor = Some(o) }
  def deleteAncestor() { ancestor = None }
  
  /**
   * Keeps only IndirectEffect values and skips other declarations; a name already present is
   * overwritten.
   */
  def addIndirectEffectRules(rules : Map[String,DLDeclaration]) {
    for (e <- rules) {
      e._2 match {
        case effectrule : IndirectEffect => indirecteffectrules = indirecteffectrules.updated(e._1, effectrule)
        case _ =>
      }
    }
  }
  
  /**
   * Memoized: the first call fixes the result, which is why the ancestor can be dropped
   * afterwards. With no ancestor, every ABox fact counts as added and nothing as deleted.
   */
  def getDiff = {
    diff match {
      case None =>
        val res =
          ancestor match {
            case None => (List[ABoxFormula](),abox)
            case Some(o) => computeDiff(o)
          }
        diff = Some(res)
        res
      case Some(diff) => diff
    }
  }
  
  def addAnnotations(annoMap : scala.collection.mutable.Map[OWLObject,OWLAnnotation]) {
    annotationMap ++= annoMap
  }
  
  /**
   * True only when both the deleted and the added lists are empty.
   */
  def diffIsEmpty : Boolean = {
    getDiff == (Nil,Nil)
  }
  
  /**
   * Uses list difference in both directions and returns (deleted, added). A negated role assertion
   * is flipped into its negation: one that is new is reported as a deletion, and one that
   * disappeared as an addition. For example, old [A(a)] and new [B(a), not r(a,b)] give deleted =
   * [A(a), Neg(not r(a,b))] and added = [B(a)].
   */
  def computeDiff(old : Ontology) : (List[ABoxFormula],List[ABoxFormula]) = {
    
    var added : List[ABoxFormula] = Nil
    var deleted : List[ABoxFormula] = Nil
    
    abox.diff(old.abox) foreach( phi =>
      phi match {
        case RoleAssertion(a,b,_:NotRole) => deleted ::= OntologyFun.Neg(phi)
        case _ => added ::= phi
      }
    )
    
    old.abox.diff(abox) foreach( phi =>
      phi match {
        case RoleAssertion(a,b,_:NotRole) => added ::= OntologyFun.Neg(phi)
        case _ => deleted ::= phi
      }
    )

    (deleted,added)
  }
  
  /**
   * Shows only the diff to the ancestor, one formula per line with a - or + prefix.
   */
  override def toString(): String = {
    val (del,add) = getDiff
    "\nOntology: Diff:\n" + (del.foldRight("")( (a,b) => "-" + a + "\n" + b ) +
    add.foldRight("")( (a,b) => "+" + a + "\n" + b ))
  }

  /**
   * Writes through toStringAux and closes the writer; save uses the same text format.
   */
  def toStringAuxFile(f : File) { log.info("toStringAuxFile start"); val p = new PrintWriter(f); toStringAux(p); p.close(); log.info("toStringAuxFile end") }
  /**
   * Prints the TBox and RBox under headers; the ABox follows a blank line with no header.
   */
  def toStringAux( p : PrintWriter ) {
    log.info("toStringAux start")
    p.println("%TBOX\n")
    tbox.foreach(p.println(_))
    p.println("\n%RBOX\n")
    rbox.foreach(p.println(_))
    p.println("")
    abox.foreach(p.println(_))
    log.info("toStringAux end")
  }
  
  def toStringLongFile(f : File) { log.info("toStringLongFile start"); val p = new PrintWriter(f); toStringLong(p); p.close(); log.info("toStringLongFile end") }
  /**
   * Calling this builds the reasoner if needed, because computePrimitiveConcepts and the
   * defining-role lookup depend on it.
   */
  def toStringLong( p : PrintWriter ) = {
    log.info("toStringLong start")
    toStringAux(p)
    p.println("indirect effect rules: " + indirecteffectrules.keySet)
    p.println("primitive concepts: " + computePrimitiveConcepts)
    for (c <- computePrimitiveConcepts) {
      val res = conceptGetDefiningConceptsAndRoles(c)
      // res is a Set, so head is an arbitrary one of the definitions; the line is printed only
      // when that one is non-empty.
      if (res.head.nonEmpty) {
        p.println(c + " defining roles: " + res)
      }
     }
    p.println("primitive roles: " + computePrimitiveRoles)
    p.println(toString)
    p.println("Superfluous facts:")
    for (x <- superflousAboxFacts) { p.println(x) }
    p.println("Ambiguous: " + (! isUnambiguous))
    log.info("toStringLong end")
  }

  // applies query (the conjunction of the list of ABox formulas) to the ontology
  def query( q : ABoxFormula ) : List[Substitution] = query( List(q) )
  
  /**
   * Parses without grounding; see queryGround.
   */
  def query( s : String ) : List[Substitution] = queryGround(s,false)
  
  /**
   * On a parse failure this logs and returns Nil, which callers cannot tell apart from a query
   * with no answers. With groundFormulas true, each parsed formula goes through ground before the
   * query.
   */
  def queryGround( s : String, groundFormulas: Boolean ) : List[Substitution] = { 
    val res : ParseResult[List[ABoxFormula]] = parseAll(aboxformulas, s)
    res match {
      case Success(formulas, _) => query( if (groundFormulas) formulas.map(_.ground) else formulas )
      case _ => log.error("Error parsing '" + s + "'"); Nil
    }
  }

  /*
   * An alternative implementation for computing the answer to fact queries.
   */
  def query2( phi : ABoxFormula ) : List[Substitution] = phi match {
    // Answers one formula from direct reasoner lookups instead of the query engine. A ground
    // formula yields [Id()] when it holds and Nil otherwise; each variable yields one substitution
    // per matching individual.
    case ConceptAssertion( Const(a), concept ) =>
      if (allIndividuals(concept).contains(a)) List(Id()) else Nil
    case ConceptAssertion( x@Var(s), concept ) =>
      for (i <- allIndividuals(concept)) yield new /(Const(i),x)
    case RoleAssertion( a, b, role ) => 
      // Enumerates all pairs of the role and matches them against the pattern. For pairs
      // {(a,b),(c,b)} and r(?x,b), the result is [a/?x, c/?x].
      allMembers( role ).toList flatMap { case (s,t) =>
        (a,b) match {
          case (Const(x),Const(y)) if (x == s && y == t) => List(Id())
          case (u@Var(_),Const(y)) if (y == t) => List(new /(Const(s),u))
          case (Const(x),v@Var(_)) if (x == s) => List(new /(Const(t),v))
          case (u@Var(_),v@Var(_)) => List(CompSubst(new /(Const(s),u),new /(Const(t),v)))
          case _ => Nil
        }
      }
    case SameAsAssertion( u@Var(s), v@Var(t) ) =>
      allIndividuals.flatMap( i =>
        getSameIndividuals( i ).toList.flatMap( o => List(CompSubst(new /(Const(i),u),new /(Const(o),v))) ) )
    case SameAsAssertion( Const(x), v@Var(t) ) =>
      getSameIndividuals( x ).toList.flatMap( o => List(new /(Const(o),v)) )
    case SameAsAssertion( u@Var(s), Const(y) ) =>
      getSameIndividuals( y ).toList.flatMap( i => List(new /(Const(i),u)) )
    case SameAsAssertion( Const(x), Const(y) ) =>
      if (getSameIndividuals( x ).contains(y)) List(Id()) else Nil
    // Reached when a side is neither a Var nor a Const, such as a literal.
    case SameAsAssertion( _, _ ) => throw new Exception("query2.1 " + phi)
    case DifferentFromAssertion( u@Var(s), v@Var(t) ) =>
      allIndividuals.flatMap( i =>
        getDifferentIndividuals( i ).toList.flatMap( o => List(CompSubst(new /(Const(i),u),new /(Const(o),v))) ) )
    case DifferentFromAssertion( Const(x), v@Var(t) ) =>
      getDifferentIndividuals( x ).toList.flatMap( o => List(new /(Const(o),v)) )
    case DifferentFromAssertion( u@Var(s), Const(y) ) =>
      getDifferentIndividuals( y ).toList.flatMap( i => List(new /(Const(i),u)) )
    case DifferentFromAssertion( Const(x), Const(y) ) =>
      if (getDifferentIndividuals( x ).contains(y)) List(Id()) else Nil
    case DifferentFromAssertion( _, _ ) => throw new Exception("query2.2 " + phi)
    case _ => throw new Exception("query2: " + phi)
  }
  /**
   * An empty list yields [Id()], the same as query on an empty conjunction.
   */
  def query2( phis : List[ABoxFormula] ): List[Substitution] = query2(phis,Id())
  /**
   * Depth-first join. Each answer s to the head formula is applied to the rest, so later lookups
   * see constants, and s is composed with the substitution built so far. A formula with no answers
   * makes its branch contribute nothing.
   */
  private def query2( phis : List[ABoxFormula], subst : Substitution ): List[Substitution] = {
    phis match {
      case Nil => List(subst)
      case phi::phirest =>
        val res : List[List[Substitution]] =
          for (s <- query2(phi)) yield {
            query2(s.apply(phirest),CompSubst(s,subst))
          }
        List.concat[Substitution](res:_*)
    }
  }
  
  /**
   * Does nothing once a reasoner exists. Otherwise it first writes this ontology as OWL/XML to a
   * fixed temporary file, then builds a PelletUpdateReasoner from this instance under the lock.
   */
  private def createReasoner() {
      synchronized {
      reasoner match {
        case None =>
          saveToOWLFile(new File("/tmp/ship.owl"))
          reasoner = Some(new PelletUpdateReasoner( this ))
        case Some(_) => // do nothing
      }
    }
  }
  
  /**
   * Union of the concepts reported by every formula in the three boxes.
   */
  def allConcepts = {
    val fromT = tbox.foldRight(Set.empty[Concept])( (phi,s) => s ++ phi.getConcepts )
    val fromR = rbox.foldRight(Set.empty[Concept])( (phi,s) => s ++ phi.getConcepts ) 
    val fromA = abox.foldRight(Set.empty[Concept])( (phi,s) => s ++ phi.getConcepts )
    fromT ++ fromR ++ fromA
  }
  
  def allRoles = {
    val fromT = tbox.foldRight(Set.empty[Role])( (phi,s) => s ++ phi.getRoles )
    val fromR = rbox.foldRight(Set.empty[Role])( (phi,s) => s ++ phi.getRoles )
    val fromA = abox.foldRight(Set.empty[Role])( (phi,s) => s ++ phi.getRoles )
    fromT ++ fromR ++ fromA
  }
  
  /**
   * Collects named concepts through conjunctions and disjunctions only; every other construct
   * contributes nothing.
   */
  private def getNamedSubconcepts( c : Concept ) : Set[Concept] = {
    c match {
      case ConceptConstant(_) => Set(c)
      case AndConcept(c1,c2) => getNamedSubconcepts(c1) ++ getNamedSubconcepts(c2)
      case OrConcept(c1,c2) => getNamedSubconcepts(c1) ++ getNamedSubconcepts(c2)
      case _ => Set.empty[Concept]
    }
  }
  
  /**
   * Starts from all concepts and removes each named concept that a TBox inclusion or equality
   * defines, meaning the reasoner finds it equivalent to the other side. For example, if A is
   * included in B and C and the reasoner derives A equal to B and C, then A is not primitive.
   * Needs the reasoner, and the result is memoized.
   */
  private def computePrimitiveConcepts : Set[Concept] = {
    primitiveConcepts match {
      case None =>
        var primConcepts = allConcepts
        for (phi <- tbox) {
          phi match {
            case ConceptInclusion(c1 : ConceptConstant,c2) => if (isEquivalentConcept(c1,c2)) primConcepts -= c1
            case ConceptEquality(c1 : ConceptConstant,c2) => if (isEquivalentConcept(c1,c2)) primConcepts -= c1
            case ConceptEquality(c1,c2 : ConceptConstant) => if (isEquivalentConcept(c2,c1)) primConcepts -= c2
            case _ =>
          }
        }
        primitiveConcepts = Some(primConcepts)
        primConcepts
      case Some(r) => r
    }
  }

  /**
   * ABox facts about concepts or roles that are not primitive.
   */
  def superflousAboxFacts : List[ABoxFormula] = {    
    abox.filterNot(isNotSuperfluous(_))
  }
  
  /**
   * Strips one negation before the check. Formulas other than concept and role assertions always
   * count as not superfluous.
   */
  def isNotSuperfluous( phi : ABoxFormula ) : Boolean = {
    phi match {
	  case ConceptAssertion(_,c) => c match { case NotConcept(cc) => conceptIsPrimitive(cc) case _ => conceptIsPrimitive(c) }
	  case RoleAssertion(_,_,r) => r match { case NotRole(rr) => roleIsPrimitive(rr) case _ => roleIsPrimitive(r) }
	  case _  => true
	}
  }
  
  def conceptIsPrimitive( c : Concept ) : Boolean = {
    c match {
      case _ => computePrimitiveConcepts.contains(c)
    }
  }
    
  /**
   * Checks whether the ABox is unambiguous (all members of concept definitions are fully determined).
   * This can be used to check whether the concept definitions in the TBox are complete (according to ABox).
   */
  def isUnambiguous : Boolean = {
    // For each instance of each primitive concept, at least one definition must hold completely:
    // every concept in it is entailed for the instance, and every role has some filler. A
    // primitive concept with no inclusions yields one empty definition, which holds trivially.
    // Returns false at the first individual that fails.
    for (concept <- computePrimitiveConcepts) {
      val varx = Var("i")
      for (subst <- query(concept.mkAssertion(varx))) {
        // Assumes the engine binds the variable to a constant; any other term would throw here.
        val constant = subst(varx).asInstanceOf[Const]
        val allRoles = conceptGetDefiningConceptsAndRoles(concept)
        if (! allRoles.exists( rolesOfConcept =>
          rolesOfConcept.forall ( roleOrConcept =>
            roleOrConcept match {
              case c : Concept => query(List(c.mkAssertion(constant))).nonEmpty
              case r : Role => val vary = Var("o"); query(List(r.roleAssert(constant,vary))).nonEmpty
            }
          )
        ) ) return false
      }
    }
    true
  }

  /**
   * Removes each role that appears as the defined side of an RBox inclusion or equality; the rest
   * are primitive. Memoized in primitiveRoles.
   */
  def computePrimitiveRoles : Set[Role] = {
    primitiveRoles match {
      case None =>
        var primRoles = allRoles
        for (phi <- rbox) {
          phi match {
            case RoleInclusion(_,r) => primRoles -= r
            case RoleEquality(_,r) => primRoles -= r
            case _ =>
          }
        }
        primitiveRoles = Some(primRoles)
        primRoles
      case Some(r) => r
    }
  }
  
  /**
   * Data roles always count as primitive, whatever the RBox says.
   */
  def roleIsPrimitive( r : Role ) : Boolean = {
    r match {
      case DataRole(_) => true
      case _ => computePrimitiveRoles.contains(r)
    } 
  }
  
  /**
   * Returns a set of definitions, more precisely a set of sets of primitive roles and concepts,
   * collected from the TBox inclusions of the given concept and its superclasses.
   */
  private def conceptGetDefiningConceptsAndRoles( c : Concept ) : Set[Set[ConceptOrRole]] = {
    // An empty set means no definitions. This differs from Set(Set()), which is one empty
    // definition.
    if (! conceptIsPrimitive(c)) return Set.empty[Set[ConceptOrRole]]

    createReasoner
    // Adds c itself, so inclusions whose left side is c also count.
    val supclasses : Set[Concept] = getSuperClasses(c, pm, reasoner.get.reasoner) + c
      
    (tbox :\ Set(Set.empty[ConceptOrRole]))( (phi,currents) => {
      // Folds the TBox starting from one empty definition. Each inclusion whose left side is in
      // supclasses replaces the current definitions with what getPrimitiveConceptsAndRoles derives
      // from its right side; other formulas leave them unchanged.
      phi match {
        case ConceptInclusion(c1,c2) if (supclasses.contains(c1)) =>
          (currents :\ Set.empty[Set[ConceptOrRole]])( (current,result) => result ++ getPrimitiveConceptsAndRoles(c2,current) )
        case _ => currents
      } } )
    
  }

  /**
   * Follows the first RBox inclusion or equality that defines r to the head of its role chain,
   * repeating until a primitive role is reached. If nothing defines r, r itself is returned.
   */
  private def getDefiningPrimitiveRole(r : Role) : Role = {
    if (roleIsPrimitive(r)) return r
    for (rboxformula <- rbox) {
      rboxformula match {
        case RoleInclusion(rolecomp,r1) if (r == r1) => return getDefiningPrimitiveRole(rolecomp.head)
        case RoleEquality(rolecomp,r1) if (r == r1) => return getDefiningPrimitiveRole(rolecomp.head)
        case _ =>
      }
    }
    r
  }

  /**
   * A disjunction gives alternative definitions, and a conjunction extends each result of the left
   * part with the right part. Quantified roles add their primitive role, and any other concept
   * gives one empty set. For example, the union of exists r and exists s from {} gives {{r},{s}}.
   * The intersection of the two gives {{}, {r,s}}, because the fold's start value stays in the
   * result.
   */
  private def getPrimitiveConceptsAndRoles( c : Concept, current : Set[ConceptOrRole] ) : Set[Set[ConceptOrRole]] = {
    c match {
      case AndConcept(c1,c2) => 
        (getPrimitiveConceptsAndRoles(c1,current) :\ Set(Set.empty[ConceptOrRole]))( (newcurrent,result) => result ++ getPrimitiveConceptsAndRoles(c2,newcurrent) )
      case OrConcept(c1,c2) =>
        getPrimitiveConceptsAndRoles(c1,current) ++ getPrimitiveConceptsAndRoles(c2,current)
      case ExistsRole(r,_) =>
        Set( current + getDefiningPrimitiveRole(r) )
      case ForallRole(r,_) =>
        Set( current + getDefiningPrimitiveRole(r) )
      case _ =>
        Set( Set.empty[ConceptOrRole] )
    }
  }

  /**
   * Builds the reasoner on first use and calls itself once more to read it; getManager does the
   * same.
   */
  def getReasoner : OWLReasoner = {
    reasoner match { case None => createReasoner; getReasoner case Some(r) => r.reasoner }
  }
  
  def getManager : OWLOntologyManager = {
    reasoner match { case None => createReasoner; getManager case Some(r) => r.manager }
  }
  
  /**
   * Delegates to the reasoner; both log lines run even when the reasoner is built first.
   */
  def isConsistent : Boolean = {
    log.info("Checking ontology consistency")
    val res =    
      reasoner match {
        case None => createReasoner; isConsistent
        case Some(r) => r.reasoner.isConsistent
      }
    log.info("End Checking ontology consistency")
    res
  }
  
  def isUnsatisfiable(ax : ABoxFormula) : Boolean = isUnsatisfiable(List(ax))
  
  /**
   * A concept assertion about a constant needs that individual to be known. A binary assertion
   * between two constants needs only one side known. Assertions with a variable or literal side
   * pass, and other formula kinds such as Disjunction fail. Each check fetches the individual list
   * from the reasoner again.
   */
  def allindividualsdeclared( axs : List[ABoxFormula] ) : Boolean = {
    axs.forall( ax =>
      ax match {
        case ConceptAssertion(Const(a),_) => allIndividuals.contains(a)
        case RoleAssertion(Const(a),Const(b),_) => allIndividuals.contains(a)||allIndividuals.contains(b)
        case DifferentFromAssertion(Const(a),Const(b)) => allIndividuals.contains(a)||allIndividuals.contains(b)
        case SameAsAssertion(Const(a),Const(b)) => allIndividuals.contains(a)||allIndividuals.contains(b)
        case SmallerThanAssertion(Const(a),Const(b),_) => allIndividuals.contains(a)||allIndividuals.contains(b)
        case ConceptAssertion(_,_) => true
        case RoleAssertion(_,_,_) => true
        case DifferentFromAssertion(_,_) => true
        case SameAsAssertion(_,_) => true
        case SmallerThanAssertion(_,_,_) => true
        case _ => false
      }
    )
  }
  
  /**
   * Checks whether axioms are unsatisfiable wrt. the current ontology.
   * Uses incremental reasoning p(abox+axs).
   */
  def isUnsatisfiable(axs : List[ABoxFormula]) : Boolean = {
    
    // The cache key sorts formulas by text, so order does not matter. A syntactic conflict with an
    // existing fact gives true without the reasoner. Axioms naming only unknown individuals also
    // count as unsatisfiable.
    val key = axs.sortWith(_.toString < _.toString)
    unsatcache.get(key) match {
      case Some(res) => res
      case None =>
        synchronized {
          var res : Boolean = abox.exists( phi => containsInconsistentFormula(phi,axs) )
          if (! res && allindividualsdeclared(axs)) {
            val newabox : List[ABoxFormula] = axs ++ abox
            val newo : Ontology = Ontology(tbox,rbox,newabox)
            reasoner match { case None => createReasoner case Some(r) => }
            reasoner match {
              case Some(r) =>
                // A non-empty change pair from updating to abox plus axs is taken as
                // unsatisfiable.
                val additionnalupdates = r.update(newo)
                res = additionnalupdates != ((Nil,Nil))
                // Restores the shared reasoner to this ontology so that later queries here are not
                // answered against the trial ABox.
                r.update(this)
              case None => 
            } } else res = true 
          unsatcache.put(key,res)
          res
        }
    }
  }
  
  /**
   * Returns the signature (domain concept,range concept) of given role
   * according to RBox
   */
  def getRoleSignature( r : Role ) : (Concept,Concept) = {
    // A named role takes the domain and range of its first RoleDeclaration, with the top concept
    // for both when none exists. Compound roles combine the parts; for example, the inverse of r
    // declared (Person, City) gives (City, Person). A nominal role gives the two nominals.
    r match {
      case _ : NamedRole =>
        rbox.find(_ match {
          case RoleDeclaration(r1,_,_) if r == r1 => true
          case _ => false
        }) match {
          case Some(RoleDeclaration(_,c1,c2)) => (c1,c2) 
          case _ => (UniversalConcept,UniversalConcept)
        }
      case AndRole(r1,r2) =>
        val (dom1,ran1) = getRoleSignature(r1)
        val (dom2,ran2) = getRoleSignature(r2)
        (AndConcept(dom1,dom2),AndConcept(ran1,ran2))
      case OrRole(r1,r2) =>
        val (dom1,ran1) = getRoleSignature(r1)
        val (dom2,ran2) = getRoleSignature(r2)
        (OrConcept(dom1,dom2),OrConcept(ran1,ran2))
      case InverseRole(r1) => getRoleSignature(r1).swap
      case NominalRole(a,b) => (Nominal(Const(a)),Nominal(Const(b)))
      case _ => (UniversalConcept,UniversalConcept)
    }
  }
  
  /**
   * Checks whether a given role is declared as being functional in the ontology
   */
  def roleIsFunctional( r : Role ) : Boolean = {
    // Exact structural match with a RoleFun entry; an inverse or compound role does not inherit
    // it.
    rbox.exists { _ match {
        case RoleFun(r1) if r == r1 => true
        case _ => false
    } }
  }
  
  /**
   * Checks whether a given role is declared as being inverse functional in the ontology
   */  
  def roleIsInverseFunctional( r : Role ) : Boolean = {
    rbox.exists { _ match {
        case RoleInvFun(r1) if r == r1 => true
        case _ => false
    } }
  }
  
  /**
   * Converts with a new OWL manager and renders OWL/XML; exceptions are logged, not rethrown.
   */
  def saveToOWLFile( f : File ) {
    val manager = OWLManager.createOWLOntologyManager()
    val owlont =  Ontology2OWL.convert(this,Builtin.prefixManager,manager)
    try {
      val out = new FileOutputStream(f)
      val ren = new OWLXMLRenderer()
      ren.render(owlont,out)
      out.close()
    } catch { case e : Exception => log.error(e,"saveToOWLFile") }
  }
  
  /**
   * Same text as toStringAux; write errors are only logged.
   */
  def save( f : File ) {
    try {
    val p = new PrintWriter(f)
    toStringAux(p)
    p.close()
    } catch { case e : Exception => log.error(e,"save") }
  }
  
  /**
   * Given a conjunction of ABox formulas and a substitution, provide explanations why the conjunction follows from the ontology when applying
   * the substitution.
   */
  def explainInferences( formulas : List[ABoxFormula], subst : Substitution ) : String = {
    // For each formula, applies subst, converts the result to an OWL axiom against the reasoner's
    // ontology, and asks Pellet for the axioms that entail it; one line is written per formula.
    createReasoner
    val expGen = new PelletExplanation(reasoner.get.reasoner);
    val sw = new StringWriter()
    for (formula <- formulas) {
      val sformula = subst(formula)
      val owlaxiom = Ontology2OWL.aboxformula2OWL(sformula,reasoner.get.owlont,pm,reasoner.get.manager)
      // Joins the explanation axioms, each on its own indented line.
      val explanation : String = asScalaSet(expGen.getEntailmentExplanation(owlaxiom)).foldRight("")( (form,str) => str + "\n " + form )
      sw.append(sformula + " (subst = " + subst + ") follows from " + explanation + "\n")
    }
    sw.toString
  }
  
  /**
   * Splits the formulas into those that go into the reasoner query and the filter formulas
   * (same-as, different-from and smaller-than assertions)
   */
  def filterAboxFormulas( qs : List[ABoxFormula]  ) : (List[ABoxFormula],List[ABoxFormula]) = {
    // Returns (reasoner patterns, filters).
    qs.partition( qsphi =>
      qsphi match {
        case SameAsAssertion(_,_) => false
        case DifferentFromAssertion(_,_) => false
        case SmallerThanAssertion(_,_,_) => false
        case _ => true
      } )
  }
  
  /*
   * given a filter and a substitution, it checks whether the substitution fulfils the purpose of the filter
   */
  def checkFilter( qsfilter : List[ABoxFormula], subst : Substitution ) : Boolean = {
    // After substitution each filter must be fully ground; a remaining variable, or a literal
    // compared with a constant, fails. Two numeric literals are compared as floats and two
    // date-times with a strict flag of !equalp; anything else falls back to string order. So 10 <
    // 9 is false as numbers, though the text "10" sorts before "9".
    if (qsfilter == Nil) true
    else
      qsfilter.forall( aboxform => subst(aboxform) match {
        case SameAsAssertion(Literal(x),Literal(y)) => x == y
        case SameAsAssertion(Const(x),Const(y)) => x == y
        case DifferentFromAssertion(Literal(x),Literal(y)) => x != y
        case DifferentFromAssertion(Const(x),Const(y)) => x != y
        case SmallerThanAssertion(l1@Literal(x),l2@Literal(y),equalp) =>
          if ((isFloat(l1) || isInteger(l1)) && (isFloat(l2) || isInteger(l2))) if (equalp) x.toFloat <= y.toFloat else x.toFloat < y.toFloat
          else if (isDateTime(l1) && isDateTime(l2)) dateTimeIsBefore(l1,l2,! equalp)
          else if (equalp) x <= y else x < y      
        case _ => false
      } )
  }

  /*
   * Compute answer to query, i.e. all variable substitutions that make the conjunction of ABox assertions true wrt. ontology
   */
  def query( qs : List[ABoxFormula] ) : List[Substitution] = {
    // An empty query yields [Id()]. A query naming only unknown individuals yields Nil without
    // asking the engine.
    if (this == EmptyOntology) return Nil
    val key = qs.sortWith(_.toString < _.toString)
    querycache.get(key) match {
      case Some(res) =>
        return res
      case None =>
        val result : List[Substitution] = 
          if (qs.isEmpty) List(Id())
          else
	        synchronized {
	    	  reasoner match {
	    	    // Builds the reasoner, then reruns; the inner call caches its own result.
	    	    case None => createReasoner; query(qs)
	    	    case Some(r) =>
	    	      // On a Boolean ABox, each query formula is rewritten into an @-free assertion
	    	      // about the universal individual, matching how toClassicAbox encodes facts.
	    	      val qs1 = if (isBooleanAbox) { qs.map( booleanAssertion2Assertion(_) ) } else qs
	              val (qswhere,qsfilter) = filterAboxFormulas(qs1)
	              if (! allindividualsdeclared(qs1)) Nil
	              else {
	            	val q = aBoxFormulas2Query( qswhere, Builtin.prefixManager )
	    	        try {
	    	          // With only filter formulas, the single empty substitution is checked
	    	          // against the filters.
	    	          val substs = if (qswhere == Nil) List(Id()) else queryResult2Substitution(r.engine.execute(q),q)
	    	          substs.filter( s => checkFilter( qsfilter, s ) )
	    	        }
	    	        catch { case e : Exception => reasoner = None; createReasoner; log.info("query exception: " + e + "\nquery: " + q); return Nil }
	    	      }
	    	  }
          }
        log.info("query result " + qs + ": " + result)
        querycache.put(key,result)
        result
    }
  }
  
  /**
   * Asks the reasoner whether the named class cn2, passed through upCase1, is among the classes
   * disjoint with c1. Any exception is logged and gives false.
   */
  def disjointWith( c1 : Concept, cn2 : String ) : Boolean = {
    synchronized {
      createReasoner
	  try {
        val pm = Builtin.prefixManager
	    val factory = reasoner.get.manager.getOWLDataFactory
	    val oce1 = Ontology2OWL.concept2PlainOWLClassExpr(c1,pm,factory)
	    val c2 = factory.getOWLClass(upCase1(cn2),pm)
	    val ds = reasoner.get.reasoner.getDisjointClasses(oce1)
	    ds.containsEntity(c2)
	  } catch { case e: Exception => log.error(e, "disjointWith"); createReasoner(); false }
    }
  }

  /**
   * The first cache check runs outside the lock; a miss queries the reasoner and stores the list.
   */
  def allIndividuals( concept : Concept ) : List[String] = {
    conceptInds.get(concept) match {
      case Some(l) => l
      case None => 
	    synchronized {
	      reasoner match {
	    	case None => 
	    	  createReasoner
	    	  allIndividuals(concept)
	    	case Some(r) =>
	    	  val res = getIndividuals(concept,Builtin.prefixManager,r.reasoner)
	    	  conceptInds = conceptInds.updated(concept,res)
	    	  res
	      }
	    }
    }
  }

  /* returns all individuals of the ABox */
  def allIndividuals : List[String] =
    // Reads the individuals of the Pellet knowledge base and keeps the part after the first '#'. A
    // name without '#' stays whole, because indexOf returns -1 and substring(0) copies it. The
    // list comes out in reverse order of iteration.
    synchronized {
      reasoner match {
	    case None => 
	      createReasoner
	      allIndividuals
	    case Some(r) =>	
		  var result = List[String]()
		  val it = r.reasoner.getKB.getIndividuals.iterator
	      while (it.hasNext) {
	        val i = it.next
	        var in = i.getName()
	        in = in.substring(in.indexOf("#")+1)
	        result ::= in
	      }
	      result
	  }
    }
  	
  /**
   * True when the reasoner finds the named concept equivalent to the expression;
   * computePrimitiveConcepts relies on this.
   */
  def isEquivalentConcept( c : ConceptConstant, cexpr : Concept ) : Boolean =
    synchronized {
      reasoner match {
       case None => createReasoner; isEquivalentConcept(c,cexpr)
       case Some(r) => OWLQuery.isEquivalentConcept(c,cexpr,pm,r.reasoner)
     }
    }

  def isLowestLevelConcept( c : ConceptConstant ) : Boolean = synchronized {
    reasoner match {
      case None => createReasoner; isLowestLevelConcept(c)
      case Some(r) => isLowestLevelClass( c, pm, r.reasoner )
    }
  }
    
  /**
   * Set of (subject, object) names for the role, as the reasoner infers them.
   */
  def allMembers( role : Role ) : Set[(String,String)] = synchronized {
    reasoner match {
     case None => createReasoner; allMembers(role)
     case Some(r) => getRoleMembers(role, Builtin.prefixManager, r.reasoner)
    }
  }
  
  /* gets all individuals that are different from ind */
  def getDifferentIndividuals( ind : String ) : Set[String] =
    // Each call logs the full result set; getSameIndividuals below does the same.
    synchronized {
      reasoner match {
	    case None => createReasoner; getDifferentIndividuals(ind)
	    case Some(r) => val res = OWLQuery.getDifferentIndividuals(ind,Builtin.prefixManager,r.reasoner); log.info("All different individuals from " + ind + " = " + res.toList); res
	  }
    }
  
  /* gets all individuals that are the same as ind */
  def getSameIndividuals( ind : String ) : Set[String] =
    synchronized {
      reasoner match {
	    case None => createReasoner; getSameIndividuals(ind)
	    case Some(r) => val res = OWLQuery.getSameIndividuals(ind,Builtin.prefixManager,r.reasoner); log.info("All same individuals from " + ind + " = " + res.toList); res
	  }
    }
  
  /**
   * Membership by structural equality of formulas.
   */
  def mycontains(phi : ABoxFormula, phis : List[ABoxFormula]) : Boolean = {
    phis.contains(phi)
  }
  
  def updatesimple( update : List[ABoxFormula], deleteIndividuals : List[VarOrConstant] ) : Option[Ontology] = {
      updateIncremental(update, deleteIndividuals)
  }
  
  /**
   * phi conflicts with phis if phis contain its negation. For a functional role, a same-subject
   * assertion with another object also conflicts. For an inverse functional role, a same-object
   * assertion with another subject does. For example, old hasMother(a,b) conflicts with update
   * hasMother(a,c) when hasMother is functional. Concept assertions also conflict with a different
   * named concept on the same individual that the reasoner reports as disjoint.
   */
  def containsInconsistentFormula( phi : ABoxFormula, phis : List[ABoxFormula] ) : Boolean = {
    phi match {
      case RoleAssertion(s,t,r) =>
        mycontains(OntologyFun.Neg(phi),phis) ||
        (roleIsFunctional(r) && phis.exists(_ match {
          case RoleAssertion(s1,t1,`r`) if (s == s1 && t != t1) => log.info("Removing " + phi); true
          case _ => false
        } )) ||
        (roleIsInverseFunctional(r) && phis.exists(_ match {
          case RoleAssertion(s1,t1,`r`) if (t == t1 && s != s1) => log.info("Removing " + phi); true
          case _ => false
        } ))
      case ConceptAssertion(v,c) =>
        mycontains(OntologyFun.Neg(phi),phis) ||
        phis.exists(_ match {
          case ConceptAssertion(v1,ConceptConstant(x)) if (v == v1 && c != ConceptConstant(x) && disjointWith(c,x)) => log.info("Removing " + phi); true
          case _ => false
        } )
      case _ => false
    }
  }
  
  def updateIncremental( update : List[ABoxFormula], deleteIndividuals : List[VarOrConstant]) : Option[Ontology] = {
    synchronized {
      // Superfluous updates are only warned about; they are still applied.
      val check = update.filterNot(isNotSuperfluous(_))
      if (! check.isEmpty) {
        log.warning("Following updates are superfluous: " + check)
      }

      // Old facts that clash with the update are dropped so that the update wins.
      var purifyoldabox = abox.filterNot(phi => containsInconsistentFormula(phi,update))
      
      // removeIndividual throws on formulas other than concept and role assertions, such as a
      // disjunction left in the ABox.
      for (i <- deleteIndividuals) {
        purifyoldabox = removeIndividual(i,purifyoldabox)
      }
      
      // Negated assertions only act as removals in the step above and are never stored.
      var newabox = update.filter(_ match {
        case RoleAssertion(_,_,NotRole(_)) => false
        case ConceptAssertion(_,NotConcept(_)) => false
        case _ => true
      })

      // Indirect-effect rules see only the new facts, before the old ABox is appended.
      newabox = computeIndirectEffects(newabox)
      
      // New facts come first, and distinct removes duplicates that the old ABox repeats.
      newabox = (newabox ++ purifyoldabox).distinct

      var newo = Ontology( tbox, rbox, newabox )
      
      reasoner match { case None => createReasoner case Some(_) => }
      
      reasoner match {
        case Some(r) =>
          // The reasoner returns (facts to remove, facts to add) for the new ABox, and both are
          // merged before the final ontology is built.
          val additionnalupdates = r.update(newo)
          newabox = newabox.filterNot(additionnalupdates._1.contains(_))
          newabox = newabox ++   additionnalupdates._2
          newo = Ontology(tbox,rbox,newabox)
          // The reasoner moves to the successor, and this ontology builds a new one on its next
          // reasoner call.
          newo.reasoner = Some(r)
          newo.annotationMap = annotationMap
          reasoner = None
        case None => 
      }
      
      // compute and store the diff to this ontology
      newo.addIndirectEffectRules( indirecteffectrules )
      // The diff must be computed while the ancestor is set; the memoized value survives
      // deleteAncestor.
      newo.setAncestor(this)
      newo.getDiff
      newo.deleteAncestor()
      
      Some(newo)
    }
  }
  
  /**
   * Takes the first rule, in map order, whose apply returns Some, uses its result as the new list
   * and starts over. The list is returned only once every rule returns None for it.
   */
  def computeIndirectEffects(abox : List[ABoxFormula]) : List[ABoxFormula] = {
    var newabox = abox
    indirecteffectrules.find( e => e._2.apply(this,abox) match {
      case Some(effects) => newabox = effects; true
      case _ => false
    } ) match {
      case Some(_) => computeIndirectEffects(newabox)
      case None => abox
    }
  }
  
  /**
   * True if any ABox entry is a top-level Disjunction.
   */
  def isBooleanAbox : Boolean = {
    abox.find( _ match { case Disjunction(_,_) => true case _ => false }) != None
  }
  
  /**
   * Negative facts are turned into negated assertions and applied together with the positives.
   */
  def update( pos : List[ABoxFormula], neg : List[ABoxFormula], deleteIndividuals : List[VarOrConstant] ) : Option[Ontology] = {
    updatesimple( pos ++ (neg.map(OntologyFun.Neg(_))) , deleteIndividuals)
  }

  /**
   * Each old formula is rewritten against the update, and the update facts are appended. Every
   * update formula must be primitive.
   */
  def booleanUpdate( update : List[ABoxFormula] ) : Ontology = {
    assert (update.forall(_.isPrimitive))
    val newabox = abox.flatMap( booleanUpdate(_,update) ) ++ update
    Ontology( tbox, rbox, newabox )
  }
  
  /**
   * Belief update with Boolean ABox
   */
  def booleanUpdate( phi : ABoxFormula, update : List[ABoxFormula] ) : List[ABoxFormula] = {
    // A fact contradicted by a complementary literal for the same individual or pair is dropped.
    // Otherwise its concept or role is rewritten; if that changes it, the fact becomes the
    // disjunction of the old and the rewritten form. In a disjunction, a side that is dropped
    // leaves the other side.
    phi match {
      case ConceptAssertion(n,c) => {
        if (update.exists( _ match { case ConceptAssertion(n1,c1) if (n==n1 && c1.isNegationOf(c)) => true case _ => false }) ) Nil
        else { 
	       val up = ConceptAssertion(n,booleanUpdate(c,update))
	       if ( up == phi ) List( phi ) else List(Disjunction(phi,up))
        } }
      case RoleAssertion(s,t,r) => {
        if (update.exists( _ match { case RoleAssertion(s1,t1,r1) if (s==s1 && t==t1 && r1.isNegationOf(r)) => true case _ => false }) ) Nil
        else {
          val up = RoleAssertion(s,t,booleanUpdate(r,update))
	      if ( up == phi ) List( phi ) else List(Disjunction(phi,up))
        } }
      case Disjunction(f,g) =>
        val up1 = booleanUpdate(f,update)
        val up2 = booleanUpdate(g,update)
        (up1,up2) match {
          // Each branch yields at most one formula, so only the heads matter.
          case (f1::_,g1::_) => List(Disjunction(f1,g1))
          case (f1::_,Nil) => List(f1)
          case (Nil,g1::_) => List(g1)
          case (Nil,Nil) => Nil
        } 
      case _ => throw new Exception("booleanUpdate: " + phi)
    }
  }
  
  /**
   * Pushes the update through the constructors down to atoms. At an atom c, each individual
   * asserted as c in the update adds a conjunct not {n}, and each asserted as not c adds a
   * disjunct {n}. For example, A with update [A(a), not A(b)] becomes (A and not {a}) or {b}.
   */
  def booleanUpdate( c : Concept, update : List[ABoxFormula] ) : Concept = {
    c match {
      case NotConcept(c) => booleanUpdate(c,update).Negate
      case AndConcept(c1,c2) => AndConcept(booleanUpdate(c1,update),booleanUpdate(c2,update))
      case OrConcept(c1,c2) => OrConcept(booleanUpdate(c1,update),booleanUpdate(c2,update))
      case ForallRole(r,c) => ForallRole(booleanUpdate(r,update),booleanUpdate(c,update))
      case ExistsRole(r,c) => ExistsRole(booleanUpdate(r,update),booleanUpdate(c,update))
      case _ => {
        var newconcept = c
        val negatedNominals = update.flatMap( _ match { case ConceptAssertion(n, c1) if (c1.isNegationOf(c)) => List(n) case _ => Nil })
        val unnegatedNominals = update.flatMap( _ match { case ConceptAssertion(n, `c`) => List(n) case _ => Nil })
        for (n <- unnegatedNominals)
          newconcept = AndConcept( newconcept, NotConcept(Nominal(n)) )
        for (n <- negatedNominals)
          newconcept = OrConcept( newconcept, Nominal(n) )
        newconcept
      }
    }
  }
  
  /**
   * Role counterpart: each asserted pair (s,t) adds the conjunct not NominalRole(s,t), and each
   * negated pair adds the disjunct NominalRole(s,t), with the names taken from toString.
   */
  def booleanUpdate( r : Role, update : List[ABoxFormula] ) : Role = {
    r match {
      case NotRole(r1) => NotRole(booleanUpdate(r1,update))
      case InverseRole(r1) => InverseRole(booleanUpdate(r1,update))
      case AndRole(r1,r2) => AndRole(booleanUpdate(r1,update),booleanUpdate(r2,update))
      case OrRole(r1,r2) => OrRole(booleanUpdate(r1,update),booleanUpdate(r2,update))
      case _ => {
        var newrole = r
        val negatedNominals = update.flatMap( _ match { case RoleAssertion(s,t,r1) if (r1.isNegationOf(r)) => List((s,t)) case _ => Nil })
        val unnegatedNominals = update.flatMap( _ match { case RoleAssertion(s,t,`r`) => List((s,t)) case _ => Nil })
        for ((n1,n2) <- unnegatedNominals)
          newrole = AndRole( newrole, NotRole(NominalRole(n1.toString,n2.toString)) )
        for ((n1,n2) <- negatedNominals)
          newrole = OrRole( newrole, NominalRole(n1.toString,n2.toString) )
        newrole
      }
    }
  }
  
  /**
   * Translate Boolean ABox into classical ABox using @-concepts
   */
  def toClassicAboxWithAt : Ontology = {
    // Both branches do the same: every formula becomes one assertion about universalIndividual
    // whose concept encodes it with @-concepts.
    val newabox =
      abox.map(phi =>
        phi match {
          case Disjunction(f,g) => ConceptAssertion(universalIndividual,assertion2conceptWithAt(phi))
          case _ => ConceptAssertion(universalIndividual,assertion2conceptWithAt(phi))
        }
      )
    Ontology(tbox,rbox,newabox)
  }
  
  def booleanAssertion2AssertionWithAt(phi : ABoxFormula) : ABoxFormula = {
    phi match {
      case Disjunction(f,g) => ConceptAssertion(universalIndividual,assertion2conceptWithAt(phi))
      case _ => ConceptAssertion(universalIndividual,assertion2conceptWithAt(phi))
    }
  }
  
  def assertion2conceptWithAt(phi : ABoxFormula) : Concept = {
    phi match {
      case ConceptAssertion(a,c) => At(a,c)
      case RoleAssertion(a,b,r) => At(a,ExistsRole(r,Nominal(b)))
      case Disjunction(f,g) => OrConcept( assertion2conceptWithAt(f), assertion2conceptWithAt(g) )
      case _ => throw new Exception("assertion2conceptWithAt: " + phi)
    }
  }

  /**
   * Translate Boolean ABox into classical ABox without @-concepts
   */
  def toClassicAbox : Ontology = {
    // As toClassicAboxWithAt, but with the @-concepts expanded away by assertion2concept.
    val newabox =
      abox.map(phi =>
        phi match {
          case Disjunction(f,g) => ConceptAssertion(universalIndividual,assertion2concept(phi))
          case _ => ConceptAssertion(universalIndividual,assertion2concept(phi))
        }
      )
    val ont = Ontology(tbox,rbox,newabox)
    log.info("ClassicAbox: " + newabox)
    ont
  }
  
  def booleanAssertion2Assertion(phi : ABoxFormula) : ABoxFormula = {
    phi match {
      case Disjunction(f,g) => ConceptAssertion(universalIndividual,assertion2concept(phi))
      case _ => ConceptAssertion(universalIndividual,assertion2concept(phi))
    }
  }
  
  def assertion2concept(phi : ABoxFormula) : Concept = {
    removeAtConcepts(assertion2conceptWithAt(phi))
  }
  
  /**
   * Each @-concept is removed by a case split. In one branch sub holds at the label, reached via
   * univRole, and the @ becomes top; in the other its negation holds there and the @ becomes
   * bottom. This repeats until no @ is left.
   */
  def removeAtConcepts(c : Concept) : Concept = {
    // For example, (@a A) or B becomes (exists R.({a} and A) and (top or B)) or (exists R.({a} and
    // not A) and (not top or B)). replaceConcept rewrites every equal copy of the @ at once.
    findAtConcept(c) match {
      case None => c
      case Some(at@At(n,sub)) =>
        val newc = OrConcept(
                     AndConcept(ExistsRole(univRole,AndConcept(Nominal(n),sub)),replaceConcept(c,at,UniversalConcept)),
                     AndConcept(ExistsRole(univRole,AndConcept(Nominal(n),sub.Negate)),replaceConcept(c,at,UniversalConcept.Negate))
                   )
        removeAtConcepts(newc)
    }
  }
  
  /**
   * Searches left to right and returns the first @ found; nominals and other leaves are not
   * searched.
   */
  def findAtConcept(c : Concept) : Option[At] = {
    c match {
      case at@At(_,_) => Some(at)
      case NotConcept(c) => findAtConcept(c)
      case OrConcept(c1,c2) => findAtConcept(c1) match { case None => findAtConcept(c2) case a@Some(x) => a }
      case AndConcept(c1,c2) => findAtConcept(c1) match { case None => findAtConcept(c2) case a@Some(x) => a }
      case ForallRole(_,c) => findAtConcept(c)
      case ExistsRole(_,c) => findAtConcept(c)
      case MinRestriction(_,_,c) => findAtConcept(c)
      case MaxRestriction(_,_,c) => findAtConcept(c)
      case _ => None
    }
  }
  
  /**
   * Tests equality before descending, so every occurrence, including nested ones, is replaced.
   * Negations are rebuilt with Negate, not NotConcept.
   */
  def replaceConcept( c : Concept, oldc : Concept, newc : Concept ) : Concept = {
    if (c == oldc) return newc
    def recurse(sub : Concept) = replaceConcept(sub,oldc,newc) 
    c match {
      case At(a,sub) => At(a,recurse(sub))
      case NotConcept(c) => recurse(c).Negate
      case OrConcept(c1,c2) => OrConcept(recurse(c1),recurse(c2))
      case AndConcept(c1,c2) => AndConcept(recurse(c1),recurse(c2))
      case ForallRole(r,c) => ForallRole(r,recurse(c))
      case ExistsRole(r,c) => ExistsRole(r,recurse(c))
      case MinRestriction(r,card,c) => MinRestriction(r,card,recurse(c))
      case MaxRestriction(r,card,c) => MaxRestriction(r,card,recurse(c))
      case _ => c
    }
  }
  
  def removeIndividual( i : VarOrConstant, phis : List[ABoxFormula] ) : List[ABoxFormula] = {
    phis.flatMap( _ match {
      case ConceptAssertion(n,c) if (n==i) => Nil
      case ConceptAssertion(n,c) => List(ConceptAssertion(n,removeIndividual(i,c)))
      case RoleAssertion(s,t,_) if (s==i || t==i) => Nil
      case RoleAssertion(s,t,r) => List(RoleAssertion(s,t,removeIndividual(i,r)))
      case phi => throw new Exception("removeIndividual: " + phi)
    } )
  }
  
  /**
   * Replaces each occurrence found for i with bottom, or with the negated universal role for role
   * hits.
   */
  def removeIndividual( i : VarOrConstant, c : Concept ) : Concept = {
    var newc = c
    for (conceptorrole <- findIndividual(i,newc)) {
      conceptorrole match {
        case c : Concept => newc = replaceConcept(newc,c,UniversalConcept.Negate)
        case r : Role => newc = replaceRole(newc,r,UniversalRole.Negate)
      }
    }
    newc
  }
  
  /**
   * Only role occurrences can appear inside a role, so concept hits are ignored.
   */
  def removeIndividual( i : VarOrConstant, r : Role ) : Role = {
    var newr = r
    for (conceptorrole <- findIndividual(i,newr)) {
      conceptorrole match {
        case r : Role => newr = replaceRole(newr,r,UniversalRole.Negate)
        case _ =>
      }
    }
    newr
  }
  
  /**
   * An @ labelled i is listed itself, and its inside is searched as well; a nominal of i is listed
   * as a whole.
   */
  def findIndividual( i : VarOrConstant, c : Concept ) : List[ConceptOrRole] = {
    c match {
      case At(label,sub) => if (label == i) c :: findIndividual(i,sub) else findIndividual(i,sub) 
      case NotConcept(c) => findIndividual(i,c)
      case OrConcept(c1,c2) => findIndividual(i,c1) ++ findIndividual(i,c2)
      case AndConcept(c1,c2) => findIndividual(i,c1) ++ findIndividual(i,c2)
      case ForallRole(r,c) => findIndividual(i,r) ++ findIndividual(i,c)
      case ExistsRole(r,c) => findIndividual(i,r) ++ findIndividual(i,c)
      case MinRestriction(r,_,c) => findIndividual(i,r) ++ findIndividual(i,c)
      case MaxRestriction(r,_,c) => findIndividual(i,r) ++ findIndividual(i,c)
      case Nominal(a) if (a == i) => List(c)
      case _ => Nil
    }
  }
  
  def findIndividual( i : VarOrConstant, r : Role ) : List[ConceptOrRole] = {
    r match {
      case NotRole(r1) => findIndividual(i,r1)
      case OrRole(r1,r2) => findIndividual(i,r1) ++ findIndividual(i,r2)
      case AndRole(r1,r2) => findIndividual(i,r1) ++ findIndividual(i,r2)
      case InverseRole(r1) => findIndividual(i,r1)
      // Nominal roles store plain names, so only a Const can match, compared by name.
      case NominalRole(a,b) if (i.isInstanceOf[Const] && (a == i.asInstanceOf[Const].name || b == i.asInstanceOf[Const].name)) => List(r)
      case _ => Nil
    }
  }

  /**
   * Unlike replaceConcept, the concept itself is never compared; only roles under quantifiers and
   * restrictions are replaced.
   */
  def replaceRole( c : Concept, oldrole : Role, newrole : Role ) : Concept = {
    def recurse(sub : Concept) = replaceRole(sub,oldrole,newrole) 
    c match {
      case At(a,sub) => At(a,recurse(sub))
      case NotConcept(c) => recurse(c).Negate
      case OrConcept(c1,c2) => OrConcept(recurse(c1),recurse(c2))
      case AndConcept(c1,c2) => AndConcept(recurse(c1),recurse(c2))
      case ForallRole(r,c) => ForallRole(replaceRole(r,oldrole,newrole),recurse(c))
      case ExistsRole(r,c) => ExistsRole(replaceRole(r,oldrole,newrole),recurse(c))
      case MinRestriction(r,card,c) => MinRestriction(replaceRole(r,oldrole,newrole),card,recurse(c))
      case MaxRestriction(r,card,c) => MaxRestriction(replaceRole(r,oldrole,newrole),card,recurse(c))
      case _ => c
    }
  }
  
  /**
   * Equality is checked first, so matching subroles at any depth are swapped.
   */
  def replaceRole( r : Role, oldrole : Role, newrole : Role ) : Role = {
    if (r == oldrole) return newrole
    def recurse(sub : Role) = replaceRole(sub,oldrole,newrole) 
    r match {
      case NotRole(r) => NotRole(recurse(r))
      case OrRole(r1,r2) => OrRole(recurse(r1),recurse(r2))
      case AndRole(r1,r2) => AndRole(recurse(r1),recurse(r2))
      case InverseRole(r) => InverseRole(recurse(r))
      case _ => r
    }
  }
  
  /**
   * Concatenates each box and removes duplicates. The result is a new Ontology with no reasoner,
   * no caches and no indirect-effect rules.
   */
  def extendBy( exto : Ontology ) = {
    Ontology((tbox ++ exto.tbox).distinct, (rbox ++ exto.rbox).distinct, (abox ++ exto.abox).distinct)
  }
  
  /**
   * Subject of every assertion produced by the Boolean-to-classic translations and by query on a
   * Boolean ABox.
   */
  val universalIndividual = Const("dummy")
  /**
   * Role used by removeAtConcepts to reach the individual named by an @-label.
   */
  val univRole = NamedRole("R")
  
}
