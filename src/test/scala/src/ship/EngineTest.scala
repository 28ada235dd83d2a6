package src.ship

import org.junit.{Test => JTest}
import org.junit.Assert._

class EngineTest {
  @JTest def updateAndQuery() {
    val door = new TestDoor().fresh("update a:Person, (a, b):likes", "query x:Person")
    assertTrue(door.expect { case CurrentOntology(o) if o.abox.nonEmpty => o }.abox.contains(ConceptAssertion(Const("a"), ConceptConstant("Person"))))
    assertTrue(door.log("Query").contains("a"))
  }
}
