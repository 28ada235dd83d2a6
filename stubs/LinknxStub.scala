// Stand-in for the lab's home-automation server (linknx), which the Visualizer and Yamamoto clients
// talk to (src.BAALL.Linknx): TCP, XML messages each ended by the byte 0x04.
//   <read><objects/></read>  -> <read status="success"><objects><object id value/>...</objects></read>
//   <read><button/></read>   -> the presses not yet read: <read><button><id/><dest/><value/></button>...</read>
//   <read><config/></read>   -> <read status="success"><config><objects><object id/>...</objects></config></read>
//   <write><object id value/>... <position2D id x y rotation/>...</write> -> applied; <write status=.../>
//   <DrivingDestinations>...  -> kept, no answer
// Objects come from stubs/linknx-objects.txt. Standard input: "set ID VALUE", "press ID DEST on|off",
// "list". Every message received is printed.
// Run: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LinknxStub [-Dexec.args="Yamamoto|PORT [FILE]"]
package stubs

import java.io.Closeable
import java.net.{InetAddress, ServerSocket, Socket}
import scala.collection.mutable
import scala.xml.{Elem, Node, XML}

object LinknxStub {
  val defaultObjects = "stubs/linknx-objects.txt"

  class Server(requestedPort: Int, objectsFile: String) extends Closeable {
    private val objects = mutable.LinkedHashMap[String, String]()
    private val positions = mutable.Map[String, (String, String, String)]()
    private val presses = mutable.Queue[(String, String, String)]()
    @volatile var routeGraph: Option[Elem] = None

    private val file = scala.io.Source.fromFile(objectsFile, "UTF-8")
    try for (line <- file.getLines().map(_.trim) if line.nonEmpty && !line.startsWith("#")) {
      val (id, value) = line.span(!_.isWhitespace)
      objects(id) = value.trim
    } finally file.close()

    private val server = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress)
    val port: Int = server.getLocalPort
    private val clients = mutable.Set[Socket]()

    def value(id: String): Option[String] = synchronized(objects.get(id))
    def allObjects: Map[String, String] = synchronized(scala.collection.immutable.ListMap(objects.toSeq: _*))
    def position2D(id: String): Option[(String, String, String)] = synchronized(positions.get(id))

    /** Sets a known object, as a device in the house would; false for an unknown id. */
    def set(id: String, value: String): Boolean = synchronized {
      val known = objects.contains(id)
      if (known) objects(id) = value
      known
    }

    def press(id: String, dest: String, value: String): Unit = synchronized(presses.enqueue((id, dest, value)))

    def answer(msg: Node): Option[Node] = synchronized {
      msg match {
        case <read>{ what @ _* }</read> => what.collectFirst { case e: Elem => e.label } match {
          case Some("objects") =>
            Some(<read status="success"><objects>{ objects.map { case (i, v) => <object id={ i } value={ v }/> } }</objects></read>)
          case Some("button") =>
            val pending = presses.dequeueAll(_ => true)
            Some(<read>{ pending.map { case (i, d, v) => <button><id>{ i }</id><dest>{ d }</dest><value>{ v }</value></button> } }</read>)
          case Some("config") =>
            Some(<read status="success"><config><objects>{ objects.keys.map(i => <object id={ i }/>) }</objects></config></read>)
          case other => Some(<read status="error">{ "cannot read " + other.getOrElse("nothing") }</read>)
        }
        case <write>{ items @ _* }</write> =>
          val failed = items.collect { case e: Elem => e }.filterNot { e =>
            e.label match {
              case "object" => set((e \ "@id").text, (e \ "@value").text)
              case "position2D" =>
                positions((e \ "@id").text) = ((e \ "@x").text, (e \ "@y").text, (e \ "@rotation").text); true
              case _ => false
            }
          }.map(e => e.label + " " + (e \ "@id").text)
          if (failed.isEmpty) Some(<write status="success"/>)
          else Some(<write status="error">{ "not written: " + failed.mkString(", ") }</write>)
        case g @ <DrivingDestinations>{ _* }</DrivingDestinations> =>
          routeGraph = Some(g.asInstanceOf[Elem])
          println("linknx: route graph of " + (g \ "DrivingDestination").size + " destinations")
          None
        case other =>
          println("linknx: not understood: " + other.label)
          None
      }
    }

    private def serve(s: Socket): Unit = {
      val in = new java.io.BufferedInputStream(s.getInputStream)
      val out = s.getOutputStream
      var msg = StubIO.read(in)
      while (msg.isDefined) {
        if (msg.get.trim.nonEmpty) {
          println("linknx " + port + " got: " + msg.get)
          try answer(XML.loadString(msg.get)).foreach(a => StubIO.write(out, a.toString))
          catch { case e: org.xml.sax.SAXException => println("linknx: bad XML: " + e.getMessage) }
        }
        msg = StubIO.read(in)
      }
    }

    private def track(s: Socket, add: Boolean): Unit = synchronized(if (add) clients += s else clients -= s)

    StubIO.daemon("linknx-" + port) {
      while (!server.isClosed) try {
        val s = server.accept()
        track(s, true)
        StubIO.daemon("linknx-client") {
          try serve(s) catch { case _: java.io.IOException => } finally { track(s, false); s.close() }
        }
      } catch { case _: java.io.IOException => }
    }

    def close(): Unit = {
      server.close()
      synchronized(clients.toList).foreach(_.close())
    }
  }

  def start(port: Int, objectsFile: String = defaultObjects): Server = new Server(port, objectsFile)

  def main(args: Array[String]): Unit = {
    val srv = start(StubIO.portArg(args.headOption.getOrElse("Visualizer")), args.lift(1).getOrElse(defaultObjects))
    println("linknx stand-in on localhost:" + srv.port + " objects " + srv.allObjects)
    for (line <- scala.io.Source.stdin.getLines()) line.trim.split("\\s+").toList match {
      case "set" :: id :: v :: _ => if (!srv.set(id, line.trim.split("\\s+", 3)(2))) println("unknown object " + id)
      case List("press", id, dest, v) if v == "on" || v == "off" => srv.press(id, dest, v)
      case List("list") => println(srv.allObjects.mkString("\n"))
      case _ => println("commands: set ID VALUE | press ID DEST on|off | list")
    }
    Thread.currentThread.join() // no more input: keep serving
  }
}
