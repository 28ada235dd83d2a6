package src.ship.external

import src.ship._
import src.BAALL.RollandConfiguration
import src.BAALL.DrivingDestinations
import src.BAALL.ConflictMap

/**
 * Wheelchair path coordination.
 *
 * currentConflictMap - The current conflict map, see BAALL.ConflictMap
 *
 */
object PathCoordination extends JavaLogging {

  /**
   * Built from the default RollandConfiguration when the object initialises. setCurrentConflictMap
   * replaces it for all later calls.
   */
  private var currentConflictMap : ConflictMap = new DrivingDestinations(new RollandConfiguration().drivingDestinations).conflicts
  
  def setCurrentConflictMap(m : ConflictMap) {currentConflictMap = m}
  
  def getCurrentConflictMap = currentConflictMap
  
  /**
   * Compute a coordination for two routes.
   * Wheelchairs move synchronously, that is leaving a segment and entering the new
   * one at the same time.
   * Note that the schedule does not mean that the wheelchair actually takes two time
   * steps for the segment. Only that for this oordination purposes we treat it this way.
   * 
   * @param route1 The first route
   * @param route2 The second route
   * @return A sequence of pairs of ints, one pair per timestep. The first component tells
   * whether wheelchair 1 is allowed to move to the next segment on its route (1) or has to
   * wait (0), the second component does the same for wheelchair 2.
   * 
   */
  def coordinateRoutes(route1 : Array[String], route2 : Array[String]) : List[(Int,Int)] = {

    log.info("coordinate routes for "+route1.mkString(",")+"\nand "+route2.mkString(",")+"\nconflict map is "+currentConflictMap)

    // Row i stands for wheelchair 1 at route1(i/2). An even i waits there, and an odd i drives on
    // to the next position. For route A,B,C the rows are 0 at A, 1 A→B, 2 at B, 3 B→C, 4 at C and
    // 5 C→C, because the last position's next is itself. Columns do the same for route2. A cell is
    // 1 when the two states conflict.
    val matrix : Array[Array[Int]] = Array.ofDim(route1.length*2,route2.length*2)

    for (i <- (0 to (route1.length*2-1)); j <- (0 to (route2.length*2-1))) {
      val seg1start = route1(i/2)
      val seg1next = if ((i/2) >= (route1.length-1)) route1(i/2) else route1((i/2)+1)
      val seg1go = (i%2) != 0
      val seg2start = route2(j/2)
      val seg2next = if ((j/2) >= (route2.length-1)) route2(j/2) else route2((j/2)+1)
      val seg2go = (j%2) != 0
      // Apart from identical positions, this consults the conflict map. A waiting wheelchair uses
      // its standing position and a driving one uses its target position, each checked against the
      // other's state.
      matrix(i)(j) = if (segmentoverlaps(seg1start,seg1next,seg1go,seg2start,seg2next,seg2go) ||
          (!seg1go && positionOverlapsWithSegment(seg1start, seg2start, seg2next, seg2go)) ||
          (!seg2go && positionOverlapsWithSegment(seg2start, seg1start, seg1next, seg1go)) ||
          (seg1go && positionOverlapsWithSegment(seg1next, seg2start, seg2next, seg2go)) ||
          (seg2go && positionOverlapsWithSegment(seg2next, seg1start, seg1next, seg1go))) 1 
                        else 0
    }
    
    // Both routes must be non-empty, since closeMatrix indexes the last row and column.
    closeMatrix(matrix, route1.length*2, route2.length*2)
    log.info("matrix:\n"+matrix.map(_.mkString(" ")).mkString("\n")+"\nr1: "+(route1.length*2)+" r2:"+(route2.length*2))
    // All schedules are enumerated before the first is taken. Nil means the routes cannot be
    // coordinated.
    val list = extractPathRec(matrix, 0, 0, route1.length*2, route2.length*2, Nil)
    list match {
      case Nil => Nil
      case h::r => {
        log.info("#solutions = "+list.length)
        h
      }
   }
  }

  def closeMatrix(matrix : Array[Array[Int]], l1 : Int, l2 : Int) {
    var bl = 0
    for (j <- 0 to (l2-1)) {
      if (matrix(l1-1)(j) > 0) bl  = j
    }
    // Fills the last row with 3 from column 0 up to its last nonzero cell. Wheelchair 1 parked at
    // its end therefore blocks every earlier state of wheelchair 2. The guard skips the case where
    // only column 0 is nonzero, which is already blocked.
    if (bl > 0) for (j <- 0 to bl) matrix(l1-1)(j) = 3;
    var br = 0
    for (i <- 0 to (l1-1)) {
      if (matrix(i)(l2-1) > 0) br  = i
    }
    if (br > 0) for (i <- 0 to br) matrix(i)(l2-1) = 3;

    // This single pass runs from bottom-right towards the origin. It marks a free cell with 2 when
    // its right and lower neighbours are both blocked, or when it sits between two blocked cells
    // in its row or column. The search then treats it as blocked. Cells holding 1 or 3 keep their
    // value.
    for (i <- l1-2 to 0 by -1; j <- l2-2 to 0 by -1) {
      if ((matrix(i)(j+1) > 0) && (matrix(i+1)(j) > 0) && (matrix(i)(j) == 0)) matrix(i)(j) = 2;
      if ((i > 0) && (matrix(i)(j) == 0) && (matrix(i-1)(j) > 0) && (matrix(i+1)(j) > 0)) matrix(i)(j) = 2;
      if ((j > 0) && (matrix(i)(j) == 0) && (matrix(i)(j-1) > 0) && (matrix(i)(j+1) > 0)) matrix(i)(j) = 2;
    }
  }
  
  /**
   * Greedy variant of extractPathRec with the same move priorities. It takes the first allowed
   * move and returns Nil where extractPathRec would backtrack.
   */
  def extractPath(matrix : Array[Array[Int]], r1length : Int, r2length : Int) : List[(Int,Int)] = {
    log.info("matrix:\n"+matrix.map(_.mkString(" ")).mkString("\n"))
    var i = 0
    var j = 0
    log.info("r1: "+r1length+" r2:"+r2length)
    var solution : List[(Int,Int)] = Nil
    while ((i < r1length-2) || (j < r2length-2)) {
      log.info("i "+i+" j "+j+" sol: "+solution+" r1:"+r1length+" r2:"+r2length)
      if (j == r2length-2) { // endzone wc 2
        if ((matrix(i+1)(j) == 0) && (matrix(i+2)(j) == 0)) {
          i = i+2
          solution = solution ++ List((1,0))
        }
        else {
          log.info("solution at "+i+" "+j+" not possible case 1")
          return Nil
        }
      }
      else if (i == r1length-2) { // endzone wc 1
        if ((matrix(i)(j+1) == 0) && (matrix(i)(j+2) == 0)) {
          j = j+2
          solution = solution ++ List((0,1))
        }
        else {
          log.info("solution at "+i+" "+j+" not possible case 2")
          return Nil
        }
      }
      else if ((matrix(i)(j) == 0) && (matrix(i+1)(j) == 0) && (matrix(i)(j+1) == 0) && (matrix(i+1)(j+1) == 0) 
          && (matrix(i+2)(j+2) == 0)) {
        // both wheelchairs can move
        solution = solution ++ List((1,1))
        i = i+2
        j = j+2
      }
      else if ((matrix(i)(j+1) == 0) && (matrix(i)(j+2) == 0)) { // move wc 2
          solution = solution ++ List((0,1))
          j = j+2
      }
      else if ((matrix(i+1)(j) == 0) && (matrix(i+2)(j) == 0)) { // move wc 1
          solution = solution ++ List((1,0))
          i = i+2
      }
      else {
        log.info("solution at "+i+" "+j+" not possible case 3")
        return Nil
      }
    }
    return  solution    
  }
  
  /**
   * Only even rows and columns are visited, meaning both wheelchairs are standing at a position,
   * and each move steps by two. Returns every schedule that reaches (r1length-2, r2length-2). Nil
   * means no schedule exists. When the joint move is free, only that move is explored. Otherwise
   * the wc 2 branch comes before the wc 1 branch, so the first result favours moving wheelchair 2.
   */
  def extractPathRec(matrix : Array[Array[Int]], posi : Int, posj : Int, r1length : Int, r2length : Int, solution : List[(Int,Int)]) : List[List[(Int,Int)]] = {
    if ((posi >= r1length-2) && (posj >= r2length-2)) {
      // end of both routes, complete the solution
      List(solution)
    }
    else {
      log.info("i "+posi+" j "+posj+" sol: "+solution+" r1:"+r1length+" r2:"+r2length)
      if (posj == r2length-2) { // endzone wc 2
        if ((matrix(posi+1)(posj) == 0) && (matrix(posi+2)(posj) == 0)) {
          extractPathRec(matrix, posi+2, posj, r1length, r2length, solution ++ List((1,0)))
        }
        else {
          // r2 at end, but r1 can not be moved to end, dead path
          log.warning("solution at "+posi+" "+posj+" not possible case 1")
          Nil
        }
      }
      else if (posi == r1length-2) { // endzone wc 1
        if ((matrix(posi)(posj+1) == 0) && (matrix(posi)(posj+2) == 0)) {
          extractPathRec(matrix, posi, posj+2, r1length, r2length, solution ++ List((0,1)))
        }
        else {
          log.warning("solution at "+posi+" "+posj+" not possible case 2")
          Nil
        }
      } 
      else if ((matrix(posi)(posj) == 0) && (matrix(posi+1)(posj) == 0) && (matrix(posi)(posj+1) == 0) && (matrix(posi+1)(posj+1) == 0) 
          && (matrix(posi+2)(posj+2) == 0)) {
        // both wheelchairs can move, so do it
        extractPathRec(matrix, posi+2, posj+2, r1length, r2length, solution ++ List((1,1)))
      }
      else 
        // try both possible movements recursively
        (if ((matrix(posi)(posj+1) == 0) && (matrix(posi)(posj+2) == 0)) 
            extractPathRec(matrix, posi, posj+2, r1length, r2length, solution ++ List((0,1)))
           else Nil) ++ 
        (if ((matrix(posi+1)(posj) == 0) && (matrix(posi+2)(posj) == 0)) 
            extractPathRec(matrix, posi+2, posj, r1length, r2length, solution ++ List((1,0)))
           else Nil) match {
              case Nil => {
                // no further directions, so dead path. backtrack.
                log.warning("solution at "+posi+" "+posj+" not possible case 3")
                Nil
                }
              case l => l
            }
           
     }
  }
    

  /**
   * Shortest step count from (0,0) to each cell, moving right, down or diagonally over cells whose
   * matrix value is 0. -1 marks conflicting or unreachable cells. (0,0) counts as 1 whatever its
   * own matrix value.
   */
  def extractDistanceMap(matrix : Array[Array[Int]], r1length : Int, r2length : Int) : Array[Array[Int]] = {
    val distmatrix : Array[Array[Int]] = Array.ofDim(r1length,r2length)
    log.info(matrix.map(_.mkString(" ")).mkString("\n"))
    distmatrix(0)(0) = 1
    for (i <- (1 to (r1length - 1))) {
      if ((matrix(i)(0) == 0) && distmatrix(i-1)(0) > 0) distmatrix(i)(0) = distmatrix(i-1)(0)+1
      else distmatrix(i)(0) = -1
    }
    for (j <- (1 to (r2length - 1))) {
      if ((matrix(0)(j) == 0) && distmatrix(0)(j-1) > 0) distmatrix(0)(j) = distmatrix(0)(j-1)+1
      else distmatrix(0)(j) = -1
    }

    for (i <- (1 to (r1length - 1)); j <- (1 to (r2length - 1))) {
      log.info("i: "+i+" j: "+j)
      
      if (! (matrix(i)(j) > 0)) {// is there a conflict?
        if ((distmatrix(i-1)(j-1) < 0) && (distmatrix(i-1)(j) < 0) && (distmatrix(i)(j-1) < 0)) 
          distmatrix(i)(j) = -1 // completely conflicting. Do not develop.
        else {
          // X    or
          // XX   ox    but not
          // Xo   oo
          if (distmatrix(i-1)(j-1) > 0) distmatrix(i)(j) = distmatrix(i-1)(j-1)
          else distmatrix(i)(j) = 100000
          // Reaching here means at least one predecessor is positive, so the 100000 placeholder is
          // always replaced.
          if ((distmatrix(i-1)(j) > 0) && distmatrix(i-1)(j) < distmatrix(i)(j)) distmatrix(i)(j) = distmatrix(i-1)(j)
          if ((distmatrix(i)(j-1) > 0) && distmatrix(i)(j-1) < distmatrix(i)(j)) distmatrix(i)(j) = distmatrix(i)(j-1)
          distmatrix(i)(j) = distmatrix(i)(j)+1
        }

      }
      else distmatrix(i)(j) = -1
    }
    log.info(distmatrix.map(_.mkString(" ")).mkString("\n"))
    return distmatrix
  }
  
  
  /**
   * A conflict means both stand on the same start, one drives onto the other's current position,
   * or both drive onto the same next position. A swap of positions is caught by seg1next ==
   * seg2start.
   */
  def segmentoverlaps (seg1start : String, seg1next : String, seg1go : Boolean, seg2start : String, seg2next : String, seg2go : Boolean) : Boolean = {
    if (seg1go && seg2go) // both wheelchairs move
      !((seg1start != seg2start) && (seg2next != seg1start) && (seg1next != seg2start) && (seg1next != seg2next))
    else if (seg1go && !seg2go) // only wheelchair 1 moves
      !((seg1start != seg2start) && (seg1next != seg2start))
    else if (!seg1go && seg2go) // only wheelchair 2 moves
      !((seg1start != seg2start) && (seg2next != seg1start))
    else // no wheelchair moves
      (seg1start == seg2start) 
    
  }
  
  def positionOverlapsWithSegment(seg1 : String, seg2start : String, seg2next : String, seg2go : Boolean) : Boolean = {
    if (seg2go) {
      val x = currentConflictMap.conflicts(seg1, seg2start, seg2next)
      if (x) log.info("Position "+seg1+" conflicts with drive from "+seg2start+" to "+seg2next)
      x
    }
    else {
      val x = currentConflictMap.conflicts(seg1, seg2start)
      if (x) log.info("Position "+seg1+" conflicts with position "+seg2start)
      x
    }
  }
  
  def computeNewSchedule(ont : Ontology) : Option[UnconditionalEffect] = {
    
    val substs : List[Substitution] = OWLQuery.execQuery("SELECT ?wc ?r ?wcpos " +
        "WHERE {  Type(?wc,ship:WheelChair), " +
        "Type(?r,ship:Route), "+
        "PropertyValue(?wc,ship:wheelchair_route,?r)," +
        "PropertyValue(?wc,ship:at,?wcpos)" +
        " }", ont.getManager, ont.getReasoner, "ship",
        Builtin.namespace)
    
    var wheelchair2route : Map[String,List[String]] = Map.empty
    var wheelchairs : List[String] = List()
    substs.foreach{x => 
      val wc = x(Var("wc")).name
      val startpos = x(Var("wcpos")).name
      val wcroute = startpos::(Ontology2Scala.RoleEntryAsList(ont, NamedRole("route_next"), NamedRole("route_rest"), x(Var("r")).name))
      log.info("wcroute for "+wc+" is "+wcroute) 
      wheelchair2route = wheelchair2route.updated(wc, wcroute)
      // Prepending reverses the query order, so wheelchairs(0) is the last wheelchair returned.
      wheelchairs = wc :: wheelchairs
    }
    
    // remove all previous directives (by the reasoner: before the first schedule these classes are
    // unknown, which a SPARQL-DL Type() query rejects with an exception)
    val previous = List("WCSchedule", "WCDirectives", "WCDirective").flatMap(c => ont.allIndividuals(ConceptConstant(c))).map(Const(_))
    
    // turns a list of segments into the sequence of positions it passes
    val segments2Array = (l : List[(String,String)]) => l match {
      case Nil => Array[String]()
      case _ => (l.head._1 :: l.map(_._2)).toArray
    }
    
    // TODO: handle scaling to n wheelchairs
    
    val route1 : Array[String] = 
      if (wheelchairs.size >= 1) wheelchair2route.getOrElse(wheelchairs(0), List.empty).toArray 
      else new Array[String](0)
    val route2 : Array[String] = 
      if (wheelchairs.size >= 2) wheelchair2route.getOrElse(wheelchairs(1), List.empty).toArray 
      else new Array[String](0)

    // Only two wheelchairs are coordinated. With fewer there is nothing to coordinate.
    if (wheelchairs.size < 2) return None
    val newschedule = coordinateRoutes(route1, route2)
    log.info("Computed schedule for "+(wheelchairs(0),wheelchairs(1))+"\n"+newschedule)
    val newabox = schedule2Ontology(ont, (wheelchairs(0),wheelchairs(1)), newschedule)
    // Every existing WCSchedule, WCDirectives and WCDirective individual is removed as the new
    // schedule is added.
    Some(UnconditionalEffect(newabox, previous))
    
  }
  
  /**
   * Each step becomes two WCDirective individuals, with 0 mapped to "stop" and anything else to
   * "go", grouped into a WCDirectives list. These lists form the WCSchedule in step order.
   */
  private def schedule2Ontology (ont : Ontology, wheelchairs : (String,String), schedule : List[(Int,Int)]) : List[ABoxFormula] = {

    val newabox : scala.collection.mutable.MutableList[ABoxFormula] = new scala.collection.mutable.MutableList()

    val (wc1,wc2) = wheelchairs
    val wcschedules = schedule.map{directive => 
      val (dirwc1,dirwc2) = directive
      val (wc1dirbox, dirwc1ind) = Scala2Ontology.pair2Abox ((wc1, if (dirwc1 == 0) "stop" else "go"), "WCDirective", 
        "wcdirective_wc", "wcdirective_directive", ont)
      val (wc2dirbox, dirwc2ind) = Scala2Ontology.pair2Abox ((wc2, if (dirwc2 == 0) "stop" else "go"), "WCDirective", 
          "wcdirective_wc", "wcdirective_directive", ont)
      val (wcdirectivesabox, wcdirectivesind) = Scala2Ontology.list2Abox(List(dirwc1ind,dirwc2ind),
          "", "rest_wcdirectives", "next_wcdirective", 
          "NoWCDirectives", "WCDirectives", ont)
      newabox ++= wc1dirbox
      newabox ++= wc2dirbox
      newabox ++= wcdirectivesabox
      wcdirectivesind
    }
    val (schedulebox, scheduleind) = Scala2Ontology.list2Abox(wcschedules, "", "rest_schedule", "current_directives", 
        "WCEmptySchedule", "WCSchedule", ont)

    newabox ++= schedulebox
    log.info("Generated schedule "+scheduleind+"\n"+newabox.toList)
    newabox.toList
  }
  
  
}
