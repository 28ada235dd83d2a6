/*
 * Answers questions about classes, individuals and roles by asking an OWL API reasoner or running
 * SPARQL-DL text through a QueryEngine, returning IRI fragments rather than full IRIs. The
 * reasoner helpers turn the project's Concept and Role terms into OWL expressions with the
 * Ontology2OWL converters and the shared data factory, then walk the node sets the reasoner
 * returns. The query builders render ABox formulas or concept pairs as SPARQL-DL text. execQuery,
 * getType and getDirectSuperClasses run such text and pass the result to queryResult2Substitution,
 * which turns each binding row into a composed substitution.
 */
package src.ship

import scala.collection.JavaConversions.asScalaSet
import scala.collection.mutable.MutableList

import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model.OWLClass
import org.semanticweb.owlapi.model.OWLOntologyManager
import org.semanticweb.owlapi.model.PrefixManager
import org.semanticweb.owlapi.reasoner.Node
import org.semanticweb.owlapi.reasoner.OWLReasoner

import Ontology2OWL.concept2OWLClassExpr
import Ontology2OWL.concept2SparqlString
import Ontology2OWL.datarole2OWLPropExpr
import Ontology2OWL.role2OWLPropExpr
import de.derivo.sparqldlapi.Query
import de.derivo.sparqldlapi.QueryEngine
import de.derivo.sparqldlapi.QueryResult

object OWLQuery extends JavaLogging with ConceptParser {

  /**
   * This one data factory, taken from a manager created just for it, is handed to every conversion
   * in this object.
   */
  val factory = OWLManager.createOWLOntologyManager().getOWLDataFactory()

  /**
   * A DataConcept has no individuals, so it yields Nil. getInstances with false also returns
   * instances of subclasses. Only one representative is kept per node, so individuals the reasoner
   * infers equal give one name. Prepending puts the list in reverse iteration order.
   */
  def getIndividuals(concept: Concept, pm: PrefixManager, reasoner: OWLReasoner): List[String] = {
    if(concept.isInstanceOf[DataConcept]) {
      return Nil
    }
    val temp = reasoner.getInstances(concept2OWLClassExpr(concept, pm, factory, true), false)
    val iter = temp.getNodes().iterator()
    var individuals = List[String]()
    while(iter.hasNext()) {
      individuals = iter.next().getRepresentativeElement().getIRI().getFragment() :: individuals
    }
    individuals
  }

  def isEquivalentConcept(c: ConceptConstant, cexpr: Concept, pm: PrefixManager, reasoner: OWLReasoner): Boolean = {
    val OWLcexpr = concept2OWLClassExpr(cexpr, pm, factory, true)
    // The cast requires c to convert to a named class; a complex expression would throw
    // ClassCastException.
    val OWLc = concept2OWLClassExpr(c, pm, factory, true).asInstanceOf[OWLClass]
    reasoner.getEquivalentClasses(OWLcexpr).contains(OWLc)
  }

  /**
   * Asks only for direct superclasses. A node of equivalent classes contributes one
   * representative, wrapped back as a ConceptConstant.
   */
  def getSuperClasses(c: Concept, pm: PrefixManager, reasoner: OWLReasoner): Set[Concept] = {
    val OWLc = concept2OWLClassExpr(c, pm, factory, true).asInstanceOf[OWLClass]
    log.info("Superclasses of " + c + " " + reasoner.getSuperClasses(OWLc, true));
    reasoner
    .getSuperClasses(OWLc, true)
    .getNodes()
    .toSet
    .map {x: Node[OWLClass] => 
        ConceptConstant(x.getRepresentativeElement().getIRI().getFragment())}
  }

  /**
   * getSubClasses with false returns every subclass, and the result is only the bottom singleton
   * when the class has no satisfiable subclass. The log line prints direct subclasses, not the set
   * tested here.
   */
  def isLowestLevelClass(c: ConceptConstant, pm: PrefixManager, reasoner: OWLReasoner): Boolean = {
    val OWLc = concept2OWLClassExpr(c, pm, factory, true).asInstanceOf[OWLClass]
    log.info("Subclasses of " + c + " " + reasoner.getSubClasses(OWLc, true));
    reasoner.getSubClasses(OWLc, false).isBottomSingleton()
  }

  /**
   * Only individuals that are direct instances of the property's direct domain classes are
   * visited, and each of their property values gives one (subject, object) fragment pair. The set
   * removes duplicate pairs.
   */
  def getRoleMembers(role: Role, pm: PrefixManager, reasoner: OWLReasoner): Set[(String, String)] = {
    val OWLobjectproperty = role2OWLPropExpr(role, pm, factory)
    val domiter = reasoner.getObjectPropertyDomains(OWLobjectproperty, true).getNodes().iterator()
    val members = scala.collection.mutable.Set[(String, String)]()
    while(domiter.hasNext()) {
      val individualsiter = reasoner.getInstances(domiter.next().getRepresentativeElement(), true).getNodes().iterator()
      while(individualsiter.hasNext()) {
        val ind = individualsiter.next().getRepresentativeElement()
        val coind = reasoner.getObjectPropertyValues(ind, OWLobjectproperty).getNodes().iterator()
        while(coind.hasNext()) {
          members.add(((ind.getIRI().getFragment(), coind.next().getRepresentativeElement().getIRI().getFragment())))
        }
      }
    }
    members.toSet
  }

  def getDifferentIndividuals(ind: String, pm: PrefixManager, reasoner: OWLReasoner): Set[String] = {
    // The same-individuals node holds ind itself, so ind is also removed from the result.
    getAllIndividuals(reasoner) -- getSameIndividuals(ind, pm, reasoner)
  }

  def getAllIndividuals(reasoner: OWLReasoner): Set[String] = {
    // getFlattened yields every individual in every node, not one representative per node as in
    // getIndividuals.
    val domiter = reasoner.getInstances(factory.getOWLThing(), false).getFlattened().iterator()
    val members = scala.collection.mutable.Set[String]()
    while(domiter.hasNext()) {
      members.add((domiter.next().getIRI().getFragment()))
    }
    members.toSet
  }

  def getSameIndividuals(ind: String, pm: PrefixManager, reasoner: OWLReasoner): Set[String] = {
    // ":" + ind resolves the name against the prefix manager's default prefix.
    val domiter = reasoner.getSameIndividuals(factory.getOWLNamedIndividual(":" + ind, pm)).getEntities().iterator()
    val members = scala.collection.mutable.Set[String]()
    while(domiter.hasNext()) {
      members.add((domiter.next().getIRI().getFragment()))
    }
    members.toSet
  }

  /**
   * Joins rendered items with sep between them and none at the end, e.g. List(1, 2, 3) with ","
   * gives "1,2,3"; Nil gives "". The recursion is not tail-recursive.
   */
  def printSep[A](xs: List[A], sep: String, printFun: A => String): String = {
    xs match {
      case x1::x2::xs => printFun(x1) + sep + printSep(x2::xs, sep, printFun)
      case x::Nil => printFun(x)
      case Nil => ""
    }
  }

  def aBoxFormula2QueryString(pm: PrefixManager)(aBoxFormula: ABoxFormula): String = {
    val ns = pm.getDefaultPrefix()
    // Constants are written as "<" + ns + x + ">", which is a full IRI only when the default
    // prefix ends in '#'.
    assert(ns.charAt(ns.length - 1) == '#')

    def i2s(vc: VarOrConstant): String = vc match {
      case Var(x) => "?" + x
      case Const(x) => "<" + ns + x + ">"
      // A literal that is already quoted is kept as it is; otherwise quotes are added, so abc
      // becomes "abc".
      case Literal(x) => ( x match {
          case y if y.startsWith("\"") && y.endsWith("\"") => y
          case y => "\"" + y + "\""
        })
    }

    aBoxFormula match {
      case ConceptAssertion(Var(x), concept) => "Type(?" + x + ", " + concept2SparqlString(concept, pm, factory) + ")"
      case ConceptAssertion(Const(x), concept) => "Type(<" + ns + x + ">, " + concept2SparqlString(concept, pm, factory) + ")"
      // Data roles must be matched before the general role case, because a DataRole would also
      // match it and be converted as an object property.
      case RoleAssertion(src, trg, role@DataRole(_)) => "PropertyValue(" + i2s(src) + ", " + datarole2OWLPropExpr(role, pm, factory) + "," + i2s(trg) + ")"
      case RoleAssertion(src, trg, role) => "PropertyValue(" + i2s(src) + ", " + role2OWLPropExpr(role, pm, factory) + "," + i2s(trg) + ")"
      // Any other formula renders as "", which still takes a place in the comma-joined list.
      case _ => ""
    }
  }

  
  def createDisjointnessQuery(pm: PrefixManager, c1: Concept, c2: Concept): Query = {
    val ns = pm.getDefaultPrefix()
    val concept1 = concept2SparqlString(c1, pm, factory)
    val concept2 = concept2SparqlString(c2, pm, factory)
    Query.create(
      "PREFIX ship: <" + ns + ">\n" +
        "SELECT * \n" +
        " WHERE { DisjointWith(" + concept1 + ", " + concept2 + ") }")
  }
  
  
  def aBoxFormulas2Query(aBoxFormulas: List[ABoxFormula], pm: PrefixManager): Query = {
    val ns = pm.getDefaultPrefix()
    // Variables shared by several formulas appear more than once here, so the SELECT list uses
    // vars.distinct.
    val vars = aBoxFormulas.flatMap(_.freeVars)
    val queryString =
      // With no free variables the formulas become an ASK query; otherwise they become a SELECT of
      // each distinct variable. Only the ASK branch declares the ship prefix.
      if(vars.length == 0)
        "PREFIX ship: <" + ns + ">\n" +
          "ASK {" +
          printSep[String](aBoxFormulas.map(aBoxFormula2QueryString(pm)(_)), ",\n ", {s => s}) + " }"
      else
        "SELECT " + (if(vars.distinct.isEmpty) "*" else printSep[ObjectLevelVariable](vars.distinct, " ", "?" + _.toString)) +
          " WHERE {\n" +
          printSep[String](aBoxFormulas.map(aBoxFormula2QueryString(pm)(_)), ",\n ", {s => s}) + " }"
    Query.create(queryString)
  }
  
  def getDirectSuperClasses(concept: Concept, manager: OWLOntologyManager, reasoner: OWLReasoner, ns:String): List[VarOrConstant] = {
    val squery = Query.create(
      "PREFIX ship: <" + ns + ">\n" +
        "SELECT ?c WHERE {\n" +
        " Class(?c), DirectSubClassOf(ship:" + concept.toString() + ",?c)}")
    val engine = QueryEngine.create(manager, reasoner, true);
    val result = engine.execute(squery)
    // Each row binds ?c, so applying the substitution to Var("c") gives the class found for that
    // row.
    queryResult2Substitution(result, squery).map{ subst => subst(Var("c"))}
  }
  
  def getType(individual: String, manager: OWLOntologyManager, reasoner: OWLReasoner, ns:String): List[VarOrConstant] = {
    val squery = Query.create(
      "PREFIX ship: <" + ns + ">\n" +
        "SELECT ?c WHERE {\n" +
        " Type(ship:" + individual + ",?c)}")
    val engine = QueryEngine.create(manager, reasoner, true);
    val result = engine.execute(squery)
    queryResult2Substitution(result, squery).map{ subst => subst(Var("c"))}
  }

  def execQuery(query: String, manager: OWLOntologyManager, reasoner: OWLReasoner, prefixname: String, ns: String): List[Substitution] = {
    val squery = Query.create(
      "PREFIX " + prefixname + ": <" + ns + ">\n" +
      query
    )
    val engine = QueryEngine.create(manager, reasoner, true);
    val result = engine.execute(squery)
    queryResult2Substitution(result, squery)
  }

  /**
   * For ASK, a true answer yields the single identity substitution and a false one yields an empty
   * list. For SELECT, each row that binds something becomes one substitution, and rows with no
   * bindings are dropped.
   */
  def queryResult2Substitution(result: QueryResult, query: Query): List[Substitution] = {
    var res = MutableList[Substitution]()
    if(query.isAsk()) {
      if(result.ask()) {
        res += Id()
      }
    }
    else {
      val iter = result.iterator()
      while(iter.hasNext()) {
        var subst:Substitution = Id()
        val qbinding = iter.next()
        if(qbinding.size() > 0) {
          val substiter = qbinding.getBoundArgs().iterator()
          while(substiter.hasNext()) {
            val entry = substiter.next()
            val indname = qbinding.get(entry).getValueAsString()
            val name = indname.substring(indname.indexOf("#") + 1)
            val substresult:VarOrConstant = name match {
              case name if isLiteral(name) => Literal(name)
              // A value that reads as a dateTime once quoted is stored quoted, so it matches the
              // quoted form of Literal.
              case name if Builtin.isDateTime(Literal("\"" + name + "\"")) => Literal("\"" + name + "\"")
              case name => Const(name)
            }
            // Each binding is composed onto the substitution built so far, mapping the query
            // variable to its value.
            subst = CompSubst(`/`(substresult, Var(entry.getValueAsString())), subst)
          }
          res += subst
        }
      }
    }
    res.toList
  }
  
}
