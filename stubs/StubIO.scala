// Helper of the stand-ins in this folder (LinknxStub, RollandStub, LightStub), which replace the
// lab's devices for runs and tests: the settings they share with the engine, and the framing of
// the BAALL sockets (an XML message, then the byte 0x04).
package stubs

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.util.Properties

object StubIO {
  val EOT = 0x04

  /** NAME.port as the engine reads it: a -D system property, else clients.properties. */
  def port(name: String): Int = {
    val props = new Properties()
    val in = getClass.getClassLoader.getResourceAsStream("clients.properties")
    if (in != null) try props.load(in) finally in.close()
    val v = Option(System.getProperty(name + ".port")).orElse(Option(props.getProperty(name + ".port")))
    v.map(_.trim.toInt).getOrElse(sys.error("no " + name + ".port in clients.properties"))
  }

  /** A number is a port, a name is looked up with port(name). */
  def portArg(arg: String): Int = if (arg.forall(_.isDigit)) arg.toInt else port(arg)

  /** The next message up to 0x04 (empty for a keep-alive); None at the end of the stream. */
  def read(in: InputStream): Option[String] = {
    val buf = new ByteArrayOutputStream()
    var b = in.read()
    while (b != -1 && b != EOT) { buf.write(b); b = in.read() }
    if (b == -1 && buf.size == 0) None else Some(buf.toString("UTF-8"))
  }

  /** Starts body on a daemon thread, so a forgotten stand-in does not keep the JVM alive. */
  def daemon(name: String)(body: => Unit): Thread = {
    val t = new Thread(new Runnable { def run(): Unit = body }, name)
    t.setDaemon(true)
    t.start()
    t
  }

  def write(out: OutputStream, msg: String): Unit = out.synchronized {
    out.write(msg.getBytes("UTF-8"))
    out.write(EOT)
    out.flush()
  }
}
