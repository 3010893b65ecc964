/*
 * Wires the production unit controller to one JDBC connection and one RabbitMQ connection, both
 * set from environment variables with local defaults, and serves the controller's handlers over
 * RPC. serve declares one queue per handler name and consumes it. For each message, the JSON body
 * and the string-converted headers go to the handler, and the answer string is published to the
 * sender's reply-to queue. main opens the database and builds the controller before it contacts
 * the broker.
 */
import java.sql.{Connection, DriverManager}

import com.rabbitmq.client.{AMQP, ConnectionFactory, DefaultConsumer, Envelope}
import controllers.ProductionUnitController
import dao.rpc.dao.UserDao
import fr.aquasys.daeau.distribution_unit.itf.DistributionUnitDao
import fr.aquasys.daeau.hydrometry.itf.HydrologicalStationDao
import fr.aquasys.daeau.installation.itf.InstallationDao
import fr.aquasys.daeau.piezometry.itf.JdbcPiezometerDaeau
import fr.aquasys.daeau.pluviometry.itf.PluviometerDao
import fr.aquasys.daeau.production_unit.itf.JdbcProductionUnitDao
import fr.aquasys.daeau.quality.itf.JdbcQualitometerDao
import fr.aquasys.daeau.station.links.stationlink.JdbcStationLinkDao
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.libs.json.{JsValue, Json}

import scala.collection.JavaConverters._

/** Starts the production unit service: its handlers answer the RPC messages sent through RabbitMQ */
object Main {

  /**
   * getOrElse falls back only when the variable is unset, so a variable set to an empty string
   * stays empty.
   */
  private def setting(name: String, default: String) = sys.env.getOrElse(name, default)

  /** Open the database connection of the settings */
  def database(): Connection = DriverManager.getConnection(
    setting("DATABASE_URL", "jdbc:postgresql://localhost/production_unit"),
    setting("DATABASE_USER", "production_unit"), setting("DATABASE_PASSWORD", "production_unit"))

  /** Create the controller with its DAOs on the given database connection */
  def controller(connection: Connection): ProductionUnitController =
    // The JDBC DAOs all share the one connection, so a transaction on it covers every DAO's
    // writes, as the test relies on. The pluviometer, installation, distribution unit and
    // hydrological station DAOs are empty anonymous instances of their traits.
    new ProductionUnitController(new JdbcProductionUnitDao(connection), new PluviometerDao {}, new InstallationDao {},
      new DistributionUnitDao {}, new HydrologicalStationDao {}, new JdbcPiezometerDaeau(connection),
      new JdbcQualitometerDao(connection), new UserDao(connection), new JdbcStationLinkDao(connection), new LogUtil)

  /** Connect to the RabbitMQ broker of the settings */
  def broker(): com.rabbitmq.client.Connection = {
    val factory = new ConnectionFactory
    factory.setUri(setting("AMQP_URI", "amqp://localhost"))
    factory.newConnection()
  }

  /**
    * Declare a queue named after each handler, and send each handler's answer to the message's reply-to queue
    * @param broker the RabbitMQ connection; the service stops when it is closed
    */
  def serve(controller: ProductionUnitController, broker: com.rabbitmq.client.Connection): Unit = {
    // Each key is both a queue name and the routing key a client sends to on the default exchange,
    // so a handler added here gets its queue declared by the loop below.
    val handlers = Map[String, (JsValue, Map[String, Any], String, String) => String](
      "getProductionUnits" -> controller.getProductionUnits, "getAllCodes" -> controller.getAllCodes,
      "getProductionUnitWithId" -> controller.getProductionUnitWithId,
      "createProductionUnit" -> controller.createProductionUnit, "updateProductionUnit" -> controller.updateProductionUnit,
      "deleteProductionUnit" -> controller.deleteProductionUnit,
      "getProductionUnitAssociatedSite" -> controller.getProductionUnitAssociatedSite,
      "getProdUnitLinks" -> controller.getProdUnitLinks, "updateProdUnitLinks" -> controller.updateProdUnitLinks)
    // One channel carries every consumer and every reply publish.
    val channel = broker.createChannel()
    handlers.foreach { case (queue, handler) =>
      // The queue is non-durable, non-exclusive and not auto-deleted. Redeclaring it with the same
      // properties does nothing, while different properties make the broker close the channel.
      channel.queueDeclare(queue, false, false, false, null)
      // With automatic acknowledgement a message counts as delivered before its handler runs, so a
      // handler that throws loses that message and sends no reply.
      channel.basicConsume(queue, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
          // Headers are null when the sender sets none. Values go through String.valueOf because
          // AMQP string headers arrive as LongString rather than String.
          val headers = Option(properties.getHeaders).fold(Map.empty[String, String])(_.asScala.toMap.mapValues(String.valueOf))
          // A body that isn't JSON makes Json.parse throw. A missing module or user header is
          // passed as an empty string.
          val answer = handler(Json.parse(body), headers, headers.getOrElse("module", ""), headers.getOrElse("user", ""))
          // The reply goes through the default exchange to the reply-to queue, and the copied
          // correlation id lets an RPC client match it to its call.
          channel.basicPublish("", properties.getReplyTo,
            new AMQP.BasicProperties.Builder().correlationId(properties.getCorrelationId).build(), answer.getBytes("UTF-8"))
        }
      })
    }
  }

  def main(args: Array[String]): Unit = serve(controller(database()), broker())
}
