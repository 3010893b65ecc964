package dao.rpc.dao

import java.sql.Connection

/** Reads the user's station rights */
class UserDao(connection: Connection) {

  /**
    * Get the stations of a type that the user may access in a module
    * @return the station ids, or StationTypeConstants.ALL or FORBIDEN; empty when the user has no right there
    */
  def getAvailableStation(user: String, stationType: String, module: String): Seq[String] = {
    val statement = connection.prepareStatement(
      "SELECT station FROM user_station_right WHERE login = ? AND station_type = ? AND module = ?")
    try {
      Seq(user, stationType, module).zipWithIndex.foreach { case (value, i) => statement.setString(i + 1, value) }
      val result = statement.executeQuery()
      Iterator.continually(result).takeWhile(_.next()).map(_.getString(1)).toList
    } finally statement.close()
  }
}
