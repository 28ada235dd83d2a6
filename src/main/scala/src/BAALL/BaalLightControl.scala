package src.BAALL

import scala.xml._
import akka.actor._
import akka.actor.ActorDSL._
import scala.concurrent.duration._

import java.io.FileNotFoundException
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.SAXParseException

class BaalLightControl {}

case class RGBVal(r : Int = 0, g : Int = 0, b : Int = 0, id : Option[Int]) extends src.ship.JavaLogging {
  override def toString = {
    "{ \"r\": " + r + ", \"g\": " + g + ", \"b\": " + b + (if (id.isEmpty) "" else ", id:" + id.get) + " }"
  }
  import scalaj.http.Http
  // returns true while the light has not been set successfully
  def setLight(url : String, argmap : Map[String, String]) = {
    var first = true
    try {
      val s = id match {
        case Some(i) => Http(url).param(
          "id", i.toString).param(
            argmap.getOrElse("r", "1"), r.toString).param(
            argmap.getOrElse("g", "2"), g.toString).param(
            argmap.getOrElse("b", "3"), b.toString).asString
        case None => Http(url).param(
          argmap.getOrElse("r", "1"), r.toString).param(
          argmap.getOrElse("g", "2"), g.toString).param(
          argmap.getOrElse("b", "3"), b.toString).asString
      }
      first = false
    } catch {
      case e : Throwable =>
        log.info("setLight " + url + " " + e)
    }
    first
  }
}
class LightMode(vals : Seq[RGBVal]) {
  var pos = 0
  var first = true
  val len = vals.length
  // a single-value mode is only sent again until it succeeded once
  def step(url : String, argmap : Map[String, String]) : Unit = {
    if (pos < len && (first || len > 1)) {
      first = vals(pos).setLight(url, argmap)
    }
    pos = pos + 1
    if (pos >= len) pos = 0
  }
}
class BAALLLightControl(configFile : String) extends ActWithStash with ActorLogging {
  var modemap : Map[String, LightMode] = Map()
  var clock : Long = 500
  var url = ""
  var rgbMap = Map("r" -> "1", "g" -> "2", "b" -> "3")
  var cmd : Option[LightMode] = None
  var currentMode = ""

  def parseVal(xml : Node) : Seq[RGBVal] = xml match {
    case <set/> =>
      val red = (xml \ "@red").text.toInt
      val green = (xml \ "@green").text.toInt
      val blue = (xml \ "@blue").text.toInt
      val id = tryParseInt((xml \ "@id").text, "") match { case "" => None case s => Some(s.toInt)}
      List(RGBVal(red, green, blue, id))
    case _ => List()
  }
  def parseMode(xml : Node) : Seq[RGBVal] = xml match {
    case <loop>{contents @ _*}</loop> =>
      contents.flatMap(n => parseVal(n))
    case _ =>
      parseVal(xml)
  }
  def tryParseInt(key : String, default : String) = 
    try { key.toInt.toString } catch { case e: NumberFormatException => default }

  def parseRGBMap(xml : Node) = {
    val parse = (x : Node, key : String, default : String) => {
      val temp = (xml \ key).text
      if (temp.isEmpty) default else temp
    } 
    Map(
      "r" -> parse(xml, "@redarg", "1"),
      "g" -> parse(xml, "@greenarg", "2"),
      "b" -> parse(xml, "@bluearg", "3")
    )
  }
  override def preStart() : Unit = {
    try {
      // parser without external entities or external DTDs
      val factory = SAXParserFactory.newInstance()
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
      val loader = XML.withSAXParser(factory.newSAXParser())
      val url = getClass.getClassLoader.getResource(configFile)
      val config = if (url == null) {
        loader.loadFile(configFile)
      } else {
        log.info("resource: " + url)
        loader.load(url)
      }
      clock = (config \ "@clockspeed").text.toInt
      rgbMap = parseRGBMap(config)
      config \\ "mode" foreach { mode =>
        val modename = (mode \ "@name").text
        modemap = modemap.updated(modename, new LightMode(mode.child.flatMap(n => parseMode(n))))
      }
      this.url = (config \ "@url").text
      log.info("url " + this.url)
    } catch {
      case e : FileNotFoundException =>
        log.warning("no xml light config file: " + configFile)
      case e : SAXParseException =>
        log.error(e, "xml error in light config file: " + configFile)
      case e : Throwable =>
        log.error(e, "other xml error in light config file: " + configFile)
    }
    context.setReceiveTimeout(clock millisecond)
  }
  override def receive : PartialFunction[Any, Unit] = {
    case ReceiveTimeout =>
      cmd match {
        case Some(mode) => mode.step(url, rgbMap)
        case None =>
      }
    case s : String =>
      modemap.get(s) match {
        case Some(mode) =>
          mode.first = true
          mode.step(url, rgbMap)
          cmd = Some(mode)
          currentMode = s
        case None =>
          if (url.isEmpty) {} else log.info("unknown light mode: " + s)
      }
    case x =>
      log.error("cannot process cmd")
  }
}
