// Stand-in for the maker's production unit library, which can't be had here: only what this service uses,
// on PostgreSQL through JDBC (src/main/resources/schema.sql).
package fr.aquasys.daeau.production_unit {

  import java.sql.{Connection, ResultSet}

  import fr.aquasys.utils.{CommonReadUtil, Jdbc}
  import play.api.libs.functional.syntax._
  import play.api.libs.json._

  package model {

    object ProductionUnit {
      /** Read a message containing the production unit id */
      val idRead = CommonReadUtil.idReads
    }

    /** A link from a production unit to an observation station */
    case class ProductionUnitLink(stationType: String, stationId: Int)

    object ProductionUnitLink {
      implicit val format: OFormat[ProductionUnitLink] = Json.format[ProductionUnitLink]
    }
  }

  package domain.input {

    /** A production unit to create, or to update with its id */
    case class ProductionUnitInput(id: Option[Int], code: Option[String], name: Option[String])

    object ProductionUnitInput {
      implicit val reads: Reads[ProductionUnitInput] = Json.reads[ProductionUnitInput]
    }
  }

  package domain.output {

    case class ProductionUnitOutput(id: Int, code: Option[String], name: Option[String])

    object ProductionUnitOutput {
      implicit val writes: Writes[ProductionUnitOutput] = Json.writes[ProductionUnitOutput]

      /** Read a message containing the production unit id, the user name and the module */
      val associationsRead: Reads[(Int, String, String)] =
        ((JsPath \ "id").read[Int] and (JsPath \ "user").read[String] and (JsPath \ "module").read[String]).tupled
    }
  }

  package itf {

    import domain.input.ProductionUnitInput
    import domain.output.ProductionUnitOutput
    import model.ProductionUnitLink

    trait ProductionUnitDao {
      def getAll: Seq[ProductionUnitOutput]
      def getAll(ids: Seq[Int]): Seq[ProductionUnitOutput]
      def getAllCodes: Seq[String]
      def get(id: Int): Option[ProductionUnitOutput]
      /** @return the number of inserted rows and the new id */
      def insert(productionUnit: ProductionUnitInput): (Int, Int)
      def update(productionUnit: ProductionUnitInput, id: Int): Int
      def delete(id: Int): Int
      def getProdUnitLinks(id: Int): Seq[ProductionUnitLink]
      /** @return the number of added and deleted links */
      def updateProdUnitLinks(id: Int, user: String, addedLinks: Option[Seq[ProductionUnitLink]],
                              deletedLinks: Option[Seq[ProductionUnitLink]]): Int
    }

    class JdbcProductionUnitDao(connection: Connection) extends Jdbc(connection) with ProductionUnitDao {

      private val select = "SELECT id, code, name FROM production_unit"

      private def unit(row: ResultSet) =
        ProductionUnitOutput(row.getInt("id"), Option(row.getString("code")), Option(row.getString("name")))

      def getAll: Seq[ProductionUnitOutput] = query(select)(unit)

      def getAll(ids: Seq[Int]): Seq[ProductionUnitOutput] =
        query(select + " WHERE id = ANY(?)", ids.toArray)(unit)

      def getAllCodes: Seq[String] =
        query("SELECT code FROM production_unit WHERE code IS NOT NULL")(_.getString(1))

      def get(id: Int): Option[ProductionUnitOutput] = query(select + " WHERE id = ?", id)(unit).headOption

      def insert(productionUnit: ProductionUnitInput): (Int, Int) = {
        val ids = query("INSERT INTO production_unit(code, name) VALUES (?, ?) RETURNING id",
          productionUnit.code.orNull, productionUnit.name.orNull)(_.getInt(1))
        (ids.length, ids.head)
      }

      def update(productionUnit: ProductionUnitInput, id: Int): Int =
        execute("UPDATE production_unit SET code = ?, name = ? WHERE id = ?",
          productionUnit.code.orNull, productionUnit.name.orNull, id)

      def delete(id: Int): Int = execute("DELETE FROM production_unit WHERE id = ?", id)

      def getProdUnitLinks(id: Int): Seq[ProductionUnitLink] =
        query("SELECT station_type, station_id FROM production_unit_link WHERE production_unit_id = ?", id)(
          row => ProductionUnitLink(row.getString(1), row.getInt(2)))

      def updateProdUnitLinks(id: Int, user: String, addedLinks: Option[Seq[ProductionUnitLink]],
                              deletedLinks: Option[Seq[ProductionUnitLink]]): Int = {
        val deleted = deletedLinks.getOrElse(Nil).map(link => execute(
          "DELETE FROM production_unit_link WHERE production_unit_id = ? AND station_type = ? AND station_id = ?",
          id, link.stationType, link.stationId))
        val added = addedLinks.getOrElse(Nil).map(link => execute(
          "INSERT INTO production_unit_link(production_unit_id, station_type, station_id, login) VALUES (?, ?, ?, ?)",
          id, link.stationType, link.stationId, user))
        deleted.sum + added.sum
      }
    }
  }
}
