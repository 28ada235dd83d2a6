package src.ship

import akka.actor._
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}
import org.junit.Assert.fail

/** A door of the engine that keeps what it gets, for the tests to wait on. */
class TestDoor {
  val received = new LinkedBlockingQueue[Any]
  val ref: ActorRef = SHIPTool.system.actorOf(Props(new Actor {
    def receive = { case m => if (System.getProperty("door.debug") != null) println("DOOR " + m); received.put(m) }
  }))
  SHIPTool.ref ! ref

  /** sends the commands, as typed, after a reset of the whole tool */
  def fresh(cmds: String*): TestDoor = {
    SHIPTool.ref ! "reset"
    expect { case CurrentOntology(o) if o.abox.isEmpty => }
    cmds.foreach(SHIPTool.ref ! _)
    this
  }

  /** waits for the first message that pf takes, passing over the others */
  def expect[T](pf: PartialFunction[Any, T]): T = {
    val end = System.currentTimeMillis + 60000
    while (System.currentTimeMillis < end) {
      val m = received.poll(end - System.currentTimeMillis, TimeUnit.MILLISECONDS)
      if (m != null && pf.isDefinedAt(m)) return pf(m)
    }
    fail("no expected message")
    throw new IllegalStateException
  }

  def log(prefix: String): String = expect { case Log(s) if s.startsWith(prefix) => s }
}
