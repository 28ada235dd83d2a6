package src.ship.external

import src.ship.{NamedRole, UnconditionalEffect, _}
import src.ship.external.Scala2Ontology.list2Abox

/**
 * Offers functionality for route planning and position selection for wheelchairs
 */
object RouteComputation extends JavaLogging {

  /**
   * Computes a cost minimal route from the given startposition to all other given points.
    *
    * @param start the start position
   * @param points a list of positions
   * @param neighbours a list of neighbour facts
   * @return a map with resulting costs and a map to compute for every point the previous position on a minimal route
   */
  def computeAllRoutes(start : String, points : List[String], neighbours : List[(String,String)]) :
  (scala.collection.mutable.HashMap[String,Int], scala.collection.mutable.HashMap[String,String]) = {
    val distances = new scala.collection.mutable.HashMap[String, Int]
    val predecessors = new scala.collection.mutable.HashMap[String, String]
    // 10000 marks "not reached yet". Positions never reached keep it in the returned map and still
    // compare as very far.
    points.foreach(p => distances.put(p,10000))

    distances.put(start,0)
    var notvisited = scala.collection.mutable.MutableList(points: _*)
    var current = start
    var nextunvisitedexists = true

    while ((!notvisited.isEmpty) && nextunvisitedexists) {
      //update distances to neighbours
      // find nextpositions
      val nextpositions = neighbours.foldRight(List[String]())({ case (p, l) => if (p._1 == current) p._2 :: l else l})
      nextpositions.foreach(p => {
        // Every edge costs 1, so the distances are hop counts. In a chain a-b-c started at a, b
        // gets 1 and c gets 2.
        val dist = distances(current)+1
        if (dist < distances(p)) {
          distances.put(p,dist)
          predecessors.put(p,current)
        }
      })
      notvisited = notvisited.filterNot(x => current == x)
      // Picks the unvisited position with the smallest distance below 10000. The strict < keeps
      // the earliest one in list order on ties. If none is left, the rest are unreachable and the
      // loop ends.
      var nextdist = 10000
      nextunvisitedexists = false
      for (p <- notvisited)
        if (distances(p) < nextdist) {
          nextdist = distances(p)
          current = p
          nextunvisitedexists = true
        }
    }
    (distances, predecessors)
  }

  /**
    * Selects the wheelchair that is closest to the given pickup position and that is not in a "request" mode.
    *
    * @param ont the Ontology instance containing the ABox and TBox
    * @param pos the given pickup position
    * @return the selected wheelchair as option parameter
    */
  def selectClosestWheelChair(ont : Ontology, pos : String, subject: String) : Option[String] = {
    // Check whether subject has already a wheelchair
    val list = ont.query("(wc,:"+subject+"):wheelchair_carries")
    // A wheelchair already carrying the subject is returned at once, without checking availability
    // or distance.
    if (!list.isEmpty) {
      // Subject has already wheelchair
      return Some(list.head(Var("wc")).asInstanceOf[Const].name)
    }

    val substs = ont.query("wc:WCAvailable,(wc,pos):at")
    if (substs.isEmpty) return None

    log.info("substs: "+substs.toString())
    val points = ont.allIndividuals(ConceptConstant("Position"))
    val neighbours = Ontology2Scala.RoleEntriesAsList(ont, new NamedRole("neighbour"))
    // Distances run from the pickup position outward along neighbour pairs. They equal the
    // wheelchair's driving distance only when neighbour is symmetric.
    val (dist, _) = RouteComputation.computeAllRoutes(pos, points, neighbours)
    var map : List[(String,Int) ]= List()
    // A wheelchair whose position is missing from points makes this lookup throw. Unreachable ones
    // get 10000 and sort last.
    for (subst <- substs) map = (subst(Var("wc")).asInstanceOf[Const].name, dist(subst(Var("pos")).asInstanceOf[Const].name)) :: map
    map = map.sortBy(p => p._2)
    log.info("Closest map: "+map)

    // On a tie between the two closest wheelchairs, prefer "Rolland2" if it is the second one
    if ((map.length>1) && (map.head)._2==(map.tail.head)._2 && (map.tail.head)._1.equalsIgnoreCase("Rolland2")) {
      return Some((map.tail.head)._1)
    }

    return Some(map.head._1)
  }

  /**
    * Prints a individual and returns the resulting effect as unconditional effect.
    *
    * @param ont the Ontology instance containing the ABox and TBox
    * @param goal the goal name
    * @return the resulting effect
    */
  def print(ont : Ontology, goal: String) : Option[UnconditionalEffect] = {
    log.info("Individual "+goal)
    // An empty effect lets the calling rule succeed without changing the ABox.
    return Some(new UnconditionalEffect(List[ABoxFormula](),List[Const]()))
  }

  /**
    * Assigns the wheelchair closest to the pickup position of the goal's subject to the given goal
    * and creates a planrequest from the wheelchair's position to the pickup position.
    *
    * @param ont the Ontology instance containing the ABox and TBox
    * @param goal the goal of the wheelchair
    */
  def assignClosestWC(ont : Ontology, goal: String) : Option[UnconditionalEffect] = {
    log.info("assignClosestWC");
    val list = ont.query("mode:WCPickup,(:"+goal+",subject):goal_subject,(subject,target):at,(target,pickuppos):pickup_position");
    if (list.isEmpty) return None;
    // Only the first match is used when several pickups fit.
    val subst = list.head
    val target = subst(Var("pickuppos")).asInstanceOf[Const].name;
    val subject = subst(Var("subject")).asInstanceOf[Const].name

    val closestWC = selectClosestWheelChair(ont, target, subject) match {
      case Some(name) => name
      case None => return None
    }
    val list2 =  ont.query("("+":"+closestWC+",source):at");
    if (list2.isEmpty) return None;

    val subst2 = list2.head;
    val wcpos = subst2(Var("source")).asInstanceOf[Const].name;
    val planrequest = ont.newIndividualGenerator();
    val mode = subst(Var("mode")).asInstanceOf[Const].name;
    val newabox = List(
      NamedRole("wheelchair_mode").roleAssert(Const(closestWC),Const(mode)),
      NamedRole("goal_wheelchair").roleAssert(Const(goal),Const(closestWC)),
      NamedRole("planrequest_source").roleAssert(Const(planrequest), Const(wcpos)),
      NamedRole("planrequest_target").roleAssert(Const(planrequest), Const(target)),
      NamedRole("planrequest_wheelchair").roleAssert(Const(planrequest), Const(closestWC)))
    log.info("new abox: "+newabox);
    return Some(new UnconditionalEffect(newabox,List()))
  }

  /**
    * Selects the closest wheelchair-position that is not blocked or leads to conflicts and assigns route to it.
    *
    * @param ont the Ontology instance containing the ABox and TBox
    * @param wc the wheelchair
    * @param pos  the current position of the wheelchair
    */
  def sendWCToClosestNonBlockingPosition(ont : Ontology, wc : String, pos : String) : Option[UnconditionalEffect] = {
    val points = ont.allIndividuals(ConceptConstant("Position"))
    val neighbours = Ontology2Scala.RoleEntriesAsList(ont, new NamedRole("neighbour"))
    val (dist, _) = RouteComputation.computeAllRoutes(pos, points, neighbours)
    val map = dist.toList.sortBy (_._2)
    val conflictmap = PathCoordination.getCurrentConflictMap
    val blockingpos = (ont.query(ConceptConstant("PositionIsBlocking").mkAssertion(Var("x")))).map(subst => subst(Var("x")).asInstanceOf[Const].name)
    // Pairs (x, y) of blocking positions that follow each other directly in some route: z's next
    // is x and the next of z's rest is y.
    val edges = ont.query(List(ConceptConstant("PositionIsBlocking").mkAssertion(Var("x")),
                               ConceptConstant("PositionIsBlocking").mkAssertion(Var("y")),
                               NamedRole("route_next").roleAssert(Var("z"),Var("x")),
                               NamedRole("route_rest").roleAssert(Var("z"),Var("u")),
                               NamedRole("route_next").roleAssert(Var("u"),Var("y")))).
      map(subst => (subst(Var("x")).asInstanceOf[Const].name,subst(Var("y")).asInstanceOf[Const].name))

    val list = ont.query(List(NamedRole("wheelchair_carries").roleAssert(Const(wc),Var("person")), ConceptConstant("Person").mkAssertion(Var("person"))))
    val person : Const = list match {
       case subst::_ => subst(Var("person")).asInstanceOf[Const]
       // With no carried Person, the goal subject falls back to the constant "nobody".
       case _ => Const("nobody")
    }
    // A candidate must be reachable, must not be blocking and must conflict with neither any
    // blocking position nor any blocking route edge. Candidates are tried in increasing hop count,
    // so pos itself (distance 0) comes first.
    map.find(entry => entry._2 < 10000 & !blockingpos.contains(entry._1) &
                      blockingpos.forall(x => !(conflictmap.conflicts(entry._1,x))) &
                        edges.forall(edge => !(conflictmap.conflicts(entry._1,edge._1,edge._2)))) match {
      case Some((newpos,_)) => {
        val planrequest = ont.newIndividualGenerator();
        val goal = ont.newIndividualGenerator();
        val newabox: List[ABoxFormula] = List(
          NamedRole("goal_wheelchair").roleAssert(Const(goal), Const(wc)),
          ConceptConstant("None").mkAssertion(person),
          NamedRole("goal_target").roleAssert(Const(goal), Const(newpos)),
          NamedRole("goal_subject").roleAssert(Const(goal), person),
          NamedRole("planrequest_source").roleAssert(Const(planrequest), Const(pos)),
          NamedRole("planrequest_target").roleAssert(Const(planrequest), Const(newpos)),
          NamedRole("planrequest_wheelchair").roleAssert(Const(planrequest), Const(wc)))
        log.info("new abox: " + newabox);
        return Some(new UnconditionalEffect(newabox, List()))
      }
      case None => return None
    }

  }


  /**
    * Computes a minimal route to the closest position in the given targets. It ignores all positions that
    * are in the forbidden list.
    *
    * @param position the start position
    * @param points a list of all position names
    * @param neighbours a list of neighbours as pairs of position names
    * @param forbidden  a list of position names that are forbidden
    * @param targets  a list of final target position names
    * @return the name of the target that is closest
    */
  def findClosestStopPosition(position : String, points : List[String], neighbours : List[(String,String)], forbidden : List[String], targets : List[String]) : String = {
    val (dist, _) = computeAllRoutes(position, points, neighbours)

    var map : List[(String,Int) ]= List()
    for (target <- targets)
      // Forbidden only removes targets; routes that pass through forbidden positions still count.
      // A target missing from points and not equal to position throws here.
      if (!forbidden.contains(target)) map = (target,dist(target)) :: map
    map = map.sortBy(p => p._2)

    // Returns null when targets is empty or every target is forbidden. An unreachable target can
    // still win, at distance 10000.
    if (map.size>0) return map.iterator.next()._1 else return null;

  }

  /**
    * Computes a minimal path to the given target position.
    *
    * @param start the start position
    * @param target the target position.
    * @param points a list of all position names
    * @param neighbours a list of neighbours as pairs of position names
    * @return a list of symbolic positions
    */
  def computeRoute(start : String, target: String, points : List[String], neighbours : List[(String,String)]) : List[String] = {
    val (_, predecessors) = computeAllRoutes(start,points,neighbours)
    var list : List[String] = List[String]()
    var current = target

    // The route excludes start and ends with target. For edges a→b and b→c, start a and target c
    // give List(b, c). When start equals target the result is empty.
    while (current != start) {
      list = current :: list
      // The target must be reachable from start. Otherwise it has no predecessor and this lookup
      // throws NoSuchElementException.
      current = predecessors(current)
    }
    return list
  }

  /**
   * Computes A route from the  given start position to the given target position and updates the route
    * together with the request in the given ABox.
   *
   * @param ont the Ontology containing the ABox and TBox
   * @param rstart the start position
   * @param rend  the target position
   * @param planrequest  the planrequest that should be deleted
   * @param oldroute  the route that should be replaced
   * @param wheelchair  the wheelchair
   */
  def computeRouteIntern(ont : Ontology, rstart : String, rend : String,
                            planrequest : String, oldroute : String, wheelchair : String) : Option[UnconditionalEffect] = {

    var aboxupdate : List[ABoxFormula] = List()
    var deleteind : List[Const] = List()
    val points = ont.allIndividuals(ConceptConstant("Position"))
    val neighbours = Ontology2Scala.RoleEntriesAsList(ont, new NamedRole("neighbour"))
    val route = computeRoute(rstart, rend, points, neighbours)
    val (routeont, routehead) = list2Abox(route, "", "route_rest", "route_next", "EmptyRoute", "Route", ont)
    log.info("compute route for "+wheelchair+ " from "+rstart+" to "+rend+
      "\nresults in "+route.mkString(",")+
      " ont: "+routeont+" with head "+routehead + ont.allInds)
    //replace route
    aboxupdate ++=  RoleAssertion(Const(wheelchair),Const(oldroute),NotRole(NamedRole("wheelchair_route"))) ::
      RoleAssertion(Const(wheelchair),Const(routehead),NamedRole("wheelchair_route")) ::
      routeont
    // Deleting the plan request keeps its rule from matching it again.
    deleteind ::=  Const(planrequest)
    if (aboxupdate.isEmpty && deleteind.isEmpty) return None
    return Some(new UnconditionalEffect(aboxupdate, deleteind))
  }

  /**
    * Deletes the given planrequest object and the Route object with all its subobjects.
    *
    * @param ont the Ontology containing the ABox and TBox
    * @param request the planrequest
    * @param wc the wheelchair
    * @param rstart the old route of the wheelchair
    * @param emptyroute the empty route symbol
    * @param wcidle the idle mode of the wheelchair
    * @return the effect that deletes the request and the route objects
    */
  def deleteRequestAndRoute(ont : Ontology, request : String, wc : String, rstart : String,
                            emptyroute : String, wcidle : String) : Option[UnconditionalEffect] = {

    var deletelist : List[String] = List[String](request)
    var rest = rstart
    // Walks the route_rest chain and collects each NonEmptyRoute node. The first node that is not
    // NonEmptyRoute ends the walk and is not deleted.
    while (!ont.query(":"+rest+":NonEmptyRoute").isEmpty) {
      deletelist = rest :: deletelist
      // Assumes every NonEmptyRoute node has a route_rest successor. Otherwise head throws.
      rest = ont.query("(:"+rest+",next):route_rest").head(Var("next")).asInstanceOf[Const].name
    }
    log.info("ROUTE: Deleting "+deletelist)
    var updates : List[ABoxFormula] = List[ABoxFormula]()
    // More than one entry means at least one route node was collected besides the request, so only
    // then is the route reset to emptyroute.
    if (deletelist.length > 1){
      updates ::= NamedRole("wheelchair_route").roleAssert(Const(wc), Const(emptyroute))
    }

    // The wheelchair goes idle only when it carries nobody.
    if (ont.query("(:"+wc+",person):wheelchair_carries").isEmpty) {
      updates ::= NamedRole("wheelchair_mode").roleAssert(Const(wc), Const(wcidle))
    }
    return Some(new UnconditionalEffect(updates, deletelist.map(Const(_))))
  }

}
