package src.ship

/** The engine's current ontology, sent to the doors on every new state. */
case class CurrentOntology(o: Ontology)
