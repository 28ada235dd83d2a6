/*
 * Parses terminology statements into Ontology values: Disjoint lists, inclusions or equalities
 * with alternative right sides, and constructor-style ADT declarations. Every form makes its
 * listed concepts pairwise disjoint through mypartition. For ADTs, each constructor parsed by
 * tboxconstructorconcept brings its own selector axioms, which conceptADT merges into one result
 * with extendBy.
 */
package src.ship

import scala.util.parsing.combinator.JavaTokenParsers

trait TBoxFormulaParser extends JavaTokenParsers with ConceptParser {

  // all pairs (earlier, later) of concepts taken from the list
  val mypartition:List[Concept]=>List[(Concept,Concept)]= xs => {
      var result:List[List[Concept]]= List.empty[List[Concept]]
      // For [A,B,C] the suffixes [A,B,C] and [B,C] are collected, giving (A,B), (A,C), (B,C);
      // lists shorter than two give Nil.
      for(i <- 0 until xs.length-1)
        result = (result ++ List(xs.takeRight(xs.length-i)))
      result.flatMap(_ match {case y::ys => ys.map(p => (y,p))
      case _=>Nil})
  }

  /**
   * Alternatives are tried in order: the Disjoint keyword, then the ::= form, then < and finally
   * =.
   */
  def tboxformula: Parser[Ontology] = (
      (("Disjoint"~"("~rep1sep(concept,","))~")") ^^ {
        // Each pair is made disjoint by equating its conjunction with the negated universal
        // concept.
        case a1~a2~cs~a3 => Ontology(mypartition(cs).map(p=>ConceptEquality(NotConcept(UniversalConcept),AndConcept(p._1,p._2))),List.empty,List.empty)}
        |conceptADT
        |concept~"<"~rep1sep(concept ,"|"|"<+>")^^ {
  case c1~"<"~cs => {cs match {
    // The right side [A,B,C] becomes Or(Or(A,B),C), and its members are also made pairwise
    // disjoint.
    case c::xs => Ontology(List(ConceptInclusion(c1,xs.foldLeft(c)((c1,c2) => OrConcept(c1,c2))))++
        mypartition(cs).map(p=>ConceptEquality(NotConcept(UniversalConcept),AndConcept(p._1,p._2))),List.empty,List.empty)
case List() => EmptyOntology}
}}|concept~"="~rep1sep(concept ,"|"|"<+>") ^^ {
  case c1~"="~cs => {cs match {
    case c::xs => Ontology(List(ConceptEquality(c1,xs.foldLeft(c)((c1,c2) => OrConcept(c1,c2))))++
      mypartition(cs).map(p=>ConceptEquality(NotConcept(UniversalConcept),AndConcept(p._1,p._2))),List.empty,List.empty)
    case List() => EmptyOntology}
}})

  def conceptADT: Parser[Ontology] = concept~"::="~(rep1sep(tboxconstructorconcept,"|")) ^^ {
    case adt ~ _ ~ (constr::constrs) => {
      // A lone constructor equal to the ADT itself adds no equality; otherwise constructors
      // [A,B,C] fold right into Or(B, Or(C, A)), with the first constructor innermost.
      val temp = Ontology(
        (if(constrs.isEmpty && adt == constr._1) Nil
        else List(ConceptEquality(adt,constrs.foldRight(constr._1)((consdecl, concept) => OrConcept(consdecl._1, concept))))) ++
        mypartition((constr::constrs).map(_._1)).map(p => ConceptEquality(NotConcept(UniversalConcept), AndConcept(p._1,p._2))),List.empty,List.empty)
      (constr::constrs).foldLeft(temp)((ont,consdecl) => ont extendBy consdecl._2)}
    case _ => EmptyOntology
  }

  def tboxconstructorconcept: Parser[(Concept, Ontology)] = (concept~(opt("("~repsep(role~":"~concept,",")~")"))) ^^ {
    case c~None => (c, EmptyOntology)
    case c~Some(_~selDecls~_) => {
      val newSelDecls = for (selDecl <- selDecls) yield selDecl match {
        // A named role whose codomain is a data concept is rebuilt as a DataRole of the same name.
        case (namedRole:NamedRole)~_~(dataConcept:DataConcept) => (new DataRole(namedRole.name), dataConcept)
        case r~_~codom => (r,codom)
      }

      // Max 1 and min 1 together require exactly one filler per selector.
      val temp = (for((r, codomain) <- newSelDecls) yield AndConcept(MaxRestriction(r, 1, codomain), MinRestriction(r, 1, codomain)))
      (c, Ontology(
        (temp match {
        case Nil => Nil
        // Selector restrictions [s1,s2,s3] fold right into And(s2, And(s3, s1)).
        case c1::cs => List(ConceptInclusion(c, cs.foldRight(c1)((x, y) => AndConcept(x, y))))
      }) ,
        newSelDecls.map(_ match {
          // Data selectors get only a declaration with the constructor as domain.
          case (r:DataRole,codomain) => List(RoleDeclaration( r, c, codomain))
          // Object selectors are also functional, and irreflexive when the codomain is the
          // constructor itself.
          case (r, codomain) => (
            List(RoleDeclaration( r, c, codomain),
              RoleFun(r)
            ) ++ (if(codomain == c) List(RoleIrr(r)) else Nil)
            )}).flatten,List.empty))}}

}
