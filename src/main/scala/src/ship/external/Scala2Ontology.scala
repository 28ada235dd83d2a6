package src.ship.external

import src.ship._

object Scala2Ontology {

  /**
   * Transforms a list into an ABox that represents the list, assuming the list is
   * built up using successors and a predecessor.
   *
   * @param l the nodes in order
   * @param pred the predecessor of the list
   * @param tailRole name of the role that points to the next list node
   * @param headRole name of the role that points to the current item
   * @param emptyClass name of the class to top off a list with
   * @param nonEmptyClass name of the class that we may use to mark an individual as non-empty
   * @param ont the ontology that is used for this operation
   * @return a list of ABox formulas that create the list
   */
  def list2Abox(l : List[String], pred : String, tailRole : String, headRole : String,
                emptyClass : String, nonEmptyClass : String, ont : Ontology) : (List[ABoxFormula],String) = {
    // Every node, including the closing empty one, gets its own name from newIndividualGenerator.
    val c = ont.newIndividualGenerator
    l match {
      // The rest of the list is built with c as its predecessor, so each node is linked to the
      // next by tailRole. For List("a") with pred "": c1 headRole a, c1 in nonEmptyClass,
      // c1 tailRole c2, c2 in emptyClass; c1 is returned.
      case x :: xs =>
        (list2Abox(xs,c,tailRole,headRole,emptyClass,nonEmptyClass,ont)._1 ++
          (if (!pred.isEmpty) List(RoleAssertion(Const(pred),Const(c),NamedRole(tailRole)))
          else List.empty) :+
          RoleAssertion(Const(c),Const(x),NamedRole(headRole)) :+
          ConceptAssertion(Const(c),ConceptConstant(nonEmptyClass)), c)
      case List() => (
        List(ConceptAssertion(Const(c),ConceptConstant(emptyClass))) ++
          (if (!pred.isEmpty) List(RoleAssertion(Const(pred),Const(c),NamedRole(tailRole)))
          else List.empty)
        , c)
    }
  }

  /**
   * Transforms a pair into an ABox that represents that pair, assuming two roles can be used
   * to connect the pair and an individual
   *
   * @param p the pair
   * @param pairclass the class that pairs are in
   * @param fstrole the role for the first element in the pair
   * @param sndrole the role for the second element in the pair
   * @param ont the ontology that is used for this operation
   * @return a list of ABox formulas that create the pair
   */
  def pair2Abox(p : Pair[String,String], pairclass : String, fstrole: String, sndrole: String, ont : Ontology) : (List[ABoxFormula],String) = {
    // The returned individual is in pairclass and links to x1 by fstrole and to x2 by sndrole.
    val pind = ont.newIndividualGenerator
    val (x1,x2) = p
    (List(ConceptAssertion(Const(pind),ConceptConstant(pairclass)),
      RoleAssertion(Const(pind),Const(x1),NamedRole(fstrole)),RoleAssertion(Const(pind),Const(x2),NamedRole(sndrole))), pind)
  }

}
