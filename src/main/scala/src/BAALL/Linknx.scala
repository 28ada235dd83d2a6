/*
 * Lets the program talk to a linknx server over TCP. Every outgoing message ends with an EOT byte,
 * and each reply is read back as XML. Linknx wraps a BaallSocket: read methods send a request and
 * turn the reply into typed LKNXObject values or button events. Writes are only queued by
 * writeObject and write2DPosition until sendWriteQueue sends them together in one <write> element.
 * The read and flush methods connect lazily and retry once. Any exception goes through disconnect,
 * which clears the socket so the next call reconnects.
 */
package src.BAALL

import java.net.Socket;
import scala.io.Source
import scala.util.parsing.json._
import scala.xml._
import src.ship.JavaLogging
import scala.xml.pull.XMLEventReader

/**
 * Sealed, so getName and getVal can match all five case classes below without a default case.
 */
sealed trait LKNXObject {
  def name: String;
}

case class SwitchObject(name: String, value: Boolean) extends LKNXObject
case class ValObject(name: String, value: Int) extends LKNXObject
case class StringObject(name: String, value: String) extends LKNXObject
case class PosObject(name: String, pos: String) extends LKNXObject
/**
 * Holds the result of JSON.parseFull: None when the text did not parse, otherwise the parsed map,
 * list or scalar.
 */
case class JSonObject(name: String, json: Option[Any]) extends LKNXObject

object LKNXType extends Enumeration {
  type LKNXType = Value
  val TSwitchObject, TStringObject, TValObject, TPosObject, TJsonObject = Value
}

object PosPrefix {
  /* Positions starting with a digit are exchanged with linknx behind this prefix. */
  val posPrefix = "pos_";
  /**
   * Example: "pos_12" becomes "12". "pos_a" and "pos_" come back unchanged, because a digit must
   * follow the prefix.
   */
  def strip(pos: String) = {
    if (pos.length > posPrefix.length &&
      pos.startsWith(posPrefix) &&
      pos.charAt(posPrefix.length).isDigit) {
      pos.substring(posPrefix.length);
    } else {
      pos
    }
  }
  /**
   * Undoes strip for digit-leading positions. "12" becomes "pos_12", while "" and "kitchen" come
   * back unchanged.
   */
  def add(pos: String) = {
    if (pos.isEmpty || !pos.head.isDigit)
      pos
    else
      posPrefix + pos
  }
}

object EOT {
  /* Terminates every message sent over the socket. */
  val byte: Byte = 0x04;
}

object RouteGraph {
  /**
   * Loaded from the classpath resource the first time RouteGraph is accessed.
   */
  var xml = XML.load(getClass.getClassLoader.getResource("RouteGraph.xml"));
}

import LKNXType._

class BaallSocket(host: String, port: Int) extends JavaLogging {
  /**
   * skt is set only after the socket and its reader are both built, so skt.isDefined implies rdr
   * is usable.
   */
  var skt: Option[Socket] = None;
  var rdr: Option[XMLEventReader] = None;

  /**
   * Does nothing when already connected. A failed attempt is only logged and leaves skt as None,
   * which callers check after calling connect.
   */
  def connect(descr: String) {
    if (skt.isEmpty) {
      try {
        val sk = new Socket(host, port);
        rdr = Some(new XMLEventReader(Source.fromInputStream(sk.getInputStream())));
        skt = Some(sk);
      } catch {
        case e: Exception =>
          log.warning(descr + " connect exception " + host + ":" + port + " " + e);
      }
    }
  }

  /**
   * Writes the string in the platform default charset, then the EOT byte. I/O exceptions propagate
   * to the caller.
   */
  def sendStringAsBytes(msg: String) {
    skt match {
      case Some(sk) => {
        val out = sk.getOutputStream();
        out.write(msg.getBytes);
        out.write(EOT.byte);
        out.flush();
      }
      case None => {
        log.warning("not connected for sending " + host + ":" + port);
      }
    }
  }

  /**
   * Returns an empty sequence, after a warning, when no socket is held.
   */
  def readXml(): Seq[Node] = {
    if (skt.isDefined) {
      val evts = XmlRead.getNextEvents(host + ":" + port, rdr.get);
      XmlRead.getXML(evts);
    } else {
      log.warning("not connected for read " + host + ":" + port);
      Seq.empty;
    }
  }
}

class Linknx(server: String, port: Int) extends JavaLogging {

  val skt = new BaallSocket(server, port);
  /**
   * The last button event handed out, kept so processButton can suppress repeats of it.
   */
  var lastReadButtonEvent: Option[BAALLButtonEvent] = None;
  /**
   * Pending write elements, appended and drained only inside synchronized blocks.
   */
  var writeQueue = scala.collection.immutable.Queue[String]();

  def connect() {
    skt.connect("Linknx");
  }

  /**
   * orig is prepended without a separator, so callers pass a trailing space.
   */
  def disconnect(orig: String, e: Exception) {
    log.warning(orig + "connect Exception on " + server + ":" + port + ": " + e);
    // Closing the socket ends its reader's thread. Clearing skt makes the next read or write call
    // reconnect, and that reconnect replaces rdr.
    skt.skt.foreach(_.close());
    skt.skt = None;
  }

  /**
   * Consumes the server's reply to a write so it cannot be mistaken for the answer to a later
   * request. It runs inside sendWriteQueue's lock.
   */
  def skipresult() {
    log.info("Wait for response...");
    try {
      val res = skt.readXml;
      log.info("response done " + res);
    } catch {
      case e: Exception =>
        disconnect("skipresult ", e);
    }
  }

  def readAllObjects(): Seq[LKNXObject] = {
    skt.skt match {
      case Some(s) => {
        // The lock keeps this request and its reply from interleaving with other requests on the
        // shared socket.
        synchronized {
          try {
            skt.sendStringAsBytes("<read><objects/></read>");
            val x = skt.readXml;
            x.flatMap(processRead);
          } catch {
            case e: Exception =>
              disconnect("readAllObjects ", e);
              Seq.empty;
          }
        }
      }
      // If the reconnect succeeds, the recursive call takes the Some branch. If it fails, the
      // result is empty and nothing loops.
      case None => {
        connect();
        if (skt.skt.isDefined)
          readAllObjects();
        else
          Seq.empty;
      }
    }
  }
  def readLastButton(): Seq[BAALLButtonEvent] = {
    skt.skt match {
      case Some(_) => {
        synchronized {
          try {
            skt.sendStringAsBytes("<read><button/></read>");
            val x = skt.readXml;
            x.flatMap(processButton);
          } catch {
            case e: Exception =>
              disconnect("readLastButton ", e);
              Seq.empty;
          }
        }
      }
      case None =>
        connect();
        if (skt.skt.isDefined)
          readLastButton();
        else
          Seq.empty;
    }

  }

  /**
   * Only the shape <read><objects><object/>...</objects></read> yields objects. Any other element
   * yields nothing.
   */
  def processRead(input: scala.xml.Node): Seq[LKNXObject] = input match {
    case e @ Elem(prefix, "read", attribs, ns, contents @ _*) => {
      contents.flatMap(_ match {
        case e @ Elem(prefix, "objects", attribs, ns, ccontents @ _*) => {
          ccontents.flatMap(processObject(_));
        }
        case _ => Seq.empty
      });
    }
    case _ => Seq.empty;
  }

  def processObject(input: scala.xml.Node): Seq[LKNXObject] = input match {
    case e @ Elem(prefix, "object", attribs, ns, _*) => {
      val obj = parseObject(e);
      Seq(obj);
    }
    case _ => Seq.empty;
  }

  def parseObject(input: scala.xml.Node): LKNXObject = {
    // A missing value or id attribute throws NoSuchElementException. In readAllObjects that
    // exception is caught and leads to disconnect.
    val value = input.attribute("value").get.text;
    val id = input.attribute("id").get.text;
    val objecttype = guessType(id, value);

    objecttype match {
      case TSwitchObject => new SwitchObject(id, value == "on")
      // Example: "1,5" parses to 1.5 and becomes 1. Fractions are truncated.
      case TValObject => new ValObject(id, parseFloat(value).toInt)
      case TStringObject => new StringObject(id, value);
      case TPosObject =>
        new PosObject(id, PosPrefix.add(value));
      case TJsonObject =>
        new JSonObject(id, JSON.parseFull(value));
    }
  }

  def readConfig() {
    synchronized {
      skt.skt match {
        case Some(s) => {
          // Unlike the other read methods, this one has no try, so socket or parse exceptions
          // reach the caller.
          skt.sendStringAsBytes("<read><config/></read>");
          skt.readXml.map(processRead(_));
        }
        case None => {
          connect();
          if (skt.skt.isDefined)
            readConfig();
        }
      }
    }
  }

  /**
   * Example: polling the same button twice yields the event once. A different press in between
   * makes the repeat count again.
   */
  def processButton(input: scala.xml.Node): Seq[BAALLButtonEvent] = input match {
    case e @ Elem(prefix, "read", attribs, ns, contents @ _*) => {
      val newbuttons = e \ "button";
      newbuttons.flatMap(_ match {
        case e @ Elem(prefix, "button", attribs, ns, contents @ _*) => {
          val buttonid = (e \ "id").text;
          val buttontarget = (e \ "dest").text;
          val buttonvalue = (e \ "value").text;
          // The timestamp is the local time of reading, so it is not compared when detecting
          // repeats.
          val buttontime = java.util.Calendar.getInstance().getTimeInMillis();
          val newbuttonevent = new BAALLButtonEvent(buttonid, buttontarget, buttonvalue, buttontime);
          lastReadButtonEvent match {
            case Some(event) => {
              if (event != null &&
                event.id == buttonid &&
                event.target == buttontarget &&
                event.value == buttonvalue)
                Seq.empty
              else {
                lastReadButtonEvent = Some(newbuttonevent);
                Seq(newbuttonevent);
              }
            }
            case None => {
              lastReadButtonEvent = Some(newbuttonevent);
              Seq(newbuttonevent);
            }
          }
        }
        case _ => Seq.empty;
      })
    }
    case _ => Seq.empty;
  }

  def writeObject(id: String, value: String) {
    synchronized {
      // Position values lose their pos_ prefix here, mirroring PosPrefix.add on read.
      writeQueue = writeQueue.enqueue("<object id=\"" + id + "\" value=\"" + PosPrefix.strip(value) + "\"/>");
    }
  }
  def write2DPosition(id: String, p: Position) {
    val Position(x, y, r) = p;
    synchronized {
      //<position2D id="..." x="15.45" y="7.94" rotation="1.57"/>
      val msg = "<position2D id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\" rotation=\"" + r + "\"/>";
      log.info("Sending out " + msg);
      writeQueue = writeQueue.enqueue(msg);
    }
  }

  def sendRouteGraph() {
    // Does not connect first. When unconnected, sendStringAsBytes only logs a warning.
    val string = RouteGraph.xml.toString;
    skt.sendStringAsBytes(string);
  }
  def sendWriteQueue() {
    synchronized {
      skt.skt match {
        case Some(_) => {
          if (!writeQueue.isEmpty) {
            var s = "<write>";
            // Snapshot of the immutable queue, restored if sending fails.
            val queued = writeQueue;

            // Drains the items in enqueue order. Two writes give <write><object .../><position2D
            // .../></write>.
            while (!writeQueue.isEmpty) {
              val (item, queue) = writeQueue.dequeue
              writeQueue = queue;
              s += item;
            }
            s += "</write>";
            log.info(s);
            try {
              skt.sendStringAsBytes(s);
              // skipresult handles its own exceptions, so the catch below only sees send failures.
              skipresult();
            } catch {
              case e: Exception =>
                // Unsent writes go back into the queue for the next call, which reconnects.
                writeQueue = queued;
                disconnect("sendWriteQueue ", e);
            }
          };
        }
        case None => {
          connect();
          if (skt.skt.isDefined)
            sendWriteQueue();
        }
      }
    }
  }

  /* Also accepts a decimal comma, e.g. "1,5": */
  private def parseFloat(s: String): Float = {
    try {
      s.toFloat;
    } catch {
      case e: Exception =>
        // Example: "-1,5" gives parts "-1" and "5", so f = 0.5 and the result is -1.5. "-0,5"
        // gives -0.5, because the sign is taken from the text rather than from toInt. Any count of
        // parts other than two throws.
        val a = s.split(",")
        if (a.length != 2)
          throw new NumberFormatException();
        val f = ("0." + a(1)).toFloat;
        if (a(0).startsWith("-")) a(0).toInt - f else a(0).toInt + f;
    }
  }

  /**
   * Example: a switch-like value such as "on" on an id like "Paul1" still yields TPosObject,
   * because the id prefixes are tested first and case-insensitively. Otherwise "on" or "off" gives
   * a switch and "kitchen" gives a string. "[1,2]" gives JSON if it parses, "1,5" gives a value,
   * and "12abc" falls through to a string.
   */
  def guessType(id: String, value: String): LKNXType = {

    //Construct type from naming conventions. 
    //all objects with id startig with Rolland are positions, period.
    if (id.toLowerCase().startsWith("rolland")) {
      TPosObject;
    } //all objects with id startig with Paul are positions, period.
    else if (id.toLowerCase().startsWith("paul")) {
      TPosObject;
    } else if (id.toLowerCase().startsWith("eve")) {
      TPosObject;
    } // all object with values "on" or "off"  are booleans 
    else if (value == "off" || value == "on") {
      TSwitchObject;
    } //all objects starting with a letter and without brackets or quotes are strings 
    else if (value.length() > 0 && value.charAt(0).isLetter && !"()[]\"{}".exists(value contains _)) {
      TStringObject;
    } // all object with values parseable as json are json
    else if (value.length() > 0 && !value.charAt(0).isDigit && "()[]\"{}".exists(value contains _) && JSON.parseFull(value) != None) {
      TJsonObject;
    } else {
      /* if it parses as an int or a float then its a value. */
      try {
        value.toInt;
        TValObject;
      } catch { case _: Throwable => try { parseFloat(value); TValObject } catch { case _: Throwable => TStringObject } }
    }
  }

  def getName(obj: LKNXObject) =
    obj match {
      case PosObject(n, _) => n;
      case ValObject(n, _) => n;
      case StringObject(n, _) => n;
      case SwitchObject(n, _) => n;
      case JSonObject(n, _) => n;
    }

  /**
   * Reverses parseObject: switches become "on" or "off", and values become integer strings.
   */
  def getVal(obj: LKNXObject) = {
    def jsonToString(x: Any): String = x match {
      // Example: Map("a" -> 1.0) gives "\"a\":\"1.0\"" wrapped in extra quotes. Entries are joined
      // by commas in map iteration order, with no braces.
      case m: Map[String, Any] if m.isEmpty => "\"\"";
      case m: Map[String, Any] =>
        "\"" + m.tail.foldRight("\"" + m.head._1 + "\":" + jsonToString(m.head._2))((x, s) => "\"" + x._1 + "\":" + jsonToString(x._2) + "," + s) + "\"";
      // Lists and numbers become their toString in quotes.
      case _ => "\"" + x.toString + "\"";
    }

    obj match {
      case PosObject(_, p) => p;
      case ValObject(_, v) => v.toString;
      case StringObject(_, s) => s;
      case SwitchObject(_, v) => if (v) "on" else "off";
      case JSonObject(_, j) => j match {
        case None => ""
        case Some(l) => jsonToString(l);
      }
    }
  }

}
