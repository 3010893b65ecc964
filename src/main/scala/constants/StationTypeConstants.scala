package constants

/** Station types and the markers of the user's station rights */
object StationTypeConstants {
  val TYPE_STATION_PRODUCTION = "production"
  /** The user may access every station of the type */
  val ALL = "ALL"
  /** The user may access no station of the type */
  val FORBIDEN = "FORBIDEN"
}
