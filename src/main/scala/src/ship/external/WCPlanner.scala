/*
 * Turns plan requests into route updates for wheelchairs. For each query match binding r, wc, src,
 * trg and oldroute, it computes a shortest route, encodes it as ABox route individuals, swaps it
 * in as the wheelchair's route, and marks the request for deletion. The shared lastrequests map
 * holds each wheelchair's last source and target pair.
 */
package src.ship.external

import src.ship.{Var, _}

object WCPlanner extends SHIPToolClient with JavaLogging {

  var lastrequests = new scala.collection.mutable.HashMap[String,(String,String)]()

  def computeRouteAndUpate(ont : Ontology, substs : List[Substitution]) : Option[Pair[List[ABoxFormula],List[Const]]] = {

      var aboxupdate : List[ABoxFormula] = List()
      var deleteind : List[Const] = List()

      for (subst : Substitution <- substs) {
        val start = subst(Var("src")).name
        val end = subst(Var("trg")).name
        val planrequest = subst(Var("r")).name
        val oldroute = subst(Var("oldroute")).name
        val wheelchair = subst(Var("wc")).name
        val points = ont.allIndividuals(ConceptConstant("Position"))
        val neighbours = Ontology2Scala.RoleEntriesAsList(ont, new NamedRole("neighbour"))
        val lastinfo = lastrequests.get(wheelchair)
        // A repeat of the same source and target for this wheelchair is skipped, so that request
        // individual is neither rerouted nor deleted.
        if (lastinfo.isDefined && (lastinfo.get._1 == start) && (lastinfo.get._2 == end)) {
          log.warning("Skip route computation from " + start + " to " + end + " as double request")
        } else {
          lastrequests.put(wheelchair,(start,end))
          val route = RouteComputation.computeRoute(start, end, points, neighbours)
          val (routeont, routehead) = Scala2Ontology.list2Abox(route, "", "route_rest", "route_next", "EmptyRoute", "Route", ont)
          log.info("compute route for " + wheelchair + " from " + start + " to " + end +
            "results in\n " + route.mkString(",") +
            "\nont: " + routeont + "\nwith head " + routehead + " " + ont.allInds)
          //replace route
          aboxupdate ++= RoleAssertion(Const(wheelchair), Const(oldroute), NotRole(NamedRole("wheelchair_route"))) ::
              RoleAssertion(Const(wheelchair), Const(routehead), NamedRole("wheelchair_route")) ::
              routeont
          // Prepends, so requests to delete come out in reverse order of the substitutions.
          deleteind ::= Const(planrequest)
        }
      }
      // None when every substitution was skipped, e.g. all were repeated requests.
      if (aboxupdate.isEmpty && deleteind.isEmpty) None
      else  Some((aboxupdate,deleteind))
  }

  ontcase (
    "r:PlanRequest, (r,wc):planrequest_wheelchair, (r,src):planrequest_source, (wc,oldroute):wheelchair_route, (r,trg):planrequest_target"
    , (ont, substs) => computeRouteAndUpate(ont, substs)
  )

}
