/*
 * Translates an OWL ontology, loaded through the OWL API from an IRI or a file, into the program's
 * own Ontology of TBox, RBox and ABox formula lists. convert2Ontology walks the ontology's axioms
 * once and offers each one to the three axiom converters. Those converters rely on convertConcept,
 * convertRole, convertDataRole and the individual helpers for nested expressions. Axioms that no
 * converter accepts are only logged at debug level, and unsupported expressions fall back to
 * UniversalConcept or UniversalRole with a warning instead of failing. Domain and range axioms
 * become partial role declarations, which aggregateRoleDeclarations merges per role after all
 * axioms have been read.
 */
package src.ship

import scala.collection.JavaConversions.asScalaSet
import scala.collection.JavaConversions.asScalaBuffer
import org.semanticweb.owlapi.model.OWLAxiom
import org.semanticweb.owlapi.model.OWLOntology
import org.semanticweb.owlapi.model.OWLOntologyCreationException
import org.semanticweb.owlapi.model.OWLClassExpression
import org.semanticweb.owlapi.model.OWLObjectComplementOf
import org.semanticweb.owlapi.model.OWLDataExactCardinality
import org.semanticweb.owlapi.model.OWLDataMaxCardinality
import org.semanticweb.owlapi.model.OWLDataMinCardinality
import org.semanticweb.owlapi.model.OWLDataCardinalityRestriction
import org.semanticweb.owlapi.model.OWLObjectAllValuesFrom
import org.semanticweb.owlapi.model.OWLObjectSomeValuesFrom
import org.semanticweb.owlapi.model.OWLObjectExactCardinality
import org.semanticweb.owlapi.model.OWLObjectMaxCardinality
import org.semanticweb.owlapi.model.OWLObjectMinCardinality
import org.semanticweb.owlapi.model.OWLObjectCardinalityRestriction
import org.semanticweb.owlapi.model.OWLObjectHasValue
import org.semanticweb.owlapi.model.OWLDataAllValuesFrom
import org.semanticweb.owlapi.model.OWLDataSomeValuesFrom
import org.semanticweb.owlapi.model.OWLObjectIntersectionOf
import org.semanticweb.owlapi.model.OWLObjectUnionOf
import org.semanticweb.owlapi.model.OWLObjectOneOf
import org.semanticweb.owlapi.model.OWLNamedObject
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression
import org.semanticweb.owlapi.model.OWLObjectInverseOf
import org.semanticweb.owlapi.model.OWLObjectProperty
import org.semanticweb.owlapi.model.OWLSubClassOfAxiom
import org.semanticweb.owlapi.model.OWLEquivalentClassesAxiom
import org.semanticweb.owlapi.model.OWLObjectPropertyDomainAxiom
import org.semanticweb.owlapi.model.OWLDataPropertyDomainAxiom
import org.semanticweb.owlapi.model.OWLObjectPropertyRangeAxiom
import org.semanticweb.owlapi.model.OWLObjectPropertyCharacteristicAxiom
import org.semanticweb.owlapi.model.OWLReflexiveObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLIrreflexiveObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLTransitiveObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLFunctionalObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLInverseFunctionalObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLSymmetricObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLAsymmetricObjectPropertyAxiom
import org.semanticweb.owlapi.model.OWLFunctionalDataPropertyAxiom
import org.semanticweb.owlapi.model.OWLSubPropertyChainOfAxiom
import org.semanticweb.owlapi.model.OWLDisjointClassesAxiom
import org.semanticweb.owlapi.model.OWLSubObjectPropertyOfAxiom
import org.semanticweb.owlapi.model.OWLClassAssertionAxiom
import org.semanticweb.owlapi.model.OWLIndividual
import org.semanticweb.owlapi.model.OWLObjectPropertyAssertionAxiom
import org.semanticweb.owlapi.model.OWLDataPropertyAssertionAxiom
import org.semanticweb.owlapi.model.OWLSameIndividualAxiom
import org.semanticweb.owlapi.model.OWLDifferentIndividualsAxiom
import org.semanticweb.owlapi.model.OWLInverseObjectPropertiesAxiom
import org.semanticweb.owlapi.model.IRI
import org.semanticweb.owlapi.io.IRIDocumentSource
import org.semanticweb.owlapi.io.FileDocumentSource
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model.OWLOntologyLoaderConfiguration
import org.semanticweb.owlapi.model.MissingImportHandlingStrategy
import org.semanticweb.owlapi.model.OWLAnnotationAssertionAxiom
import org.semanticweb.owlapi.model.OWLObject
import java.io.File
import org.semanticweb.owlapi.model.OWLAnnotation
import org.semanticweb.owlapi.model.OWLDataPropertyRangeAxiom
import org.semanticweb.owlapi.model.OWLDataProperty
import org.semanticweb.owlapi.model.OWLDataPropertyExpression
import org.semanticweb.owlapi.model.OWLDataRange
import org.semanticweb.owlapi.model.OWLDeclarationAxiom
import org.semanticweb.owlapi.model.OWLDisjointUnionAxiom

/**
 * Holds no fields of its own apart from the logger from JavaLogging, so each method can be called
 * independently.
 */
object OWL2Ontology extends JavaLogging {

  /**
   * Wraps the string with IRI.create and delegates to fromIRI, so a load failure shows up the same
   * way: None plus a logged warning.
   */
  def fromIRIString(s: String): Option[Ontology] = {
    val iri = IRI.create(s)
    fromIRI(iri)
  }

  /**
   * Returns None after logging a warning when the OWL API raises OWLOntologyCreationException; any
   * other exception thrown while loading or converting reaches the caller.
   */
  def fromIRI(ontiri: IRI): Option[Ontology] = {
    var result: Option[Ontology] = None
    try {
      // A new manager is created per call, so it holds no ontology from an earlier call.
      val manager = OWLManager.createOWLOntologyManager()
      var config = new OWLOntologyLoaderConfiguration()
      // The setter returns a new configuration rather than changing the receiver, hence the
      // reassignment. With SILENT, an import that cannot be resolved is skipped instead of
      // aborting the load.
      config = config.setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT)
      val owlont = manager.loadOntologyFromOntologyDocument(new IRIDocumentSource(ontiri), config)
      result = Some(convert2Ontology(owlont))
    } catch {
      case e: OWLOntologyCreationException => log.warning(e.toString())
    }
    result
  }

  /**
   * Same flow as fromIRI, but the ontology document is read from a local file.
   */
  def fromFile(file: File): Option[Ontology] = {
    var result: Option[Ontology] = None
    try {
      val manager = OWLManager.createOWLOntologyManager()
      var config = new OWLOntologyLoaderConfiguration()
      config = config.setMissingImportHandlingStrategy(MissingImportHandlingStrategy.SILENT)
      val owlont = manager.loadOntologyFromOntologyDocument(new FileDocumentSource(file), config)
      result = Some(convert2Ontology(owlont))
    } catch {
      case e: OWLOntologyCreationException => log.warning(e.toString())
    }
    result
  }

  /**
   * Builds the three formula sets in one pass over the axioms. Because they are sets, identical
   * formulas produced by different axioms collapse into one.
   */
  def convert2Ontology(owlont: OWLOntology): Ontology = {
    val tbox: scala.collection.mutable.Set[TBoxFormula] = scala.collection.mutable.Set.empty
    val rbox: scala.collection.mutable.Set[RBoxFormula] = scala.collection.mutable.Set.empty
    val abox: scala.collection.mutable.Set[ABoxFormula] = scala.collection.mutable.Set.empty
    val owlaxioms = asScalaSet(owlont.getAxioms)
    // Records every axiom that at least one converter turned into formulas, so the rest can be
    // reported as ignored.
    var usedaxioms: Set[OWLAxiom] = Set.empty
    var annos: scala.collection.mutable.Map[OWLObject, OWLAnnotation] = scala.collection.mutable.Map.empty
    for (owlaxiom: OWLAxiom <- owlaxioms) {
      owlaxiom match {
        // remember annotated object
        case annoaxiom: OWLAnnotationAssertionAxiom => annos = annos + (annoaxiom -> annoaxiom.getAnnotation)
        case _ => ()
      }
      // The three converters match disjoint groups of axiom types, so at most one of them yields
      // formulas for a given axiom.
      val tboxaxs = convertTBoxAxiom(owlaxiom)
      if (tboxaxs.nonEmpty) { tbox ++= tboxaxs; usedaxioms = usedaxioms + owlaxiom }
      val rboxaxs = convertRBoxAxiom(owlaxiom)
      if (rboxaxs.nonEmpty) { rbox ++= rboxaxs; usedaxioms = usedaxioms + owlaxiom }
      val aboxaxs = convertABoxAxiom(owlaxiom)
      if (aboxaxs.nonEmpty) { abox ++= aboxaxs; usedaxioms = usedaxioms + owlaxiom }
    }
    // aggregate role declarations
    aggregateRoleDeclarations(rbox)
    // take the ontology annotation if exists
    if (owlont.getAnnotations().size == 1) {
      // Only a single ontology-level annotation is kept, keyed by the OWLOntology itself; with
      // zero or several annotations, none is recorded.
      annos = annos + (owlont -> owlont.getAnnotations().head)
    }
    // log out ignored axioms
    log.debug("Ignored OWL Axioms:")
    // filterNot binds more loosely than --, so the set difference is computed first. Declarations
    // and annotation assertions are then dropped from the report, since no converter here produces
    // formulas for them.
    owlaxioms -- usedaxioms filterNot { p =>
      p.isInstanceOf[OWLDeclarationAxiom] || p.isInstanceOf[OWLAnnotationAssertionAxiom]
    } foreach { owlax => log.debug(" ignored " + owlax) }
    // The mutable sets become lists here, so formula order follows set iteration order, not axiom
    // order.
    val o = new Ontology(tbox.toList, rbox.toList, abox.toList)
    o.addAnnotations(annos)
    o
  }

  /**
   * Replaces several RoleDeclaration formulas for the same role with one whose domain and range
   * are the conjunctions of the separate ones, mutating rbox in place. Roles with a single
   * declaration are left untouched.
   */
  def aggregateRoleDeclarations(rbox: scala.collection.mutable.Set[RBoxFormula]) {
    val roledecls = rbox.filter(phi => phi.isInstanceOf[RoleDeclaration]).asInstanceOf[scala.collection.mutable.Set[RoleDeclaration]]
    // check for duplicate role declarations
    val duplicateroledecls = roledecls.iterator.scanLeft(Set[Role]())((acc, a) => acc + a.role).zip(roledecls.iterator).filter(p => p._1.contains(p._2.role))
    // scanLeft pairs each declaration with the set of roles seen before it, and the filter keeps
    // pairs whose role was already seen. For declarations of r, s, r the pairs are ({}, r), ({r},
    // s), ({r, s}, r), so only the last one is reported. These iterators run over the separately
    // filtered roledecls, so removing items from rbox does not disturb them. A role declared three
    // times is reported twice; the second pass finds only the merged declaration and rebuilds it
    // unchanged.
    while (duplicateroledecls.hasNext) {
      val role = duplicateroledecls.next()._2.role
      // Gathers every current declaration of the role from rbox, including one merged earlier.
      val decls = rbox filter ({ case RoleDeclaration(r, _, _) => r == role case _ => false })
      // The foldRight seed UniversalConcept acts as neutral, so universal parts vanish and the
      // rest are conjoined. Domains A, UniversalConcept, B give AndConcept(A, B), and
      // all-universal domains give UniversalConcept.
      val domain = decls.map({ case RoleDeclaration(_, d, _) => d case _ => throw new Exception("aggregateRoleDeclarations1") }).foldRight[Concept](UniversalConcept)((c, d) => if (d == UniversalConcept) c else if (c == UniversalConcept) d else AndConcept(c, d))
      // Same fold for ranges; declarations (r, A, UniversalConcept) and (r, UniversalConcept, B)
      // merge into (r, A, B).
      val range = decls.map({ case RoleDeclaration(_, _, r) => r case _ => throw new Exception("aggregateRoleDeclarations2") }).foldRight[Concept](UniversalConcept)((c, d) => if (d == UniversalConcept) c else if (c == UniversalConcept) d else AndConcept(c, d))
      // The old declarations are removed before the merged one is added, so the merged formula
      // stays even if it equals one of them.
      rbox --= decls
      rbox += RoleDeclaration(role, domain, range)
    }
  }

  /**
   * Handles class axioms (disjointness, disjoint union, subclass and equivalence); any other axiom
   * yields an empty set.
   */
  def convertTBoxAxiom(owl: OWLAxiom): Set[TBoxFormula] = owl match {
    case owleqcax: OWLDisjointClassesAxiom => {
      // take all pairwise combinations
      owleqcax.asPairwiseAxioms().foldRight[Set[TBoxFormula]](Set.empty)((owleqax, set) => {
        // Reads the two class expressions of one pairwise axiom.
        val it = owleqax.getClassExpressions().iterator
        val c1 = convertConcept(it.next())
        val c2 = convertConcept(it.next())
        // Disjointness is written as the intersection being equal to NotConcept(UniversalConcept),
        // the same form convertConcept uses for owl:Nothing. DisjointClasses(A, B, C) yields three
        // such equalities.
        set + ConceptEquality(NotConcept(UniversalConcept), AndConcept(c1, c2))
      })
    }
    case disunicax: OWLDisjointUnionAxiom => {
      // A disjoint union is split into its equivalence part and its disjointness part, each
      // converted by the cases in this method.
      convertTBoxAxiom(disunicax.getOWLEquivalentClassesAxiom()) ++ convertTBoxAxiom(disunicax.getOWLDisjointClassesAxiom())
    }
    case subcax: OWLSubClassOfAxiom => {
      Set(ConceptInclusion(convertConcept(subcax.getSubClass()), convertConcept(subcax.getSuperClass())))
    }
    case owleqcax: OWLEquivalentClassesAxiom => {
      // take all pairwise combinations
      owleqcax.asPairwiseAxioms().foldRight[Set[TBoxFormula]](Set.empty)((owleqax, set) => {
        val it = owleqax.getClassExpressions().iterator
        val c1 = convertConcept(it.next())
        val c2 = convertConcept(it.next())
        // If either side is a named class, it is put on the left. An existential restriction
        // paired with class A gives ConceptEquality(A, restriction); when both sides are named,
        // the first stays on the left.
        if (c1.isInstanceOf[ConceptConstant]) {
          set + ConceptEquality(c1, c2)
        } else if (c2.isInstanceOf[ConceptConstant]) {
          set + ConceptEquality(c2, c1)
        } else {
          set + ConceptEquality(c1, c2)
        }
      })
    }
    case _ => Set()
  }

  /**
   * Handles object and data property axioms; axioms outside the listed cases give an empty set.
   */
  def convertRBoxAxiom(owl: OWLAxiom): Set[RBoxFormula] = owl match {
    case subrol: OWLSubObjectPropertyOfAxiom => {
      val sub = convertRole(subrol.getSubProperty)
      val sup = convertRole(subrol.getSuperProperty)
      // A plain subproperty axiom is a role inclusion with a one-element chain.
      Set(RoleInclusion(List(sub), sup))
    }
    case chainax: OWLSubPropertyChainOfAxiom => {
      // foldRight with prepend keeps the chain order; the chain r, s under t gives
      // RoleInclusion(List(r, s), t).
      val subs = asScalaBuffer(chainax.getPropertyChain()).foldRight[List[Role]](List.empty)((owlrole, list) => convertRole(owlrole) :: list)
      val sup = convertRole(chainax.getSuperProperty)
      Set(RoleInclusion(subs, sup))
    }
    case charax: OWLObjectPropertyCharacteristicAxiom => {
      val role = convertRole(charax.getProperty())
      // Each recognised characteristic returns its single formula from convertRBoxAxiom right
      // away. Only the warning case falls through to the empty set below.
      charax match {
        case rr: OWLReflexiveObjectPropertyAxiom => {
          return Set(RoleRef(role))
        }
        case ri: OWLIrreflexiveObjectPropertyAxiom => {
          return Set(RoleIrr(role))
        }
        case rt: OWLTransitiveObjectPropertyAxiom => {
          return Set(RoleTra(role))
        }
        case rf: OWLFunctionalObjectPropertyAxiom => {
          return Set(RoleFun(role))
        }
        case rif: OWLInverseFunctionalObjectPropertyAxiom => {
          return Set(RoleInvFun(role))
        }
        case rs: OWLSymmetricObjectPropertyAxiom => {
          return Set(RoleSym(role))
        }
        case ra: OWLAsymmetricObjectPropertyAxiom => {
          return Set(RoleAsym(role))
        }
        case _ => log.warning("Cannot translate OWLObjectPropertyCharacteristicAxiom " + owl)
      }
      Set()
    }
    case fdpa: OWLFunctionalDataPropertyAxiom => {
      // A functional data property becomes RoleFun over a DataRole, the same formula type used for
      // functional object properties.
      val role = convertDataRole(fdpa.getProperty)
      Set(RoleFun(role))
    }
    // domain and range axioms; we convert them to role declarations (will aggregated later on)
    case dom: OWLObjectPropertyDomainAxiom => {
      val role = convertRole(dom.getProperty)
      val concept = convertConcept(dom.getDomain)
      // UniversalConcept fills the unknown range, which the merge in aggregateRoleDeclarations
      // treats as neutral.
      Set(RoleDeclaration(role, concept, UniversalConcept))
    }
    case ran: OWLObjectPropertyRangeAxiom => {
      val role = convertRole(ran.getProperty)
      val concept = convertConcept(ran.getRange)
      Set(RoleDeclaration(role, UniversalConcept, concept))
    }
    case dom: OWLDataPropertyDomainAxiom => {
      val role = convertDataRole(dom.getProperty)
      val concept = convertConcept(dom.getDomain)
      Set(RoleDeclaration(role, concept, UniversalConcept))
    }
    case ran: OWLDataPropertyRangeAxiom => {
      val role = convertDataRole(ran.getProperty)
      // The range goes through convertDataConcept, so a data range that is not a plain datatype
      // becomes UniversalConcept and adds no constraint when merged.
      val concept = convertDataConcept(ran.getRange)
      Set(RoleDeclaration(role, UniversalConcept, concept))
    }
    case invax: OWLInverseObjectPropertiesAxiom => {
      val r1 = convertRole(invax.getFirstProperty)
      val r2 = convertRole(invax.getSecondProperty)
      // Stated as "the inverse of one role equals the other", with the first role kept on the
      // right when it is named. InverseObjectProperties(r, s) with r named gives
      // RoleEquality(List(InverseRole(s)), r).
      if (r1.isInstanceOf[NamedRole]) {
        Set(RoleEquality(List(InverseRole(r2)), r1))
      } else
        Set(RoleEquality(List(InverseRole(r1)), r2))
    }
    case _ => Set()
  }

  /**
   * Named individuals map to their IRI fragment and anonymous ones to their node ID, so both kinds
   * fit into a Const.
   */
  def getIDorName(i: OWLIndividual): Const = {
    Const(if (i.isNamed()) {
      i.asOWLNamedIndividual.getIRI.getFragment
    } else {
      i.asOWLAnonymousIndividual.getID.getID
    })
  }

  /**
   * Handles assertions about individuals. OWLDisjointClassesAxiom is listed explicitly but, like
   * any unmatched axiom, gives an empty set here, since convertTBoxAxiom translates it.
   */
  def convertABoxAxiom(owl: OWLAxiom): Set[ABoxFormula] = owl match {
    case assaxiom: OWLClassAssertionAxiom => {
      val concept = convertConcept(assaxiom.getClassExpression())
      val ind = getIDorName(assaxiom.getIndividual)
      Set(concept.mkAssertion(ind))
    }
    case assaxiom: OWLObjectPropertyAssertionAxiom => {
      val role = convertRole(assaxiom.getProperty)
      val src = getIDorName(assaxiom.getSubject)
      val trg = getIDorName(assaxiom.getObject)
      // roleAssert on the converted role builds the assertion between subject and object.
      Set(role.roleAssert(src, trg))
    }
    case assaxiom: OWLDataPropertyAssertionAxiom => {
      val role = convertDataRole(assaxiom.getProperty)
      val src = getIDorName(assaxiom.getSubject)
      val litObj = assaxiom.getObject
      val litType = litObj.getDatatype
      val lit = litObj.getLiteral
      // numeric built-in literals stay unquoted, all others are quoted
      val trg = Literal(if (litType.isBuiltIn() && litType.getBuiltInDatatype().isNumeric()) lit else "\"" + lit + "\"")
      Set(role.roleAssert(src, trg))
    }
    case saaxiom: OWLSameIndividualAxiom => {
      // generate all pairwise combinations
      saaxiom.asPairwiseAxioms().foldRight[Set[ABoxFormula]](Set())((ax, set) => {
        // Each pairwise axiom lists two individuals, read at indices 0 and 1; SameIndividual(a, b,
        // c) gives three SameAsAssertion formulas.
        set + SameAsAssertion(convertIndividual(ax.getIndividualsAsList().get(0)), convertIndividual(ax.getIndividualsAsList().get(1)))
      })
    }
    case diffaxiom: OWLDifferentIndividualsAxiom => {
      // generate all pairwise combinations
      diffaxiom.asPairwiseAxioms().foldRight[Set[ABoxFormula]](Set())((ax, set) => {
        // Same pairwise expansion for different-individual axioms.
        set + DifferentFromAssertion(convertIndividual(ax.getIndividualsAsList().get(0)), convertIndividual(ax.getIndividualsAsList().get(1)))
      })
    }
    case _: OWLDisjointClassesAxiom => Set()
    case _ => Set()
  }

  /**
   * Takes the IRI fragment through asOWLNamedIndividual and, unlike getIDorName, has no branch for
   * anonymous individuals.
   */
  def convertIndividual(ind: OWLIndividual): Const = {
    Const(ind.asOWLNamedIndividual.getIRI.getFragment)
  }

  /**
   * Only a plain datatype is translated, into a DataConcept named by the built-in datatype's short
   * name with two empty lists. Restricted or combined data ranges become UniversalConcept with a
   * warning.
   */
  def convertDataConcept(dr: OWLDataRange): Concept = {
    if (dr.isDatatype()) {
      val n = dr.asOWLDatatype.getBuiltInDatatype.getShortName
      DataConcept(n, Nil, Nil)
    } else {
      log.warning("translation of OWL data concept not supported: " + dr)
      UniversalConcept
    }
  }

  /**
   * Recursively maps a class expression to a Concept. owl:Thing and owl:Nothing are tested first,
   * so they never reach the named-object case.
   */
  def convertConcept(oc: OWLClassExpression): Concept = {
    if (oc.isOWLThing()) {
      UniversalConcept
    } else if (oc.isOWLNothing()) {
      NotConcept(UniversalConcept)
    } else
      oc match {
        case x: OWLNamedObject => {
          ConceptConstant(x.getIRI.getFragment)
        }
        case ooo: OWLObjectOneOf => {
          // A one-of becomes a disjunction of nominals, with the UniversalConcept seed marking an
          // empty accumulator. {a} gives Nominal(a), and {a, b} gives OrConcept(Nominal(a),
          // Nominal(b)) in set iteration order.
          asScalaSet(ooo.getIndividuals()).foldRight[Concept](UniversalConcept)((owlind, c) => {
            val ind = Const(owlind.asOWLNamedIndividual.getIRI.getFragment)
            if (UniversalConcept == c)
              Nominal(ind)
            else
              OrConcept(Nominal(ind), c)
          })
        }
        case owlandcom: OWLObjectIntersectionOf => {
          // Intersection folds the same way: a single operand is returned as is, and A, B, C give
          // AndConcept(A, AndConcept(B, C)) in set iteration order.
          asScalaSet(owlandcom.getOperands()).foldRight[Concept](UniversalConcept)((owlexp, c) => {
            if (UniversalConcept == c)
              convertConcept(owlexp)
            else
              AndConcept(convertConcept(owlexp), c)
          })
        }
        case owloorcom: OWLObjectUnionOf => {
          // Union uses the same fold with OrConcept.
          asScalaSet(owloorcom.getOperands()).foldRight[Concept](UniversalConcept)((owlexp, c) => {
            if (UniversalConcept == c)
              convertConcept(owlexp)
            else
              OrConcept(convertConcept(owlexp), c)
          })
        }
        case owlnotcom: OWLObjectComplementOf => {
          // Negate on the converted operand forms the complement.
          convertConcept(owlnotcom.getOperand()).Negate
        }
        // restrictions
        case ov: OWLObjectAllValuesFrom => {
          val role = convertRole(ov.getProperty)
          val concept = convertConcept(ov.getFiller)
          ForallRole(role, concept)
        }
        case ov: OWLObjectSomeValuesFrom => {
          val role = convertRole(ov.getProperty)
          val concept = convertConcept(ov.getFiller)
          ExistsRole(role, concept)
        }
        case ov: OWLObjectHasValue => {
          val role = convertRole(ov.getProperty)
          val ind = convertIndividual(ov.getValue)
          // A has-value restriction becomes an existential restriction whose filler is the
          // individual's nominal.
          ExistsRole(role, Nominal(ind))
        }
        case ov: OWLObjectCardinalityRestriction => {
          val card = ov.getCardinality
          val role = convertRole(ov.getProperty)
          val concept = convertConcept(ov.getFiller)
          ov match {
            case _: OWLObjectMaxCardinality => MaxRestriction(role, card, concept)
            case _: OWLObjectMinCardinality => MinRestriction(role, card, concept)
            // Exact cardinality is the conjunction of min and max restrictions with the same
            // number; exactly 2 r C gives AndConcept(MinRestriction(r, 2, C), MaxRestriction(r, 2,
            // C)).
            case oe: OWLObjectExactCardinality => AndConcept(MinRestriction(role, card, concept), MaxRestriction(role, card, concept))
          }
        }
        // Data restrictions reuse ExistsRole, ForallRole and the cardinality concepts, with a
        // DataRole and a DataConcept filler.
        case ov: OWLDataSomeValuesFrom => {
          val role = convertDataRole(ov.getProperty)
          val concept = convertDataConcept(ov.getFiller)
          ExistsRole(role, concept)
        }
        case ov: OWLDataAllValuesFrom => {
          val role = convertDataRole(ov.getProperty)
          val concept = convertDataConcept(ov.getFiller)
          ForallRole(role, concept)
        }
        case ov: OWLDataCardinalityRestriction => {
          val card = ov.getCardinality
          val role = convertDataRole(ov.getProperty)
          val concept = convertDataConcept(ov.getFiller)
          ov match {
            case _: OWLDataMaxCardinality => MaxRestriction(role, card, concept)
            case _: OWLDataMinCardinality => MinRestriction(role, card, concept)
            // Exact data cardinality splits into min and max just as in the object case.
            case _: OWLDataExactCardinality => AndConcept(MinRestriction(role, card, concept), MaxRestriction(role, card, concept))
          }
        }
        case ov => {
          // Unmatched expressions, such as has-self or data has-value restrictions, are logged and
          // replaced by UniversalConcept, so translation continues with a weaker concept.
          log.warning("translation of OWL concept not supported (yet)? " + oc)
          UniversalConcept
        }
      }
  }

  /**
   * Only named data properties are translated, to a DataRole named by the IRI fragment; anything
   * else becomes UniversalRole with a warning.
   */
  def convertDataRole(op: OWLDataPropertyExpression): Role = op match {
    case x: OWLDataProperty => {
      val n = x.getIRI.getFragment
      DataRole(n)
    }
    case _ => {
      log.warning("translation of OWL data role not supported (yet)?" + op)
      UniversalRole
    }
  }

  /**
   * Named properties become a NamedRole by IRI fragment. An inverse expression recurses, so nested
   * inverses give nested InverseRole values. Other expressions become UniversalRole with a
   * warning.
   */
  def convertRole(op: OWLObjectPropertyExpression): Role = op match {
    case x: OWLObjectProperty => {
      NamedRole(x.getIRI.getFragment)
    }
    case x: OWLObjectInverseOf => {
      val subrole = convertRole(x.getInverse)
      InverseRole(subrole)
    }
    case _ => {
      log.warning("translation of OWL role not supported: " + op)
      UniversalRole
    }
  }

}
