// Stand-in for the maker's utilities, which can't be had here: only what this service uses.
package fr.aquasys.utils

import java.sql.{Connection, PreparedStatement, ResultSet}

import play.api.libs.json.{JsPath, Reads}

object CommonReadUtil {
  /** Read a message containing an id */
  val idReads: Reads[Int] = (JsPath \ "id").read[Int]
}

/** Runs SQL with its values as parameters, for the DAOs of the stand-ins */
private[aquasys] class Jdbc(connection: Connection) {

  private def run[T](sql: String, values: Seq[Any])(use: PreparedStatement => T): T = {
    val statement = connection.prepareStatement(sql)
    try {
      values.zipWithIndex.foreach { case (value, i) => statement.setObject(i + 1, value) }
      use(statement)
    } finally statement.close()
  }

  protected def query[T](sql: String, values: Any*)(row: ResultSet => T): List[T] =
    run(sql, values) { statement =>
      val result = statement.executeQuery()
      Iterator.continually(result).takeWhile(_.next()).map(row).toList
    }

  protected def execute(sql: String, values: Any*): Int = run(sql, values)(_.executeUpdate())
}
