package src.ship

/** The 2-D position p of the wheelchair or person name. */
case class RollandPosition2D(name: String, p: src.BAALL.Position)
