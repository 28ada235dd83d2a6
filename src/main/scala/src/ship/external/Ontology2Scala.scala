package src.ship.external

import src.ship._
import scala.collection.mutable

object Ontology2Scala {

  /**
   * Fetches a role's entries as a list of pairs from an ontology
   * @param ont the ontology to fetch from
   * @param role the role that must be fetched
   * @return all the entries for role role (as pairs) in ontology ont
   */
  def RoleEntriesAsList(ont : Ontology, role : Role) : List[(String,String)] = {
    // Pairs are prepended, so the result lists them in reverse of the order the query returned
    // them.
    var map = List.empty[(String,String)]
    for (s <- ont.query(RoleAssertion(Var("x"),Var("y"),role))) {
      map = (s(Var("x")).name,s(Var("y")).name) :: map
    }
    map.toList
  }

  /**
   * Fetches a role's "linked-list-like" entries to a normal Scala list
   * @param ont the ontology to fetch from
   * @param hd the role is the head of the list
   * @param tl the role/property that, for some individual x that is part of the list,
   *           indicates what the next item is in the list
   * @param start the starting individual name
   * @return a Scala list of the entries in the role in the order indicated by the tl role
   */
  def RoleEntryAsList(ont : Ontology, hd : Role, tl : Role, start : String) : List[String] = {
    var map = mutable.MutableList[String]()

    var current : Option[VarOrConstant] = Some(Const(start))

    do {
      // Only the first hd match per node is kept; a node with no hd entry adds nothing but the
      // walk continues.
      ont.query(RoleAssertion(current.get, Var("n"), hd)) match {
        case s :: _ => {
          val next = s(Var("n"))
          map ++= List(next.name)
        }
        case _ =>
      }

      ont.query(RoleAssertion(current.get, Var("y"), tl)) match {
        case s :: _ => {
          val next = s(Var("y"))
          // The tl target must be a Const, or this cast throws.
          current = Some(next.asInstanceOf[Const])
        }
        // The walk ends only at a node with no tl successor.
        case Nil => current = None
      }
    } while(current.isDefined)

    map.toList
  }
}
