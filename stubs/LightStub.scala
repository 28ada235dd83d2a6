// Stand-in for the lab's HTTP light controller that src.BAALL.BAALLLightControl (RGBVal.setLight)
// calls: GET http://localhost:PORT/LIGHT?[id=N&]r=R&g=G&b=B, LIGHT being the path of the "url" in
// the light configs (baallight.xml, locallight.xml, lampschrank1..4.xml) and r/g/b the parameter
// names their redarg/greenarg/bluearg give ("1", "2", "3" when a config names none). It prints each
// request and keeps the last colour per light ("baallight", "schrank#2", ...) for tests.
// Run: mvn exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LightStub [-Dexec.args=PORT]
package stubs

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}
import java.io.Closeable
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import scala.xml.XML

object LightStub {
  class Server(requestedPort: Int) extends Closeable {
    private var lights = Map[String, (Int, Int, Int)]()
    private val http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress, requestedPort), 0)
    val port: Int = http.getAddress.getPort

    def last(light: String): Option[(Int, Int, Int)] = synchronized(lights.get(light))
    def all: Map[String, (Int, Int, Int)] = synchronized(lights)

    http.createContext("/", new HttpHandler {
      def handle(ex: HttpExchange): Unit = {
        val params = Option(ex.getRequestURI.getRawQuery).getOrElse("").split("&").filter(_.contains("="))
          .map(_.split("=", 2)).map(a => URLDecoder.decode(a(0), "UTF-8") -> URLDecoder.decode(a(1), "UTF-8")).toMap
        val light = ex.getRequestURI.getPath.stripPrefix("/") + params.get("id").map("#" + _).getOrElse("")
        def colour(names: String*) = names.flatMap(params.get).headOption.flatMap(v => scala.util.Try(v.toInt).toOption)
        val (code, reply) = (colour("r", "1"), colour("g", "2"), colour("b", "3")) match {
          case (Some(r), Some(g), Some(b)) =>
            Server.this.synchronized(lights += light -> ((r, g, b)))
            println("light " + light + " <- " + r + "," + g + "," + b)
            (200, "OK")
          case _ =>
            println("light " + light + ": no r/g/b in " + ex.getRequestURI)
            (400, "need r, g and b")
        }
        ex.sendResponseHeaders(code, reply.length)
        ex.getResponseBody.write(reply.getBytes("UTF-8"))
        ex.close()
      }
    })
    http.start()

    def close(): Unit = http.stop(0)
  }

  def start(port: Int): Server = new Server(port)

  /** The port of the url in baallight.xml, which all light configs share. */
  def configuredPort: Int = new java.net.URL((XML.load(getClass.getClassLoader.getResource("baallight.xml")) \ "@url").text).getPort

  def main(args: Array[String]): Unit = {
    val srv = start(args.headOption.map(_.toInt).getOrElse(configuredPort))
    println("light controller stand-in on http://localhost:" + srv.port + "/")
    Thread.currentThread.join()
  }
}
