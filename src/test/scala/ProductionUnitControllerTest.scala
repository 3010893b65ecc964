/*
 * Tests the controller as Main wires it, on the database of the settings, calling its handler
 * functions directly with JSON built from strings. JUnit makes a new instance for each test, so
 * each test opens its own connection and controller. Autocommit is off and @After rolls back, so
 * rows inserted by the handlers or by sql are undone. The last test sends a message through a real
 * broker.
 */
import com.rabbitmq.client.{RpcClient, RpcClientParams}
import fr.aquasys.daeau.station.links.stationlink.StationLink
import org.junit.Assert.assertEquals
import org.junit.{After, Test}
import play.api.libs.json.{JsValue, Json}

/** The jobs of the controller wired by Main, on the database of the settings; each test is rolled back */
class ProductionUnitControllerTest {

  /**
   * Same shape as the handler functions in Main's map: message, headers, module, user.
   */
  type Handler = (JsValue, Map[String, Any], String, String) => String

  val connection = Main.database()
  // All of the controller's JDBC DAOs share this connection, so without this line every statement
  // would commit and units such as "A" would stay in the database after the test.
  connection.setAutoCommit(false)
  val controller = Main.controller(connection)

  /**
   * Runs even when the test fails, so no test leaves rows behind.
   */
  @After def rollback(): Unit = { connection.rollback(); connection.close() }

  /**
   * Headers, module and user are always empty here, so user and module reach a handler only inside
   * the message body.
   */
  def call(handler: Handler, message: String): JsValue = Json.parse(handler(Json.parse(message), Map.empty, "", ""))

  /**
   * For example, read(h, 3, "all") sends {"id":3,"user":"all","module":"SIEAU"}. The user is
   * inserted without escaping, so it must not contain a quote.
   */
  def read(handler: Handler, id: Int, user: String): JsValue = call(handler, s"""{"id":$id,"user":"$user","module":"SIEAU"}""")

  def error(code: Int): JsValue = Json.obj("error" -> code)

  def sql(statement: String, values: Any*): Unit = {
    val prepared = connection.prepareStatement(statement)
    // JDBC parameters count from 1, hence i + 1.
    values.zipWithIndex.foreach { case (value, i) => prepared.setObject(i + 1, value) }
    prepared.execute()
  }

  /**
   * Names the unit "Unit <code>" and returns the generated id taken from the answer.
   */
  def create(code: String): Int = (call(controller.createProductionUnit, s"""{"code":"$code","name":"Unit $code"}""") \ "id").as[Int]

  /** Units A and B; user all may see all, some B, none nothing (FORBIDEN), nobody has no right */
  def unitsAndRights(): (Int, Int) = {
    val (a, b) = (create("A"), create("B"))
    // Every right is for type "production" and module "SIEAU", as read sends. User "some" gets B's
    // id as a string, while the others get the ALL and FORBIDEN markers.
    for ((user, station) <- Seq("all" -> "ALL", "some" -> b.toString, "none" -> "FORBIDEN"))
      sql("INSERT INTO user_station_right VALUES (?, ?, ?, ?)", user, "production", "SIEAU", station)
    (a, b)
  }

  @Test def getProductionUnitsFollowsTheUserRights(): Unit = {
    val (a, b) = unitsAndRights()
    // The recursive \\ collects every "id" in the answer array.
    def ids(user: String) = (call(controller.getProductionUnits, s"""{"user":"$user","module":"SIEAU"}""") \\ "id").map(_.as[Int])
    // Other units may already exist, so only the adjacent slice a, b is required, which relies on
    // a being answered right before b.
    assert(ids("all").containsSlice(Seq(a, b)))
    assertEquals(Seq(b), ids("some"))
    // Both a FORBIDEN right and no right at all give an empty list.
    assertEquals(Nil, ids("none") ++ ids("nobody"))
    // A message without a module is refused with 400.
    assertEquals(error(400), call(controller.getProductionUnits, """{"user":"all"}"""))
  }

  @Test def getAllCodesGivesEveryCode(): Unit = {
    create("A")
    assert(call(controller.getAllCodes, "{}").as[Seq[String]].contains("A"))
  }

  @Test def getProductionUnitWithIdGivesTheAllowedUnit(): Unit = {
    val (a, b) = unitsAndRights()
    // The exact object fixes the answer's fields: id, code and name.
    assertEquals(Json.obj("id" -> a, "code" -> "A", "name" -> "Unit A"), read(controller.getProductionUnitWithId, a, "all"))
    assertEquals(b, (read(controller.getProductionUnitWithId, b, "some") \ "id").as[Int])
    // "some" may see only B, so A gives 403 to every user without ALL.
    for (user <- Seq("some", "none", "nobody")) assertEquals(error(403), read(controller.getProductionUnitWithId, a, user))
    assertEquals(error(404), read(controller.getProductionUnitWithId, -1, "all"))
    assertEquals(error(400), call(controller.getProductionUnitWithId, s"""{"id":$a}"""))
  }

  @Test def createProductionUnitInsertsValidInput(): Unit = {
    val answer = call(controller.createProductionUnit, """{"code":"A"}""")
    // The id is read back from the answer because it is generated. A missing name is accepted.
    assertEquals(Json.obj("update" -> 0, "insert" -> 1, "delete" -> 0, "id" -> (answer \ "id").as[Int]), answer)
    // A numeric code fails to read and gives 400.
    assertEquals(error(400), call(controller.createProductionUnit, """{"code":1}"""))
  }

  @Test def updateProductionUnitChangesTheUnit(): Unit = {
    val id = create("A")
    assertEquals(Json.obj("update" -> 1, "insert" -> 0, "delete" -> 0),
      call(controller.updateProductionUnit, s"""{"id":$id,"code":"A","name":"New"}"""))
    // getProductionUnit is called directly and returns a JSON string.
    assertEquals("New", (Json.parse(controller.getProductionUnit(id)) \ "name").as[String])
  }

  @Test def deleteProductionUnitRemovesTheUnit(): Unit = {
    val id = create("A")
    assertEquals(Json.obj("update" -> 0, "insert" -> 0, "delete" -> 1), call(controller.deleteProductionUnit, s"""{"id":$id}"""))
    // After the delete, the unit is answered as not found.
    assertEquals(error(404), Json.parse(controller.getProductionUnit(id)))
  }

  @Test def getProductionUnitAssociatedSiteGivesTheLinksOfTheUnitCode(): Unit = {
    val (id, _) = unitsAndRights()
    // Only the row with code "A" and station type 5 is expected back, so a link of another type or
    // another unit's code must be left out.
    for ((code, stationType, linked) <- Seq(("A", 5, "P-1"), ("A", 6, "P-2"), ("B", 5, "P-3")))
      sql("INSERT INTO station_link VALUES (?, ?, ?, ?)", code, stationType, linked, 1)
    // The fourth inserted value, 1, comes back as stationLinkedType.
    assertEquals(Json.arr(Json.obj("stationLinkedCode" -> "P-1", "stationLinkedType" -> 1)),
      read(controller.getProductionUnitAssociatedSite, id, "all"))
    assertEquals(error(404), read(controller.getProductionUnitAssociatedSite, -1, "all"))
    for (user <- Seq("some", "none", "nobody")) assertEquals(error(403), read(controller.getProductionUnitAssociatedSite, id, user))
  }

  @Test def updateProdUnitLinksAddsAndDeletesTheLinksThatGetProdUnitLinksGives(): Unit = {
    val id = create("A")
    val (piezometer, quality) = ("""{"stationType":"piezometry","stationId":1}""", """{"stationType":"quality","stationId":2}""")
    // The empty string gives an empty list, as in "addedLinks":[].
    def update(added: String, deleted: String) =
      call(controller.updateProdUnitLinks, s"""{"id":$id,"user":"admin","addedLinks":[$added],"deletedLinks":[$deleted]}""")
    // The answer is the number of deleted plus added links: two added here, then one deleted
    // below.
    assertEquals(Json.toJson(2), update(piezometer + "," + quality, ""))
    assertEquals(Json.toJson(1), update("", quality))
    assertEquals(Json.parse(s"[$piezometer]"), call(controller.getProdUnitLinks, s"""{"id":$id}"""))
  }

  @Test def getAllowLinkStationKeepsTheLinksOfAllowedStations(): Unit = {
    // Rows with id -1 whose second value matches a link's code, so each code function maps "-1" to
    // one of the links.
    sql("INSERT INTO piezometer VALUES (?, ?)", -1, "P-1")
    sql("INSERT INTO qualitometer VALUES (?, ?)", -1, "Q-1")
    val links = Seq(StationLink("P-1", 1), StationLink("Q-1", 3))
    def allowed(ids: Seq[String], codes: (Seq[String], String) => Seq[String]) = controller.getAllowLinkStation(links, ids, "admin", codes)
    assertEquals(links.take(1), allowed(Seq("-1"), controller.getPiezometerCodes))
    assertEquals(links.drop(1), allowed(Seq("-1"), controller.getQualitometerCodes))
    // With ALL every link is kept, whatever the code function.
    assertEquals(links, allowed(Seq("ALL"), controller.emptyFunction))
    // Both FORBIDEN and an empty id list give no links.
    assertEquals(Nil, allowed(Seq("FORBIDEN"), controller.getPiezometerCodes) ++ allowed(Nil, controller.getPiezometerCodes))
  }

  /** The service started as Main starts it answers a message sent through the broker with its handler's answer */
  @Test def aMessageToAHandlerQueueGetsTheHandlerAnswer(): Unit = {
    val broker = Main.broker()
    try {
      Main.serve(controller, broker)
      // The client publishes to the default exchange with the handler's name as routing key and
      // waits up to 10000 ms for the reply with its correlation id.
      val client = new RpcClient(new RpcClientParams().channel(broker.createChannel()).exchange("")
        .routingKey("createProductionUnit").timeout(10000))
      // The insert runs on the test connection, so the rollback also undoes it.
      assertEquals(1, (Json.parse(client.stringCall("""{"code":"A"}""")) \ "insert").as[Int])
    } finally broker.close()
  }
}
