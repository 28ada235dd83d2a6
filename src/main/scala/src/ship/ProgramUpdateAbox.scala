package src.ship

/** Program p made a step that changed the ontology into res. */
case class ProgramUpdateAbox(p: DLProgram, res: Ontology)
