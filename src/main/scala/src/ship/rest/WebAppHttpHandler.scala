/*
 * Serves an HTTP interface under /SHIPRest that reads and drives a SHIP ontology. BAALLApp is an
 * actor that starts a com.sun HttpServer in preStart and sends every request on that context to
 * one WebAppHttpHandler. It also hands each CurrentOntology message to the handler through
 * setOntology. The handler picks a method by the path suffix. Read methods answer from the stored
 * ontology as JSON, JSONP or OWL. The run, cmd and update methods parse text and pass the work on,
 * for example as Run or Update messages to SHIPTool.ref, then reply with a fixed placeholder.
 */
package src.ship.rest
import java.net.InetSocketAddress
import com.sun.net.httpserver.{HttpHandler, HttpExchange, HttpServer}
import src.ship.Ontology
import src.ship.ABoxFormula
import src.ship.Const
import src.ship.ABoxFormulaParser
import src.ship.Builtin
import src.ship.Ontology2OWL
import org.semanticweb.owlapi.apibinding.OWLManager
import src.ship.NamedRole
import akka.actor.ActorDSL._
import akka.actor.ActorLogging
import src.ship.SHIPTool
import src.ship.CurrentOntology
import src.ship.Run
import java.net.URLDecoder
import src.ship.Update
import akka.actor.actorRef2Scala
import src.ship.SHIPToolParser
import src.ship.EmptyOntology
import src.ship.Var
import src.ship.Substitution

class WebAppHttpHandler() extends HttpHandler with ABoxFormulaParser with SHIPToolParser {

  /**
   * Replaced as a whole by setOntology. It stays EmptyOntology until the first CurrentOntology
   * message arrives.
   */
  private var currentontology: Ontology = EmptyOntology
  def setOntology(o: Ontology) = currentontology = o
  
  /**
   * Snapshot taken at the last getdiff call; because it starts empty, the first getdiff reports
   * every formula as added or deleted against EmptyOntology.
   */
  var latestgetdiffontology : Ontology = EmptyOntology
  
  /**
   * Values stay URL-encoded, because the raw query is used, so callers decode them. A pair with no
   * value is dropped, a later duplicate key overwrites an earlier one, and a value is cut at its
   * next '='; for example "a=1&b&a=2" gives Map(a -> 2).
   */
  def parseQuery(httpExchange: HttpExchange) : Map[String,String] = {
    var query = httpExchange.getRequestURI().getRawQuery()
    if (query == null) query = ""
        val pairs = query.split("&")
        var res = Map[String,String]()
        for (pair <- pairs) {
          val assignment = pair.split("=")
          if (assignment.length > 1)
        	  res += (assignment(0) -> assignment(1))
        }
    res
  }

  /**
   * The callback is kept only if it looks like a dotted identifier, e.g. "cb.show" passes and
   * "x(1)" does not; otherwise None, and plain JSON is sent.
   */
  private def jsonpCallback(queryMap: Map[String,String]) : Option[String] =
    queryMap.get("callback").filter(_.matches("[A-Za-z_$][A-Za-z0-9_$.]*"))

  /**
   * getBytes uses the platform default charset, and the byte count, not the character count,
   * becomes the Content-Length. Closing the body ends the exchange.
   */
  def sendResponse(httpExchange: HttpExchange, httpCode: Int, response: String) {
    val bytes = response.getBytes
    httpExchange.sendResponseHeaders(httpCode, bytes.length)
    val os = httpExchange.getResponseBody
    os.write(bytes)
    os.flush
    os.close
  }

  def sendOk(httpExchange: HttpExchange) {
    sendResponse(httpExchange, 200, "This is the response")
  }

  override
  def handle(httpExchange: HttpExchange) = {
    // The context is /SHIPRest, so /SHIPRest/query yields "query"; any other suffix is logged and
    // gets the 200 placeholder.
    val path = httpExchange.getRequestURI.getPath.drop("/SHIPRest/".length)
    if (path != "infos") log.info("http handle: '" + path + "'")
    path match {
      case "update" => handleUpdate(httpExchange)
      case "query" => handleQuery(httpExchange)
      case "run" => handleRun(httpExchange)
      case "cmd" => handleCmd(httpExchange)
      case "infos" => handleInfos(httpExchange)
      case "ontology" => handleOntology(httpExchange)
      case "getdiff" => handleGetDiff(httpExchange)
      case _ => 
        log.warning("cannot process path " + path)
        sendOk(httpExchange)
    }
  }
  /**
   * Builds a fresh OWL manager per request, converts the current ontology with the Builtin
   * prefixes, and serializes it in the manager's default format with status 202.
   */
  def handleOntology(httpExchange: HttpExchange) {
    import java.io.PrintStream
    
    val manager = OWLManager.createOWLOntologyManager()
    val pm = Builtin.prefixManager
    val owlont = Ontology2OWL.convert(currentontology,pm, manager)
    val outputStream = new java.io.ByteArrayOutputStream()
    val printstream = new PrintStream(outputStream)
    manager.saveOntology(owlont,printstream)    
    printstream.flush()
    val response = new String(outputStream.toByteArray())
    log.info("Sending:" + response)
    sendResponse(httpExchange, 202, response)    
  }
  def handleRun(httpExchange: HttpExchange) = {
    val queryMap = parseQuery(httpExchange)
    var program = URLDecoder.decode(queryMap.get("prog").get, "UTF8")
    // The reply is the same whether or not parsing succeeds; on success the grounded program is
    // sent to SHIPTool without waiting for a result.
    parseAll(dlprog, program) match {
      case Success(program1,_) => {
        log.info(program1.ground.toString )
        SHIPTool.ref ! Run(program1.ground)
      }
      case _ =>
        log.error("Could not parse run " + program)
    }
    sendOk(httpExchange)
  }
  def handleQuery(httpExchange: HttpExchange) = {
    val queryMap = parseQuery(httpExchange)
    val queryString = URLDecoder.decode(queryMap.get("pattern").get, "UTF8")
    
    val substs : List[Substitution] = currentontology.queryGround(queryString, true)
    
    // Turns each binding into "key":"value" with toString, e.g. x -> a gives {"x":"a"}.
    def encodeSubst(subst : Substitution) : String = {
      val res = for (p <- subst.map) yield 
        "\"" + p._1 + "\":\"" + p._2 + "\""
      "{" + res.mkString(",\n") + "}"
    }
    
    // An empty result list yields "[]", which may then be wrapped as cb([]).
    var response = "[" + substs.map(encodeSubst).mkString(",") + "]"

    // to add a callback!
    response = jsonpCallback(queryMap) match {
      case None => response
      case Some(cb) => cb + "(" + response + ")"
    }
    
    log.info("Response to " + queryString + "\n" + substs + "\n" + response)
    
    //need also to send a reply
    httpExchange.getResponseHeaders().add("Content-type", "text/json")
    sendResponse(httpExchange, 202, response)
  }

  def handleGetDiff(httpExchange : HttpExchange) {
    // The first element of the pair is encoded as "deleted" and the second as "added", e.g.
    // {"deleted":[],"added":["..."]}.
    val diff = currentontology computeDiff latestgetdiffontology
    // Moving the snapshot forward makes the next call report only changes made since this one.
    latestgetdiffontology = currentontology
    def encode(p : (String,List[ABoxFormula])) : String = {
      val aboxformulas = "[" + (p._2 map {"\"" + _ + "\""} mkString(",")) + "]"
      "\"" + p._1 + "\":" + aboxformulas
    }
    var response = encode("deleted", diff._1) + "," + encode("added",diff._2)
    response = "{" + response + "}"
    httpExchange.getResponseHeaders().add("Content-type", "text/json")
    sendResponse(httpExchange, 202, response)
  }
  def handleInfos(httpExchange: HttpExchange) = {
    val queryMap = parseQuery(httpExchange)
    
    // first fill the default status
    var status = Map[String,String]("Paul" -> "Hide", "Eve"->"Hide","Rolland" -> "Hide", "Rolland2"->"Hide", 
        "PaulGoal" -> "None", "EveGoal" -> "None", 
        "RollandAssignedTo" -> "None", "Rolland2AssignedTo" -> "None")
    
    val atRole = NamedRole("at")
    // Keys come from the initial immutable map, so reassigning status inside the loop does not
    // change the iteration.
    for (name <- status.keysIterator) {
      if (name == "Paul" || name=="Eve" || name=="Rolland" || name == "Rolland2") {
        // Only the first substitution is used; with no match the default entry is kept.
        currentontology query atRole.roleAssert(Const(name),Var("pos")) match {
          case Nil => None
          case sub :: _ =>
            status = status.updated(name, sub(Var("pos")).asInstanceOf[Const].name)
        }
      }
      if (name == "Paul" || name == "Eve") {
        // This runs after the position lookup, so for Paul and Eve a carrying wheelchair replaces
        // their position.
        currentontology query NamedRole("wheelchair_carries").roleAssert(Var("wc"),Const(name)) match {
          case Nil => None
          case sub :: _ => status = status.updated(name,sub(Var("wc")).asInstanceOf[Const].name)
        }
      }
      if (name == "Paul" || name == "Eve") {
        currentontology query List(NamedRole("goal_subject").roleAssert(Var("r"),Const(name)),
            NamedRole("goal_target").roleAssert(Var("r"),Var("goal"))) match {
          case Nil => None
          case sub :: _ => status = status.updated(name + "Goal",sub(Var("goal")).asInstanceOf[Const].name)
        }
      }
      if (name == "Rolland" || name=="Rolland2") {
        currentontology query List(NamedRole("goal_wheelchair").roleAssert(Var("r"),Const(name)),
            NamedRole("goal_subject").roleAssert(Var("r"),Var("person"))) match {
          case Nil => None
          case sub :: _ => status = status.updated(name + "AssignedTo",sub(Var("person")).asInstanceOf[Const].name)
        }
      }
    }
    var response : String = status map (x => "\"" + x._1 + "\":\"" + x._2 + "\"") mkString(",")
    // The response is always JSONP and falls back to showInfos when no valid callback is given.
    response = jsonpCallback(queryMap).getOrElse("showInfos") + "({" + response + "})"
    httpExchange.getResponseHeaders().add("Content-type", "text/json")
    sendResponse(httpExchange, 202, response)    
  }
  def handleCmd(httpExchange: HttpExchange) = {
    val queryMap = parseQuery(httpExchange)
    val shipcmd = queryMap.get("arg") match {
      case Some(c) => URLDecoder.decode(c, "UTF8")
      // A missing arg is parsed as an empty string, and the reply is still the placeholder.
      case None => log.warning("Missing cmd?arg="); ""
    }    
    val result = parseAll(cmdListParser, shipcmd)
    result match {
      case Success(res,_) => processParseCmd(res)
      case _ => log.warning("Error parsing: " + shipcmd + "\n" + result)
    }
    
    sendOk(httpExchange)
  }
  def handleUpdate(httpExchange: HttpExchange) = {
    val queryMap = parseQuery(httpExchange)
    // Requires an abox parameter; the decoded text is parsed into formulas, which are grounded
    // before sending.
    val aboxformulasdecoded = URLDecoder.decode(queryMap.get("abox").get, "UTF8")

    log.info("parse " + aboxformulasdecoded)
    val aboxupdates : List[ABoxFormula] = parseABoxs(aboxformulasdecoded)
    log.info(aboxupdates.toString)
    try {
      // Only exceptions thrown while sending the Update are caught here; the second argument is
      // always an empty list.
      SHIPTool.ref ! Update(aboxupdates.map(_.ground), Nil)
    } catch {
      case e : Throwable => log.error(e, "got exception...");
    }
    sendOk(httpExchange)
  }
} 

/**
 * Actor that owns the HTTP server's lifecycle and keeps the handler's ontology current.
 */
class BAALLApp(port: Int) extends ActWithStash with ActorLogging {
  var server : HttpServer = null
  val webapphandler = new WebAppHttpHandler

  override def preStart() {
    log.info("BAALLApp started *** ")
    try {
      val sa = new InetSocketAddress(port)
      // A backlog of 0 asks for the system default. If startup fails, the error is logged and
      // server may stay null, which stop checks for.
      server = HttpServer.create(sa, 0)
      server.createContext("/SHIPRest", webapphandler)
      server.start()
    } catch {
      case e: Throwable => log.error(e, "BAALLApp could not be started")
    }
  }

  override def receive = {
    case CurrentOntology(o) => webapphandler.setOntology(o)
    // Only ontology updates matter; every other message is ignored.
    case _ => None
  }

  override def postStop() { stop() }

  def stop() {
    log.info("Stopping BAALLApp")
    if (server != null) {
      // Allows up to one second for running exchanges to finish before the server closes.
      server.stop(1)
      server = null
    }
  }
}
