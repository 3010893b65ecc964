// Stand-in for the maker's station libraries, which can't be had here: only what this service uses,
// on PostgreSQL through JDBC (src/main/resources/schema.sql).
package fr.aquasys.daeau {

  import java.sql.Connection

  import fr.aquasys.utils.Jdbc

  package station.links.stationlink {

    import play.api.libs.json.{Json, Writes}

    /** A link from a station to another one */
    case class StationLink(stationLinkedCode: String, stationLinkedType: Long)

    object StationLink {
      implicit val writes: Writes[StationLink] = Json.writes[StationLink]
    }

    trait StationLinkDao {
      /** @return the links of the station with that code and type */
      def get(code: String, stationType: Long): Seq[StationLink]
    }

    class JdbcStationLinkDao(connection: Connection) extends Jdbc(connection) with StationLinkDao {
      def get(code: String, stationType: Long): Seq[StationLink] = query(
        "SELECT station_linked_code, station_linked_type FROM station_link WHERE station_code = ? AND station_type = ?",
        code, stationType)(row => StationLink(row.getString(1), row.getLong(2)))
    }
  }

  package piezometry.itf {

    case class Piezometer(name: Option[String])

    trait PiezometerDaeau {
      def find(id: Int): Option[Piezometer]
    }

    class JdbcPiezometerDaeau(connection: Connection) extends Jdbc(connection) with PiezometerDaeau {
      def find(id: Int): Option[Piezometer] =
        query("SELECT name FROM piezometer WHERE id = ?", id)(row => Piezometer(Option(row.getString(1)))).headOption
    }
  }

  package quality.itf {

    case class Qualitometer(name: Option[String])

    trait QualitometerDao {
      def get(id: Int): Option[Qualitometer]
    }

    class JdbcQualitometerDao(connection: Connection) extends Jdbc(connection) with QualitometerDao {
      def get(id: Int): Option[Qualitometer] =
        query("SELECT name FROM qualitometer WHERE id = ?", id)(row => Qualitometer(Option(row.getString(1)))).headOption
    }
  }

  /** The controller takes these DAOs and calls none of their members */
  package distribution_unit.itf { trait DistributionUnitDao }
  package hydrometry.itf { trait HydrologicalStationDao }
  package installation.itf { trait InstallationDao }
  package pluviometry.itf { trait PluviometerDao }
}
