/*
 * Translates the project's own ontology model (TBox, RBox and ABox formulas built from concepts
 * and roles) into an OWL API ontology, and adds helper axioms used for closed-world reasoning and
 * classification. convert is the entry point: it creates an empty ontology, sends each formula to
 * tbox2OWL, rbox2OWL or abox2OWL, and these all share the recursive concept and role translators
 * further down. RBox formulas go in before ABox formulas because data-property assertions look up
 * the range axioms that RBox declarations add. Entity names are resolved through the
 * PrefixManager, mostly with a ":" prefix for the default namespace. The remaining methods add
 * distinctness, domain-closure and "Neg" complement-class axioms, or render concepts as
 * functional-syntax strings with "?" variables.
 */
package src.ship

import org.semanticweb.owlapi.io.OWLXMLOntologyFormat
import org.semanticweb.owlapi.model._
import scala.collection.JavaConversions.{asScalaSet, seqAsJavaList, mutableSetAsJavaSet}
import scala.collection.mutable.{Set=>MSet}

object Ontology2OWL extends JavaLogging {
    def convert(ont: Ontology, pm: PrefixManager, manager: OWLOntologyManager): OWLOntology = {
      // if necessary, convert a boolean ABox into a classic one
      val ontology = if (ont.isBooleanAbox) ont.toClassicAbox else ont
      // The ontology IRI is the default prefix followed by "ship", so the same prefix manager
      // always yields the same ontology IRI.
      val owlont = manager.createOntology(IRI.create(pm.getDefaultPrefix + "ship"))
      val form = new OWLXMLOntologyFormat()
      form.setDefaultPrefix(pm.getDefaultPrefix)
      // Registering the OWL/XML format with the default prefix controls how the manager writes
      // this ontology when it is saved later.
      manager.setOntologyFormat(owlont, form)              
      // convert formulas
      for (tbox: TBoxFormula <- ontology.tbox) tbox2OWL(tbox, owlont, pm, manager)
      // Must run before the ABox loop: a data-role assertion in aboxformula2OWL requires exactly
      // one DataPropertyRange axiom for its property, and those come from RoleDeclaration formulas
      // handled here.
      for (rbox: RBoxFormula <- ontology.rbox) rbox2OWL(rbox, owlont, pm, manager)
      for (abox: ABoxFormula <- ontology.abox) abox2OWL(abox, owlont, pm, manager)
      // annotations
      for ((k,v) <- ont.annotationMap) {
        k match {
          case ont: OWLOntology => manager.applyChange(new AddOntologyAnnotation(owlont, v))
          case ax: OWLAxiom => {
            // replace the plain axiom by the annotated one
            manager.applyChange(new RemoveAxiom(owlont, ax.getAxiomWithoutAnnotations()))
            manager.applyChange(new AddAxiom(owlont, ax))
          }
          case _ => ()
        }
      }
      return owlont
    }

  /** special function to map A-Boxes to OWL: close world and unique  name assumption */
  def closeWorld(aBoxFormulas: List[ABoxFormula], ontology: OWLOntology, pm: PrefixManager, manager: OWLOntologyManager) = {
    // Adds the unique-name assumption (all constants pairwise different) and domain closure
    // (owl:Thing equals the enumeration of those constants).
    val factory: OWLDataFactory = manager.getOWLDataFactory
    val individuals = findIndividuals(aBoxFormulas, pm, factory)
    // With no constants, owl:Thing would be equated with an empty enumeration, which makes every
    // class empty, so nothing is added then.
    if (!individuals.isEmpty) {      
      manager.addAxiom(ontology, factory.getOWLDifferentIndividualsAxiom(mutableSetAsJavaSet(individuals)));
      manager.addAxiom(ontology, factory.getOWLEquivalentClassesAxiom(
	  factory.getOWLThing,
          factory.getOWLObjectOneOf(mutableSetAsJavaSet(individuals))
      ))
    }
  }
  
  /** collects the named individuals of all constants occurring in the given formulas */
  def findIndividuals(aBoxFormulas: List[ABoxFormula], pm: PrefixManager, factory: OWLDataFactory) : MSet[OWLIndividual] ={
    // A set removes duplicates: ConceptAssertion(Const("a"), C) plus RoleAssertion(Const("a"),
    // Const("b"), r) yields just the individuals :a and :b.
    val res = MSet[OWLIndividual]()
    for (a <- aBoxFormulas) {
      a match {
        case ConceptAssertion(Const(cname), _) => res.add(factory.getOWLNamedIndividual(":" + cname, pm))
        // The two-constant case has to come before the one-sided cases, otherwise only one of the
        // two constants would be collected. Arguments that are not Const (variables, literals) are
        // skipped.
        case RoleAssertion(Const(c1name), Const(c2name), _) => {
          res.add(factory.getOWLNamedIndividual(":" + c1name, pm))
          res.add(factory.getOWLNamedIndividual(":" + c2name, pm))
        }         
        case RoleAssertion(_, Const(cname), _) => res.add(factory.getOWLNamedIndividual(":" + cname, pm))
        case RoleAssertion(Const(cname), _, _) => res.add(factory.getOWLNamedIndividual(":" + cname, pm))
        case RoleAssertion(_, _, _) => ()
        case DifferentFromAssertion(Const(c1name), Const(c2name)) => {
          res.add(factory.getOWLNamedIndividual(":" + c1name, pm))
          res.add(factory.getOWLNamedIndividual(":" + c2name, pm))
        } 
        case DifferentFromAssertion(Const(c1name), _) => res.add(factory.getOWLNamedIndividual(":" + c1name, pm))
        case DifferentFromAssertion(_, Const(c2name)) => res.add(factory.getOWLNamedIndividual(":" + c2name, pm))
        case DifferentFromAssertion(_, _) => ()
        case SameAsAssertion(Const(c1name), Const(c2name)) => {
          res.add(factory.getOWLNamedIndividual(":" + c1name, pm))
          res.add(factory.getOWLNamedIndividual(":" + c2name, pm))  
        }
        case SameAsAssertion(Const(c1name), _) => res.add(factory.getOWLNamedIndividual(":" + c1name, pm))
        case SameAsAssertion(_, Const(c2name)) => res.add(factory.getOWLNamedIndividual(":" + c2name, pm))
        case SameAsAssertion(_, _) => ()
        // Any other ABox formula type aborts the whole collection instead of being skipped.
        case _ => throw new Exception("findIndividuals: " + a)
      }
    }
    res
  }
  
  /**
    translates an RBox axiom into OWL;
    role equalities other than inverses and disjoint roles are not supported
  */
  def rbox2OWL(rBoxFormula: RBoxFormula, ontology: OWLOntology, pm: PrefixManager, manager: OWLOntologyManager): Unit = {

    val factory: OWLDataFactory = manager.getOWLDataFactory

      // Each accepted RBox shape becomes exactly one OWL axiom added directly to the ontology;
      // unsupported shapes throw.
      rBoxFormula match {
        // An equality whose left side is a single inverse, inv(role) = r, is expressed as
        // InverseObjectProperties(r, role).
        case RoleEquality(List(InverseRole(role)), r) => {	  
          manager.addAxiom(ontology, factory.getOWLInverseObjectPropertiesAxiom(
	    role2OWLPropExpr(r, pm, factory),
            role2OWLPropExpr(role, pm, factory)
          ))

        }
        
        case RoleEquality(rolecomposition, role) =>
          throw new Exception("translation of rbox equality not supported: " + rBoxFormula)
          
        // A one-element left side gives a plain SubObjectPropertyOf; any other list, such as [r,
        // s] ⊑ t, becomes a property chain axiom in list order.
        case RoleInclusion(rolecomposition,role) => {
          rolecomposition match {
            case List(x) => manager.addAxiom(ontology, 
              factory.getOWLSubObjectPropertyOfAxiom(
	        role2OWLPropExpr(x, pm, factory),
                role2OWLPropExpr(role, pm, factory)
              ))
            case lst => manager.addAxiom(ontology, 
              factory.getOWLSubPropertyChainOfAxiom(
                seqAsJavaList(lst.map{r => role2OWLPropExpr(r, pm, factory)}),
                role2OWLPropExpr(role, pm, factory)
              ))
          }
        }

        
        case RoleSym(role) => manager.addAxiom(ontology, 
          factory.getOWLSymmetricObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        case RoleTra(role) => manager.addAxiom(ontology, 
          factory.getOWLTransitiveObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        case RoleRef(role) => manager.addAxiom(ontology, 
          factory.getOWLReflexiveObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        case RoleIrr(role) => manager.addAxiom(ontology, 
          factory.getOWLIrreflexiveObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        case RoleAsym(role) => manager.addAxiom(ontology, 
          factory.getOWLAsymmetricObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        // This data-role case must stay above the general RoleFun case, because role2OWLPropExpr
        // would otherwise turn a data role into the top object property with a warning.
        case RoleFun(DataRole(n)) => {
          val roleProp = factory.getOWLDataProperty(":" + n, pm);
          manager.addAxiom(ontology, 
            factory.getOWLFunctionalDataPropertyAxiom(roleProp)
        )}

        case RoleFun(role) => manager.addAxiom(ontology, 
          factory.getOWLFunctionalObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))

        case RoleInvFun(role) => manager.addAxiom(ontology, 
          factory.getOWLInverseFunctionalObjectPropertyAxiom(
            role2OWLPropExpr(role, pm, factory)
          ))
          
        case RoleDis(role1, role2) => 
          throw new Exception("translation of disjoint roles not supported: " + rBoxFormula)

        case RoleDeclaration(role, conceptDomain, conceptRange) => {
          role match {
            // For data roles, a universal domain or range means "unrestricted" and adds no axiom;
            // the range is translated as a datatype, not a class.
            case DataRole(n) => {
              val roleProp = factory.getOWLDataProperty(":" + n, pm)
              if (UniversalConcept != conceptDomain) {
                val domain = concept2PlainOWLClassExpr(conceptDomain, pm, factory)
	        manager.addAxiom(ontology, factory.getOWLDataPropertyDomainAxiom(
                  roleProp, domain))
              }
              if (UniversalConcept != conceptRange) {
                val range = concept2OWLDataRange(conceptRange, pm, factory)
	        manager.addAxiom(ontology, factory.getOWLDataPropertyRangeAxiom(
                  roleProp, range))
              }
            }
            // Object roles always get both axioms, so a universal domain or range becomes an
            // explicit owl:Thing axiom.
            case NamedRole(n) => {
              val roleprop = factory.getOWLObjectProperty(":" + n, pm)
              val domain = concept2PlainOWLClassExpr(conceptDomain, pm, factory)
              val range = concept2PlainOWLClassExpr(conceptRange, pm, factory)
              manager.addAxiom(ontology, factory.getOWLObjectPropertyDomainAxiom(
                roleprop, domain))
              manager.addAxiom(ontology, factory.getOWLObjectPropertyRangeAxiom(
                roleprop, range))
            }
            // Only plain data and named roles can be declared; inverse or other compound roles
            // throw here.
            case _ => throw new Exception("Cannot translated non-constant role declaration " + role)
          }
        }
          
      case _ =>
        throw new Exception("translation of concept not supported (yet)?" + rBoxFormula + " " + rBoxFormula.getClass())
      }

  }
  
  /**
     - the LHS of inclusions and equalities must be a single named concept
  */
  def tbox2OWL(tbox: TBoxFormula, ontology: OWLOntology, pm: PrefixManager, manager: OWLOntologyManager): Unit = {

    val factory: OWLDataFactory = manager.getOWLDataFactory

      // Only three shapes are accepted; e.g. ConceptEquality(ConceptConstant("person"), D) becomes
      // EquivalentClasses(upCase1("person"), D).
      tbox match {
        case ConceptEquality(ConceptConstant(c), concept) => {
	  manager.addAxiom(ontology, factory.getOWLEquivalentClassesAxiom(
            factory.getOWLClass(Builtin.upCase1(c), pm), 
            concept2PlainOWLClassExpr(concept, pm, factory)
          ))             
        }
        // ¬⊤ ≡ C ⊓ D says the intersection is empty, which is written as DisjointClasses(C, D).
        case ConceptEquality(NotConcept(UniversalConcept), AndConcept(conceptleft, conceptright)) => {
	  manager.addAxiom(ontology, factory.getOWLDisjointClassesAxiom(
            concept2PlainOWLClassExpr(conceptleft, pm, factory),
            concept2PlainOWLClassExpr(conceptright, pm, factory)
          ))
        }
        case ConceptInclusion(ConceptConstant(c), concept) => 
	  manager.addAxiom(ontology, factory.getOWLSubClassOfAxiom(
            factory.getOWLClass(Builtin.upCase1(c), pm), 
            concept2PlainOWLClassExpr(concept, pm, factory)
          ))
          
        // Any other left side, including compound concepts, throws with a hint that the left side
        // is not atomic.
        case t =>
          throw new Exception("Cannot add TBOX " + tbox + ". Is LHS atomic?")
      }
  }

  def abox2OWL(abox: ABoxFormula, ontology: OWLOntology, pm: PrefixManager, manager: OWLOntologyManager) = {
    // Errors for one assertion are logged and swallowed, so convert continues with the remaining
    // ABox formulas and the failed one is simply missing from the result.
    try {
    	manager.addAxiom(ontology, aboxformula2OWL(abox, ontology, pm, manager));
    } catch {
      case e: Exception => log.error("converting abox " + abox + " failed: " + e.toString())
    }
  }
  
  def aboxformula2OWL(phi: ABoxFormula, ontology: OWLOntology, pm: PrefixManager, manager: OWLOntologyManager): OWLAxiom = {
    // Builds the axiom only; adding it is left to the caller. The ontology argument is read solely
    // for data-property range lookups.
    val factory: OWLDataFactory = manager.getOWLDataFactory
    phi match {
      // Assertions about variables cannot be expressed as OWL axioms and throw.
      case ConceptAssertion(Var(_), concept) => 
        throw new Exception("translation of concept not supported (yet)?" + concept)
        
      case (ConceptAssertion(Const(cname), concept)) => {
        val ind = factory.getOWLNamedIndividual(":"+cname, pm)
        factory.getOWLClassAssertionAxiom(
          concept2PlainOWLClassExpr(concept, pm, factory),
          ind
        )
      }
        
      case RoleAssertion(Const(c1name), Literal(trg), r) => {
        r match {
          case DataRole(n) => {
            val srcind = factory.getOWLNamedIndividual(":"+c1name, pm);
            val dp = factory.getOWLDataProperty(":" + n, pm)
            val rset = asScalaSet(ontology.getDataPropertyRangeAxioms(dp));
            log.debug("Rset for " + dp + " = " + rset)
            // Zero range axioms (the data role was never declared) and multiple ones both throw,
            // since the literal's datatype must be unambiguous.
            if (1 != rset.size) throw new Exception("unknown data property: " + n)
            // The single range must be a datatype that maps to a built-in datatype; the literal is
            // typed with that built-in.
            val dt = rset.head.getRange.asOWLDatatype().getBuiltInDatatype
            // strip surrounding double quotes
            val strippedLit =
              // E.g. "\"42\"" becomes 42; a lone quote character is left as it is because its
              // length is 1.
              if (trg.length > 1 && trg.startsWith("\"") && trg.endsWith("\"")) trg.tail.init else trg
            // The lexical check rejects values that do not fit the datatype, e.g. abc for an
            // integer range, so no ill-typed literal is built.
            if (!dt.isInLexicalSpace(strippedLit)) 
              throw new Exception("illegal literal of type " + dt + ": " + strippedLit)
            val lit = factory.getOWLLiteral(strippedLit, dt)
            val res = factory.getOWLDataPropertyAssertionAxiom(dp, srcind, lit)
            log.debug(n + " --> " + res)
            res
          }
          // A literal target with anything other than a data role throws.
          case c: Role =>
            throw new Exception("cannot process complex role: " + c + c.getClass)
        }
      }
      
      // With two constants, the role decides the axiom: the named roles "SameAs" and "Different"
      // become individual-equality axioms, NotRole a negative assertion, a data role a data
      // assertion, and all other roles an object assertion.
      case RoleAssertion(Const(c1name), Const(c2name), r) => {
                  
        val srcind = factory.getOWLNamedIndividual(":" + c1name, pm); 
        val trgind = factory.getOWLNamedIndividual(":" + c2name, pm);
	    
	r match {
          case NamedRole("SameAs") => factory.getOWLSameIndividualAxiom(
              srcind, trgind)

          case NamedRole("Different") => factory.getOWLDifferentIndividualsAxiom(
              srcind, trgind)

          case NotRole(role) => factory.getOWLNegativeObjectPropertyAssertionAxiom(
              role2OWLPropExpr(role, pm, factory), srcind, trgind)

           // Here the target constant's name is read as the literal's lexical value, with the same
           // range lookup, quote stripping and type check as the literal case above.
           case DataRole(n) => {
             val dp = factory.getOWLDataProperty(":" + n, pm)
             val rset = asScalaSet(ontology.getDataPropertyRangeAxioms(dp));
             log.debug("Rset for " + dp + " = " + rset)
             if (1 != rset.size) throw new Exception("unknown data property: " + n)
             val dt = rset.head.getRange.asOWLDatatype().getBuiltInDatatype
             // strip surrounding double quotes
             val strippedLit =
               if (c2name.length > 1 && c2name.startsWith("\"") && c2name.endsWith("\"")) c2name.tail.init else c2name
             if (!dt.isInLexicalSpace(strippedLit)) 
               throw new Exception("illegal literal of type " + dt + ": " + strippedLit)
             val lit = factory.getOWLLiteral(strippedLit, dt)
             val res = factory.getOWLDataPropertyAssertionAxiom(datarole2OWLPropExpr(r, pm, factory), srcind, lit)
             log.debug(n + " --> " + res)
             res
          }
		  
          // Must remain the last case so the special role names and data roles above are matched
          // first.
          case _ => factory.getOWLObjectPropertyAssertionAxiom(
              role2OWLPropExpr(r, pm, factory), srcind, trgind)
        }
      }

      case DifferentFromAssertion(Const(c1name), Const(c2name)) => {
        val ind1 = factory.getOWLNamedIndividual(":" + c1name, pm); 
        val ind2 = factory.getOWLNamedIndividual(":" + c2name, pm);
        factory.getOWLDifferentIndividualsAxiom(ind1, ind2)
      }

      case SameAsAssertion(Const(c1name), Const(c2name)) => {
        val ind1 = factory.getOWLNamedIndividual(":" + c1name, pm); 
        val ind2 = factory.getOWLNamedIndividual(":" + c2name, pm);
        factory.getOWLSameIndividualAxiom(ind1, ind2)
      }

      case _ =>
        throw new Exception("cannot process " + phi)
    }
  }
  
 
    // TBOX classification support methods

  def computeTopClasses(ont : OWLOntology) = {
    // A class counts as top-level when the ontology gives it no defining axiom, no equivalent
    // class and no superclass. The result keeps the signature's iteration order.
    val iterator = ont.getClassesInSignature.iterator()
    var topclasses: List[OWLClass] = List.empty
    while (iterator.hasNext) {
      val c = iterator.next();
      if (!c.isDefined(ont) &&
           c.getEquivalentClasses(ont).isEmpty &&
           c.getSuperClasses(ont).isEmpty) {
              topclasses = topclasses ++ List(c)
      }
    }
    topclasses
  }

  def addDistinctnessAxioms(ont : OWLOntology, 
                            baseclasses : List[OWLClass], 
                            manager: OWLOntologyManager) {
    val factory : OWLDataFactory = manager.getOWLDataFactory
    // Declares every individual in the ontology's signature pairwise different.
    manager.addAxiom(ont, factory.getOWLDifferentIndividualsAxiom(ont.getIndividualsInSignature()));
  }

  def addComplementClasses(ont : OWLOntology, 
                           classes : List[OWLClass], 
                           manager: OWLOntologyManager, factory : OWLDataFactory) {
    log.info("add complement classes")
    val it = classes.iterator
    while (it.hasNext) {
      val c = it.next()
      // owl:Thing gets no complement class; each other class C gets NegC defined as the complement
      // of C.
      if (!c.isOWLThing) {
        manager.addAxiom(ont, factory.getOWLEquivalentClassesAxiom(
          internalComplementClass(c, factory),
          factory.getOWLObjectComplementOf(c)
        ))
      }
    }   
  }

  def addComplementClasses(ont : OWLOntology, 
                           classes : MSet[OWLNamedIndividual], 
                           manager: OWLOntologyManager, factory : OWLDataFactory) {
    log.info("add complement classes for individuals")
    val it = classes.iterator
    while (it.hasNext) {
      val c = it.next()
      // For each individual a, the class Neg<a> is defined as the complement of the one-element
      // enumeration {a}.
      manager.addAxiom(ont, factory.getOWLEquivalentClassesAxiom(
        internalComplementClass(c, factory),
        factory.getOWLObjectComplementOf(
          factory.getOWLObjectOneOf(c)
        )
      )) 
    }   
  }

  def internalComplementClass(c : OWLLogicalEntity, factory : OWLDataFactory) : OWLClass = 
    // The name keeps the entity's namespace and prefixes its fragment with Neg: ns#Person becomes
    // ns#NegPerson. These are the classes that concept2OWLClassExpr refers to when usenegabbrev is
    // true.
    factory.getOWLClass(IRI.create(c.getIRI.getNamespace + "Neg" + c.getIRI.getFragment))

    /******************************************************************************************
    ** translation of roles
    *******************************************************************************************/

    // NOTE: atomic roles; inverses of atomic roles, but no complex roles
  def role2OWLPropExpr(role: Role, pm: PrefixManager, factory: OWLDataFactory): OWLObjectPropertyExpression =
    // Named roles go to the prefix manager as is, without the ":" prefix used elsewhere. Inverses
    // recurse, so inv(inv(r)) stays nested. Any other role is logged and replaced by the top
    // object property instead of throwing.
    role match {
      case NamedRole(n) => factory.getOWLObjectProperty(n, pm)
      case InverseRole(r) => factory.getOWLObjectInverseOf(role2OWLPropExpr(r, pm, factory))
      case r => log.warning("translation of role to property not supported: " + r);
                factory.getOWLTopObjectProperty
    }

  def datarole2OWLPropExpr(role: Role, pm: PrefixManager, factory: OWLDataFactory): OWLDataPropertyExpression =
    role match {
      // As with object roles, the name is passed to the prefix manager unchanged; anything but a
      // data role throws.
      case DataRole(n) => factory.getOWLDataProperty(n, pm)
      case r => throw new Exception("translation of data role to property not supported: " + r);
    }

    /******************************************************************************************
    ** translation of concepts
    *******************************************************************************************/

    // NOTE concept descriptions must be formally either class expressions or data ranges

  def concept2PlainOWLClassExpr(c: Concept, pm: PrefixManager, f: OWLDataFactory): OWLClassExpression =
    // The plain variant writes negations as ObjectComplementOf rather than Neg classes.
    concept2OWLClassExpr(c, pm, f, false)

  def concept2OWLDataRange(c: Concept, pm: PrefixManager, f: OWLDataFactory): OWLDataRange = {
    c match {
      // Only the first field of the data concept is used, as the local name of an xsd: datatype.
      case DataConcept(n, _, _) => f.getOWLDatatype("xsd:" + n, pm)
      case _ => throw new Exception("translation of concept to data range not supported: " + c)
    }
  }

  def concept2OWLClassExpr(concept: Concept, pm: PrefixManager, factory: OWLDataFactory, usenegabbrev : Boolean): OWLClassExpression = {
      // Recursive translation; usenegabbrev is passed down unchanged through every compound case.
      concept match {
        case UniversalConcept =>
          factory.getOWLThing

        // Must come before the general NotConcept case so ¬⊤ becomes owl:Nothing rather than a
        // complement of owl:Thing, or an exception when abbreviations are on.
        case NotConcept(UniversalConcept) =>
          factory.getOWLNothing

        case ConceptConstant(c) =>
          factory.getOWLClass(Builtin.upCase1(c), pm)

        case ConceptVariable(c) =>
          throw new Exception("translation of concept not supported (yet)?")

        case NotConcept(c) =>
          // With abbreviations on, only negated atomic concepts and negated constant nominals are
          // allowed, and they map to the Neg classes that addComplementClasses defines.
          if (usenegabbrev)
            c match {
                case ConceptConstant(c1) => internalComplementClass(factory.getOWLClass(c1, pm), factory)
                case Nominal(Const(c1)) => internalComplementClass(factory.getOWLNamedIndividual(":"+c1, pm), factory)
                case _ => throw new Exception("internal concepts only defined for atomic concepts? " + c)
            }
          else 
            factory.getOWLObjectComplementOf(concept2OWLClassExpr(c, pm, factory, usenegabbrev))

        case AndConcept(c,d) =>
          factory.getOWLObjectIntersectionOf(
            concept2OWLClassExpr(c, pm, factory, usenegabbrev), 
            concept2OWLClassExpr(d, pm, factory, usenegabbrev))

        case OrConcept(c,d) =>
          factory.getOWLObjectUnionOf(
            concept2OWLClassExpr(c, pm, factory, usenegabbrev), 
            concept2OWLClassExpr(d, pm, factory, usenegabbrev))

        // Data roles give data restrictions whose filler must translate to a data range; every
        // other role gives an object restriction.
        case ForallRole(role, c) =>
          role match {
            case DataRole(n) => 
              factory.getOWLDataAllValuesFrom(datarole2OWLPropExpr(role, pm, factory), concept2OWLDataRange(c, pm, factory))
            case _ =>
              factory.getOWLObjectAllValuesFrom(role2OWLPropExpr(role, pm, factory), concept2OWLClassExpr(c, pm, factory, usenegabbrev))
          }

        case ExistsRole(role, c) =>
          role match {
            case DataRole(n) => 
              factory.getOWLDataSomeValuesFrom(datarole2OWLPropExpr(role, pm, factory), concept2OWLDataRange(c, pm, factory))
            case _ =>
              factory.getOWLObjectSomeValuesFrom(role2OWLPropExpr(role, pm, factory), concept2OWLClassExpr(c, pm, factory, usenegabbrev))
          }

        // Literal nominals must be rejected before the general Nominal case, which would otherwise
        // treat the literal as an individual name.
        case Nominal(_: Literal) =>
          throw new Exception("translation of nominal concepts with literal not supported: " + concept)

	case Nominal(v) =>
          factory.getOWLObjectOneOf(factory.getOWLNamedIndividual(":" + v.name, pm))

        case MaxRestriction(role, n, concept) =>
          (role, concept) match {
            // A data cardinality is used only when both the role and the filler are data; any
            // other pairing falls to the object form.
            case (DataRole(_), DataConcept(_, _, _)) =>
              factory.getOWLDataMaxCardinality(n, datarole2OWLPropExpr(role, pm, factory), concept2OWLDataRange(concept, pm, factory))
            case _ => factory.getOWLObjectMaxCardinality(n, role2OWLPropExpr(role, pm, factory), concept2OWLClassExpr(concept, pm, factory, usenegabbrev))
          }

        case MinRestriction(role, n, concept) =>
          (role, concept) match {
            case (DataRole(_), DataConcept(_, _, _)) =>
              factory.getOWLDataMinCardinality(n, datarole2OWLPropExpr(role, pm, factory), concept2OWLDataRange(concept, pm, factory))
            case _ => factory.getOWLObjectMinCardinality(n, role2OWLPropExpr(role, pm, factory), concept2OWLClassExpr(concept, pm, factory, usenegabbrev))
          }
      
        // Unsupported concepts are logged and widened to owl:Thing instead of throwing.
        case c =>
          log.warning("translation of concept to OWLClassExpr not supported: " + c + c.getClass);
          factory.getOWLThing

      }
    }

   def concept2SparqlString(concept: Concept, pm: PrefixManager, factory: OWLDataFactory): String = {
      // Constants are rendered with the OWL API's string form, while variables become "?"
      // placeholders in the same functional-syntax shape, e.g. ConceptVariable("x") gives
      // Class(?x).
      concept match {

        case ConceptConstant(c) =>
          factory.getOWLClass(Builtin.upCase1(c), pm).toString()

        case ConceptVariable(c) =>
          "Class(?" + c + ")"

        case NotConcept(ConceptConstant(c1)) =>
          log.info("Concept2Sparql with use=true")
          internalComplementClass(factory.getOWLClass(c1, pm), factory).toString()
          // The returned string is the rendering of ObjectComplementOf applied to the upper-cased
          // class.
          factory.getOWLObjectComplementOf(
            concept2PlainOWLClassExpr(ConceptConstant(c1), pm, factory)).toString()

        case UniversalConcept =>
          factory.getOWLThing.toString

        case NotConcept(UniversalConcept) =>
          factory.getOWLNothing.toString

        // Compound concepts cannot be rendered and throw.
        case AndConcept(c,d) => throw new Exception("translation of concept not supported (yet)?")
        case OrConcept(c,d) => throw new Exception("translation of concept not supported (yet)?")
        case ForallRole(role, c) => throw new Exception("translation of concept not supported (yet)?")
        case ExistsRole(role, c) => throw new Exception("translation of concept not supported (yet)?")

	// A constant nominal renders as an ObjectOneOf; a variable nominal at the next case renders as
	// ObjectOneOf(?v).
	case Nominal(Const(c)) =>
	  factory.getOWLObjectOneOf(factory.getOWLNamedIndividual(":" + c, pm)).toString()

        case Nominal(Var(v)) =>
          "ObjectOneOf(?" + v + ")"

        // Remaining nominals (literals) and At concepts below throw, as does any concept kind not
        // listed.
        case Nominal(v) =>
          throw new Exception("translation of concept/literal not supported: " + concept)

        case At(v, sub) =>
          throw new Exception("translation of At-concept not supported: " + concept)

        case c =>
          throw new Exception("translation of concept not supported: " + c);

      }
    }
    
}
