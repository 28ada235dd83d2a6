package src.ship

/** The declaration named s was added to the engine. */
case class DeclarationAdded(s: String)
