/*
 * Declares an immutable command value that wraps a single Ontology.
 */
package src.ship

case class ResetOntology(o: Ontology) extends SHIPEngineGUICommand
