/*
 * Provides one shared Ontology instance built from three empty lists.
 */
package src.ship

object  EmptyOntology extends Ontology(Nil, Nil, Nil)
